/*
 * Accepts only recording files: names that start with the player's record prefix and end in ".mp3"
 * or ".aac".
 */
package com.gallalio.android.WirelessMIC;

import java.io.File;
import java.io.FilenameFilter;

final class AudioFileFilter implements FilenameFilter {
    final ClientListActivity activity;
    AudioFileFilter(ClientListActivity clientListActivity) {
        this.activity = clientListActivity;
    }

    @Override
    public final boolean accept(File file, String name) {
        // A dot must sit past the first character, and the extension match is case sensitive, so
        // ".MP3" is rejected.
        if (!name.startsWith(PlayerActivity.getRecordPrefix()) || name.lastIndexOf('.') <= 0) {
            return false;
        }
        String extension = name.substring(name.lastIndexOf('.'));
        return extension.equals(".mp3") || extension.equals(".aac");
    }
}
