/*
 * Splits file names at their last dot and copies files byte for byte.
 */
package com.calvitec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {

    /**
     * The text after the last dot, or "" when the name has none.
     */
    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Example: archive.tar.gz gives gz, and a leading dot as in .profile gives profile.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileNameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Example: archive.tar.gz gives archive.tar, and a name with no dot comes back whole.
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at the end of the file; the nested finally blocks close the
                // output and then the input even when a read or a write throws.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

}
