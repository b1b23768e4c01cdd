/*
 * Lets the user edit an existing news flash: the title, body and up to three images arrive in the
 * launching Intent, and the edited version is posted to the server as a multipart form. Existing
 * images are downloaded, shown as thumbnails and cached to local files, while new ones come from
 * the camera or a multi-select gallery and are shrunk into local files. filesList holds the local
 * path behind each thumbnail in product_imgs and is shared by the add, delete and upload steps.
 * Submitting checks the stored login against the post's owner name, then uploads every listed file
 * and finishes with a result code and message for the caller.
 */
package com.obnebex.peweb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.obnebex.peweb.utils.Constant;
import com.obnebex.peweb.utils.CustomGalleryActivity;
import com.obnebex.peweb.utils.DirectoryManager;
import com.obnebex.peweb.utils.FileUtils;
import com.obnebex.peweb.utils.ImageUtils;
import com.obnebex.peweb.utils.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsFlashEditActivity extends Activity  {

    private String TAG = NewsFlashEditActivity.class.getSimpleName();

    private EditText newsFlashContent;
    private EditText newsFlashTitle;

    /**
     * Built lazily on the first add-image click and reused afterwards, so its two click listeners
     * are only wired once.
     */
    private PopupWindow popPhoto = null;
    //获得照片路径
    private Uri photoUri;
    /**
     * Local paths of the images to upload, one per thumbnail; capped at three by the picker
     * checks, and each entry is removed when its thumbnail's delete button is pressed.
     */
    private List<String> filesList = new ArrayList<> ();

    /**
     * Filled from preferences at submit time; username is also sent as the "name" field of the
     * upload.
     */
    private String username = "";
    private String password = "";
    private String nid = "";
    private String title = "";
    private String content  = "";
    private String imgURL0 = "";
    private String imgURL1 = "";
    private String imgURL2 = "";
    /**
     * Owner name of the news flash from the Intent; publishBtn refuses the edit unless the
     * logged-in username matches it exactly.
     */
    private String name = "";
    private ImageButton addImageButton;
    private LinearLayout product_imgs;
    private DisplayImageOptions imgOptions;
    private DisplayImageOptions imgOptions_delay;
    private ProgressDialog dialog;
    public ImageLoader imageLoader;
    private int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_flash_pub);

        Intent intent =getIntent();
        // These extras are not null-checked; showPic calls substring on each image URL, so a
        // missing imgURL extra would throw when its thumbnail is built.
        this.nid = intent.getStringExtra("nid");
        this.title = intent.getStringExtra("title");
        this.content = intent.getStringExtra("content");
        this.imgURL0 = intent.getStringExtra("imgURL0");
        this.imgURL1 = intent.getStringExtra("imgURL1");
        this.imgURL2 = intent.getStringExtra("imgURL2");
        this.name = intent.getStringExtra("name");

        newsFlashTitle = (EditText)findViewById(R.id.news_flash_title);
        newsFlashTitle.setText(this.title);
        newsFlashContent = (EditText) findViewById(R.id.news_flash_content);
        newsFlashContent.setText(this.content);
        addImageButton = (ImageButton)findViewById(R.id.add_img);
        product_imgs = (LinearLayout)findViewById(R.id.product_imgs);
        // Must run before showPic below, which uses imageLoader and imgOptions_delay set here.
        initImageLoader();
        // A URL equal to the bare directory prefix carries no file name, so no thumbnail is made
        // for that slot; only real image URLs are shown and added to filesList.
        if(!"http://news.example/warp/kx/".equals(imgURL0)){
            showPic(imgURL0);
        }
        if(!"http://news.example/warp/kx/".equals(imgURL1)){
            showPic(imgURL1);
        }
        if(!"http://news.example/warp/kx/".equals(imgURL2)){
            showPic(imgURL2);
        }

        findViewById(R.id.imgbtn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.add_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclickPickPhotoButton();
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               publishBtn();
            }
        });
    }

    /**
     * Both option sets use the same placeholder for empty, failed and loading states and decode at
     * RGB_565; the second adds a 500 ms fade-in and is the one showPic uses.
     */
    private void initImageLoader() {
        imgOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.no_media) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.no_media) // 设置图片加载/解码过程中错误时候显示的图片
                .showImageOnLoading(R.mipmap.no_media) // 设置图片在加载过程中显示的图片
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)
                        // 设置下载的图片是否缓存在SD卡中
                // 设置图片以如何的编码方式显示
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imgOptions_delay = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.no_media) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.no_media) // 设置图片加载/解码过程中错误时候显示的图片
                .showImageOnLoading(R.mipmap.no_media) // 设置图片在加载过程中显示的图片
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)
                        // 设置下载的图片是否缓存在SD卡中
                        // 设置图片以如何的编码方式显示
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
        imageLoader = ImageLoader.getInstance();
    }
    /**
     * Shows a server image as a removable thumbnail and caches it locally so it can be uploaded
     * again with the edit.
     */
    private void showPic(String imgurl) {
        // The local file name is the last path segment of the URL, e.g. ".../kx/abc.jpg" gives
        // "abc.jpg".
        final String urlTemp =imgurl.substring(imgurl.lastIndexOf("/")+1);
        String tempPath = null;
        // If the external root cannot be resolved the thumbnail is not added at all, keeping
        // filesList and the visible thumbnails in step.
        try {
            tempPath= DirectoryManager.getExternalRootDirectory()+"/"+urlTemp;
        } catch (Exception e) {
            e.printStackTrace();
            showToast("内存卡不存在");
            return;
        }
        View convertView = LayoutInflater.from(this).inflate(R.layout.publish_img_item, null);
        final ImageView imageView=(ImageView)convertView.findViewById(R.id.img);
        ImageButton del = (ImageButton)convertView.findViewById(R.id.del);
        // displayImage fills the thumbnail, while the separate loadImage below fetches the same
        // URL again to obtain a Bitmap to write to disk.
        imageLoader.displayImage(imgurl, imageView, imgOptions_delay, null);
        imageLoader.loadImage(imgurl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                System.out.println("onLoadingStarted");
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                System.out.println("onLoadingFailed");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                try {
                    // Writes the bitmap under urlTemp, which is meant to be the file at tempPath;
                    // a save failure is only logged.
                    DirectoryManager.saveBitmap(urlTemp,loadedImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("onLoadingComplete");
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                System.out.println("onLoadingCancelled");
            }
        });
        // The path is added straight away, before the download completes, so the slot counts
        // toward the three-image limit at once.
        filesList.add(tempPath);
        final String savedPath = tempPath;
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((ViewGroup)view.getParent().getParent()).removeView((View)view.getParent());
                // The cached file itself is left on disk here, unlike thumbnails added by
                // processImg.
                filesList.remove(savedPath);
            }
        });
        // Inserting at childCount - 1 keeps the last child of product_imgs at the end, so
        // thumbnails always go before it.
        product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
    }
    /**
     * 弹出拍照选择图片窗口
     */
    private void onclickPickPhotoButton() {
        // More than two paths means three images already exist, so the chooser is not opened.
        if(filesList.size()>2){
            showToast("最多上传3张照片");
        }else{
            // Hides the soft keyboard so it does not cover the popup.
            if(getCurrentFocus() != null) {
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (popPhoto == null) {
                View view = LayoutInflater.from(this).inflate(R.layout.ui_choose_photo_way, null);
                LinearLayout choose_photo = (LinearLayout) view.findViewById(R.id.choose_photo);
                LinearLayout take_photo = (LinearLayout) view.findViewById(R.id.take_photo);
                choose_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popPhoto.dismiss();
                        choosePhoto();
                    }
                });
                take_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popPhoto.dismiss();
                        canTakePhoto();
                    }
                });

                popPhoto = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                // A background drawable is set so that outside touches can dismiss the popup.
                popPhoto.setBackgroundDrawable(new BitmapDrawable());
                popPhoto.setOutsideTouchable(true);
                popPhoto.setFocusable(true);
                popPhoto.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // Hides the dim overlay shown below whenever the popup closes, whichever
                        // way it was dismissed.
                        findViewById(R.id.dim2).setVisibility(View.GONE);
                    }
                });
            }
            View v = findViewById(R.id.dim2);
            v.setVisibility(View.VISIBLE);
            popPhoto.showAtLocation(addImageButton, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 请求存储空间写权限
     */
    private void canTakePhoto(){
        // Storage write permission is needed before the camera is asked to write into a new
        // MediaStore entry; without it the request is made and takePhoto runs later from doNext.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            takePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode,grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        if(requestCode==WRITE_EXTERNAL_STORAGE_REQUEST_CODE){
            // An empty grantResults array means the request was interrupted, and it is treated
            // like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }else {
                Toast.makeText(this, "请允许应用修改手机存储权限,否则无法启动摄像头!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // The external storage state is checked first because the photo goes into the external
        // MediaStore collection.
        String state = Environment.getExternalStorageState();
        try {
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues contentValues = new ContentValues();
                // Inserting empty ContentValues creates a new image row and returns its content
                // URI, which the camera then fills via EXTRA_OUTPUT.
                photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                //下面这句指定调用相机拍照后的照片存储的路径
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, Constant.REQUEST_CODE_TAKE_PHOTO);
            } else {
                showToast("内存卡不存在");
            }
        } catch (Exception e) {
            // Any failure while creating the entry or starting the camera is reported as a
            // permission problem.
            System.out.println(e.toString());
            Toast.makeText(this, "请允许应用修改手机存储权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 选择照片
     */
    private void choosePhoto() {
        Intent i = new Intent();
        i.setAction(Constant.ACTION_MULTIPLE_PICK);
        i.setClass(this, CustomGalleryActivity.class);
        // Tells the gallery how many more images it may return, e.g. one existing image allows two
        // more.
        int size = 3-filesList.size();
        i.putExtra("size", size);
        startActivityForResult(i, Constant.REQUEST_CODE_CHOOSE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall straight through to super without touching the image
        // list.
        if (resultCode == Activity.RESULT_OK) {
            if (Constant.REQUEST_CODE_TAKE_PHOTO == requestCode) {
                if (photoUri == null) {
                    showToast("选择图片文件出错");
                    return;
                }
                // The DATA column of the MediaStore row holds the file path the camera wrote,
                // which processImg needs as a plain path.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
                if (cursor == null) {
                    showToast("选择图片文件出错");
                    return;
                }
                // The result of moveToFirst is not checked; the code assumes the row inserted in
                // takePhoto is there.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picPath = cursor.getString(columnIndex);
                cursor.close();
                processImg(picPath);
            }else if(Constant.REQUEST_CODE_CHOOSE_PHOTO == requestCode){
                // The gallery returns its selected file paths as a string array under "all_path",
                // and each one is processed in order.
                String[] all_path = data.getStringArrayExtra("all_path");
                for(String s :all_path){
                    processImg(s);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 压缩图片，保存到临时文件并加入预览列表
     */
    private void processImg(String picPath) {
        // A null path, e.g. one the MediaStore row did not fill in, shows the "image not found"
        // dialog instead.
        if (picPath != null) {
            // Works on a reduced bitmap from ImageUtils, both for the upload file and for the
            // on-screen thumbnail.
            Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);
            // Keeps the source extension, e.g. "/x/a.png" gives ".png"; a path with no dot falls
            // back to ".jpg".
            String tempName = picPath.lastIndexOf(".") < 0 ? ".jpg" : picPath.substring(picPath.lastIndexOf("."), picPath.length());
            String tempPath = null;
            try {
                // Naming by current milliseconds gives each processed image its own temp file; if
                // the root lookup fails, tempPath stays null and the write below is expected to
                // fail into the alert branch.
                tempPath = DirectoryManager.getExternalRootDirectory() + "/" + new Date().getTime() + tempName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // On a write failure the alert is shown and nothing is added, so filesList never
                // holds a path that was not written.
                ImageUtils.write(smallBitmap, tempPath);
            } catch (Exception e) {
                e.printStackTrace();
                alert();
                return;
            }
            filesList.add(tempPath);
            View convertView = LayoutInflater.from(this).inflate(R.layout.publish_img_item, null);
            ImageView imageView=(ImageView)convertView.findViewById(R.id.img);
            imageView.setImageBitmap(smallBitmap);
            ImageButton del = (ImageButton)convertView.findViewById(R.id.del);
            final String savedPath = tempPath;
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewGroup)view.getParent().getParent()).removeView((View)view.getParent());
                    filesList.remove(savedPath);
                    // Deletes the temp file as well, since it was made only for this upload.
                    FileUtils.deleteFile(new File(savedPath));
                }
            });
            // Same insertion point as in showPic, ahead of the last child.
            product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
        } else {
            alert();
        }
    }

    /**
     * The OK button has an empty handler, so the dialog simply closes.
     */
    private void alert() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("图片不存在，请选择其他图片 ")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create();
        dialog.show();
    }


    /**
     * Checks run in order: at least one image, the logged-in user owns the post, credentials are
     * stored, then title and content are non-empty after trimming; only when all pass does the
     * upload start.
     */
    private void publishBtn() {
        // 获得发帖内容
        String nfTitle = newsFlashTitle.getText().toString().trim();
        String nfContent = newsFlashContent.getText().toString().trim();
        if(filesList.size()==0){
            showToast("请至少选择上传一张照片");
        }else{
            // The "tb_user" and "tb_pas" preference values default to "" when absent, which leads
            // to the login prompt or the ownership refusal.
            this.username = PreferenceUtil.getValue(this, "user", "tb_user", "");
            this.password =PreferenceUtil.getValue(this, "user", "tb_pas", "");
            // A user who is not logged in fails this check first whenever name is non-empty, so
            // they see the authorization message instead of "please log in".
            if(!username.equals(name)){
                // 非本人的帖子无法修改
                showToast("未经授权的修改，修改失败，请检查你的登录状态");
            }else if(!"".equals(username)&&!"".equals(password)){
                if(nfTitle.isEmpty()){
                    showToast("快讯标题不能为空");
                }else if(nfContent.isEmpty()){
                    showToast("快讯内容不能为空");
                }else{
                    uploadFile(filesList.size());
                }
            }else{
                showToast("请先登录");
            }
        }
    }
    /**
     * size is the filesList count, so the images are sent as fields file0, file1, ... in list
     * order, e.g. two images give file0 and file1.
     */
    private void uploadFile(int size) {
        RequestParams params = new RequestParams();
        for (int i=0; i<size ;i++) {
            params.addBodyParameter("file"+i, new File(filesList.get(i)));
        }
        params.addBodyParameter("id",nid);
        // The title and content sent here are the raw field text; the trimming in publishBtn was
        // only used for the emptiness checks.
        params.addBodyParameter("title", newsFlashTitle.getText().toString());
        params.addBodyParameter("content", newsFlashContent.getText().toString());
        params.addBodyParameter("name",this.username);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                "http://news.example/api/kxudateaction.aspx",
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // The progress dialog is cancelable, so the user can dismiss it while the
                        // request continues in the background.
                        dialog = ProgressDialog.show(NewsFlashEditActivity.this, null, "正在更新快讯，请稍后...");
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // 上传中...
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // dialog was created in onStart, which runs before any success callback
                        // for this request.
                        dialog.dismiss();
                        Intent intent = new Intent();
                        // Only an exact "success" body counts as success; any other body finishes
                        // with the failed result code and message.
                        if("success".equals(responseInfo.result)){
                            newsFlashTitle.setText("");
                            newsFlashContent.setText("");
                            filesList.clear();
                            // Clears every thumbnail except the last child, matching the insertion
                            // point used when images were added.
                            product_imgs.removeViews(0, product_imgs.getChildCount() - 1);
                            intent.putExtra("result","修改成功！");
                            setResult(Constant.KX_EDIT_SUCCESS,intent);
                            finish();
                        }else {
                            System.out.println(responseInfo.result);
                            intent.putExtra("result","修改失败！");
                            setResult(Constant.KX_EDIT_FAILED,intent);
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The null check covers a failure reported before onStart has created the
                        // dialog.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The activity stays open on a network failure, so the user keeps the
                        // edits and may retry.
                        showToast("网络不稳定，修改失败！");
                        System.out.println(error);
                        System.out.println(msg);
                    }
                });
    }
    private void showToast(String string) {
        Toast.makeText(this,string,Toast.LENGTH_SHORT).show();
    }

}
