/*
 * Shared constants for the app: message and request codes, endpoint strings, and status flags.
 */
package com.obnebex.peweb.utils;

public class Constant {

    public static final int GO_HOME = 1000;
    // 检测更新action
    public static final String CHECK_UPDATE = "CHECK_UPDATE";
    public static final String BASE_URL = "service.example";
    public static final String INDEX_URL = "home.example";
    /**
     * Joined at compile time, so this value has no http scheme, unlike the full URLs below.
     */
    public static final String NEWS_CENTER_CATEGORIES = BASE_URL + "/static/api/news/categories.json";

    //评课意见创建接口
    public static final String KX_CREATE = "http://service.example/api/kxaction.aspx";

    //评课意见更新接口
    public static final String KX_EDIT_URL = "http://service.example/api/kxudateaction.aspx";

    // 检测更新
    public static final String UPDATE_URL = "http://upgrades.example/api/v1/index.aspx";


    public static final int TIME = 1000;

    /**
     * The two directions need distinct values so that a handler can tell them apart.
     */
    public static final int MOVE_LEFT = 1;
    public static final int MOVE_RIGHT = 2;
    //图库选择
    public static final int REQUEST_CODE_CHOOSE_PHOTO = 1; // 选择照片
    public static final int PHOTO_REQUEST_TAKEPHOTO = 2; // 拍照
    public static final int REQUEST_CODE_TAKE_PHOTO = 3; // 拍照
    public static final int REQUEST_CODE_PHOTO_CUT = 4; // 裁剪

    //日志中需要得到的storeNode
    public static final String STORE_NODE = "pe";
    //评课编辑结果的状态标识
    public static final int KX_EDIT = 1;
    /**
     * KX_EDIT and KX_EDIT_SUCCESS share the value 1, so a comparison against either one also
     * matches the other.
     */
    public static final int KX_EDIT_FAILED = 0;
    public static final int KX_EDIT_SUCCESS = 1;

    public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";
    public static final String ACTION_PICK = "luminous.ACTION_PICK";

}
