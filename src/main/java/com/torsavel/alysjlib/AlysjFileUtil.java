package com.torsavel.alysjlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AlysjFileUtil {

    /**
     * Copies src byte for byte into dst, replacing dst if it exists. dst's folder must already
     * exist. Both streams are closed even when the copy fails.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A failed close of the target is rethrown, since the copy may then be incomplete.
            if (out != null) {
                out.close();
            }
        }
    }
}
