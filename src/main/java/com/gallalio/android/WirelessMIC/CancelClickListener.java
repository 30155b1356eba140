/*
 * Closes the editor without setting a result, so the caller receives RESULT_CANCELED and no entry
 * data.
 */
package com.gallalio.android.WirelessMIC;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final EditorActivity editor;
    CancelClickListener(EditorActivity editorActivity) {
        this.editor = editorActivity;
    }

    @Override
    public final void onClick(View view) {
        this.editor.finish();
    }
}
