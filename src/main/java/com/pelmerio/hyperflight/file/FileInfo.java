/*
 * Describes one saved vehicle file, either a bundled asset or a file in storage. On construction
 * it reads only the version and piece_count fields from the JSON "metadata" object, so a list of
 * files can be shown without parsing whole vehicles. Asset entries have no modification time (-1)
 * and cannot be deleted or renamed.
 */
package com.pelmerio.hyperflight.file;

import android.content.Context;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileInfo {
    public static final String FILE_EXT = ".vhc";

    private String name;
    private String path;
    private long modified;
    public boolean isAssetFile;
    /**
     * Both stay 0 when the file cannot be read or its metadata lacks them.
     */
    public int pieceCount = 0;
    public int version = 0;

    public FileInfo(@NonNull Context context, @NonNull String path) {
        try {
            // The name and path are set before the asset is opened, so they remain valid even when
            // opening fails and load is skipped.
            isAssetFile = true;
            name = FileUtils.getName(path);
            this.path = path;
            this.modified = -1;
            load(context.getAssets().open(path));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public FileInfo(@NonNull File file) {
        isAssetFile = false;
        name = file.getName();
        path = file.getPath();
        modified = file.lastModified();
        try {
            load(new FileInputStream(file));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void load(@NonNull InputStream inputStream) {
        // try-with-resources closes the reader and with it the input stream, including when
        // parsing stops early.
        try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("metadata")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("version")) {
                            version = reader.nextInt();
                        }
                        else if (name.equals("piece_count")) {
                            pieceCount = reader.nextInt();
                        }
                        else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Otherwise scanning continues, so a later "metadata" object can still supply
                    // or overwrite the values.
                    if (version > 0 && pieceCount > 0) break; // stop reading once both metadata values are known
                }
                else {
                    reader.skipValue();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    public boolean delete() {
        // Returns false for assets and for files that no longer exist; otherwise it returns the
        // result of File.delete.
        if (isAssetFile) return false;
        boolean result = false;
        File file = new File(path);
        if (file.exists()) {
            result = file.delete();
        }
        return result;
    }

    public long lastModified() {
        return modified;
    }

    public void renameTo(@NonNull File dest) {
        if (isAssetFile) return;
        // The fields are updated only if the rename succeeds, so a failed rename leaves this entry
        // pointing at the old file.
        if (new File(path).renameTo(dest)) {
            name = dest.getName();
            path = dest.getPath();
            modified = dest.lastModified();
        }
    }
}
