/*
 * Recording callback that allows recording only when RECORD_AUDIO is granted. For each finished
 * file, it starts a VoiceUploadTask that puts the file to /put_voice on the stream's host and
 * port, with the player's credentials.
 */
package com.gallalio.android.WirelessMIC;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.gallalio.android.WebCam.RecordCallback;

import java.net.MalformedURLException;
import java.net.URL;

final class VoiceUploadCallback implements RecordCallback {
    final PlayerActivity activity;

    VoiceUploadCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRecordFinished(String file) {
        // A null file means nothing was recorded, so nothing is uploaded.
        if (file == null) {
            return;
        }

        VoiceUploadTask uploader = new VoiceUploadTask(activity);
        try {
            URL url = new URL(activity.url);
            int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
            String voiceURL = url.getProtocol() + "://" + url.getHost() + ":"
                    + port + "/put_voice";
            uploader.execute(new String[]{voiceURL, file, activity.user, activity.passwd});
        } catch (MalformedURLException e) {
            e.printStackTrace();
            activity.runOnUiThread(new UploadErrorRunnable(this));
        }
    }

    @Override
    public final boolean canStartRecording() {
        // While the permission is missing, this asks for it with request code 202 and returns
        // false; nothing here restarts recording after the grant.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    202);

            return false;
        }
        return true;
    }
}
