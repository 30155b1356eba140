/*
 * Advertises this device on the local network and gathers replies. start opens the TCP listener
 * thread and builds one JSON announcement naming this device as app type 2, with its IP address
 * and listening port. The timer then resends that announcement through the multicast socket.
 * Replies pass from ConnectionListener through ServerHandler to the ServerListener given to start.
 * stop tears all of this down and leaves a fresh timer, so start can run again after stop.
 */
package com.gallalio.android.ServerPicker;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Timer;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public final class ServerAdvertiser {
    private final Context context;
    final ServerHandler handler = new ServerHandler(this);
    MulticastSocket socket;
    /**
     * A daemon timer, so pending announcements do not keep the process alive.
     */
    private Timer timer = new Timer(true);
    private ConnectionListener listenerThread = null;
    ServerListener serverListener = null;

    public ServerAdvertiser(Context ctx) {
        this.context = ctx;
    }

    public static String getLocalIpAddress(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                int rawIp = wifiInfo.getIpAddress();
                // WifiInfo reports the IPv4 address with the first octet in the lowest byte, so
                // reading bytes from low to high gives dotted order; for example, 0x04030201
                // becomes 1.2.3.4.
                return (rawIp & 0xFF) + "."
                        + ((rawIp >> 8) & 0xFF) + "."
                        + ((rawIp >> 16) & 0xFF) + "."
                        + ((rawIp >> 24) & 0xFF);
            }
        }
        try {
            // Fallback when Wi-Fi has no address: the first non-loopback IPv4 address across all
            // interfaces, in enumeration order; IPv6 addresses are skipped.
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ip)) {
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return null;
    }

    public final void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // A cancelled Timer cannot be scheduled again, so a new one is made for the next start.
        timer.cancel();
        timer = new Timer(true);
        if (listenerThread != null) {
            listenerThread.close();
            listenerThread = null;
        }
    }

    // Listens for replies on TCP port 6565 and announces this device over multicast every 5 seconds.
    public final boolean start(ServerListener listener) {
        try {
            this.serverListener = listener;
            listenerThread = new ConnectionListener(this, new ServerSocket(6565));
            listenerThread.start();
            String localIp = getLocalIpAddress(context);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key_server", Build.MODEL);
            jsonObject.put("key_app", context.getString(R.string.app_name));
            jsonObject.put("key_app_type", 2);
            jsonObject.put("key_host", localIp);
            jsonObject.put("key_port", 6565);
            byte[] dataBytes = jsonObject.toString().getBytes();
            InetAddress group = InetAddress.getByName("225.1.1.1");
            DatagramPacket packet = new DatagramPacket(dataBytes, dataBytes.length, group, 13130);
            this.socket = new MulticastSocket();
            // A time-to-live of 4 limits how many router hops the announcement can cross.
            this.socket.setTimeToLive(4);
            timer.schedule(new AnnounceTask(this, packet), 0L, 5000L);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
