/*
 * Holds one announced server as parsed by ConnectionListener, with the title taken from
 * key_server; the adapter and click listener read its public fields directly.
 */
package com.gallalio.android.ServerPicker;

public final class ServerInfo {
    public int appType;
    public boolean authRequired;
    public int port;
    public String title;
    public String host;
    public String app;
    final ServerAdvertiser owner;

    public ServerInfo(ServerAdvertiser owner, String title, String app, int appType, String host, int port, boolean reqAuth) {
        this.authRequired = false;
        this.owner = owner;
        this.title = title;
        this.app = app;
        this.appType = appType;
        this.host = host;
        this.port = port;
        this.authRequired = reqAuth;
    }
}
