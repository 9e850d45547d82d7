/*
 * Compresses strings with BZip2 and restores them, either as raw bytes or as Base64 text without
 * line breaks. compress pairs with decompress(String), and compressToByteArray pairs with
 * decompress(byte[]).
 */
package com.pelmerio.bricks3dengine.core;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.itadaki.bzip2.BZip2InputStream;
import org.itadaki.bzip2.BZip2OutputStream;

public class BZip2Utils {

    /**
     * Reads two characters through DataArrayInputStream and treats the data as BZip2 when they are
     * BZ; a null header counts as not BZip2.
     */
    public static boolean isBZipFile(byte[] bytes) {
        DataArrayInputStream input = new DataArrayInputStream(bytes);
        String header = input.readString(2);
        return header != null && header.equals("BZ");
    }

    public static String compress(String data) {
        byte[] result = compressToByteArray(data);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static byte[] compressToByteArray(String data) {
        try {
            // The string length only sizes the initial buffer. getBytes uses the platform default
            // charset, while decompress decodes UTF-8.
            ByteArrayOutputStream output = new ByteArrayOutputStream(data.length());
            BZip2OutputStream bzip2 = new BZip2OutputStream(output);

            bzip2.write(data.getBytes());
            // Closing the compressor writes its remaining data, so it must come before
            // toByteArray.
            bzip2.close();

            byte[] result = output.toByteArray();
            output.close();

            return result;
        } catch (IOException e) {
            // An I/O failure returns null instead of throwing.
            return null;
        }
    }

    public static String decompress(String data) {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        return decompress(bytes);
    }

    public static String decompress(byte[] bytes) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = new ByteArrayInputStream(bytes);
        InputStream bzip2 = new BZip2InputStream(input, false);

        StreamUtils.copy(bzip2, output);

        // The decompressed bytes are always decoded as UTF-8.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
