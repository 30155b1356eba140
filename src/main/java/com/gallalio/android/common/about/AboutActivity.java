/*
 * Shows a screen holding one text view with the app's label followed by its version name, both
 * read from the package manager. show() is the entry point other code calls to open it.
 */
package com.gallalio.android.common.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The about screen: the app's name and version, read from its package.
 */
public class AboutActivity extends AppCompatActivity {
    public static void show(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // If the package lookup below fails, the version stays empty and the text becomes the
        // label followed by a single trailing space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        text.setText(getApplicationInfo().loadLabel(getPackageManager()) + " " + version);
        setContentView(text);
    }
}
