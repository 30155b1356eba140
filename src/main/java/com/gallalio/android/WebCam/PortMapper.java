package com.gallalio.android.WebCam;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;
import org.xml.sax.SAXException;

/**
 * Maps TCP ports on the LAN's UPnP router (Internet Gateway Device). The constructor does no
 * network work; the router is discovered on first use. Every failure, including no router, is an
 * IOException.
 */
public final class PortMapper {
    private static final String PROTOCOL = "TCP";
    private GatewayDevice gateway = null;

    private GatewayDevice getGateway() throws IOException {
        if (this.gateway == null) {
            GatewayDiscover discover = new GatewayDiscover();
            try {
                discover.discover();
            } catch (SAXException | ParserConfigurationException e) {
                throw new IOException(e);
            }
            this.gateway = discover.getValidGateway();
            if (this.gateway == null) {
                throw new IOException("No UPnP router found");
            }
        }
        return this.gateway;
    }

    // The remote host is always sent empty (any host): weupnp has no parameter for it. True once
    // the router has answered, a refusal (such as a port mapped to another client) included:
    // whether the port is mapped is read back with getExternalPort.
    public final boolean addPortMapping(String remoteHost, int externalPort, String internalClient,
            int internalPort, String description) throws IOException {
        try {
            getGateway().addPortMapping(externalPort, internalPort, internalClient, PROTOCOL,
                    description);
            return true;
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    /** The external port that the router maps to internalClient:internalPort, 0 if none. */
    public final int getExternalPort(String internalClient, int internalPort) throws IOException {
        PortMappingEntry entry = new PortMappingEntry();
        try {
            for (int i = 0; getGateway().getGenericPortMappingEntry(i, entry); i++) {
                if (PROTOCOL.equalsIgnoreCase(entry.getProtocol())
                        && internalClient.equals(entry.getInternalClient())
                        && entry.getInternalPort() == internalPort) {
                    return entry.getExternalPort();
                }
            }
        } catch (SAXException e) {
            throw new IOException(e);
        }
        return 0;
    }

    public final String getExternalIpAddress() throws IOException {
        try {
            return getGateway().getExternalIPAddress();
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    public final void deletePortMapping(String remoteHost, int externalPort) throws IOException {
        try {
            getGateway().deletePortMapping(externalPort, PROTOCOL);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }
}
