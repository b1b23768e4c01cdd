/*
 * Queues a download of an APK through the system DownloadManager and returns the id it assigns.
 */
package com.obnebex.peweb.utils.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class UpdateDownloader {

    /**
     * 用系统的DownloadManager下载新版本的安装包
     */
    public static long goToDownload(Context context, String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The notification is titled with the app's label.
        request.setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved in the public Downloads folder under the URL's last path segment, e.g.
        // ".../download/peweb-2.apk" becomes "peweb-2.apk".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
