/*
 * Reads an input stream to its end in 4096-byte chunks, writing the bytes either to a given output
 * stream or into a new byte array.
 */
package com.pelmerio.bricks3dengine.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static final short BUFFER_SIZE = 4096;

    /**
     * A null stream yields an empty array rather than an error.
     */
    public static byte[] copyToByteArray(InputStream in) {
        if (in == null) {
            return new byte[0];
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        copy(in, out);

        return out.toByteArray();
    }

    /**
     * Returns the number of bytes copied and closes the input but not the output; on IOException
     * it returns 0, even if some bytes were already written.
     */
    public static int copy(InputStream in, OutputStream out) {
        try {
            int bytesCount = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                bytesCount += bytesRead;
            }
            out.flush();
            in.close();

            return bytesCount;
        } catch (IOException ex) {
            return 0;
        }
    }
}
