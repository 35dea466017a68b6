package com.tutk.IOTC;

import com.selvetix.ipcam.MyApplication;
import com.selvetix.ipcam.R;
import com.selvetix.ipcam.model.CameraRecord;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;

import java.util.Arrays;

/**
 * The app's front to the P2P tunnel of ZenvivioP2PManager: one tunnel a UID, mapping the camera's
 * HTTP and RTSP ports to local ports on 127.0.0.1.
 */
public class TUTK_p2p {
    private static TUTK_p2p sInstance;

    public interface StartTunnelCallback {
        void isSuccess(boolean isSuccess);
    }

    public static synchronized TUTK_p2p getInstance() {
        if (sInstance == null) {
            sInstance = new TUTK_p2p();
        }
        return sInstance;
    }

    public void StartTunnel(final String uid, int httpPort, int rtspPort, final StartTunnelCallback callback) {
        String relayServer = MyApplication.getAppContext().getString(R.string.p2p_relay_server);
        ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(MyApplication.getAppContext(), uid,
                P2PManager.P2PTYPE_SPEED_NORMAL, relayServer, Arrays.asList(httpPort, rtspPort),
                new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                    @Override
                    public void onConnect(int error, P2PManager manager) {
                        callback.isSuccess(error == 0);
                    }
                }, null);
    }

    public boolean tunnelListContains(String uid) {
        return ZenvivioP2PManager.getInstance().getOnLineP2PManager(uid) != null;
    }

    /** The local port that the camera's HTTP port is reached on, or -1 without a tunnel. */
    public int httpPortForDevice(CameraRecord cameraRecord) {
        return localPort(cameraRecord, cameraRecord.getHttpPort());
    }

    /** The local port that the camera's RTSP port is reached on, or -1 without a tunnel. */
    public int rtspPortForDevice(CameraRecord cameraRecord) {
        return localPort(cameraRecord, cameraRecord.getRtspPort());
    }

    private int localPort(CameraRecord cameraRecord, int remotePort) {
        P2PManager manager = ZenvivioP2PManager.getInstance().getOnLineP2PManager(cameraRecord.getHostName());
        return manager == null ? -1 : manager.getLocalPort(remotePort);
    }
}
