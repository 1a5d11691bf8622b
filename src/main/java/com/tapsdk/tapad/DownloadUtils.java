/*
 * Hashes keys into file names and copies files.
 */
package com.tapsdk.tapad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** File helpers of the download engine. */
public final class DownloadUtils {

    /** A file-name safe name for a key or URL: the hex MD5 of it. */
    public static String generateFileName(String key) {
        // Each MD5 byte is printed as two lowercase hex digits (a byte of -1 gives ff), so a
        // successful hash gives a 32-character name.
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Fallback when MD5 cannot be used: the decimal String hashCode, which may start with
            // a minus sign.
            return String.valueOf(key.hashCode());
        }
    }

    public static boolean copyFile(File from, File to) {
        // Both streams close automatically; the target is overwritten, and any exception returns
        // false, possibly leaving a partial target file.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
