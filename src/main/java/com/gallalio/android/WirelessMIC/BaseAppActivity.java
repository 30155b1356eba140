/*
 * Shared setup for the main screen: a home button in the support action bar, a banner ad view, and
 * a storage-write permission request. A refusal of that request opens a dialog whose retry and
 * close buttons go to DismissClickListener and FinishOnClickListener.
 */
package com.gallalio.android.WirelessMIC;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.ads.AdView;

/**
 * Base of the main screen: action bar with its home button, the banner and the storage permission.
 */
public class BaseAppActivity extends AppCompatActivity {
    /**
     * Request code that ties the permission answer in onRequestPermissionsResult back to
     * requestStoragePermissions.
     */
    static final int REQUEST_STORAGE = 211;

    protected final void initActivity() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected final View createBannerAd() {
        return new AdView(this);
    }

    final void requestStoragePermissions() {
        // The system prompt only appears while the permission is not yet granted, so calling this
        // again after a grant does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal explains why the permission is needed: retry asks again, close finishes
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.storage_permission_info)
                    .setPositiveButton(R.string.retry, new DismissClickListener(this))
                    .setNegativeButton(R.string.close, new FinishOnClickListener(this))
                    .create().show();
        }
    }
}
