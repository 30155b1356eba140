/*
 * Shows discovered servers in the picker list. The list given to the constructor is both the
 * ArrayAdapter's data and the servers field, so add() extends the same list that getView reads by
 * position. Each row shows an icon chosen by app type and auth flag, the title, and host:port.
 */
package com.gallalio.android.ServerPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public final class ServerAdapter extends ArrayAdapter {
    private ArrayList servers;

    public ServerAdapter(Context context, ArrayList servers) {
        super(context, R.layout.server_picker_item, 2131296385, servers);
        this.servers = servers;
    }

    // Adds the server unless one with the same type, host and port is already listed.
    public final void addServer(ServerInfo server) {
        Iterator iter = servers.iterator();
        // added turns true on a duplicate and then suppresses add. The title is not compared, so a
        // later entry with a new title but the same type, host and port keeps the first title.
        boolean added = false;

        while (iter.hasNext()) {
            ServerInfo existing = (ServerInfo) iter.next();
            if (existing.appType == server.appType && existing.port == server.port && existing.host.equals(server.host)) {
                added = true;
                break;
            }
        }

        if (!added) {
            add(server);
        }
    }

    @Override
    public final View getView(int position, View itemView, ViewGroup parent) {
        ServerInfo server = (ServerInfo) servers.get(position);
        // A recycled row view is reused; a new row is inflated only when the list has none to
        // offer.
        if (itemView == null) {
            itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.server_picker_item, parent, false);
        }

        ImageView imageView = (ImageView) itemView.findViewById(R.id.itemIcon);
        TextView text1 = (TextView) itemView.findViewById(2131296385);
        TextView text2 = (TextView) itemView.findViewById(2131296491);

        int iconResId;
        // Only types 1 and 2 reach this adapter, since the picker activity filters out the rest.
        if (server.appType == 2) {
            if (server.authRequired) {
                iconResId = R.drawable.ic_router_black_24dp_lock;
            } else {
                iconResId = R.drawable.ic_router_black_24dp;
            }
            imageView.setImageResource(iconResId);
        } else if (server.appType == 1) {
            if (server.authRequired) {
                iconResId = R.drawable.ic_tablet_black_24dp_lock;
            } else {
                iconResId = R.drawable.ic_tablet_black_24dp;
            }
            imageView.setImageResource(iconResId);
        }

        text1.setText(server.title);
        text2.setText(server.host + ":" + server.port);

        return itemView;
    }
}
