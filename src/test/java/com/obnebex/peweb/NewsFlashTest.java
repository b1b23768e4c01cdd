/*
 * Robolectric tests of the news-flash publish and edit screens and of the gallery picker, run
 * against a server started once for the class. The server stores each flash as a "flash-"
 * properties file in dataDir, which flash reads back. Each test mounts external storage first and
 * destroys the main activity afterwards. The helpers act as a user would: tap add_img and a popup
 * row, feed the picker's result back, type, submit and read the latest toast. media installs a
 * MediaProvider holding prepared photos.
 */
package com.obnebex.peweb;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static com.obnebex.peweb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.obnebex.peweb.base.BasePage;
import com.obnebex.peweb.utils.Constant;
import com.obnebex.peweb.utils.CustomGalleryActivity;
import com.obnebex.peweb.utils.DirectoryManager;
import com.obnebex.peweb.utils.PreferenceUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class NewsFlashTest {
    /**
     * Image slots are built from this prefix plus a stored photo name; passing the bare prefix
     * gives no image for that slot, as the edit test's count of 2 children shows.
     */
    static final String KX = "http://news.example/warp/kx/";

    @BeforeClass
    public static void up() throws Exception {
        startServer();
    }

    @AfterClass
    public static void down() {
        stopServer();
    }

    @Before
    public void mount() {
        // DirectoryManager throws unless storage reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void end() {
        destroyMain();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static MediaProvider media(String... names) throws Exception {
        // Registered under "media", the authority MediaStore URIs use, so the gallery's query
        // reaches it; each name adds one photo path, in order.
        MediaProvider m = Robolectric.setupContentProvider(MediaProvider.class, "media");
        for (String n : names) m.paths.add(photo(n));
        return m;
    }

    static void login(String name) {
        // Writes the "user" preference values the screens read to decide who is logged in.
        PreferenceUtil.saveValue(app(), "user", "tb_user", name);
        PreferenceUtil.saveValue(app(), "user", "tb_pas", "pw");
    }

    static void type(Activity a, String title, String content) {
        ((EditText) a.findViewById(R.id.news_flash_title)).setText(title);
        ((EditText) a.findViewById(R.id.news_flash_content)).setText(content);
    }

    static String submit(Activity a) {
        a.findViewById(R.id.btn_submit).performClick();
        // If the tap shows no toast, this returns whichever toast came before.
        return ShadowToast.getTextOfLatestToast();
    }

    static ViewGroup imgs(Activity a) {
        return a.findViewById(R.id.product_imgs);
    }

    /** Taps add_img and that popup row; the intent started, if any. */
    static Intent pick(Activity a, int row) {
        // The popup is found as the application's latest popup window; the result is null when
        // nothing was started for a result, as happens while the camera waits for permission.
        a.findViewById(R.id.add_img).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(row).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        return r == null ? null : r.intent;
    }

    static void addPhoto(Activity a) throws Exception {
        // Skips the gallery and answers the picker directly with one prepared photo under
        // "all_path".
        shadowOf(a).receiveResult(pick(a, R.id.choose_photo), RESULT_OK,
                new Intent().putExtra("all_path", new String[] {photo("p.jpg")}));
    }

    /** Runs the gallery on that intent, taps rows (and done); its result. */
    static Intent gallery(Intent i, int... rows) {
        // setup runs the activity to resumed. Rows are tapped in the given order, done is tapped
        // only when visible (that is, in multi-pick mode), and the gallery must have finished
        // either way.
        CustomGalleryActivity g = Robolectric.buildActivity(CustomGalleryActivity.class, i).setup().get();
        GridView grid = g.findViewById(R.id.gridGallery);
        for (int r : rows) grid.performItemClick(null, r, r);
        View done = g.findViewById(R.id.btnGalleryOk);
        if (done.getVisibility() == View.VISIBLE) done.performClick();
        assertTrue(g.isFinishing());
        return shadowOf(g).getResultIntent();
    }

    /** The stand-in's stored flash with that title, or null. */
    static Properties flash(String title) {
        // Files that fail to load are skipped; if two flashes share a title, whichever file
        // listFiles returns first wins.
        for (File f : dataDir.listFiles((d, n) -> n.startsWith("flash-"))) {
            Properties p = new Properties();
            try (FileReader r = new FileReader(f)) {
                p.load(r);
            } catch (Exception e) {
                continue;
            }
            if (title.equals(p.getProperty("title"))) return p;
        }
        return null;
    }

    static void publish(Activity a, String title) throws Exception {
        login("ann");
        type(a, title, "body");
        submit(a);
        // The activity finishes only after the upload answers, so the success toast is checked
        // after waiting.
        waitFor(a::isFinishing);
        assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishUploadsGalleryPhotos() throws Exception {
        media("a.jpg", "b.jpg");
        NewsFlashPubActivity a = Robolectric.buildActivity(NewsFlashPubActivity.class).setup().get();
        Intent g = pick(a, R.id.choose_photo);
        // The first pick allows 3 photos; after two are chosen, the row holds 2 thumbnails plus
        // add_img last, and the next pick allows 3 - 2 = 1.
        assertEquals(3, g.getIntExtra("size", 0));
        shadowOf(a).receiveResult(g, RESULT_OK, gallery(g, 0, 1));
        assertEquals(3, imgs(a).getChildCount());
        assertEquals(R.id.add_img, imgs(a).getChildAt(2).getId());
        assertEquals(1, pick(a, R.id.choose_photo).getIntExtra("size", 0));
        File dir = new File(DirectoryManager.getExternalRootDirectory());
        // Each chosen photo has a file in the app folder, so deleting the first thumbnail must
        // remove exactly one file and leave two children.
        int files = dir.list().length;
        imgs(a).getChildAt(0).findViewById(R.id.del).performClick();
        assertEquals(2, imgs(a).getChildCount());
        assertEquals(files - 1, dir.list().length);
        publish(a, "flash one");
        // The server keeps the uploaded photo under kx/, named by the flash's "photos" property.
        assertTrue(new File(dataDir, "kx/" + flash("flash one").getProperty("photos")).isFile());
    }

    @Test
    public void publishCropsTheOnePickedPhoto() throws Exception {
        media("c.jpg");
        NewsFlashPubActivity1 a = Robolectric.buildActivity(NewsFlashPubActivity1.class).setup().get();
        Intent g = pick(a, R.id.choose_photo);
        // This screen takes one photo, so the picker is opened in single-pick mode.
        assertEquals(Constant.ACTION_PICK, g.getAction());
        shadowOf(a).receiveResult(g, RESULT_OK, gallery(g, 0));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop runs as request 4, and an OK result with no data is enough to add the thumbnail
        // beside add_img.
        assertEquals(4, crop.requestCode);
        shadowOf(a).receiveResult(crop.intent, RESULT_OK, null);
        assertEquals(2, imgs(a).getChildCount());
        publish(a, "cropped");
        assertNotNull(flash("cropped"));
    }

    @Test
    public void editFromTheNewsPageUploadsAndReloadsIt() throws Exception {
        RequestParams p = new RequestParams();
        // Seeds an existing flash by posting straight to the server with xUtils; the callbacks are
        // empty, and the test waits for the stored file instead.
        p.addBodyParameter("file0", new File(photo("s.jpg")));
        p.addBodyParameter("title", "old");
        p.addBodyParameter("content", "old body");
        p.addBodyParameter("name", "ann");
        new HttpUtils().send(HttpRequest.HttpMethod.POST, "http://news.example/api/kxaction.aspx", p,
                new RequestCallBack<String>() {
                    public void onSuccess(ResponseInfo<String> r) {}

                    public void onFailure(HttpException e, String m) {}
                });
        waitFor(() -> flash("old") != null);
        String id = flash("old").getProperty("id"), pic = flash("old").getProperty("photos");
        MainActivity main = startMain();
        WebView web = pages(main).get(0).webView;
        ((BasePage.LoginJavaScriptImpl) shadowOf(web).getJavascriptInterface("native"))
                .newsFlashEdit(id, "old", "old body", KX + pic, KX, KX, "ann");
        // The intent newsFlashEdit started is reused to build the edit screen, so that screen sees
        // exactly what the page passed.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        NewsFlashEditActivity e = Robolectric.buildActivity(NewsFlashEditActivity.class, edit).setup().get();
        assertEquals("old", ((EditText) e.findViewById(R.id.news_flash_title)).getText().toString());
        // One existing image plus add_img.
        assertEquals(2, imgs(e).getChildCount());
        File local = new File(DirectoryManager.getExternalRootDirectory(), pic);
        // The existing remote photo is expected to be downloaded into the app folder under its
        // stored name before submitting.
        waitFor(local::isFile);
        login("ann");
        type(e, "new", "new body");
        submit(e);
        waitFor(e::isFinishing);
        // Code 1 marks a successful edit; passing the result back with request 1 makes the main
        // screen toast and reload, and the flash keeps its id under the new title.
        assertEquals(1, shadowOf(e).getResultCode());
        Intent res = shadowOf(e).getResultIntent();
        assertEquals("修改成功！", res.getStringExtra("result"));
        shadowOf(main).receiveResult(edit, 1, res);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(id, flash("new").getProperty("id"));
    }

    @Test
    public void galleryPicksUpToSizeOrOne() throws Exception {
        MediaProvider m = media("1.jpg", "2.jpg", "3.jpg");
        Intent i = new Intent(Constant.ACTION_MULTIPLE_PICK).setClass(app(), CustomGalleryActivity.class)
                .putExtra("size", 2);
        // The cap is 2, so the third tap is refused with a toast; the result holds the first two
        // paths in the provider's order.
        Intent r = gallery(i, 0, 1, 2);
        assertEquals("最多选择2张", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(m.paths.subList(0, 2).toArray(), r.getStringArrayExtra("all_path"));
        // setAction changes i itself, so the gallery reruns in single-pick mode and returns the
        // third path on the first tap.
        assertEquals(m.paths.get(2), gallery(i.setAction(Constant.ACTION_PICK), 2).getStringExtra("single_path"));
    }

    @Test
    public void publishNeedsPhotoLoginTitleAndContent() throws Exception {
        NewsFlashPubActivity a = Robolectric.buildActivity(NewsFlashPubActivity.class).setup().get();
        // The checks run in order (photo, login, title, content), and a single space is expected
        // to count as empty.
        assertEquals("请至少选择上传一张照片", submit(a));
        addPhoto(a);
        assertEquals("请先登录", submit(a));
        login("ann");
        type(a, " ", "body");
        assertEquals("快讯标题不能为空", submit(a));
        type(a, "t", " ");
        assertEquals("快讯内容不能为空", submit(a));
        // No dialog means nothing got past validation to an upload.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void editNeedsTheAuthorAndAKnownFlash() throws Exception {
        Intent i = new Intent(app(), NewsFlashEditActivity.class).putExtra("nid", "999").putExtra("title", "t")
                .putExtra("content", "c").putExtra("imgURL0", KX).putExtra("imgURL1", KX)
                .putExtra("imgURL2", KX).putExtra("name", "ann");
        NewsFlashEditActivity e = Robolectric.buildActivity(NewsFlashEditActivity.class, i).setup().get();
        addPhoto(e);
        login("bob");
        // A logged-in user other than the flash's "name" is refused locally; the author gets past
        // that, but the server does not know id 999, so the screen finishes with code 0 and a
        // failure text.
        assertEquals("未经授权的修改，修改失败，请检查你的登录状态", submit(e));
        login("ann");
        submit(e);
        waitFor(e::isFinishing);
        assertEquals(0, shadowOf(e).getResultCode());
        assertEquals("修改失败！", shadowOf(e).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void cameraAsksPermissionThenShootsIntoTheMediaStore() throws Exception {
        MediaProvider m = media();
        NewsFlashPubActivity a = Robolectric.buildActivity(NewsFlashPubActivity.class).setup().get();
        // take_photo starts nothing yet; it first asks for the storage permission.
        pick(a, R.id.take_photo);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, r.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the capture intent is started with an output URI from
        // the media provider.
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a photo to the file behind the output URI, as a camera app would, using the URI's
        // last segment as an index into the provider's paths.
        Files.copy(Paths.get(photo("cam.jpg")), Paths.get(m.paths.get(Integer.parseInt(out.getLastPathSegment()))));
        shadowOf(a).receiveResult(cam, RESULT_OK, null);
        // The captured photo plus add_img.
        assertEquals(2, imgs(a).getChildCount());
    }
}
