/*
 * Reads and writes files under the app's files directory (text, in named subfolders) and its cache
 * directory (images, flat by name). Text is always UTF-8. IO failures on text are logged and turn
 * into null or nothing done, while saveImage lets its IOException reach the caller.
 */
package com.tapdaq.sdk.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tapdaq.sdk.helpers.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files in the app's private storage: text files by name and folder, images (PNG) by name in the
 * cache folder. Callers pass a flag that is not used.
 */
public class FileStorage {

    private final Context mContext;

    public FileStorage(Context context) {
        mContext = context;
    }

    public boolean exists(String name, String dir) {
        // Only the presence of the file is checked, not whether it can be read.
        return new File(new File(mContext.getFilesDir(), dir), name).exists();
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public String loadFile(String name, String dir) {
        File file = new File(new File(mContext.getFilesDir(), dir), name);
        try {
            // readAllBytes loads the whole file into memory at once.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            TLog.error(e);
            return null;
        }
    }

    public void saveFile(String name, String dir, String data, boolean flag) {
        File folder = new File(mContext.getFilesDir(), dir);
        try {
            // mkdirs creates the folder and any missing parents; its result is not checked, so a
            // failure shows up as an IOException from the write.
            folder.mkdirs();
            // Files.write with no options creates or truncates, so an existing file is
            // overwritten.
            Files.write(new File(folder, name).toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            TLog.error(e);
        }
    }

    public void saveImage(String name, Bitmap bitmap, boolean flag) throws IOException {
        // try-with-resources closes the stream even when compress throws.
        try (OutputStream out = new FileOutputStream(new File(mContext.getCacheDir(), name))) {
            // PNG is lossless, so the quality value 100 does not change the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Null when no image of that name is saved.
     */
    public Bitmap loadImage(String name) {
        File file = new File(mContext.getCacheDir(), name);
        // decodeFile returns null when the file exists but cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
