/*
 * Static helpers that read raw resources, assets, files and content URIs into byte arrays or UTF-8
 * strings through StreamUtils, write bytes or text back, split path strings, and copy, move,
 * delete or pick unique names for files. The methods share no state. Reads return null on failure
 * and writes return false, with write errors printed rather than thrown.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * The int is a raw resource id, and no exception is caught here, unlike the other read
     * overloads.
     */
    public static byte[] read(Context context, int list) {
        return StreamUtils.copyToByteArray(context.getResources().openRawResource(list));
    }

    public static byte[] read(Context context, String assetPath) {
        try {
            return StreamUtils.copyToByteArray(context.getAssets().open(assetPath));
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] read(File file) {
        try {
            // A missing or unreadable file makes FileInputStream throw, and that becomes null.
            InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            return StreamUtils.copyToByteArray(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] read(Context context, Uri uri) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            return StreamUtils.copyToByteArray(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readString(Context context, int list) {
        return new String(read(context, list), StandardCharsets.UTF_8);
    }

    public static String readString(Context context, String assetPath) {
        return new String(read(context, assetPath), StandardCharsets.UTF_8);
    }

    public static String readString(File file) {
        return new String(read(file), StandardCharsets.UTF_8);
    }

    public static boolean writeString(File file, String content) {
        // FileWriter truncates an existing file, and try-with-resources closes the writer on both
        // paths.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(content);
            writer.flush();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean write(File file, byte[] bytes) {
        try (OutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes, 0, bytes.length);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean write(Context context, Uri uri, byte[] buffer) {
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
            // openOutputStream may return null, which falls through to false.
            if (outputStream != null) {
                outputStream.write(buffer);
                outputStream.flush();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getName(String filepath) {
        if (filepath == null)
            return "";

        // Either separator counts. For "a/b\\c.txt" the indices 1 and 3 give a start of 4, so the
        // result is "c.txt". With no separator both are -1, so the whole string is returned.
        return filepath.substring(Math.max(filepath.lastIndexOf('/'), filepath.lastIndexOf('\\')) + 1);
    }

    public static String getBasename(String filepath) {
        // Only the last dot and what follows it are stripped, and only if a non-dot character
        // follows: "c.tar.gz" gives "c.tar", while "notes" and "file." are unchanged.
        return getName(filepath).replaceFirst("\\.[^\\.]+$", "");
    }

    public static String getDirname(String filepath) {
        if (filepath == null)
            return "";

        int pos = Math.max(filepath.lastIndexOf('/'), filepath.lastIndexOf('\\'));
        if (pos < 0)
            return "";

        // The result ends in File.separator whichever separator the input used, so "a/b/c.txt"
        // gives "a/b" plus the separator.
        return filepath.substring(0, pos) + File.separator;
    }


    /**
     * Deletion is depth-first: a directory goes only after all its children are gone. The first
     * child that cannot be deleted stops the walk. A null or nonexistent file returns false.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists())
            return false;

        boolean success = true;

        if (file.isDirectory()) {
            File files[] = file.listFiles();

            if (files != null) {
                for (File child : files) {
                    if (!delete(child)) {
                        success = false;
                        break;
                    }
                }
            }
        }

        if (success) {
            success = file.delete();
        }

        return success;
    }

    /**
     * Empties the directory but keeps it. Per-child results are ignored, so entries may remain
     * without any signal.
     */
    public static void clear(File file) {
        if (file == null || !file.isDirectory())
            return;

        File files[] = file.listFiles();

        if (files == null)
            return;

        for (File child : files) {
            delete(child);
        }
    }

    /**
     * Copy a file.
     *
     * @param source The original file.
     * @param dest   The destination file.
     * @return True if successful.
     */
    public static boolean copy(File source, File dest) {
        if (!source.exists())
            return false;

        try {
            FileChannel in = new FileInputStream(source).getChannel();
            FileChannel out = new FileOutputStream(dest).getChannel();
            in.transferTo(0, in.size(), out);

            in.close();
            out.close();

            // Success is judged by dest existing, not by the byte count that transferTo returned.
            return dest.exists();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Move a file.
     *
     * @param source The original file.
     * @param dest   The destination file.
     * @return True if successful.
     */
    public static boolean move(File source, File dest) {
        // Only the copy decides the result; the outcome of deleting the source is ignored.
        if (copy(source, dest)) {
            source.delete();
            return true;
        }

        return false;
    }

    /**
     * Append a integer to the filename if it exists, until find a unique name.
     *
     * @param basename The base folder.
     * @param filename The original filename.
     * @return A unique name.
     */
    public static String uniqueName(File basename, String filename) {
        // Requiring pos > 0 keeps a leading-dot name whole, so ".config" becomes ".config (1)".
        int pos = filename.lastIndexOf('.');
        String ext = pos > 0 ? filename.substring(pos) : "";
        filename = pos > 0 ? filename.substring(0, pos) : filename;

        int t = 0;
        while (t < Integer.MAX_VALUE) {
            // The name is tried as given when t is 0, then with " (t)" before the extension. With
            // "model.obj" and "model (1).obj" taken, the result is "model (2).obj".
            String name = filename + (t > 0 ? " (" + t + ")" : "") + ext;
            File file = new File(basename, name);
            if (!file.exists()) {
                return name;
            }
            t++;
        }
        return null;
    }

    public static boolean isDirectory(Context context, String assetPath) {
        try {
            String[] files = context.getAssets().list(assetPath);
            // True only for an asset path whose listing has at least one entry; an empty listing
            // or an IOException gives false.
            return files != null && files.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

}
