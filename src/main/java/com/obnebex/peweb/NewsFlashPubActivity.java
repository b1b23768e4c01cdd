/*
 * Lets the user compose a news flash with a title, content and up to three photos, then posts it
 * with the stored user name. Photos come from the camera, after a storage permission check, or
 * from a multi-pick gallery; every returned path goes through processImg. processImg writes a
 * shrunk copy to external storage, records its path in filesList and adds a thumbnail row with a
 * delete button to product_imgs. filesList is the shared state behind the three-photo limit, the
 * thumbnail rows and the upload fields. publishBtn validates the form and calls uploadFile, and a
 * "success" reply clears the form and closes the activity.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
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

public class NewsFlashPubActivity extends Activity {
    private EditText newsFlashTitle,newsFlashContent;     //快讯标题、内容
    private ImageButton addImageButton;
    private LinearLayout product_imgs;
    private ProgressDialog dialog;
    private PopupWindow popPhoto = null;
    /**
     * Paths of the compressed copies, one per thumbnail row; its size sets the photo limit and the
     * number of upload fields, and delete buttons remove their own entry.
     */
    private List<String> filesList = new ArrayList<>();
    /**
     * Set by takePhoto before the camera starts and read back in onActivityResult, where it is
     * resolved to a file path.
     */
    private Uri photoUri;
    /**
     * Both are filled from preferences on each publishBtn call; only username is sent by
     * uploadFile.
     */
    String username = "";
    String password = "";
    private String TAG = NewsFlashPubActivity.class.getSimpleName();
    /**
     * Matched in doNext to pick out the answer to the storage permission request.
     */
    private int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_flash_pub);
        newsFlashTitle = (EditText) findViewById(R.id.news_flash_title);
        newsFlashContent = (EditText) findViewById(R.id.news_flash_content);
        addImageButton = (ImageButton) findViewById(R.id.add_img);
        product_imgs = (LinearLayout) findViewById(R.id.product_imgs);
        findViewById(R.id.imgbtn_left).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.add_img).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onclickPickPhotoButton();
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                publishBtn();
            }
        });
    }

    private void onclickPickPhotoButton() {
        // A size above 2 means three photos are already attached, so the picker is not offered.
        if (filesList.size() > 2) {
            showToast("最多上传3张照片");
        } else {
            if (getCurrentFocus() != null) { // hide keyboard
                InputMethodManager mInputMethodManager = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // The popup is built once and reused; its option listeners read the popPhoto field,
            // which is assigned before the popup can be shown.
            if (popPhoto == null) {
                View view = LayoutInflater.from(this).inflate(
                        R.layout.ui_choose_photo_way, null);
                LinearLayout choose_photo = (LinearLayout) view
                        .findViewById(R.id.choose_photo);
                LinearLayout take_photo = (LinearLayout) view
                        .findViewById(R.id.take_photo);
                choose_photo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popPhoto.dismiss();
                        choosePhoto();
                    }
                });
                take_photo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popPhoto.dismiss();
                        canTakePhoto();
                    }
                });

                popPhoto = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, false);
                // Together with setOutsideTouchable, the background lets a touch outside the popup
                // close it.
                popPhoto.setBackgroundDrawable(new BitmapDrawable());
                popPhoto.setOutsideTouchable(true);
                popPhoto.setFocusable(true);
                // Every way of dismissing (picking an option or touching outside) hides the dim
                // overlay that is shown just before the popup opens.
                popPhoto.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        View v = findViewById(R.id.dim2);
                        v.setVisibility(View.GONE);
                    }
                });
            }
            View v = findViewById(R.id.dim2);
            v.setVisibility(View.VISIBLE);
            popPhoto.showAtLocation(addImageButton, Gravity.CENTER, 0, 0);
        }
    }


    /**
     * The camera route writes into the external media store, so write permission is checked first;
     * if it is missing, the flow resumes in doNext once the user answers.
     */
    private void canTakePhoto() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            takePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Only the storage request is handled: a grant goes on to takePhoto, and a denial or empty
     * result shows a toast.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // an interrupted request delivers an empty result array
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                Toast.makeText(this, "请允许应用修改手机存储权限,否则无法启动摄像头!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inserts an empty MediaStore image row to get a content URI and passes it as EXTRA_OUTPUT, so
     * the camera stores its full-size picture there. Without mounted storage only a toast appears,
     * and any exception raised while starting shows a permission toast.
     */
    private void takePhoto() {
        String state = Environment.getExternalStorageState();
        try {
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                Intent imageCapture = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues value = new ContentValues();
                photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
                imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(imageCapture, Constant.REQUEST_CODE_TAKE_PHOTO);
            } else {
                showToast("内存卡不存在");
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            Toast.makeText(this, "请允许应用修改手机存储权限",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The gallery is told how many more photos it may return, counted against the current list.
     */
    private void choosePhoto() {
        Intent i = new Intent();
        i.setAction(Constant.ACTION_MULTIPLE_PICK);
        i.setClass(this, CustomGalleryActivity.class);
        // at most 3 photos in total
        int size = 3 - (filesList.size());
        i.putExtra("size", size);
        startActivityForResult(i, Constant.REQUEST_CODE_CHOOSE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled camera or gallery leaves filesList and the
        // thumbnails unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (Constant.REQUEST_CODE_TAKE_PHOTO == requestCode) {
                if (photoUri != null) {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = this.getContentResolver().query(photoUri, filePathColumn, null, null, null);
                    if (cursor == null) {
                        showToast("选择图片文件出错");
                        return;
                    }
                    // The row inserted by takePhoto is read from its first result row; its DATA
                    // column holds the file path on disk.
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picPath = cursor.getString(columnIndex);
                    cursor.close();

                    processImg(picPath);
                } else {
                    showToast("选择图片文件出错");
                    return;
                }
            } else if (Constant.REQUEST_CODE_CHOOSE_PHOTO == requestCode) {
                // The gallery returns its chosen paths in the "all_path" string array, and each
                // one is added like a camera photo.
                String[] all_path = data.getStringArrayExtra("all_path");
                for (String string : all_path) {
                    processImg(string);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null path shows the alert. Otherwise the image is downscaled and written under a timestamp
     * name, and its path, thumbnail and delete handler are added only if the write succeeds.
     */
    private void processImg(String picPath) {
        if (picPath != null) {
            Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);

            // Keeps the source extension: "/a/b.png" gives ".png", and a path with no dot gives
            // ".jpg".
            String tempName = picPath.lastIndexOf(".") < 0 ? ".jpg" : picPath.substring(picPath.lastIndexOf("."), picPath.length());
            String tempPath = null; // 保存压缩后的图片路径
            try {
                tempPath = DirectoryManager.getExternalRootDirectory() + "/" + new Date().getTime() + tempName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // If the write fails, the alert is shown and nothing is added, so filesList and
                // the rows stay in step.
                ImageUtils.write(smallBitmap, tempPath);
            } catch (Exception e) {
                e.printStackTrace();
                alert();
                return;
            }
            filesList.add(tempPath);
            View convertView = LayoutInflater.from(this).inflate(R.layout.publish_img_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            imageView.setImageBitmap(smallBitmap);
            ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
            // Captured so that each delete button removes exactly the entry and file that belong
            // to its own row.
            final String savedPath = tempPath;
            del.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((ViewGroup) v.getParent().getParent()).removeView((View) v
                            .getParent());
                    filesList.remove(savedPath);
                    FileUtils.deleteFile(new File(savedPath));
                }
            });
            // Thumbnails are inserted before the last child of product_imgs, which stays at the
            // end; the clear on success depends on this by keeping that last child.
            product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
        } else {
            alert();
        }
    }

    /**
     * Shown for a null path or a failed write; its button only closes the dialog.
     */
    private void alert() {
        Dialog dialog = new AlertDialog.Builder(NewsFlashPubActivity.this)
                .setTitle("提示")
                .setMessage("图片不存在，请选择其他图片 ")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Checks run in this order: at least one photo, stored credentials, a non-empty title, then
     * non-empty content; only the first failing check shows its toast.
     */
    private void publishBtn() {
        String nfTitle = newsFlashTitle.getText().toString().trim();                    //快讯标题
        String nfContent = newsFlashContent.getText().toString().trim();                //快讯内容


        if (filesList.size() == 0) {
            showToast("请至少选择上传一张照片");
        } else {
            // Empty strings are the defaults, so a missing preference is treated as not logged in.
            username = PreferenceUtil.getValue(this, "user", "tb_user", "");
            password = PreferenceUtil.getValue(this, "user", "tb_pas", "");
            if ("".equals(username) || "".equals(password)) {
                showToast("请先登录");
            } else if (nfTitle.isEmpty()) {
                showToast("快讯标题不能为空");
            } else if (nfContent.isEmpty()) {
                showToast("快讯内容不能为空");
            } else {
                uploadFile(filesList.size());
            }
        }
    }

    /*
     * 上传文件
     */
    private void uploadFile(int size) {
        // Files go in as file0 up to file(size-1); for example, two photos give file0 and file1.
        RequestParams params = new RequestParams();
        for (int i = 0; i < size; i++) {
            params.addBodyParameter("file" + i, new File(filesList.get(i)));
        }
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        // Title and content are read again here without trimming, while validation used the
        // trimmed text.
        params.addBodyParameter("title", newsFlashTitle.getText().toString());
        params.addBodyParameter("content", newsFlashContent.getText().toString());
        params.addBodyParameter("name", username);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                "http://newsflash.example/api/kxaction.aspx", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // The progress dialog is stored in the field so the result callbacks can
                        // dismiss it; cancelling it only closes the dialog, since nothing here
                        // stops the request.
                        dialog = ProgressDialog.show(NewsFlashPubActivity.this, null, "正在发布快讯，请稍后...");
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);

                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The reply body must equal "success" exactly; any other text counts as a
                        // failure and is printed.
                        dialog.dismiss();
                        if ("success".equals(responseInfo.result)) {       //提交成功
                            newsFlashTitle.setText("");
                            newsFlashContent.setText("");
                            filesList.clear();
                            // Removes every thumbnail row but keeps the last child, matching how
                            // processImg inserts rows.
                            product_imgs.removeViews(0, product_imgs.getChildCount() - 1);
                            showToast("发布成功！");
                            finish();
                        } else {
                            System.out.println(responseInfo.result);
                            showToast("发布失败！");
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // dialog is only assigned in onStart, so it is checked before it is
                        // dismissed.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        showToast("网络不稳定，发布失败！");
                        System.out.println(error);
                        System.out.println(msg);
                    }
                });
    }

    /**
     * Short toast on this activity, used for every validation and status message.
     */
    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }
}
