/*
 * Shows a SettingsFragment as the whole content, with an action bar up arrow that closes the
 * screen. The result is set to RESULT_OK at creation, so the caller gets OK however the screen is
 * left.
 */
package com.gallalio.android.WirelessMIC;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class Preferences extends AppCompatActivity {
    /**
     * Computed once, when the class is loaded.
     */
    public static final String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        setResult(RESULT_OK);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Any other menu item is reported as not handled.
        return false;
    }
}
