/*
 * Asked before each recording starts; told the finished file's path.
 */
package com.gallalio.android.WebCam;

public interface RecordCallback {
    void onRecordFinished(String file);

    boolean canStartRecording();
}
