/*
 * Declares the native tunnel calls that P2PManager uses and exposes three callback methods that
 * pass events back to managers. The static block loads the orbwebm2m library and builds one
 * listener shared by every instance. Each instance callback forwards to that listener. The
 * listener takes the SID from the given ID, finds the matching manager through
 * ZenvivioP2PManager.getInstance() and calls that manager's listener.
 */
package com.zenvivio.m2m;

import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

import org.json.JSONObject;

public class TunnelAPIs {
    private static final String TAG   = "TunnelAPIs";
    private static final boolean DEBUG = true;

    /**
     * Set only by hostConnectionCB on this instance; nothing in this class resets them.
     */
    public int m_ntunnelStatus = -1;
    public String m_strP2PServerID = null;
    public String m_strPeerAddress = null;

    public interface ConnectCBListener{
        void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType);
        void clientDisConnectionCB(String strClientID, String strP2PServerID, String strPeerAddress, int nP2PType);
        void notifyMsgCB(String strJson);

    }

    /**
     * Static and final, so every TunnelAPIs instance forwards to the same listener.
     */
    private static final ConnectCBListener mConnectCBListener;

    static
    {
        // Must succeed before any native method can run; if loading fails, class initialization
        // throws and TunnelAPIs cannot be used.
        System.loadLibrary("orbwebm2m");

        mConnectCBListener = new ConnectCBListener() {

            public void clientDisConnectionCB(
                    String strClientID,
                    String strP2PServerID,
                    String strPeerAddress,
                    int nP2PType) {

                if (DEBUG)
                    Log.v(TAG, "clientDisConnectionCB: mConnectCBListener " + mConnectCBListener);

                // The SID is the text before the first underscore, e.g. "ABC_12" gives "ABC"; an
                // ID without an underscore is used whole.
                String[] tokens = strP2PServerID.split("_");
                String strSID = "N/A";
                if (tokens != null) {
                    strSID = tokens[0];
                }

                int nP2PRealType = 0;
                P2PManager p2pManager = null;
                // Map the native tunnel type to the manager's P2P type
                switch (nP2PType) {
                    case 1:
                    case 2:
                    case 4:
                        nP2PRealType = P2PManager.P2PTYPE_SPEED_NORMAL;
                        p2pManager = ZenvivioP2PManager.getInstance().getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_NORMAL);
                        break;

                    case 8:
                        nP2PRealType = P2PManager.P2PTYPE_SPEED_HIGH;
                        p2pManager = ZenvivioP2PManager.getInstance().getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_HIGH);
                        break;

                    default:
                        break;
                }

                if (DEBUG)
                    Log.v(TAG, "clientDisConnectionCB: " + strSID + " " + nP2PType + "/" + nP2PRealType);

                if (p2pManager != null) {
                    // The manager is removed from the registry before its lost listener runs, so a
                    // listener that reconnects can register a new manager under the same SID and
                    // type.
                    ZenvivioP2PManager.getInstance().removeP2PManagerByID(strSID, nP2PRealType);
                    if (p2pManager.mP2P_OnConnectionLostListener != null) {
                        if (DEBUG)
                            Log.v(TAG, "mP2P_OnConnectionLostListener:");

                        p2pManager.mP2P_OnConnectionLostListener.onConnectionLost(strSID, nP2PRealType);
                    }
                }
            }

            public void  hostConnectionCB(
                    String strP2PClientID,
                    String strP2PServerID,
                    String strPeerAddress,
                    int nP2PType) {

                if (DEBUG) {
                    Log.v(TAG, "hostConnectionCB: strP2PClientID " + strP2PClientID);
                    Log.v(TAG, "hostConnectionCB: strP2PServerID " + strP2PServerID);
                    Log.v(TAG, "hostConnectionCB: strPeerAddress " + strPeerAddress);
                    Log.v(TAG, "hostConnectionCB: nP2PType " + nP2PType);
                }

                // The SID is taken from the client ID here, not the server ID, and host managers
                // are looked up by SID alone.
                String[] tokens = strP2PClientID.split("_");
                String strSID = "N/A";
                if (tokens != null) {
                    strSID = tokens[0];
                }

                P2PHostManager p2PHostManager = ZenvivioP2PManager.getInstance().getP2PHostManager(strSID);

                if (p2PHostManager != null) {
                    if (p2PHostManager.mConnectResultListener != null) {
                        p2PHostManager.mConnectResultListener.onClientInComing(nP2PType, strPeerAddress, strP2PClientID);
                    }
                }
            }

            public void notifyMsgCB(String strJson) {

                if (DEBUG)
                    Log.v(TAG, "notifyMsgCB: " + strJson);

                try {
                    JSONObject jf = new JSONObject(strJson);

                    // getString throws if SID or Msg is missing, and the catch below then drops
                    // the message after logging it.
                    String SID = jf.getString("SID");
                    String Msg = jf.getString("Msg");

                    if( SID != null ){
                        P2PHostManager p2PHostManager = ZenvivioP2PManager.getInstance().getP2PHostManager(SID);
                        if (p2PHostManager != null) {
                            if (p2PHostManager.mConnectResultListener != null) {
                                p2PHostManager.mConnectResultListener.onMsg(Msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (DEBUG)
                        Log.v(TAG, "notifyMsgCB Exception: " + e.toString());
                }
            }

        };
    }

    public void clientDisConnectionCB(
            String strClientID,
            String strP2PServerID,
            String strPeerAddress,
            int nP2PType) {

        Log.v(TAG, "clientDisConnectionCB "+strPeerAddress +" "+ mConnectCBListener);
        if( mConnectCBListener != null ) {
            mConnectCBListener.clientDisConnectionCB(strClientID, strP2PServerID, strPeerAddress, nP2PType);
        }
    }

    public void  hostConnectionCB(
            String strP2PClientID,
            String strP2PServerID,
            String strPeerAddress,
            int nP2PType) {

        Log.v(TAG, "hostConnectionCB "+strPeerAddress);

        // Records status 0 and the peer data on this instance before forwarding, so they are set
        // even when no manager matches.
        m_ntunnelStatus = 0;
        m_strP2PServerID = strP2PServerID;
        m_strPeerAddress = strPeerAddress;

        if( mConnectCBListener != null ) {

            mConnectCBListener.hostConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nP2PType);
        }
    }

    public void notifyMsgCB(String strJson ) {

        Log.v(TAG, "notifyMsgCB "+strJson);

        if( mConnectCBListener != null ) {
            mConnectCBListener.notifyMsgCB(strJson);
        }
    }

    public native String getM2MVersion();

    /**
     * P2PManager passes 8 for high speed and 7 otherwise before each connect.
     */
    public native int setConfigType(int nConfigType);

    public native int setConfigPath(String strConfigPath);

    public native int startConnHost(int nTimeOutMs, String strSID, String strRDZServer);

    public native int stopConnHost(String strSID);

    public native int addHostPortMapping(String strSID, String strP2PClient, int nLocalPort, int nRemotePort);

    public native int delHostPortMapping(String strSID, String strP2PClient, int nRemotePort);

    /**
     * P2PManager reads the result as comma-separated text, with an integer error code first (0 on
     * success) and the server ID second.
     */
    public native String startConnClient(int nTimeOutMs, String strSID, String strRDZServer);

    public native int stopConnClient(String strP2PServerID);

    public native int addClientPortMapping(String strP2PServerID, int nLocalPort, int nSetRemotePort);

    public native int delClientPortMapping(String strP2PServerID, int nLocalPort);

    public native int init(String strRemoteFuncName);

    /**
     * P2PManager passes its server ID here, and passes the same ID to GetClientTunnelPeerAddress.
     */
    public native int GetClientTunnelConnType(String peerAddr);

    public native String GetClientTunnelPeerAddress(String peerAddr);

}
