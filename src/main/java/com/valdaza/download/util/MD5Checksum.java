package com.valdaza.download.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The MD5 sum of a file, as md5sum prints it.
 */
public class MD5Checksum {

    /**
     * Returns the MD5 of the file's bytes as 32 lower-case hex digits.
     */
    public static String getMD5Checksum(String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(path);
        try {
            // Reads 8 KB at a time, so file size does not bound memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            // Closed even when a read throws.
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // & 0xff maps the signed byte to 0..255, so -1 gives "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
