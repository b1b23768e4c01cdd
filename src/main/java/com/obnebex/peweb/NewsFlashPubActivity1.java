/*
 * Lets a logged-in user publish a news flash: a title, body text and one picture, taken with the
 * camera or picked through a gallery screen, then cropped to a square and sent in a multipart
 * POST. Picking runs through onActivityResult in two rounds: first the camera or gallery result
 * starts a crop, then the crop result decodes the file and processImg adds a thumbnail row.
 * filesList holds the picked paths; onclickPickPhotoButton, publishBtn and uploadFile all read it.
 * On a "success" reply the form and thumbnails are cleared and the activity closes.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.obnebex.peweb.utils.Constant;
import com.obnebex.peweb.utils.CustomGalleryActivity;
import com.obnebex.peweb.utils.DirectoryManager;
import com.obnebex.peweb.utils.FileUtils;
import com.obnebex.peweb.utils.ImageUtils;
import com.obnebex.peweb.utils.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsFlashPubActivity1 extends Activity {

    private ImageButton addImageButton;
    private LinearLayout product_imgs;
    private EditText newsFlashTitle, newsFlashContent;
    private ProgressDialog dialog;
    private PopupWindow popPhoto = null;
    private Uri photoUri;
    /**
     * Local paths of picked images. processImg adds to it; the row delete button and a successful
     * upload remove from it. A new pick starts only while it is empty.
     */
    private List<String> filesList = new ArrayList<String>();
    /**
     * Loaded from preferences in publishBtn. Only username is sent, as the name field; password is
     * only checked for being non-empty.
     */
    String username="", password="";
    /**
     * The file being cropped. The crop request writes its output back to this same URI, so on the
     * crop result it is decoded and its path becomes the stored image path.
     */
    Uri imageUri = null;
    private String TAG = NewsFlashPubActivity1.class.getSimpleName();

    /**
     * Camera output target. The name is built once, when the activity object is created, so each
     * photo taken in one instance goes to the same file.
     */
    File tempFile = new File(getPhotoFileName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_flash_pub);

        newsFlashTitle = (EditText) findViewById(R.id.news_flash_title);
        newsFlashContent = (EditText) findViewById(R.id.news_flash_content);
        addImageButton = (ImageButton) findViewById(R.id.add_img);
        product_imgs = (LinearLayout) findViewById(R.id.product_imgs);

        findViewById(R.id.imgbtn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsFlashPubActivity1.this.finish();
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

    //拍照和选择图库的popWindow
    private void onclickPickPhotoButton() {
        // One-picture limit: any entry already in filesList blocks a further pick.
        if (filesList.size() > 0) {
            showToast("最多上传1张照片");
        } else {
            // Closes the soft keyboard of whichever view has focus before the chooser appears.
            if (getCurrentFocus() != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus()
                                        .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // The popup is built once and reused on later clicks. Each of its two options
            // dismisses it before launching the gallery or the camera.
            if (popPhoto == null) {
                View view = LayoutInflater.from(NewsFlashPubActivity1.this).inflate(
                        R.layout.ui_choose_photo_way, null);
                LinearLayout choose_photo = (LinearLayout) view
                        .findViewById(R.id.choose_photo);
                LinearLayout take_photo = (LinearLayout) view
                        .findViewById(R.id.take_photo);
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
                        takePhoto();
                    }
                });

                popPhoto = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, false);
                // A background drawable is set so that touches outside the popup and the back key
                // can dismiss it.
                popPhoto.setBackgroundDrawable(new BitmapDrawable());
                popPhoto.setOutsideTouchable(true);
                popPhoto.setFocusable(true);
                // Every way of dismissing the popup hides the dim overlay that is made visible
                // just before it is shown.
                popPhoto.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        findViewById(R.id.dim2).setVisibility(View.GONE);
                    }
                });
            }

            View v = findViewById(R.id.dim2);
            v.setVisibility(View.VISIBLE);
            popPhoto.showAtLocation(
                    addImageButton, Gravity.CENTER, 0, 0);
        }
    }

    //拍照
    private void takePhoto() {
        //判断内存卡是否存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The camera writes the full-size photo into tempFile instead of returning a
            // thumbnail, so the result handler reads it from there.
            Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            startActivityForResult(cameraintent, Constant.PHOTO_REQUEST_TAKEPHOTO);
        } else {
            showToast("内存卡不存在");
        }
    }

    //给照片命名
    private String getPhotoFileName() {
        // For example, a photo taken at 14:05:09 is named IMG_ followed by the yyyyMMdd date, then
        // _140509.jpg, under the external root; the quoted IMG is a literal. If the root lookup
        // throws, an empty string is returned.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String fileName = "";
        try {
            fileName = DirectoryManager.getExternalRootDirectory() + "/" + dateFormat.format(date) + ".jpg";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    //从图库（相册）中选择照片
    private void choosePhoto() {
        // The custom gallery returns the chosen path in the single_path extra, which is read under
        // REQUEST_CODE_CHOOSE_PHOTO.
        Intent i = new Intent();
        i.setAction(Constant.ACTION_PICK);
        i.setClass(this,CustomGalleryActivity.class);
        startActivityForResult(i, Constant.REQUEST_CODE_CHOOSE_PHOTO);
    }

    //处理裁剪、拍照、图库返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here. Cancelled results, and those with
        // REQUEST_CODE_TAKE_PHOTO, go straight to the superclass.
        if(resultCode == RESULT_OK && requestCode != Constant.REQUEST_CODE_TAKE_PHOTO){
            if(requestCode == Constant.REQUEST_CODE_CHOOSE_PHOTO){
                // Gallery round: the chosen picture is downscaled and copied into the external
                // root, so the crop overwrites the copy and not the user's original.
                String single_path = data.getStringExtra("single_path");
                String tempPath = null;
                if(single_path != null){
                    Bitmap smallBitmap = ImageUtils.getSmallBitmap(single_path);
                    // Keeps the original extension: /a/b/pic.png gives .png, and a path with no
                    // dot gets .jpg.
                    String tempName = single_path.lastIndexOf(".") < 0 ? ".jpg" : single_path.substring(single_path.lastIndexOf("."), single_path.length());
                    try {
                        // The copy is named with the current time in milliseconds followed by that
                        // extension.
                        tempPath = DirectoryManager.getExternalRootDirectory() + "/" + (new Date().getTime()) + tempName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ImageUtils.write(smallBitmap, tempPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else {
                    // No path came back, so the user is asked to choose another image and no crop
                    // starts.
                    alert();
                }

                // tempPath stays null when the root lookup throws, and then no crop is started.
                if (tempPath != null) {
                    imageUri = Uri.fromFile(new File(tempPath));
                    cropImageUri(imageUri, Constant.REQUEST_CODE_PHOTO_CUT);
                }

            }else if (Constant.REQUEST_CODE_PHOTO_CUT == requestCode){
                // Crop round: the cropper saved over imageUri, so decoding it gives the cropped
                // square, and its file path is the one later uploaded.
                Bitmap bitmap = decodeUriAsBitmap(imageUri);
                processImg(bitmap, imageUri.getPath());
            }else if (Constant.PHOTO_REQUEST_TAKEPHOTO == requestCode){
                // Camera round: the photo already sits in tempFile and is cropped in place.
                imageUri =  Uri.fromFile(tempFile);
                cropImageUri(imageUri, Constant.REQUEST_CODE_PHOTO_CUT);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //将URI转换成Bitmap
    private Bitmap decodeUriAsBitmap(Uri uri){
        // Returns null for a null URI, or when opening or decoding fails. A null bitmap still
        // reaches processImg, which checks only the path.
        Bitmap bitmap = null;
        try {
            if (uri != null){
                InputStream in = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    //处理图片显示在布局中
    private void processImg(Bitmap bitmap, String single_path) {
        if (single_path != null) {
            // Each added path gets one thumbnail row. The row's delete button removes the row, the
            // path and the file on disk (the temporary copy or the camera file), which frees the
            // one-picture limit.
            filesList.add(single_path);
            View convertView = LayoutInflater.from(NewsFlashPubActivity1.this).inflate(R.layout.publish_img_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            imageView.setImageBitmap(bitmap);

            ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
            final String savedPath = single_path;
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewGroup) view.getParent().getParent()).removeView((View) view.getParent());
                    filesList.remove(savedPath);
                    FileUtils.deleteFile(new File(savedPath));
                }
            });
            // Inserted just before the container's last child, so that child stays at the end. The
            // success handler also removes every child except the last one.
            product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
        }else {
            alert();
        }
    }

    //弹窗处理请重新选择的状态
    private void alert() {
        // The single button only closes the dialog and does nothing else.
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("图片不存在，请选择其他图片 ")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        dialog.show();
    }

    private void publishBtn() {
        // The trimmed copies are used only for the checks; uploadFile sends the untrimmed field
        // text.
        final String nfTitle = newsFlashTitle.getText().toString().trim();
        final String nfContent = newsFlashContent.getText().toString().trim();

        //files 判空
        if (filesList.size() == 0){
            showToast("请至少选择上传一张照片");
        }else {
            // Credentials come from the "user" preferences. An empty value for either one counts
            // as not logged in.
            username = PreferenceUtil.getValue(NewsFlashPubActivity1.this, "user", "tb_user", "");
            password = PreferenceUtil.getValue(NewsFlashPubActivity1.this, "user", "tb_pas", "");

            //登录判断
            if ("".equals(username) || "".equals(password)) {
                showToast("请先登录");
                return;
            }
            //标题判空
            if (nfTitle.isEmpty()) {
                showToast("快讯标题不能为空");
                return;
            }
            //内容判空
            if (nfContent.isEmpty()) {
                showToast("快讯内容不能为空");
                return;
            }

            // Sends the first path only; uploadIndex selects which entry of filesList goes in the
            // request.
            uploadFile(0);
        }
    }

    //上传文件到服务器
    private void uploadFile(final int uploadIndex) {
        // Everything goes in one multipart POST: the image file as the fileName part, plus title,
        // content and the user name.
        final String picPath = filesList.get(uploadIndex);
        File file = new File(picPath);
        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("fileName", file);
        params.addBodyParameter("title", newsFlashTitle.getText().toString());
        params.addBodyParameter("content", newsFlashContent.getText().toString());
        params.addBodyParameter("name", username);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, "http://api.example/api/kxaction.aspx", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        // The progress dialog is kept in the dialog field. The user can cancel it
                        // by touch or the back key, but that only hides it; nothing here cancels
                        // the request.
                        dialog = ProgressDialog.show(NewsFlashPubActivity1.this, null, "正在发布快讯，请稍后...");
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        dialog.dismiss();
                        // Only a body of exactly "success" counts. Any other body is printed and
                        // reported as a failure, and the form is kept for another try.
                        if ("success".equals(responseInfo.result)) {

                            newsFlashTitle.setText("");
                            newsFlashContent.setText("");
                            filesList.clear();
                            //清空图片控件
                            product_imgs.removeViews(0, product_imgs.getChildCount()-1);

                            showToast("发布成功！");
                            finish();
                        } else {
                            System.out.println(responseInfo.result);
                            showToast("发布失败！");
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Guarded because dialog is set only in onStart.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        showToast("网络不稳定，发布失败！");
                        System.out.println(error);
                        System.out.println(msg);
                    }
                });
    }

    //裁剪图片
    private void cropImageUri(Uri uri, int request) {
        // Asks a crop activity for a 1:1, 800x800 JPEG written back to the given URI instead of
        // returned as data, so the result handler decodes the file itself.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri,"image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 800);
        intent.putExtra("outputY", 800);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, request);
    }

    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }
}
