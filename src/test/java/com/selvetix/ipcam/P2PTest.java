package com.selvetix.ipcam;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.orm.SugarRecord;
import com.selvetix.ipcam.host.CameraStandIn;
import com.selvetix.ipcam.host.ShadowNativeCalls;
import com.selvetix.ipcam.host.ShadowTunnelAPIs;
import com.selvetix.ipcam.model.CameraRecord;
import com.squareup.okhttp.Headers;
import com.sun.net.httpserver.HttpServer;
import com.zenvivio.liborbwebiot.DeleteRequestTask;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class P2PTest {
    /**
     * The tunnel maps this UID to this machine; only mapped UIDs are reachable.
     */
    private static final String UID = "UIDCAMERA0000000000A";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This is the same check as DeviceTest's, but by row position, because two cameras are listed.
     */
    private static boolean isGreen(MainActivity main, int position) {
        idleMainLooper();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        ImageView dot = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.isOnline);
        return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.green_circle;
    }

    @Test
    public void uidCamerasAreReachedThroughTheTunnel() throws Exception {
        try (CameraStandIn camera = CameraStandIn.start()) {
            ShadowTunnelAPIs.mapUid(UID, "127.0.0.1");
            // Sort ids 1 and 0 put Tunnel at row 0 and Unknown at row 1.
            CameraRecord record = CameraListTest.saveCamera("Tunnel", 1, 0);
            record.setHostName(UID);
            record.setHttpPort(camera.httpPort);
            record.setRtspPort(camera.rtspPort);
            record.setUserAccount(camera.account);
            record.setUserPassword(camera.password);
            record.save();
            CameraRecord unknown = CameraListTest.saveCamera("Unknown", 0, 0);
            // This UID is never mapped, so its dot stays red while Tunnel turns green.
            unknown.setHostName("UIDUNKNOWN0000000000");
            unknown.save();

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Wait.until("tunnel online", 10000, () -> isGreen(main, 0));
            assertTrue(!isGreen(main, 1));
            int localPort = com.tutk.IOTC.TUTK_p2p.getInstance().httpPortForDevice(record);
            // The app reaches the camera through a local port other than the camera's own.
            assertTrue(localPort > 0 && localPort != camera.httpPort);

            RecyclerView list = main.findViewById(R.id.recycler_view);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonVideo).performClick();
            Wait.until("device info", 5000, () -> SugarRecord.findById(CameraRecord.class, record.getId()).getModelName() != null);
            // Tapping video fetches device info through the tunnel, and the camera reports 4
            // channels.
            assertEquals(4, SugarRecord.findById(CameraRecord.class, record.getId()).getTotalChannel());

            VideoActivity video = VideoTest.open(record, 0).get();
            // The last stream address opened uses the tunnel's local RTSP port, not
            // camera.rtspPort.
            assertEquals("rtsp://127.0.0.1:" + com.tutk.IOTC.TUTK_p2p.getInstance().rtspPortForDevice(record),
                    ShadowNativeCalls.addresses.get(ShadowNativeCalls.addresses.size() - 1));
            Wait.until("frames through the tunnel", 5000, () -> VideoTest.frame(video.findViewById(R.id.cell1)) != null);
            // Each try clicks the PTZ button again and passes once the PTZ control shows.
            Wait.until("PTZ allowed", 5000, () -> {
                video.findViewById(R.id.buttonPtz).performClick();
                return video.findViewById(R.id.ptzControl).getVisibility() == View.VISIBLE;
            });
            // One press gives two commands, start and stop, for channel 0 at speed 2.
            VideoControlsTest.press(video.findViewById(R.id.ptz_overlay_Right));
            Wait.until("ptz", 5000, () -> camera.ptzCommands.size() == 2);
            assertEquals(Arrays.asList("ch=0&cmd=right&action=start&speed=2", "ch=0&cmd=right&action=stop&speed=2"),
                    camera.ptzCommands);

            // With a default filter, the single event from a minute ago gives a date row and an
            // event row, so two items.
            com.selvetix.ipcam.util.PreferenceUtils.setEventFilter(app, new EventFilter().toString());
            camera.events.add(new String[]{"2", "A", CameraStandIn.cameraTime(System.currentTimeMillis() - 60000)});
            Intent intent = new Intent(app, EventActivity.class).putExtra("device", record);
            RecyclerView events = Robolectric.buildActivity(EventActivity.class, intent).setup().get().findViewById(R.id.recycler_view);
            Wait.until("events through the tunnel", 5000, () -> events.getAdapter() != null && events.getAdapter().getItemCount() == 2);

            // The device goes: red within two polls (12 s each); back on its ports: green again.
            camera.close();
            Wait.until("offline", 25000, () -> !isGreen(main, 0));
            // A new camera on the same ports turns the row green again with no change to the
            // record.
            try (CameraStandIn back = CameraStandIn.start(camera.httpPort, camera.rtspPort)) {
                Wait.until("online again", 25000, () -> isGreen(main, 0));
            }
        }
    }

    @Test
    public void hostModeHearsClientsAndMessages() {
        // A thread-safe list is used because the listener may be called off the test thread while
        // Wait reads it.
        final List<String> heard = new CopyOnWriteArrayList<>();
        ZenvivioP2PManager.P2PHost_OnEventListener listener = new ZenvivioP2PManager.P2PHost_OnEventListener() {
            public void onConnect(int error) {
                heard.add("connect " + error);
            }

            public void onClientInComing(int error, String sid, String clientinfo) {
                heard.add("client " + clientinfo);
            }

            public void onMsg(String msg) {
                heard.add("msg " + msg);
            }
        };
        ZenvivioP2PManager manager = ZenvivioP2PManager.getInstance();
        manager.CreateP2PHostFromID(app, "HOSTSID", "localhost", listener);
        // Creating the host reports onConnect with error 0.
        Wait.until("host connected", 5000, () -> heard.contains("connect 0"));

        // The value 1 marks that no callback has come yet; the client callback overwrites it with
        // its error code.
        final int[] clientResult = {1};
        manager.CreateP2PManagerFromID(app, "HOSTSID", P2PManager.P2PTYPE_SPEED_NORMAL, "localhost",
                Arrays.asList(8080), (error, m) -> clientResult[0] = error, null);
        Wait.until("client", 5000, () -> clientResult[0] == 0);
        // The client info starts with the host id and an underscore; heard becomes the failure
        // message if it does not.
        assertTrue(heard.toString(), heard.get(1).startsWith("client HOSTSID_"));

        ShadowTunnelAPIs.sendMessage("HOSTSID", "hello");
        // This is checked at once, so the message reaches onMsg before sendMessage returns.
        assertEquals("msg hello", heard.get(2));

        manager.ReleaseP2PHostFromID("HOSTSID");
        ShadowTunnelAPIs.sendMessage("HOSTSID", "gone");
        // After release the host no longer hears messages, and the list still has three entries.
        assertEquals(3, heard.size());
        manager.freeP2PManager("HOSTSID", P2PManager.P2PTYPE_SPEED_NORMAL);
        manager.CreateP2PManagerFromID(app, "HOSTSID", P2PManager.P2PTYPE_SPEED_NORMAL, "localhost",
                Arrays.asList(8080), (error, m) -> clientResult[0] = error, null);
        // With the host released, a new client to it fails with a nonzero error.
        Wait.until("refused", 5000, () -> clientResult[0] != 0);
    }

    @Test
    public void aTunnelWithNoFreeLocalPortIsReportedAndCanBeTriedAgain() throws Exception {
        String uid = "UIDNOFREEPORT0000000";
        try (CameraStandIn camera = CameraStandIn.start()) {
            ShadowTunnelAPIs.mapUid(uid, "127.0.0.1");
            // Every local port that the next mapping would probe is taken, and a few beyond.
            List<ServerSocket> taken = new ArrayList<>();
            // Ports held elsewhere throw on bind and are skipped, since they are just as
            // unavailable.
            int next = P2PManager.getLocalPortCount() + 1;
            for (int port = next; port < next + 110; port++) {
                try {
                    taken.add(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
                } catch (IOException inUse) {
                    // taken already
                }
            }
            // The value 1 marks that no callback has come yet, and Wait watches for it to change.
            final int[] result = {1};
            ZenvivioP2PManager.P2P_OnConnectionReadyListener listener = (error, m) -> result[0] = error;
            ZenvivioP2PManager manager = ZenvivioP2PManager.getInstance();
            manager.CreateP2PManagerFromID(app, uid, P2PManager.P2PTYPE_SPEED_NORMAL, "localhost",
                    Arrays.asList(camera.httpPort), listener, null);
            Wait.until("failure reported", 5000, () -> result[0] != 1);
            // With no local port free, the listener gets a nonzero error.
            assertTrue(result[0] != 0);

            // Freeing the ports lets the same call succeed, so a failed attempt does not block a
            // retry for this UID.
            for (ServerSocket socket : taken) socket.close();
            manager.CreateP2PManagerFromID(app, uid, P2PManager.P2PTYPE_SPEED_NORMAL, "localhost",
                    Arrays.asList(camera.httpPort), listener, null);
            Wait.until("connected", 5000, () -> result[0] == 0);
            // Frees the tunnel so it does not stay open after the test.
            manager.freeP2PManager(uid, P2PManager.P2PTYPE_SPEED_NORMAL);
        }
    }

    @Test
    public void deleteRequestTaskSendsAnAuthorizedDelete() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String[] seen = new String[4];
        // The handler records the method, the two token headers and the body, then answers 202
        // with a JSON body and an X-Result header.
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestMethod();
            seen[1] = exchange.getRequestHeaders().getFirst("Zenvivio-CTK");
            seen[2] = exchange.getRequestHeaders().getFirst("Zenvivio-UTK");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            seen[3] = body.toString("UTF-8");
            byte[] answer = "{\"deleted\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Result", "ok");
            exchange.sendResponseHeaders(202, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            final Object[] result = new Object[4];
            // The arguments go in order: the URL, the Zenvivio-CTK value, the Zenvivio-UTK value
            // and the body, as the recorded request confirms.
            new DeleteRequestTask((ok, response, headers, code) -> {
                result[0] = ok;
                result[1] = response;
                result[2] = headers;
                result[3] = code;
            }).execute(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/device/7", "ctk1", "utk1", "{\"id\":7}"});
            // The code is set last in the callback, so once it is set all four results are in.
            Wait.until("callback", 5000, () -> result[3] != null);
            assertEquals(Arrays.asList("DELETE", "ctk1", "utk1", "{\"id\":7}"), Arrays.asList(seen));
            assertEquals(true, result[0]);
            assertEquals("{\"deleted\":1}", result[1]);
            assertEquals("ok", ((Headers) result[2]).get("X-Result"));
            // The callback receives success, the body text, the response headers and the status
            // code.
            assertEquals(202, result[3]);
        } finally {
            // The server is stopped in finally so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
