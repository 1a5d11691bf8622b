/*
 * Converts a File to a Uri: null inputs are logged and return null, API 24 and later use a content
 * Uri from the app's FileProvider, and earlier releases get a plain file Uri.
 */
package com.tapsdk.tapad;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.log.TapADLogger;

import java.io.File;

public final class FileUriUtil {

    /**
     * 获取文件的Uri
     *
     * @param context    上下文
     * @param targetFile 文件对象
     * @return 文件对象的Uri
     */
    public static Uri getFileUri(Context context, File targetFile) {
        if (targetFile == null) {
            TapADLogger.e("IntentUtil: targetFile is null");
            return null;
        }

        if (context == null) {
            TapADLogger.e("IntentUtil: context is null");
            return null;
        }

        // API 24: 将File和Uri的转换成为显式调用FileProvider实现
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority is the package name plus a fixed suffix and must match a FileProvider
            // declared by the app for getUriForFile to succeed.
            final String AUTHORITY = context.getPackageName() + ".com.tds.ad.fileprovider";

            // 构建一个临时的Uri，供外部使用。Uri只保存路径信息，不会读取和保存文件内容
            Uri fileUri = null;
            try {
                fileUri = FileProvider.getUriForFile(context, AUTHORITY, targetFile);
            } catch (Throwable e) {
                String targetPath = targetFile.getAbsolutePath();
                if (targetPath.startsWith("/")) {
                    targetPath = targetPath.substring(1);
                }

                // 构建一个符合FileProvider协议的Uri（格式为"content://${AUTHORITY}/external_files/${Path}"）
                fileUri = (new Uri.Builder())
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(AUTHORITY)
                        .appendPath("external_files")
                        .appendEncodedPath(targetPath) // 使用绝对路径
                        .build();
            }

            return fileUri;
        } else {
            // API 24 以下 直接返回fileUri
            return Uri.fromFile(targetFile);
        }
    }
}
