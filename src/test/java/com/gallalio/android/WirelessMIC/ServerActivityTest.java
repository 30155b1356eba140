package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;

import android.Manifest;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    ActivityController<ServerActivity> controller;

    ServerActivity startActivity() {
        controller = Robolectric.buildActivity(ServerActivity.class);
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return controller.setup().get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void mainButtonStartsAndStopsTheServer() throws Exception {
        ServerActivity activity = startActivity();
        activity.findViewById(R.id.buttonMain).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.server.isRunning());
        TextView address = activity.findViewById(R.id.audio_path);
        assertTrue(address.getText().toString(), address.getText().toString().endsWith(":8081"));
        HttpResult page = HttpResult.get("http://127.0.0.1:8081/", "admin", "admin", "text/html", "Mozilla/5.0");
        assertEquals(200, page.status);
        activity.findViewById(R.id.buttonMain).performClick();
        assertFalse(activity.server.isRunning());
        assertEquals(activity.getString(R.string.in_stop), address.getText().toString());
    }
}
