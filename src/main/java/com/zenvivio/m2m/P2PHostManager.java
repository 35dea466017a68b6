package com.zenvivio.m2m;

import android.content.Context;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

/**
 * Host side of the P2P tunnel: registers this SID with the relay so that clients can connect to
 * it. TunnelAPIs' callbacks report incoming clients and messages to mConnectResultListener.
 */
public class P2PHostManager {
    private static final String TAG = "P2PHostManager";
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;

    private final TunnelAPIs invoker = new TunnelAPIs();
    private final Context mCtx;
    private final String strSID;
    private final String strRDZServer;

    public ZenvivioP2PManager.P2PHost_OnEventListener mConnectResultListener = null;

    public P2PHostManager(Context ctx, String sid, String serverURL) {
        mCtx = ctx;
        strSID = sid;
        strRDZServer = serverURL;
    }

    /** Starts the host off the calling thread; listener.onConnect gets the native code, 0 on success. */
    public void StartConnectHost(final ZenvivioP2PManager.P2PHost_OnEventListener listener) {
        mConnectResultListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = invoker.startConnHost(DEFAULT_CONNECTION_TIMEOUT, strSID, strRDZServer);
                Log.v(TAG, "startConnHost " + strSID + ": " + code);
                if (listener != null) {
                    listener.onConnect(code);
                }
            }
        }, "P2PHost " + strSID).start();
    }

    public void StopConnectHost() {
        mConnectResultListener = null;
        invoker.stopConnHost(strSID);
    }
}
