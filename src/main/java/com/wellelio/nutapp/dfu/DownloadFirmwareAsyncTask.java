/*
 * Downloads a file in the background: params are the URL and the target path, progress is the
 * percentage done, and the result is always the target path, so the caller checks that the file
 * exists. A failed or cancelled download leaves no partial file.
 */
package com.wellelio.nutapp.dfu;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Streams the HTTP body straight into the target file, reporting a percentage only when the server
 * gives a length; a done flag set after the copy decides, in the finally block, whether the file
 * is kept. The three callback overrides only call their superclass versions.
 */
public class DownloadFirmwareAsyncTask extends AsyncTask<String, Integer, String> {

    @Override
    public String doInBackground(String... params) {
        String url = params[0];
        String path = params[1];
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing folders are created first; the mkdirs result is not checked, so a failure
        // surfaces as an IOException when the file is opened.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any 2xx status counts as success; other statuses skip the copy, leaving done false
            // so the file is deleted.
            if (connection.getResponseCode() / 100 == 2) {
                // getContentLength gives -1 when the length is unknown, which turns off progress
                // below.
                long total = connection.getContentLength();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long received = 0;
                    int count;
                    // Cancellation is checked after each read, so a cancel stops the copy within
                    // one 8 KB chunk.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, count);
                        received += count;
                        if (total > 0) {
                            // Example: 4096 of 16384 bytes gives 409600 / 16384 = 25; multiplying
                            // as long keeps large files from overflowing.
                            publishProgress((int) (received * 100 / total));
                        }
                    }
                }
                // Set only after the streams close, so a cancel during the copy leaves done false
                // and the partial file is removed.
                done = !isCancelled();
            }
        } catch (IOException e) {
            Timber.e(e, "download %s", url);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                file.delete();
            }
        }
        return path;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public void onCancelled(String result) {
        super.onCancelled(result);
    }
}
