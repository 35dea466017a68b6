/*
 * Stand-in for the P2P network behind TunnelAPIs (the native library orbwebm2m and its relay
 * server can't be had here): Robolectric routes TunnelAPIs' native methods here. A client reaches
 * a UID known to it: a host that called startConnHost in this process, or a UID mapped with
 * mapUid to a device on this machine. Each client port mapping really forwards a local port on
 * 127.0.0.1 to that device's or host's remote port. A device answers while any port mapped to it
 * takes connections: the network drops a client connection to a device that stops answering and
 * tells the client through clientDisConnectionCB, and refuses new ones until it answers again.
 */
package com.selvetix.ipcam.host;

import com.zenvivio.m2m.TunnelAPIs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(TunnelAPIs.class)
public class ShadowTunnelAPIs {
    private static final int ERROR_UNKNOWN_UID = -10;
    private static final int ERROR_NO_CONNECTION = -20;
    private static final int ERROR_PORT = -30;
    private static final int TYPE_P2P = 1;
    private static final int WATCH_INTERVAL_MS = 2000;
    private static final int PROBE_TIMEOUT_MS = 1000;

    /** Devices that the relay knows: UID to the address they are reached on. */
    private static final Map<String, String> devices = new HashMap<>();
    /** The remote ports mapped to each device so far, by UID: where it is seen to answer. */
    private static final Map<String, Set<Integer>> devicePorts = new HashMap<>();
    /** Hosts registered with startConnHost: SID to their TunnelAPIs, whose callbacks they hear. */
    private static final Map<String, TunnelAPIs> hosts = new HashMap<>();
    /** Open client connections: server ID to the address behind it. */
    private static final Map<String, String> connections = new HashMap<>();
    /** Forwarded local ports: "serverID:localPort" to the forwarder. */
    private static final Map<String, Closeable> forwards = new HashMap<>();
    private static final AtomicInteger connectionCount = new AtomicInteger();

    @RealObject
    private TunnelAPIs realObject;

    /** Makes the relay know a device on this machine under a UID. */
    public static synchronized void mapUid(String uid, String address) {
        devices.put(uid, address);
        devicePorts.remove(uid);
    }

    /** Sends a message to the host registered under sid, as the relay would. */
    public static void sendMessage(String sid, String msg) {
        TunnelAPIs host;
        synchronized (ShadowTunnelAPIs.class) {
            host = hosts.get(sid);
        }
        if (host != null) {
            host.notifyMsgCB("{\"SID\":\"" + sid + "\",\"Msg\":\"" + msg + "\"}");
        }
    }

    @Implementation
    protected String getM2MVersion() {
        return "stand-in";
    }

    @Implementation
    protected int setConfigType(int nConfigType) {
        return 0;
    }

    @Implementation
    protected int startConnHost(int nTimeOutMs, String strSID, String strRDZServer) {
        synchronized (ShadowTunnelAPIs.class) {
            hosts.put(strSID, realObject);
        }
        return 0;
    }

    @Implementation
    protected int stopConnHost(String strSID) {
        synchronized (ShadowTunnelAPIs.class) {
            return hosts.remove(strSID) != null ? 0 : ERROR_NO_CONNECTION;
        }
    }

    @Implementation
    protected String startConnClient(int nTimeOutMs, String strSID, String strRDZServer) {
        String serverId = strSID + "_" + connectionCount.incrementAndGet();
        TunnelAPIs host;
        synchronized (ShadowTunnelAPIs.class) {
            host = hosts.get(strSID);
        }
        String address = host != null ? "127.0.0.1" : answers(strSID);
        if (address == null) {
            return ERROR_UNKNOWN_UID + ",";
        }
        synchronized (ShadowTunnelAPIs.class) {
            connections.put(serverId, address);
        }
        if (host != null) {
            // The host hears of the client, as the native library tells it.
            host.hostConnectionCB(serverId, serverId, "127.0.0.1", TYPE_P2P);
        } else {
            watch(serverId, strSID, address);
        }
        return "0," + serverId;
    }

    @Implementation
    protected int stopConnClient(String strP2PServerID) {
        List<Closeable> closing = new ArrayList<>();
        synchronized (ShadowTunnelAPIs.class) {
            if (connections.remove(strP2PServerID) == null) return ERROR_NO_CONNECTION;
            forwards.entrySet().removeIf(entry -> {
                if (!entry.getKey().startsWith(strP2PServerID + ":")) return false;
                closing.add(entry.getValue());
                return true;
            });
        }
        for (Closeable forward : closing) close(forward);
        return 0;
    }

    @Implementation
    protected int addClientPortMapping(String strP2PServerID, int nLocalPort, int nSetRemotePort) {
        String address;
        synchronized (ShadowTunnelAPIs.class) {
            address = connections.get(strP2PServerID);
        }
        if (address == null) return ERROR_NO_CONNECTION;
        try {
            ServerSocket local = new ServerSocket(nLocalPort, 50, InetAddress.getLoopbackAddress());
            synchronized (ShadowTunnelAPIs.class) {
                forwards.put(strP2PServerID + ":" + nLocalPort, local);
                String uid = strP2PServerID.substring(0, strP2PServerID.lastIndexOf('_'));
                if (devices.containsKey(uid)) devicePorts.computeIfAbsent(uid, k -> new HashSet<>()).add(nSetRemotePort);
            }
            forward(local, address, nSetRemotePort);
            return 0;
        } catch (IOException e) {
            return ERROR_PORT;
        }
    }

    @Implementation
    protected int delClientPortMapping(String strP2PServerID, int nLocalPort) {
        Closeable forward;
        synchronized (ShadowTunnelAPIs.class) {
            forward = forwards.remove(strP2PServerID + ":" + nLocalPort);
        }
        if (forward == null) return ERROR_PORT;
        close(forward);
        return 0;
    }

    @Implementation
    protected int GetClientTunnelConnType(String peerAddr) {
        return TYPE_P2P;
    }

    @Implementation
    protected String GetClientTunnelPeerAddress(String peerAddr) {
        synchronized (ShadowTunnelAPIs.class) {
            return connections.get(peerAddr);
        }
    }

    /** The address of the device under uid while it answers (before any mapping, it is taken to), else null. */
    private static String answers(String uid) {
        String address;
        List<Integer> ports;
        synchronized (ShadowTunnelAPIs.class) {
            address = devices.get(uid);
            ports = new ArrayList<>(devicePorts.getOrDefault(uid, Collections.emptySet()));
        }
        if (address == null || ports.isEmpty()) return address;
        for (int port : ports) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(address, port), PROBE_TIMEOUT_MS);
                return address;
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    private static synchronized boolean isOpen(String serverId) {
        return connections.containsKey(serverId);
    }

    /** Drops the client connection serverId once its device stops answering, and tells the client. */
    private void watch(final String serverId, final String uid, final String address) {
        Thread watcher = new Thread(() -> {
            do {
                ShadowNativeCalls.sleep(WATCH_INTERVAL_MS);
            } while (isOpen(serverId) && answers(uid) != null);
            if (stopConnClient(serverId) == 0) {
                realObject.clientDisConnectionCB(serverId, serverId, address, TYPE_P2P);
            }
        }, "tunnel watch " + serverId);
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Accepts on local and joins each connection to address:remotePort, both ways. */
    private static void forward(final ServerSocket local, final String address, final int remotePort) {
        Thread acceptor = new Thread(() -> {
            while (!local.isClosed()) {
                Socket client = null;
                try {
                    client = local.accept();
                    Socket remote = new Socket(address, remotePort);
                    pump(client, remote);
                    pump(remote, client);
                } catch (IOException e) {
                    // a refused remote drops that connection; a closed local ends the loop
                    if (client != null) close(client);
                }
            }
        }, "tunnel " + local.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void pump(final Socket from, final Socket to) {
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                close(from);
                close(to);
            }
        }, "tunnel pump");
        pump.setDaemon(true);
        pump.start();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
