package com.gallalio.android.WirelessMIC;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the audio server without the main screen while "Run_as_service" is set.
 */
public class CaptureService extends Service {
    HttpAudioServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        server = new HttpAudioServer(this);
        server.start();
    }

    @Override
    public void onDestroy() {
        server.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
