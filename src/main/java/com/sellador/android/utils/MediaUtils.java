/*
 * Creates an empty, uniquely named media file and returns it, even when creating it on disk failed
 * and only a log line records that.
 */
package com.sellador.android.utils;

import android.content.Context;

import com.sellador.android.enums.MediaType;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Media files live in the app's external files dir, which the FileProvider shares.
 */
public class MediaUtils {

    private MediaUtils() {}

    public static File createFile(Context context, int mediaType) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is not available.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Only PICTURE gets .jpg; VIDEO and every other type get .mp4, and the prefix alone
        // separates video (VID_) from other types (VOICE_).
        String extension = mediaType == MediaType.PICTURE ? ".jpg" : ".mp4";
        String prefix = mediaType == MediaType.PICTURE ? "IMG_" : mediaType == MediaType.VIDEO ? "VID_" : "VOICE_";
        File file = new File(dir, prefix + UUID.randomUUID() + extension);
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            YLog.e("MediaUtils", "createFile " + e.getMessage());
        }
        return file;
    }
}
