/*
 * Resolves a "peweb" folder at the root of external storage, creating it on demand, and saves
 * bitmaps into it. Both methods throw a plain Exception when storage is not mounted or the folder
 * cannot be created.
 */
package com.obnebex.peweb.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 应用在外部存储上的目录
 */
public class DirectoryManager {

    /** 返回外部存储上的应用目录路径（不存在则创建），外部存储未挂载时抛出异常 */
    public static String getExternalRootDirectory() throws Exception {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new Exception("外部存储不可用");
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "peweb");
        // exists is checked first because mkdirs returns false for a folder that already exists.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("无法创建目录 " + dir);
        }
        return dir.getPath();
    }

    /** 把图片以 JPEG 保存到应用目录下的 name 文件 */
    public static void saveBitmap(String name, Bitmap bitmap) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(getExternalRootDirectory(), name));
        try {
            // The stream is closed in finally even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }
}
