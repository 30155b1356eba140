/*
 * Takes the result of an asynchronous MediaStore query for the player. The first row's title and
 * artist fill the player's labels, the cursor is closed, and updateLabels runs in every case.
 */
package com.gallalio.android.WirelessMIC;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Fills the player's labels from the recording's MediaStore row, if there is one.
 */
final class AudioQueryHandler extends AsyncQueryHandler {
    final RecPlayer player;

    AudioQueryHandler(RecPlayer recPlayer, ContentResolver contentResolver) {
        super(contentResolver);
        this.player = recPlayer;
    }

    @Override
    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null or empty cursor leaves the label texts unchanged before updateLabels runs.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                player.titleText.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                player.artistText.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
            }
            cursor.close();
        }
        player.updateLabels();
    }
}
