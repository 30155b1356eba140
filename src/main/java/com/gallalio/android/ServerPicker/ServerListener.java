/*
 * Callback that receives each accepted server entry on the handler's thread.
 */
package com.gallalio.android.ServerPicker;

public interface ServerListener {
    void onServerFound(ServerInfo info);
}
