/*
 * Stand-in for the cloud service through which the app controls the air conditioners (its GET,
 * SET and SMART endpoints, and the sign-in domain's oauth2/token), which can't be had here. An
 * HTTP server on a loopback port keeps a few simulated air conditioners and a home location and
 * answers each request from that state, in the XML that the app parses. start() points the app's
 * Config at it through the system properties aircon.cloudUrl and aircon.signInDomain.
 */
package apphost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStub {
    /** One simulated air conditioner. Temperatures are in tenths of a degree. */
    public static class Device {
        public final String serial;
        public String name;
        public String ipAddress = "127.0.0.2";
        public boolean outsideOperation = true;
        public boolean firmwareUpdate = false;
        public String maxTemperature = "28";
        public String minTemperature = "20";
        public boolean maxTemperatureFunction = true;
        public boolean minTemperatureFunction = true;
        public boolean power = false;
        public String mode = "03";
        public int setTemperature = 260;
        public int roomTemperature = 300;
        public String adapterStatus = "NORMAL";
        /** The operate key that holds the control right, and its operator's name. */
        public String rightKey;
        public String rightOperator;

        public Device(String serial, String name) {
            this.serial = serial;
            this.name = name;
        }
    }

    public final Map<String, Device> devices = new LinkedHashMap<>();
    public String latitude = "35.681382";
    public String longitude = "139.766084";
    /** While set, the service answers every request with 503. */
    public volatile boolean failing;
    /** Every request that reached the service, "PATH BODY". */
    public final List<String> requests = new ArrayList<>();

    private final Set<String> idTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private HttpServer server;

    /** Starts on the loopback port that this JVM's Config points at. */
    public static CloudStub start() throws IOException {
        String port = System.getProperty("aircon.cloudPort");
        if (port == null) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = String.valueOf(free.getLocalPort());
            }
            System.setProperty("aircon.cloudPort", port);
            System.setProperty("aircon.cloudUrl", "http://127.0.0.1:" + port + "/itot/rac/");
            System.setProperty("aircon.signInDomain", "http://127.0.0.1:" + port + "/auth");
        }
        CloudStub cloud = new CloudStub();
        cloud.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)), 0);
        cloud.server.createContext("/", cloud::handle);
        cloud.server.start();
        return cloud;
    }

    public void stop() {
        server.stop(0);
    }

    public Device add(String serial, String name) {
        Device device = new Device(serial, name);
        devices.put(serial, device);
        return device;
    }

    /** A sign-in, as the page makes it: returns the id token, access token and refresh token. */
    public synchronized String[] signIn() {
        String refresh = UUID.randomUUID().toString();
        refreshTokens.add(refresh);
        String[] tokens = newTokens();
        return new String[]{tokens[0], tokens[1], refresh};
    }

    /** The id tokens issued so far expire. */
    public synchronized void expireIdTokens() {
        idTokens.clear();
    }

    /** The refresh tokens issued so far are revoked. */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    private String[] newTokens() {
        String id = "id-" + UUID.randomUUID();
        idTokens.add(id);
        return new String[]{id, "access-" + UUID.randomUUID()};
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        synchronized (this) {
            requests.add(path + " " + body);
            if (failing) {
                status = 503;
                answer = "";
            } else if (path.equals("/auth/oauth2/token")) {
                Map<String, String> form = form(body);
                if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.get("refresh_token"))) {
                    String[] tokens = newTokens();
                    // The reply gives expires_in as 3600 seconds, but this stub never ends a token
                    // by time. An id token stays accepted until expireIdTokens() clears the set,
                    // so a client is forced to refresh only after that call.
                    answer = "{\"id_token\":\"" + tokens[0] + "\",\"access_token\":\"" + tokens[1]
                            + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
                } else {
                    status = 400;
                    answer = "{\"error\":\"invalid_grant\"}";
                }
            } else if (!idTokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = "<CSV><RESULT>NG</RESULT><ERRMSG>Unauthorized</ERRMSG></CSV>";
            } else if (path.equals("/itot/rac/get")) {
                answer = get(body);
            } else if (path.equals("/itot/rac/set")) {
                answer = set(body);
            } else if (path.equals("/itot/rac/smart")) {
                Device device = devices.get(first(body, "SERIAL"));
                if (device == null) {
                    status = 404;
                    answer = "<CSV><RESULT>NG</RESULT></CSV>";
                } else if ("1".equals(first(body, "FUNC_CLASS"))) {
                    status = control(device, body) ? 200 : 403;
                    answer = "<CSV><RESULT>" + (status == 200 ? "OK" : "NG") + "</RESULT></CSV>";
                } else {
                    answer = state(device, body);
                }
            } else {
                status = 404;
                answer = "";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET_HOME_LOCATION and GET_DEVICE_INFO; a serial that the service doesn't know is left out. */
    private String get(String body) {
        StringBuilder xml = new StringBuilder("<CSV><RESULT>OK</RESULT>");
        if (body.contains("<NAME>GET_HOME_LOCATION</NAME>")) {
            xml.append("<LATITUDE>").append(latitude).append("</LATITUDE><LONGITUDE>").append(longitude).append("</LONGITUDE>");
        }
        for (String serial : all(body, "SERIAL_NO")) {
            Device d = devices.get(serial);
            if (d != null) {
                xml.append("<DEVICE_INFO><SERIAL_NO>").append(d.serial).append("</SERIAL_NO>")
                        .append("<DEVICE_NAME>").append(d.name).append("</DEVICE_NAME>")
                        .append("<IP_ADDRESS>").append(d.ipAddress).append("</IP_ADDRESS>")
                        .append("<OUTSIDE_OPERATION>").append(onOff(d.outsideOperation)).append("</OUTSIDE_OPERATION>")
                        .append("<FARMWARE_UPDATE>").append(onOff(d.firmwareUpdate)).append("</FARMWARE_UPDATE>")
                        .append("<MAX_TEMPERATURE>").append(d.maxTemperature).append("</MAX_TEMPERATURE>")
                        .append("<MIN_TEMPERATURE>").append(d.minTemperature).append("</MIN_TEMPERATURE>")
                        .append("<MAX_TEMPERATURE_FUNCTION>").append(onOff(d.maxTemperatureFunction)).append("</MAX_TEMPERATURE_FUNCTION>")
                        .append("<MIN_TEMPERATURE_FUNCTION>").append(onOff(d.minTemperatureFunction)).append("</MIN_TEMPERATURE_FUNCTION>")
                        .append("</DEVICE_INFO>");
            }
        }
        return xml.append("</CSV>").toString();
    }

    /** SET_OPERATOR: the right goes to the key when the device is free or the key holds it already. */
    private String set(String body) {
        Device device = devices.get(first(body, "SERIAL_NO"));
        String key = first(body, "OPERATE_KEY");
        if (device == null) {
            return "<CSV><RESULT>NG</RESULT><ERRMSG>UNKNOWN_DEVICE</ERRMSG></CSV>";
        }
        if (device.rightKey != null && !device.rightKey.equals(key)) {
            return "<CSV><RESULT>NG</RESULT><ERRMSG>" + device.rightOperator + "</ERRMSG></CSV>";
        }
        device.rightKey = key;
        device.rightOperator = first(body, "OPERATOR");
        return "<CSV><RESULT>OK</RESULT><ERRMSG></ERRMSG></CSV>";
    }

    /** FUNC_CLASS 1: applies the power, mode and temperature of the frames, for the key that holds the right. */
    private boolean control(Device device, String body) {
        if (device.rightKey == null || !device.rightKey.equals(first(body, "OPERATE_KEY"))) {
            return false;
        }
        for (String frame : all(body, "VALUE")) {
            if (!frame.substring(10, 12).equals("01")) {
                continue;
            }
            int flags = at(frame, 6);
            if ((flags & 0x01) != 0) {
                device.power = at(frame, 8) == 1;
            }
            if ((flags & 0x02) != 0) {
                device.mode = frame.substring(18, 20);
            }
            if ((flags & 0x04) != 0) {
                device.setTemperature = (at(frame, 19) - 0x80) * 5;
            }
        }
        return true;
    }

    /** The state query: a CODE frame for each requested code and the PROFILECODE frames. */
    private String state(Device d, String body) {
        StringBuilder xml = new StringBuilder("<CSV><SERIAL>").append(d.serial).append("</SERIAL><IP>")
                .append(d.ipAddress).append("</IP><IT_STATUS>").append(d.adapterStatus).append("</IT_STATUS><CODE>");
        for (String request : all(body, "VALUE")) {
            int code = at(request, 5);
            int[] data = new int[21];
            if (code == 0x02) {
                data[8] = d.power ? 1 : 0;
                data[9] = Integer.parseInt(d.mode, 16);
                data[16] = d.setTemperature / 5 + 0x80;
            } else if (code == 0x03) {
                data[10] = 0x80 + 300 / 5;
                data[11] = d.roomTemperature / 5 + 0x80;
                data[12] = d.roomTemperature / 5 + 0x80;
            }
            xml.append("<VALUE>").append(frame(code, data)).append("</VALUE>");
        }
        xml.append("</CODE><PROFILECODE>");
        int[] c9 = new int[21];
        c9[11] = 0x08;
        int[] cd = new int[21];
        cd[12] = 0x02;
        int[] d0 = new int[21];
        d0[7] = 0x04;
        xml.append("<VALUE>").append(frame(0xc9, c9)).append("</VALUE><VALUE>").append(frame(0xcd, cd))
                .append("</VALUE><VALUE>").append(frame(0xd0, d0)).append("</VALUE>");
        return xml.append("</PROFILECODE></CSV>").toString();
    }

    /** "fc", a 20-byte body (62 01 30 10, the code, the data) and its checksum. */
    private static String frame(int code, int[] data) {
        data[1] = 0x62;
        data[2] = 0x01;
        data[3] = 0x30;
        data[4] = 0x10;
        data[5] = code;
        StringBuilder hex = new StringBuilder("fc");
        int sum = 0;
        for (int i = 1; i <= 20; i++) {
            hex.append(String.format("%02x", data[i]));
            sum += data[i];
        }
        return hex.append(String.format("%02x", (256 - sum % 256) % 256)).toString();
    }

    private static int at(String frame, int index) {
        return Integer.parseInt(frame.substring(index * 2, index * 2 + 2), 16);
    }

    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    private static List<String> all(String xml, String tag) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    private static String first(String xml, String tag) {
        List<String> values = all(xml, tag);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }
}
