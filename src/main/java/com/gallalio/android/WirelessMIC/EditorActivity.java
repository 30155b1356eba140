/*
 * Lets the user fill in four text fields (title, URL, user and password), prefilled from the
 * launch intent's extras, and fills them again from a result returned to onActivityResult.
 * onCreate binds the fields and attaches listener objects, each given this activity, to the OK,
 * cancel and camera buttons. A result with request code 5 is taken either as a bare http(s) URL or
 * as a JSON object carrying all four values.
 */
package com.gallalio.android.WirelessMIC;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends AppCompatActivity {
    /**
     * Bound in onCreate and written in onActivityResult, so a result can only be shown after
     * onCreate has run.
     */
    EditText titleEdit, urlEdit, userEdit, passwordEdit;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 5 is the only one handled; results under any other code are
                // ignored.
                case 0x5: {
                    String result = intent.getStringExtra(Intent.EXTRA_TEXT);
                    // A bare http or https string replaces only the URL field and leaves title,
                    // user and password as they were.
                    if (result.startsWith("http://") || result.startsWith("https://")) {
                        urlEdit.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
                    } else {
                        try {
                            JSONObject jo = new JSONObject(result);
                            // All four keys must be present, e.g. a JSON object without "password"
                            // changes no field and falls through to the error toast.
                            if (jo.has("title") && jo.has("url") && jo.has("user") && jo.has("password")) {
                                titleEdit.setText(jo.getString("title"));
                                urlEdit.setText(jo.getString("url"));
                                userEdit.setText(jo.getString("user"));
                                passwordEdit.setText(jo.getString("password"));
                                // Returning here skips the error toast below.
                                return;
                            }
                        } catch (JSONException e) {
                        }
                        // Reached both when the text is not valid JSON and when a key is missing.
                        Toast.makeText(EditorActivity.this, R.string.error_qrcode, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_layout);
        titleEdit = (EditText) findViewById(R.id.title_text);
        urlEdit = (EditText) findViewById(R.id.url_text);
        userEdit = (EditText) findViewById(R.id.user_text);
        passwordEdit = (EditText) findViewById(R.id.passwd_text);

        Button okButton = (Button) findViewById(R.id.button_ok);
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        Button cameraButton = (Button)findViewById(R.id.camera_button);

        Intent intent = getIntent();
        if (intent != null) {
            // A given title locks the title field and hides the camera button, so the scanner
            // cannot be started from this screen.
            if (intent.hasExtra("title")) {
                titleEdit.setText(intent.getStringExtra("title"));
                titleEdit.setEnabled(false);
                cameraButton.setVisibility(View.GONE);
            }
            // Checked after the title, so "title_enable" overrides the lock set just above.
            if (intent.hasExtra("title_enable")) {
                boolean enable = intent.getBooleanExtra("title_enable", true);
                titleEdit.setEnabled(enable);
            }
            if (intent.hasExtra("url")) {
                urlEdit.setText(intent.getStringExtra("url"));
            }
            if (intent.hasExtra("user")) {
                userEdit.setText(intent.getStringExtra("user"));
            }
            // The launch extra is named "passwd", while the scanned JSON uses "password".
            if (intent.hasExtra("passwd")) {
                passwordEdit.setText(intent.getStringExtra("passwd"));
            }
        }

        okButton.setOnClickListener(new SaveClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));
        cameraButton.setOnClickListener(new ScannerClickListener(this));
    }
}
