/*
 * Stand-in for an IP camera (a device that can't be had here): a small server on 127.0.0.1 with
 * an HTTP port and an RTSP port, answering what the app asks of a camera from the data that its
 * starter gives it. Keys are checked as the app computes them: md5 of "account:password:<cgi>".
 */
package com.selvetix.ipcam.host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class CameraStandIn implements Closeable {
    public volatile String account = "admin";
    public volatile String password = "admin";
    public volatile int channels = 4;
    public volatile String modelName = "NVR-0400";
    public volatile int alarmOutputs = 1;
    public volatile String hdMax = "1080P";
    /** 0 refuses PTZ; anything else is the level authorize.cgi answers. */
    public volatile int userLevel = 2;
    /** Title of each channel, 0-based; a null title is a disabled channel. */
    public final List<String> titles = Collections.synchronizedList(new ArrayList<String>());
    /** Events as the camera lists them: channel "I" (1-based), type "F", time "T" (yyyyMMddHHmmss). */
    public final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());
    /** Start of each recording, in epoch seconds. */
    public final List<Long> recordings = Collections.synchronizedList(new ArrayList<Long>());
    /** Each PTZ command accepted, as its query without the key. */
    public final List<String> ptzCommands = Collections.synchronizedList(new ArrayList<String>());
    public final AtomicLong audioPackets = new AtomicLong();
    public final AtomicLong audioBytes = new AtomicLong();
    public volatile boolean audioConnectionClosed;

    public final int httpPort;
    public final int rtspPort;
    private final ServerSocket http;
    private final ServerSocket rtsp;

    public static CameraStandIn start() throws IOException {
        return start(0, 0);
    }

    /** A camera on these ports (0: any free one), as one that comes back where it was. */
    public static CameraStandIn start(int httpPort, int rtspPort) throws IOException {
        return new CameraStandIn(new ServerSocket(httpPort, 50, InetAddress.getLoopbackAddress()),
                new ServerSocket(rtspPort, 50, InetAddress.getLoopbackAddress()));
    }

    private CameraStandIn(ServerSocket http, ServerSocket rtsp) {
        this.http = http;
        this.rtsp = rtsp;
        httpPort = http.getLocalPort();
        rtspPort = rtsp.getLocalPort();
        accept(http, false);
        accept(rtsp, true);
    }

    @Override
    public void close() throws IOException {
        http.close();
        rtsp.close();
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void accept(final ServerSocket server, final boolean isRtsp) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, isRtsp), "camera connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera " + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, boolean isRtsp) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String head;
            while ((head = readHead(in)) != null) {
                if (isRtsp) {
                    String cseq = header(head, "CSeq");
                    boolean ok = basicMatches(head);
                    out.write(("RTSP/1.0 " + (ok ? "200 OK" : "401 Unauthorized") + "\r\nCSeq: "
                            + (cseq == null ? "0" : cseq) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    continue;
                }
                if (head.startsWith("POST /audioin.cgi")) {
                    receiveAudio(head, in, out);
                    return;
                }
                respond(out, answer(head));
                return;
            }
        } catch (IOException ignored) {
        }
    }

    /** Reads up to the blank line, byte for byte, or returns null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString("ISO-8859-1");
            if (text.endsWith("\r\n\r\n") || text.endsWith("\n\n")) return text;
        }
        return null;
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private boolean basicMatches(String head) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (account + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header(head, "Authorization"));
    }

    private boolean keyMatches(Map<String, String> query, String cgi) {
        return md5(account + ":" + password + ":" + cgi).equals(query.get("key"));
    }

    private static Map<String, String> query(String target) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        int mark = target.indexOf('?');
        if (mark < 0) return query;
        for (String pair : target.substring(mark + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** Returns the status code and body for a GET. */
    private Object[] answer(String head) throws IOException {
        String target = head.split(" ")[1];
        String path = target.split("\\?")[0];
        Map<String, String> query = query(target);
        switch (path) {
            case "/device_info.xml":
                return new Object[]{200, "<DEVICE_INFO><TOTAL_CHANNEL>" + channels + "</TOTAL_CHANNEL><MODEL_NAME>"
                        + modelName + "</MODEL_NAME><ALMOUT_NUM>" + alarmOutputs + "</ALMOUT_NUM><HD_MAX>"
                        + hdMax + "</HD_MAX></DEVICE_INFO>"};
            case "/param.cgi": {
                if (!basicMatches(head)) return new Object[]{401, ""};
                StringBuilder body = new StringBuilder();
                synchronized (titles) {
                    for (int i = 0; i < titles.size(); i++) {
                        String title = titles.get(i);
                        body.append("Image.I").append(i).append(".Enable=").append(title == null ? 0 : 1).append('\n');
                        body.append("Image.I").append(i).append(".Title=").append(title == null ? "" : title).append('\n');
                    }
                }
                return new Object[]{200, body.toString()};
            }
            case "/authorize.cgi":
                return new Object[]{200, keyMatches(query, "authorize.cgi") ? String.valueOf(userLevel) : "0"};
            case "/ptz.cgi": {
                if (!keyMatches(query, "ptz.cgi")) return new Object[]{401, ""};
                query.remove("key");
                StringBuilder command = new StringBuilder();
                for (Map.Entry<String, String> entry : query.entrySet()) {
                    command.append(command.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
                }
                ptzCommands.add(command.toString());
                return new Object[]{200, "OK"};
            }
            case "/txt_search.cgi": {
                if (!basicMatches(head) || !keyMatches(query, "txt_search.cgi")) return new Object[]{401, ""};
                String start = query.get("start_time");
                String end = query.get("end_time");
                List<String[]> found = new ArrayList<>();
                synchronized (events) {
                    for (String[] event : events) {
                        if (event[2].compareTo(start) >= 0 && event[2].compareTo(end) <= 0) found.add(event);
                    }
                }
                found.sort((a, b) -> a[2].compareTo(b[2]));
                StringBuilder body = new StringBuilder("{\"event\":[");
                for (int i = 0; i < found.size(); i++) {
                    String[] e = found.get(i);
                    body.append(i == 0 ? "" : ",").append("{\"I\":\"").append(e[0]).append("\",\"F\":\"")
                            .append(e[1]).append("\",\"T\":\"").append(e[2]).append("\"}");
                }
                return new Object[]{200, body.append("]}").toString()};
            }
            case "/txt_rec_map.cgi": {
                if (!basicMatches(head)) return new Object[]{401, ""};
                return new Object[]{200, recordingMap(query)};
            }
            default:
                return new Object[]{404, ""};
        }
    }

    /** The first recording of each day of the asked month, or every recording of the asked day. */
    private String recordingMap(Map<String, String> query) {
        int year = Integer.parseInt(query.get("year"));
        int month = Integer.parseInt(query.get("month"));
        String day = query.get("day");
        TreeSet<Long> sorted;
        synchronized (recordings) {
            sorted = new TreeSet<>(recordings);
        }
        StringBuilder body = new StringBuilder("{\"event\":[");
        TreeSet<Integer> daysListed = new TreeSet<>();
        Calendar calendar = Calendar.getInstance();
        boolean first = true;
        for (long seconds : sorted) {
            calendar.setTimeInMillis(seconds * 1000);
            if (calendar.get(Calendar.YEAR) != year || calendar.get(Calendar.MONTH) + 1 != month) continue;
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            if (day == null ? !daysListed.add(dayOfMonth) : dayOfMonth != Integer.parseInt(day)) continue;
            body.append(first ? "" : ",").append("{\"F\":\"R\",\"U\":").append(seconds).append('}');
            first = false;
        }
        return body.append("]}").toString();
    }

    private static void respond(OutputStream out, Object[] answer) throws IOException {
        int code = (Integer) answer[0];
        byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : "Not Found";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * MicrophonePlayer's upload: a header block whose request line carries the key, then 16-byte
     * packet headers each followed by 160 mu-law bytes, until it closes.
     */
    private void receiveAudio(String head, InputStream in, OutputStream out) throws IOException {
        String requestLine = "POST /audioin.cgi?key=" + md5(account + ":" + password + ":audioin.cgi") + " HTTP/1.1\r\n";
        if (!head.startsWith(requestLine) || !basicMatches(head)) {
            respond(out, new Object[]{401, ""});
            return;
        }
        audioConnectionClosed = false;
        byte[] packet = new byte[16 + 160];
        while (readFully(in, packet)) {
            if (packet[0] == 0x24) {
                audioPackets.incrementAndGet();
                audioBytes.addAndGet(160);
            }
        }
        audioConnectionClosed = true;
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) return false;
            read += n;
        }
        return true;
    }

    /** The camera's form of a time, as its events carry it. */
    public static String cameraTime(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(millis);
    }
}
