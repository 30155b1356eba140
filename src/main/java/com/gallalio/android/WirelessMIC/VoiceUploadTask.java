/*
 * Uploads a recorded voice file to the stream server with an HTTP PUT on a background thread, then
 * reports the result on the main thread with a toast or an error dialog. After the bytes are
 * written, the file is deleted whatever the response code. A non-null result means HTTP 200. The
 * activity is held weakly, and if it has been collected no report is shown.
 */
package com.gallalio.android.WirelessMIC;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class VoiceUploadTask extends AsyncTask {
    private final WeakReference activityRef;

    VoiceUploadTask(PlayerActivity activity) {
        this.activityRef = new WeakReference(activity);
    }

    @Override
    protected final Object doInBackground(Object[] arg0) {
        // The parameters are URL, file path, user and password, in that order.
        return uploadFile((String[]) arg0);
    }

    private static String uploadFile(String... params) {
        HttpURLConnection connection = null;
        FileInputStream fileIn = null;
        try {
            String VOICE_URL = params[0];
            String FILE = params[1];
            final String USER = params[2];
            final String PASSWD = params[3];

            connection = (HttpURLConnection) (new URL(
                    VOICE_URL)).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "text/plain");
            connection.setRequestProperty("User-Agent",
                    "IP Camera h.264 mjpeg viewer for Android On "
                            + android.os.Build.MODEL);
            // Basic credentials are added only when the user or password is non-empty; trim
            // removes the line break that Base64 flag 0 adds.
            if (USER.length() > 0 || PASSWD.length() > 0) {
                connection.setRequestProperty("Authorization",
                        "Basic "
                                + Base64.encodeToString((USER + ":" + PASSWD)
                                .getBytes(), 0)
                                .trim());
            }

            fileIn = new FileInputStream(FILE);
            // For a regular file read from the start, available() gives its full size, so a
            // 48213-byte file sends Content-Length 48213.
            connection
                    .setRequestProperty("Content-Length",
                            Integer.toString(fileIn.available()));
            connection.setRequestProperty("Content-Type", "audio/m4a");

            OutputStream out = connection.getOutputStream();
            // The file is copied in 4 KB chunks with a flush after each, so a 10000-byte file goes
            // out as 4096, 4096 and 1808 bytes.
            byte buf[] = new byte[4096];
            int len;
            while ((len = fileIn.read(buf)) != -1) {
                out.write(buf, 0, len);
                out.flush();
            }

            fileIn.close();
            out.close();
            // The file is deleted before the response code is read, so it is removed even when the
            // server rejects the upload.
            new File(FILE).delete();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                // An empty string marks success and null marks failure, because onPostExecute
                // tests only for null.
                return "";
            }
            connection.disconnect();
            return null;
        } catch (Exception e) {
            // On any exception the file stream and connection are released and null is returned;
            // the file stays on disk on this path.
            e.printStackTrace();
            try {
                if (fileIn != null)
                    fileIn.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String errMsg = (String) result;
        PlayerActivity activity = (PlayerActivity) activityRef.get();

        if (activity == null) {
            return;
        }
        if (errMsg != null) {
            Toast.makeText(activity, R.string.upload_ok,
                    Toast.LENGTH_LONG).show();
        } else {
            try {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.upload_error)
                        .setMessage(R.string.upload_error_info)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } catch (Exception e) {
            }
        }
    }
}
