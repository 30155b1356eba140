package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    static EditorActivity open() {
        return Robolectric.buildActivity(EditorActivity.class).setup().get();
    }

    static String fields(EditorActivity editor) {
        return editor.titleEdit.getText() + " " + editor.urlEdit.getText() + " " + editor.userEdit.getText() + " "
                + editor.passwordEdit.getText();
    }

    @Test
    public void saveNeedsATitleAndCancelReturnsNothing() {
        EditorActivity editor = open();
        editor.urlEdit.setText("10.0.0.2:8081");
        // With a URL but no title, saving does not finish the editor.
        editor.findViewById(R.id.button_ok).performClick();
        assertFalse(editor.isFinishing());
        editor.titleEdit.setText("Desk");
        editor.findViewById(R.id.button_ok).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("http://10.0.0.2:8081", shadowOf(editor).getResultIntent().getStringExtra("url"));

        editor = open();
        editor.findViewById(R.id.button_cancel).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void scanResultFillsTheFieldsOrShowsAToast() {
        EditorActivity editor = open();
        editor.findViewById(R.id.camera_button).performClick();
        Intent scan = shadowOf(editor).getNextStartedActivityForResult().intent;
        // A full JSON result fills every field, and a bare URL replaces only the URL while keeping
        // the earlier fields. JSON with only a title and plain text are rejected with the error
        // toast.
        String[] results = {
                "{\"title\":\"Desk\",\"url\":\"http://10.0.0.2:8081\",\"user\":\"admin\",\"password\":\"pw\"}",
                "http://10.0.0.3:8081/audio.mp3", "{\"title\":\"Desk\"}", "hello"};
        String[] filled = {"Desk http://10.0.0.2:8081 admin pw", "Desk http://10.0.0.3:8081/audio.mp3 admin pw", null, null};
        for (int i = 0; i < results.length; i++) {
            // Resetting ensures each check sees only the toast from the current result.
            ShadowToast.reset();
            shadowOf(editor).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, results[i]));
            assertEquals(filled[i] == null ? editor.getString(R.string.error_qrcode) : null, ShadowToast.getTextOfLatestToast());
            if (filled[i] != null) assertEquals(filled[i], fields(editor));
        }

        editor = open();
        // With activity checking on, a start intent that no installed activity resolves fails, so
        // the camera button shows the install tip instead.
        shadowOf(editor.getApplication()).checkActivities(true); // no scanner app
        editor.findViewById(R.id.camera_button).performClick();
        assertEquals(editor.getString(R.string.install_scanner_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
