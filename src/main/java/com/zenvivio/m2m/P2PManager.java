/*
 * Opens a client tunnel to a remote host through native calls and binds each requested remote port
 * to a local port. The constructor fills mPortMapList with every remote port set to -1, and
 * StartConnectHost runs ConnectHostAsyncTask on the thread pool. That task resolves the server
 * name and calls startConnClient, then keeps the returned server ID and peer data and maps every
 * port before reporting the map to the ConnectResultListener on the main thread. StopConnectHost
 * uses the same server ID to delete the mappings and the connection. ReadJsonFile and
 * WriteJsonFile share text and tag, so a successful ReadJsonFile must come before WriteJsonFile.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager all p2p connection activity.
 *
 */
public class P2PManager {
    private static final String TAG = "P2PManager";
    private static final boolean DEBUG = true;

    public static final int    P2PTYPE_SPEED_NORMAL       = 7;
    public static final int    P2PTYPE_SPEED_HIGH         = 8;
    public static final String PREFIX_TAG                 = "pre";
    public static final int DEFAULT_CONNECTION_TIMEOUT    = 10000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT    = 3000;

    /**
     * The single TunnelAPIs object that carries every native call this manager makes; creating it
     * initializes TunnelAPIs, whose static block loads the native library.
     */
    private        final TunnelAPIs     invoker = new TunnelAPIs();
    /**
     * Non-null while a connect is pending, so StartConnectHost refuses to start a second task;
     * onPostExecute clears it only when the task was not cancelled.
     */
    private        ConnectHostAsyncTask mConnectHostAsyncTask;

    private static final int      LOCALPORT_START          = 10100;
    /**
     * Static counter shared by all managers in the process, so two managers never start their port
     * search from the same value until it wraps.
     */
    private static       int      mPortCount               = 0;

    /**
     * text keeps the whole client.json as read, and tag ends up holding the
     * P2PConnectionTypeConfig value that WriteJsonFile later replaces inside text.
     */
    private String tag = "";
    private JSONObject person = null ;
    private String text = null;
    private Context mCtx;

    public String strSID = null;
    private String strRDZServer = null;
    private int intP2ptype = -1;

    /**
     * Set from the startConnClient result on success; StopConnect, StopPortMapping and the mapping
     * calls all need it, and StopConnectHost resets it to null.
     */
    private String clientP2PServerID = null;

    public String PeerIP= null;
    public int peerRealType = -1;

    private  ConnectResultListener mConnectResultListener = null;
    public P2P_OnConnectionLostListener mP2P_OnConnectionLostListener  = null ;

    /**
     * The mapping table between remote port and its local port.
     */
    private HashMap<Integer, Integer> mPortMapList = new HashMap<>();

    /**
     * onPreExecute stamps the start time, doInBackground does the blocking native work, and
     * onPostExecute reports on the main thread unless onCancelled has set mCanceled.
     */
    private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        private long dtMili;
        /**
         * Holds the native error code of a failed connect; it stays -1 when the failure came from
         * port mapping instead.
         */
        private int errorcode = -1;
        private boolean mCanceled = false;

        /**
         * Writes its arguments into the outer manager's fields, so the task and the manager always
         * share one SID, type and server name.
         */
        private ConnectHostAsyncTask(int nP2PType, String strSID, String strRDZServer) {

            intP2ptype = nP2PType;
            P2PManager.this.strSID = strSID;
            P2PManager.this.strRDZServer = strRDZServer;
            Log.v(TAG, "ConnectHostAsyncTask " + strSID + " " + strRDZServer);
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            boolean bRet = false;
            int nTimeOut;

            Log.v(TAG, "doConnectToHost ");

            if (invoker == null) {
                return bRet;
            }

            // High speed uses config type 8 with a 3000 ms first timeout; any other type uses
            // config type 7 with 10000 ms.
            if (intP2ptype == P2PTYPE_SPEED_HIGH) {
                if (DEBUG)
                    Log.v(TAG, "startConnClient speedup...");
                invoker.setConfigType(8);
                nTimeOut = DEFAULT_CONNECTION_TIMEOUT_SHORT;
            }
            else {
                invoker.setConfigType(7);
                nTimeOut = DEFAULT_CONNECTION_TIMEOUT;
            }

            if (DEBUG)
                Log.v(TAG, "#####startConnClient " + strSID + " " + intP2ptype + " " + nTimeOut + " " + strRDZServer);


            /* Resolve the RDZ server name here and pass the IP to startConnClient.
             * If it cannot be resolved, the name is passed as is.
             */
            String rdzIp = strRDZServer;
            try {
                // getByName returns a literal IP as given; if the name cannot be resolved, rdzIp
                // keeps the original name.
                InetAddress localaddr = InetAddress.getByName(rdzIp);
                rdzIp = localaddr.getHostAddress();
                if (DEBUG)
                    Log.v(TAG, "RDZ IP " + rdzIp);
            } catch (UnknownHostException e) {
                if (DEBUG)
                    Log.v(TAG, e.toString());
            }

            // Blocks until the native call returns a comma-separated string: field 0 is the error
            // code, and on success field 1 is the server ID.
            String ret = invoker.startConnClient(nTimeOut, strSID, rdzIp);

            // Cancellation is only seen after the blocking call returns; the port map is then
            // reset, the listener cleared and the result left unparsed.
            if (mCanceled) {
                StopConnectHost(true);
                return bRet;
            }

            String[] retParams = ret.split(",");
            int errCode = Integer.parseInt(retParams[0]);

            // A failed high-speed attempt gets exactly one retry with 6000 ms, so it can take up
            // to 3000 + 6000 ms in native calls in all.
            if ((errCode != 0) && (intP2ptype == P2PTYPE_SPEED_HIGH)) {
                nTimeOut = 6000;
                if (DEBUG)
                    Log.v(TAG, "#####RetryConnClient " + strSID + " " + intP2ptype + " " + nTimeOut + " " + rdzIp);
                ret = invoker.startConnClient(nTimeOut, strSID, rdzIp);
                retParams = ret.split(",");
                errCode = Integer.parseInt(retParams[0]);
            }

            if (errCode == 0) {

                clientP2PServerID = retParams[1];
                bRet = true;

                // The value is logged as the NAT type and kept in peerRealType along with PeerIP
                // for callers to read.
                peerRealType = invoker.GetClientTunnelConnType(clientP2PServerID);

                Log.v(TAG, "ConnectHostAsyncTask success. "+ "Nat type:"+Integer.toString(peerRealType) + " "+clientP2PServerID);

                PeerIP = invoker.GetClientTunnelPeerAddress(clientP2PServerID);

                /* Map each remote port to a free local port. */
                Iterator<Map.Entry<Integer,Integer>> entries = mPortMapList.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<Integer, Integer > entry = entries.next();
                    int nRemotePort = entry.getKey();
                    // Each remote port starts its search at a new counter value; e.g. counter 0
                    // gives 10100, and if 10100 and 10101 are refused, StartPortMapping returns
                    // 10102.
                    int nLocalPort = getLocalPortCount();
                    nLocalPort = StartPortMapping(clientP2PServerID, nRemotePort, nLocalPort);
                    // 0 means all 100 candidates failed; a single failed port aborts the whole
                    // connect and removes the mappings already made.
                    if( nLocalPort > 0 )
                        entry.setValue(nLocalPort);
                    else{
                        // StopConnectHost clears mConnectResultListener; it is put back so that
                        // the caller still gets onConnectComplete for this failure.
                        ConnectResultListener listener = mConnectResultListener;
                        StopConnectHost(true);
                        mConnectResultListener = listener;
                        bRet = false;
                        return bRet;
                    }
                }
           }
            else{
                errorcode = errCode;
                Log.v(TAG, "ConnectHostAsyncTask fail. "+"#errorCode: " + errCode);
            }

            return bRet;
        }

        @Override
        protected void onCancelled() {
            Log.v(TAG, "User canceled.");
            mCanceled = true;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A cancelled task makes no callback and does not clear mConnectHostAsyncTask here.
            if (!mCanceled) {
                long dtFinish = System.currentTimeMillis();
                Log.v(TAG, "Take " + (dtFinish - dtMili) + " to connect host.");

                if (mConnectResultListener != null ){

                    // The code sent is 0 on success, the native code after a failed connect, or -1
                    // after a failed mapping; the map passed is the manager's own table.
                    mConnectResultListener.onConnectComplete(aBoolean, mPortMapList, aBoolean ? 0 : errorcode);
                }

                mConnectHostAsyncTask = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dtMili = System.currentTimeMillis();
        }
    }

    /**
     * Each remote port starts at -1, meaning unmapped; repeated ports in lstRemotePort collapse
     * into one entry.
     */
    public P2PManager(Context ctx, String strSID, int nP2PType, String strRDZServer,
                      List<Integer> lstRemotePort, P2P_OnConnectionLostListener p2p_OnConnectionLostListener){

        Log.v(TAG, "Create P2PManager: " + invoker.getM2MVersion() + ":" + strSID);

        mCtx         = ctx;
        this.strSID = strSID;
        intP2ptype  = nP2PType;
        this.strRDZServer = strRDZServer;

        mPortMapList.clear();
        for( Integer remotePort : lstRemotePort ) {
            mPortMapList.put(remotePort, -1);
        }

        mP2P_OnConnectionLostListener = p2p_OnConnectionLostListener;
    }

    /**
     * Returns true only when a server ID exists and stopConnClient returns 0.
     */
    private boolean StopConnect(){

        boolean bRet = false;

        if ( (invoker != null) && (clientP2PServerID != null) ) {

            int retCode = invoker.stopConnClient(clientP2PServerID);
            if( retCode == 0){
                Log.v(TAG, "StopConnect success " + clientP2PServerID + " " + intP2ptype);
                bRet = true;
            }
            else {
                Log.v(TAG, "StopConnect fail. "+"#errorCode: " + Integer.toString(retCode));
            }
        }
        return bRet;
    }

    /**
     * Tries nLocalPort through nLocalPort + 99 in order and returns the first port the native
     * layer accepts; it returns 0 when every try fails or invoker is null. Starting at 10100, the
     * last try is 10199.
     */
    private int StartPortMapping( String strClientID, int nRemotePort, int nLocalPort){

        int nPortFinal = 0, retCode = -1;

        if( invoker != null ){

            for (int i = nLocalPort; i < nLocalPort + 100; i++) {
                retCode = invoker.addClientPortMapping(strClientID, i, nRemotePort);
                if (retCode == 0){
                    Log.v(TAG, "Port mapping success " + i + ">" + nRemotePort);
                    return i;
                }
                else{
                    Log.v(TAG, "Port mapping error " + retCode + "[" + i + "]");
                }
            }
        }
        return nPortFinal;
    }

    /**
     * Needs clientP2PServerID, so it must run before StopConnectHost clears that ID.
     */
    private boolean StopPortMapping( int nLocalPort){

        boolean bRet = false;
        int retCode = -1;

        if( invoker != null && clientP2PServerID != null ){

            retCode = invoker.delClientPortMapping(clientP2PServerID, nLocalPort);
            if (retCode == 0){
                Log.v(TAG, "StopPortMapping success "+clientP2PServerID + " " + nLocalPort);
                bRet = true;
            }
            else{
                Log.v(TAG, "StopPortMapping failed with P2PServerID:"+ clientP2PServerID +", #errorCode:"+Integer.toString(retCode));
            }
        }
        return bRet;
    }


    /**
     * Returns the first non-loopback IPv4 address of the first up interface that has one, or null;
     * interfaces with only IPv6 or loopback addresses are skipped.
     */
    public static synchronized String getActiveIpAddress() {
        try {
            if (NetworkInterface.getNetworkInterfaces() == null) {
                return null;
            }

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if( !intf.isUp() )
                    continue;

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if( inetAddress instanceof Inet4Address){
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static int getLocalPortCount()
    {
        // The modulo keeps results in 10100..40099, and Math.abs keeps them there after the
        // counter overflows; e.g. count 30001 gives 10101.
        int nPort = LOCALPORT_START + Math.abs(mPortCount % 30000);
        mPortCount++;
        return nPort;
    }

    /**
     * Joins the lines of client.json without newlines and returns P2PConnectionTypeConfig from the
     * P2PProxy object, keeping text and tag for WriteJsonFile. A missing file or bad JSON returns
     * an empty string.
     */
    public String ReadJsonFile() {

        //read client.json file
        StringBuilder sb = new StringBuilder();

        try {

            FileInputStream in = mCtx.openFileInput("client.json");
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String strLine;

            while ((strLine = bufferedReader.readLine()) != null)
            {
                sb.append(strLine);
                Log.e(TAG, "ReadJsonFile:"+strLine);
            }

            bufferedReader.close();
            inputStreamReader.close();
            in.close();

            try{

                text = new String(sb);
                person = new JSONObject(text);

                // P2PProxy is turned back into text and parsed again, so it must itself be a JSON
                // object or the catch below returns an empty string.
                tag = person.get("P2PProxy").toString();
                JSONObject jf = new JSONObject(tag);

                tag = jf.getString("P2PConnectionTypeConfig");

                return jf.getString("P2PConnectionTypeConfig");
            }
            catch (JSONException e) {
                Log.e(TAG, "ErrorMsg JSON format error");
                return "";
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Read JSON FILE IOException:"+e.toString());
            return "";
        }
    }

    /**
     * The listener is replaced and client.json deleted even when a task is already running, so the
     * running task reports to the new listener.
     */
    public void StartConnectHost(ConnectResultListener listener){

        mConnectResultListener = listener ;
        mCtx.deleteFile("client.json");

        if (mConnectHostAsyncTask != null) {
            Log.v(TAG, "StartConnectHost already in progress: " + strSID);
        }
        else {

            mConnectHostAsyncTask = new ConnectHostAsyncTask(intP2ptype,strSID,strRDZServer);
            // The thread-pool executor lets several managers connect at the same time instead of
            // queuing on AsyncTask's default serial executor.
            mConnectHostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        }

    }

    public void StopConnectHost(boolean bCloseAll){

        // A pending task that finishes later will not call back unless a listener is set again.
        mConnectResultListener = null ;

        if( invoker != null ) {

            if (DEBUG)
                Log.v(TAG, "StopConnectHost: " + bCloseAll );

            // Mappings and the native connection are removed only when bCloseAll is set and an SID
            // exists. Otherwise only the server ID is dropped; the server name stays for a later
            // StartConnectHost.
            if( strSID != null && bCloseAll == true ) {

                /* Remove every active port mapping and reset its local port. */
                Iterator<Map.Entry<Integer,Integer>> entries = mPortMapList.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<Integer, Integer > entry = entries.next();
                    int nLocalPort = entry.getValue();
                    if( nLocalPort > 0 ) {
                        StopPortMapping(nLocalPort);
                    }
                    // Every entry returns to -1 even when its native delete failed, so
                    // isPortMapped reports false afterwards.
                    entry.setValue(-1);
                }
                // StopConnect reads clientP2PServerID, so it has to run before the ID is cleared
                // below.
                StopConnect();
            }
            clientP2PServerID = null ;
        }
    }

    /**
     * Does nothing unless ReadJsonFile has filled text and a non-empty tag. It replaces every
     * occurrence of the old value in the saved text with str and overwrites client.json in private
     * mode.
     */
    public void WriteJsonFile(String str) {

        if (text != null && tag != null && (!tag.equals("")))
        {
            String text2 = text.replace(tag, str);

            if (DEBUG)
                Log.v(TAG, "WriteJsonFile " + text2 );

            try {
                FileOutputStream fileWriter = mCtx.openFileOutput("client.json", Context.MODE_PRIVATE);
                fileWriter.write(text2.getBytes());
                fileWriter.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public int getCurrentP2PType(){

        return intP2ptype;
    }

    /**
     * Returns -1 both for an unknown remote port and for one not yet mapped.
     */
    public int getLocalPort( int nRemotePort ){
        Integer nLocalPort = mPortMapList.get(nRemotePort);
        return (nLocalPort == null) ? -1 : nLocalPort ;
    }

    /**
     * True only when every remote port has a positive local port; an empty map also gives true.
     */
    public boolean isPortMapped(){
        Iterator<Map.Entry<Integer,Integer>> entries = mPortMapList.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, Integer > entry = entries.next();
            int nLocalPort = entry.getValue();
            if( nLocalPort <= 0 )
                return false ;
        }
        return true ;
    }

    /**
     * Changes only the table; no native mapping is deleted.
     */
    public void resetPort(){
        Iterator<Map.Entry<Integer,Integer>> entries = mPortMapList.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, Integer > entry = entries.next();
            entry.setValue(-1);
        }
    }

    /**
     * Both setters replace the same field and behave alike.
     */
    public void setConnectListener(ConnectResultListener listener){
        mConnectResultListener = listener;
    }

    public void setConnectResultListener(ConnectResultListener listener){
        mConnectResultListener = listener;
    }

    public interface ConnectResultListener{
        void onConnectComplete(boolean bSuccess, HashMap<Integer, Integer> map, int nErrorCode);
    }

    /**
     * TunnelAPIs calls this after a disconnect, once the manager has been removed from the
     * registry.
     */
    public interface P2P_OnConnectionLostListener{
        void onConnectionLost(String strSID, int nP2PType);
    }

}
