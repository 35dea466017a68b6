/*
 * Process-wide registry of P2P connections keyed by a device SID. Tunnel managers live in two
 * maps, one for the high-speed type and one for all others, and host managers live in a third.
 * CreateP2PManagerFromID reuses a mapped tunnel, or creates one and starts it. While that tunnel
 * connects, every listener asking for the same SID and type is collected, and all are answered
 * from one result. A failed connection drops the tunnel, and a high-speed request also starts a
 * normal tunnel for the SID when none is stored.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenvivio.m2m.P2PHostManager;
import com.zenvivio.m2m.P2PManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZenvivioP2PManager {

    /**
     * Copied from ZenvivioIOTManager.DEBUG when the class loads; when true, most operations log
     * their SID and type.
     */
    public static boolean DEBUG = ZenvivioIOTManager.DEBUG;

    public interface P2P_OnConnectionReadyListener {
        public void onConnect(int error, P2PManager manager);
    }

    public interface P2PHost_OnEventListener {
        public void onConnect(int error);
        public void onClientInComing(int error, String sid, String clientinfo);
        public void onMsg(String msg);
    }

    private final String TAG = "OrbwebP2PManager";

    /**
     * Created by getInstance on first use and then shared.
     */
    private static ZenvivioP2PManager instance = null;

    /**
     * Tunnels by SID for the high-speed type. mTunnelListNormal holds every other type, as
     * putP2PManager and getP2PManager send all non-high types there.
     */
    private HashMap<String, P2PManager> mTunnelListHigh = new HashMap<String, P2PManager>();
    private HashMap<String, P2PManager> mTunnelListNormal = new HashMap<String, P2PManager>();
    /**
     * Listeners waiting on a connection in progress, keyed by SID followed by the decimal speed
     * type. An entry exists only while that connection is being made.
     */
    private HashMap<String, List<P2P_OnConnectionReadyListener>> mOnGoingP2PMamagerList = new HashMap<String, List<P2P_OnConnectionReadyListener>>();
    /**
     * Host managers keyed by SID, at most one per SID.
     */
    private HashMap<String, P2PHostManager> mP2PHostManagers = new HashMap<String, P2PHostManager>();

    public static ZenvivioP2PManager getInstance() {
        if (instance == null) {
            instance = new ZenvivioP2PManager();
        }
        return instance;
    }

    /**
     * True only when an active network exists and reports itself connected. It gates tunnel
     * creation.
     */
    public static boolean checkNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Stops every host manager, then clears the map after the loop, since removing entries inside
     * the loop would break the iteration.
     */
    public synchronized void ReleaseAllP2PHostManager(){
        Set set;
        Iterator iter;

        set = mP2PHostManagers.entrySet();
        iter = set.iterator();
        while (iter.hasNext()) {
            Map.Entry mentry = (Map.Entry) iter.next();
            String sid = (String) mentry.getKey();
            P2PHostManager hostManager = (P2PHostManager) mentry.getValue();

            hostManager.StopConnectHost();

            if (DEBUG) {
                Log.v(TAG, "ReleaseAllP2PHostManager " + sid);
            }
        }

        mP2PHostManagers.clear();
    }

    public synchronized void ReleaseP2PHostFromID(String serverSID) {
        P2PHostManager hostmanager = mP2PHostManagers.get(serverSID);
        if (hostmanager != null) {
            hostmanager.StopConnectHost();
            mP2PHostManagers.remove(serverSID);
        }
    }

    /**
     * Does nothing when a host manager already exists for sid, and then the listener is never
     * called. Otherwise the new manager forwards every event to listener, which must not be null.
     * A connect error removes the entry so a later call can try again.
     */
    public synchronized void CreateP2PHostFromID(Context ctx, final String sid, String serverURL, final P2PHost_OnEventListener listener) {
        P2PHostManager hostmanager = mP2PHostManagers.get(sid);

        if (hostmanager == null) {
            final P2PHostManager hostmanager2 = new P2PHostManager(ctx.getApplicationContext(), sid,  serverURL);
            // Kept from the start, so that a second call while this one connects starts no other.
            mP2PHostManagers.put(sid, hostmanager2);
            hostmanager2.StartConnectHost(new P2PHost_OnEventListener() {
                public void onConnect(int error) {
                    if (error != 0) {
                        mP2PHostManagers.remove(sid);
                    }
                    listener.onConnect(error);
                }

                public void onClientInComing(int error, String sid, String clientinfo) {
                    listener.onClientInComing(error, sid, clientinfo);
                }

                public void onMsg( String msg) {
                    listener.onMsg(msg);
                }
            });
        }
    }

    public synchronized void ReleaseAllP2PManager() {
        if (DEBUG) {
            Log.v(TAG, "ReleaseAllP2PManager ");
        }

        freeP2PManager(mTunnelListNormal);
        freeP2PManager(mTunnelListHigh);
    }

    /**
     * Returns the peer type only when getP2PManagerFromID finds a tunnel whose port is mapped, and
     * -1 otherwise. GetClientTunnelPeerAddress follows the same rule but returns null instead.
     */
    public synchronized int GetClientTunnelConnType(String strSID) {
        P2PManager manager = getP2PManagerFromID(strSID);
        if (manager != null && manager.isPortMapped()) {
            return manager.peerRealType;
        }

        return -1;
    }

    public synchronized String GetClientTunnelPeerAddress(String strSID) {
        P2PManager manager = getP2PManagerFromID(strSID);
        if (manager != null && manager.isPortMapped()) {
            return manager.PeerIP;
        }

        return null;
    }

    /**
     * Returns only a tunnel whose port is mapped, trying normal before high, and null when neither
     * is. Example: an unmapped normal tunnel and a mapped high one give the high one.
     */
    public P2PManager getOnLineP2PManager(String sid) {
        P2PManager result = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_NORMAL);
        if (result == null || !result.isPortMapped()) {
            result = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_HIGH);
            if (result == null || !result.isPortMapped()) {
                result = null;
                if (DEBUG) {
                    Log.v(TAG, "getOnLineP2PManager: null");
                }
            }
        }

        if (DEBUG && result != null) {
            Log.v(TAG, "getOnLineP2PManager:" + sid + " " + result.getCurrentP2PType());
        }

        return result;
    }

    public P2PHostManager getP2PHostManager(String sid) {
        if (DEBUG) {
            Log.v(TAG, "getP2PHostManager " + sid);
        }

        return mP2PHostManagers.get(sid);
    }

    /**
     * Unlike getOnLineP2PManager, this returns the high-speed entry, mapped or not, whenever the
     * normal one is absent or unmapped. The result may therefore be null or not yet connected.
     */
    public synchronized P2PManager getP2PManagerFromID(String sid) {
        if (DEBUG) {
            Log.v(TAG, "getP2PManagerFromID:" + sid);
        }

        P2PManager result = mTunnelListNormal.get(sid);
        if (result == null || !result.isPortMapped()) {
            result = mTunnelListHigh.get(sid);
            return result;
        }

        return result;
    }

    /**
     * Any type other than high is treated as normal. The entry is removed before
     * StopConnectHost(true) is called, and an absent SID does nothing.
     */
    public void freeP2PManager(String sid, int type) {
        if (DEBUG) {
            Log.v(TAG, "freeP2PManager " + type + " " + sid);
        }

        P2PManager manager;

        if (type == P2PManager.P2PTYPE_SPEED_HIGH) {
            manager = mTunnelListHigh.get(sid);
            if (manager != null) {
                mTunnelListHigh.remove(sid);
            }
        } else {
            manager = mTunnelListNormal.get(sid);
            if (manager != null) {
                mTunnelListNormal.remove(sid);
            }
        }

        if (manager != null)
            manager.StopConnectHost(true);
    }

    /**
     * Stops every tunnel in the map, then clears it after the loop, as removing inside the loop
     * would break the iteration.
     */
    private void freeP2PManager(HashMap<String, P2PManager> tunnelMap) {
        Set set;
        Iterator iter;

        set = tunnelMap.entrySet();
        iter = set.iterator();

        while (iter.hasNext()) {
            Map.Entry mentry = (Map.Entry) iter.next();
            String device_id = (String) mentry.getKey();
            P2PManager manager = (P2PManager) mentry.getValue();
            manager.StopConnectHost(true);

            if (DEBUG) {
                Log.v(TAG, "releaseAllP2PManager " + device_id);
            }
        }
        tunnelMap.clear();
    }

    /**
     * A null manager removes the SID from the chosen map instead of storing null, so a present key
     * always maps to a manager.
     */
    private void putP2PManager(String sid, int type, P2PManager manager) {
        if (DEBUG) {
            Log.v(TAG, "putP2PManager " + sid + " " + type + " " + manager);
        }

        if (type == P2PManager.P2PTYPE_SPEED_HIGH) {
            if (manager == null)
                mTunnelListHigh.remove(sid);
            else
                mTunnelListHigh.put(sid, manager);
        } else {
            if (manager == null)
                mTunnelListNormal.remove(sid);
            else
                mTunnelListNormal.put(sid, manager);
        }
    }

    /**
     * Answers listener with -1 and a null manager when no network is connected or an argument is
     * invalid: a null sid, relay domain or ports, an empty ports list, or a negative type. An
     * already mapped tunnel is answered at once with 0, after taking ConnLostListener as its loss
     * listener.
     */
    public synchronized void CreateP2PManagerFromID(final Context ctx, final String sid, final int p2ptype,
                                                    final String relay_domain,
                                                    final List<Integer> ports,
                                                    final P2P_OnConnectionReadyListener listener,
                                                    final P2PManager.P2P_OnConnectionLostListener ConnLostListener) {

        if (DEBUG) {
            Log.v(TAG, "CreateP2PManagerFromID " + sid);
        }

        if (!checkNetwork(ctx)) {
            if (listener != null) {
                listener.onConnect(-1, null);
            }
            return;
        }

        if (sid == null || p2ptype < 0 || relay_domain == null || ports == null || ports.isEmpty()) {
            Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
            if (listener != null) {
                listener.onConnect(-1, null);
            }
            return;
        }

        // A mapped normal tunnel serves both types, and for a high request the high tunnel is
        // looked up next. A normal request never reuses a high tunnel; an unmapped normal tunnel
        // is kept for it and starts or joins a connection below.
        P2PManager responseManager = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_NORMAL);
        if (responseManager == null || !responseManager.isPortMapped()) {
            if (p2ptype == P2PManager.P2PTYPE_SPEED_HIGH) {
                responseManager = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_HIGH);
            }
        }

        if (responseManager == null) {
            if (DEBUG) {
                Log.v(TAG, "NEW_P2PManager" + p2ptype + " " + sid);
            }

            // The new tunnel is stored before it connects, so later calls for the same SID and
            // type find it and join its pending list instead of creating another.
            responseManager = new P2PManager(ctx.getApplicationContext(), sid,
                    p2ptype, relay_domain, ports, ConnLostListener);

            putP2PManager(sid, p2ptype, responseManager);
        }

        if (responseManager.isPortMapped()) {
            if (DEBUG) {
                Log.v(TAG, "CreateP2PManagerFromSID connected:" + sid);
            }
            responseManager.mP2P_OnConnectionLostListener = ConnLostListener;

            if (listener != null) {
                listener.onConnect(0, responseManager);
            }
            return;
        }

        final P2PManager responeP2PManager = responseManager;
        // Example: SID "ABC" with current type 1 gives the key "ABC1".
        final String OnGoingP2PMamagerListID = sid + String.valueOf(responseManager.getCurrentP2PType());

        if (DEBUG) {
            Log.v(TAG, "OnGoingP2PMamagerList.get:" + OnGoingP2PMamagerListID);
        }
        List<P2P_OnConnectionReadyListener> pListeners = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
        // The first caller for this key starts the connection, and later callers only add their
        // listener. The list is created even when listener is null, so that the key marks the
        // connection as in progress.
        if (pListeners == null) {
            if (DEBUG) {
                Log.v(TAG, "CreateP2PManagerFromSID StartConnectHost: " + sid);
            }
            // Try to map port.
            pListeners = new ArrayList<P2P_OnConnectionReadyListener>();

            if (listener != null) {
                pListeners.add(listener);
            }

            mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, pListeners);
            responseManager.StartConnectHost(new P2PManager.ConnectResultListener() {
                @Override
                public void onConnectComplete(boolean OK, HashMap<Integer, Integer> channelPort, int error) {
                    if (DEBUG) {
                        Log.v(TAG, "CreateP2PManagerFromSID onConnectComplete: " + OK);
                    }
                    // Every waiting listener gets 0 on success or the error code on failure,
                    // always with the same manager. The key is then removed so the next call
                    // starts afresh.
                    List<P2P_OnConnectionReadyListener> pListeners = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
                    if (pListeners != null) {
                        for (P2P_OnConnectionReadyListener listener : pListeners) {
                            listener.onConnect(OK ? 0 : error, responeP2PManager);
                        }
                        if (DEBUG) {
                            Log.v(TAG, "OnGoingP2PMamagerList.remove:" + OnGoingP2PMamagerListID);
                        }
                        mOnGoingP2PMamagerList.remove(OnGoingP2PMamagerListID);
                    }

                    // A failed tunnel has its port reset and is dropped from its map through
                    // removeP2PManagerByID.
                    if (!OK) {
                        ZenvivioP2PManager.this.removeP2PManagerByID(responeP2PManager.strSID, responeP2PManager.getCurrentP2PType());
                    }

                    // After a high-speed attempt, successful or not, a normal tunnel is started
                    // for the same SID with no listener, but only if none is stored.
                    if (p2ptype == P2PManager.P2PTYPE_SPEED_HIGH) {
                        if (ZenvivioP2PManager.this.getP2PManager(sid, P2PManager.P2PTYPE_SPEED_NORMAL) == null) {
                            CreateP2PManagerFromID(ctx, sid, P2PManager.P2PTYPE_SPEED_NORMAL, relay_domain, ports, null, ConnLostListener);
                        }
                    }
                }
            });
        } else {
            if (DEBUG) {
                Log.v(TAG, "CreateP2PManagerFromSID connecting:" + sid);
            }

            if (listener != null) {
                pListeners.add(listener);
            }
            mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, pListeners);
        }
    }

    /**
     * Resets the tunnel's port and clears the map slot for the manager's own current type. It
     * returns true even when nothing was stored.
     */
    public synchronized boolean removeP2PManagerByID(String sid, int type) {
        P2PManager manager = getP2PManager(sid, type);
        if (manager != null) {
            if (DEBUG) {
                Log.v(TAG, "removeP2PManager " + sid + " " + type);
            }
            manager.resetPort();
            putP2PManager(sid, manager.getCurrentP2PType(), null);
        }

        return true;
    }

    /**
     * Plain lookup with no port check, so the tunnel returned may still be connecting; any type
     * other than high reads the normal map.
     */
    public P2PManager getP2PManager(String sid, int type) {
        P2PManager result;

        if (type == P2PManager.P2PTYPE_SPEED_HIGH) {
            result = mTunnelListHigh.get(sid);
        } else {
            result = mTunnelListNormal.get(sid);
        }

        if (DEBUG) {
            Log.v(TAG, "getP2PManager " + sid + " " + type + " " + result);
        }

        return result;
    }
}
