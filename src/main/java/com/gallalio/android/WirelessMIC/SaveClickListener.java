/*
 * Checks the editor's fields and returns them to the caller as a new or edited client entry.
 */
package com.gallalio.android.WirelessMIC;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class SaveClickListener implements View.OnClickListener {
    final EditorActivity editor;
    SaveClickListener(EditorActivity editorActivity) {
        this.editor = editorActivity;
    }

    @Override
    public final void onClick(View view) {
        String title = this.editor.titleEdit.getText().toString();
        String url = this.editor.urlEdit.getText().toString();
        String user = this.editor.userEdit.getText().toString();
        String password = this.editor.passwordEdit.getText().toString();
        if (url.length() != 0 && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        // If the title or the URL is empty, the editor stays open and no result is set.
        if (title.length() != 0 && url.length() != 0) {
            Intent intent = new Intent();
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.putExtra("user", user);
            intent.putExtra("passwd", password);
            this.editor.setResult(Activity.RESULT_OK, intent);
            this.editor.finish();
        }
    }
}
