package com.cyletec.precheckin.util;

import com.cyletec.precheckin.HangApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Downloads url into fileName in the app's cache directory, replacing a file of that name.
     * Blocking, so call it off the main thread. Returns null when the download fails.
     */
    public static File saveFileFromUrl(String url, String fileName) {
        File file = new File(HangApp.getInstance().getCacheDir(), fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                input.close();
                output.close();
            }
            return file;
        } catch (IOException e) {
            LogH.d(TAG, "saveFileFromUrl failed for " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
