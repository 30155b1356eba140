// Stand-in for a UPnP Internet Gateway Device (the LAN's router) and for the external-address
// service http://myexternalip.com/raw, which this machine lacks. The tests' network namespace
// (stubs/lan/bin/java) starts it on an address of that namespace and points myexternalip.com at
// it in the namespace's hosts file.
//
// Run: java stubs/router/RouterStandIn.java <bind-address> <external-ip>
//
// - SSDP: answers M-SEARCH on 239.255.255.250:1900 for the gateway or its WANIPConnection:1
//   service, by unicast to the searcher, with the LOCATION of the description.
// - HTTP on port 80 of <bind-address>: /rootDesc.xml (the IGD description), /ctl/IPConn (the
//   WANIPConnection:1 SOAP actions GetStatusInfo, GetExternalIPAddress, AddPortMapping,
//   GetSpecificPortMappingEntry, GetGenericPortMappingEntry, DeletePortMapping; the mappings are
//   kept in memory), /raw (<external-ip>, as the external-address service answers),
//   /ssdp?off and /ssdp?on (stop and resume answering discovery: a LAN without a router).
// It exits when the process that started it ends.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouterStandIn {
    static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    static final Pattern ARG = Pattern.compile("<(New\\w+)>([^<]*)</\\1>");
    static final Map<String, Map<String, String>> mappings = new LinkedHashMap<>();
    static volatile boolean ssdpOn = true;
    static String address;
    static String externalIp;

    public static void main(String[] args) throws Exception {
        address = args[0];
        externalIp = args[1];
        MulticastSocket ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900),
                NetworkInterface.getByInetAddress(InetAddress.getByName(address)));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", RouterStandIn::handle);
        http.start();
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        System.err.println("router stand-in on " + address + ", external address " + externalIp);
        byte[] buffer = new byte[1536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            ssdp.receive(packet);
            String request = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
            // Only searches for InternetGatewayDevice:1 or WANIPConnection:1 get a reply, sent at
            // once; a gateway also answers ssdp:all and upnp:rootdevice searches and sends NOTIFY
            // announcements of its own.
            if (!ssdpOn || !request.startsWith("M-SEARCH") || !st.find()
                    || !(st.group(1).contains(":InternetGatewayDevice:1") || st.group(1).equals(SERVICE))) {
                continue;
            }
            System.err.println("M-SEARCH " + st.group(1) + " from " + packet.getSocketAddress());
            byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                    + "LOCATION: http://" + address + "/rootDesc.xml\r\nSERVER: Linux UPnP/1.0 RouterStandIn/1.0\r\n"
                    + "ST: " + st.group(1) + "\r\nUSN: uuid:router-stand-in::" + st.group(1) + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.equals("/raw")) {
            reply(exchange, 200, "text/plain", externalIp + "\n");
        } else if (path.equals("/ssdp")) {
            ssdpOn = !"off".equals(exchange.getRequestURI().getQuery());
            reply(exchange, 200, "text/plain", "ssdp " + (ssdpOn ? "on" : "off") + "\n");
        } else if (path.equals("/rootDesc.xml")) {
            reply(exchange, 200, "text/xml", description());
        } else if (path.equals("/ctl/IPConn") && exchange.getRequestMethod().equals("POST")) {
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
            action = action.substring(action.indexOf('#') + 1).replace("\"", "");
            Map<String, String> in = new LinkedHashMap<>();
            for (Matcher m = ARG.matcher(body); m.find();) {
                in.put(m.group(1), m.group(2));
            }
            System.err.println("  " + action + " " + in);
            soap(exchange, action, in);
        } else {
            reply(exchange, 404, "text/plain", "Not Found\n");
        }
    }

    static void soap(HttpExchange exchange, String action, Map<String, String> in) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        // Entries are keyed by external port and protocol alone, and NewLeaseDuration is stored
        // but never ends an entry, unlike a gateway, which also keys on the remote host and drops
        // a leased mapping when the lease runs out.
        String key = in.get("NewExternalPort") + "/" + in.get("NewProtocol");
        synchronized (mappings) {
            switch (action) {
                case "GetStatusInfo":
                    out.put("NewConnectionStatus", "Connected");
                    out.put("NewLastConnectionError", "ERROR_NONE");
                    // The uptime is fixed here, where a gateway reports how long its connection
                    // has been up.
                    out.put("NewUptime", "1000");
                    break;
                case "GetExternalIPAddress":
                    out.put("NewExternalIPAddress", externalIp);
                    break;
                case "AddPortMapping":
                    Map<String, String> old = mappings.get(key);
                    if (old != null && !old.get("NewInternalClient").equals(in.get("NewInternalClient"))) {
                        fault(exchange, 718, "ConflictInMappingEntry");
                        return;
                    }
                    mappings.put(key, in);
                    break;
                case "GetSpecificPortMappingEntry":
                case "DeletePortMapping":
                    Map<String, String> entry = action.startsWith("Get") ? mappings.get(key) : mappings.remove(key);
                    if (entry == null) {
                        fault(exchange, 714, "NoSuchEntryInArray");
                        return;
                    }
                    if (action.startsWith("Get")) {
                        out.putAll(entry);
                    }
                    break;
                case "GetGenericPortMappingEntry":
                    List<Map<String, String>> all = new ArrayList<>(mappings.values());
                    int index = Integer.parseInt(in.get("NewPortMappingIndex"));
                    if (index < 0 || index >= all.size()) {
                        fault(exchange, 713, "SpecifiedArrayIndexInvalid");
                        return;
                    }
                    out.putAll(all.get(index));
                    break;
                default:
                    fault(exchange, 401, "Invalid Action");
                    return;
            }
        }
        StringBuilder xml = new StringBuilder("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">");
        out.forEach((name, value) -> xml.append('<').append(name).append('>').append(value)
                .append("</").append(name).append('>'));
        reply(exchange, 200, "text/xml", envelope(xml + "</u:" + action + "Response>"));
    }

    static void fault(HttpExchange exchange, int code, String description) throws IOException {
        reply(exchange, 500, "text/xml", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + description
                + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>\r\n";
    }

    // The WANIPConnection:1 service sits in a WANConnectionDevice after the WANDevice's
    // WANCommonInterfaceConfig:1 service, as in a real gateway's description.
    static String description() {
        // The SCPDURL and eventSubURL paths and the CmnIfCfg control URL named here all get 404
        // from handle, whereas a gateway serves its service descriptions, event subscriptions and
        // every listed control URL.
        return "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                + "<friendlyName>Router stand-in</friendlyName><manufacturer>stand-in</manufacturer>"
                + "<modelName>RouterStandIn</modelName><modelNumber>1</modelNumber>"
                + "<UDN>uuid:router-stand-in</UDN><deviceList>"
                + "<device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>"
                + "<UDN>uuid:router-stand-in-wan</UDN><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId><controlURL>/ctl/CmnIfCfg</controlURL>"
                + "<eventSubURL>/evt/CmnIfCfg</eventSubURL><SCPDURL>/WANCfg.xml</SCPDURL></service></serviceList>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>"
                + "<UDN>uuid:router-stand-in-conn</UDN><serviceList><service>"
                + "<serviceType>" + SERVICE + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>"
                + "<eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>"
                + "</device></deviceList></device></deviceList></device></root>\r\n";
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
