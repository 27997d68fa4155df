/*
 * Saves remote files and bitmaps into app storage and builds android.resource URIs for resources.
 * Both savers derive the file name by removing every "/" and ":" from the url, so the same url
 * always maps to the same file and a second save overwrites the first. Each returns the absolute
 * path of the file, or "" when it fails.
 */
package com.quatanix.ehr.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtil {


    /**
     * Blocks on network I/O, so it must not run on the main thread. Returns "" for an empty url or
     * a failed download.
     */
    public static String downloadFileAndsave(String url, Context context) {
        String filePath;
        if (!TextUtils.isEmpty(url)) {
            // Files go into a "files" subfolder of the internal files directory, which is created
            // on first use.
            File files = new File(context.getFilesDir(), "/files");
            if (!files.exists()) files.mkdirs();
            // For example a:/b/c becomes abc, and two urls that differ only in those characters
            // share one file.
            String fileName = url.replaceAll("/", "").replaceAll(":", "");
            File dest = new File(files, fileName);
            try {
                URL u = new URL(url);
                InputStream is = new BufferedInputStream(u.openStream());
                OutputStream os = new FileOutputStream(dest);
                int ch;
                byte[] data = new byte[1024];
                // Copies in 1 KB chunks and writes only the ch bytes each read returns; -1 marks
                // the end of the stream.
                while ((ch = is.read(data)) != -1) {
                    os.write(data, 0, ch);
                }
                os.flush();
                os.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("getMp3", e.getMessage() + " ");
                // A failed download gives no path, as an empty url does.
                return "";
            }
            // This point is reached only after the copy loop finishes without an exception.
            filePath = dest.getAbsolutePath();
            Log.d("Files_location", filePath);
            return filePath;
        } else {
            return "";
        }
    }

    /**
     * url must be non-null, because the name is derived with replaceAll. Images go into an images
     * folder under the external app-specific Pictures directory.
     */
    public static String saveImageToInternalSorage(Bitmap bitmapImage, String url, Context context) {

        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/images");
        if (!directory.exists()) directory.mkdirs();
        String fileName = url.replaceAll("/", "").replaceAll(":", "");
        File path = new File(directory, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // Writes the bitmap as JPEG at quality 90, then recycles it, so the caller cannot draw
            // that bitmap afterwards.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            bitmapImage.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("saveToInternal", e.getMessage() + " ");
            return "";
        } finally {
            // Runs on both paths; a failure to flush or close is only logged, and the path is
            // still returned after a successful compress.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("saveToInternal2", e.getMessage() + " ");

            }
        }

        String filePath = path.getAbsolutePath();
        Log.d("Files_location", filePath);
        return filePath;
    }


    public static Uri getResourceUri(final Resources res, int resourceId) {

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + res.getResourcePackageName(resourceId)
                + '/' + res.getResourceTypeName(resourceId)
                + '/' + res.getResourceEntryName(resourceId));
    }
}
