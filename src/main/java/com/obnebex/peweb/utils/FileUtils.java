/*
 * Deletes one file, returning false when File.delete removes nothing.
 */
package com.obnebex.peweb.utils;

import java.io.File;

public class FileUtils {

    /** 删除文件 */
    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
