/*
 * Copies bytes from one stream to another through an 8 KB buffer until the input ends.
 */
package com.fenrovan.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Copies everything left in input to output. Neither stream is closed.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // A read may fill only part of the buffer, so only count bytes are written.
            output.write(buffer, 0, count);
        }
        output.flush();
    }
}
