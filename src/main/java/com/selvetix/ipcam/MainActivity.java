/*
 * Lists the stored cameras, keeps each one's online flag current while the screen is in the
 * foreground, and opens a camera's video or edit screen from its row. onResume reloads the records
 * from Sugar ORM, sorted by sort_Id descending, into cameraList. That list is shared by the
 * adapter, the swipe and drag callback, the 12-second poll timer and the push-notification flow.
 * Hosts that Utils.isUID rejects are probed over HTTP, and the others through a TUTK P2P tunnel; a
 * changed flag redraws its row on the UI thread. A notification intent finds the device by MAC,
 * polls every 500 ms until it is online, then clicks its video button.
 */
package com.selvetix.ipcam;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.common.RecyclerViewEmptySupport;
import com.selvetix.ipcam.gcm.GcmUtils;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.TypefaceSpan;
import com.selvetix.ipcam.util.Utils;
import com.orm.SugarRecord;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private RecyclerViewEmptySupport mRecyclerView;
    private MyRecyclerViewAdapter mAdapter;

    /**
     * Source of every row; the index in this list is the adapter position. It is changed on the UI
     * thread by onResume, swipe delete and drag. The poll timer copies it before looping.
     */
    private List<CameraRecord> cameraList = new ArrayList<>();

    /**
     * Reachability poll, created in onResume and canceled in onPause. A canceled Timer cannot be
     * rescheduled, so a new one is built on each resume.
     */
    private Timer mTimer;

    private Timer pushTimer;            // check for online after Push Notification
    /**
     * Cancelable waiting dialog for the push flow; canceling it also clears mPushChannel and stops
     * pushTimer, so the device is not opened later.
     */
    ProgressDialog mPushAlertView;
    /**
     * Row to open for a push notification, set by clickPushNotification and read by checkForOnline
     * as an adapter position; -1 when no stored MAC matched.
     */
    private int mPushDeviceIndex;
    /**
     * Channel asked for by the notification. While it is non-null, the next video click passes it
     * to VideoActivity as "channel_id" and then clears it, so later manual taps open without it.
     */
    private Integer mPushChannel;
    /**
     * Created on the main thread, so the 100 ms retries of clickPushNotification also run there.
     */
    private Handler mPushNotificationHandler;

    /**
     * Blocking dialog shown while a push registration is removed from the server before a delete.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPushNotificationHandler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SpannableString s = new SpannableString(getString(R.string.text_manage_devices));
        // The app font is applied to the whole title, from index 0 to its length.
        s.setSpan(new TypefaceSpan(this, MyApplication.myriad_pro_regular), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(s);

        mRecyclerView = (RecyclerViewEmptySupport) findViewById(R.id.recycler_view);
        // list_empty is registered as the view that stands in for an empty list.
        mRecyclerView.setEmptyView(findViewById(R.id.list_empty));
        mAdapter = new MyRecyclerViewAdapter(MainActivity.this);
        mRecyclerView.setAdapter(mAdapter);

        // Now create a callback that handles swipe-to-delete and drag-to-reorder
        int dragDirs = 0;
        // getMovementFlags below overrides these constructor values, so the flags actually applied
        // are UP/DOWN for drag and START/END for swipe.
        int swipeDirs   = ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT;
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // get the from and to position
                final int from = viewHolder.getAdapterPosition();
                final int to = target.getAdapterPosition();
                // swap element in the list
                Collections.swap(cameraList, from, to);
                // swap the sort ids too
                CameraRecord deviceA = cameraList.get(from);
                CameraRecord deviceB = cameraList.get(to);
                int tempSortID = deviceA.getSortId();
                deviceA.setSortId(deviceB.getSortId());
                deviceB.setSortId(tempSortID);
                // Returning true accepts each step, so the drag can continue past further rows.
                mAdapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The row has already slid out of view; the position and record are captured now
                // so the dialog buttons act on this exact entry.
                final int position = viewHolder.getAdapterPosition();
                final CameraRecord cameraRecord = cameraList.get(position);

                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(getString(R.string.dialog_confirm_delete_device));
                // OK deletes at once unless push is on. In that case the MAC is first unregistered
                // through GcmUtils, and the delete happens only in its success callback.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // check if Push Notification is on, we should unregister first.
                        if (!cameraRecord.isPushOn()) {
                            // delete device normally
                            deleteItemAtIndex(position, cameraRecord);
                        } else {
                            final String mac = cameraRecord.getMac();
                            showProgressDialog("");
                            GcmUtils.unregister(MainActivity.this, mac, new GcmUtils.DDNSCallback() {
                                @Override
                                public void isSuccess(boolean isSuccess) {
                                    dismissProgressDialog();
                                    if (!isSuccess) {
                                        // if it cannot unregister from Server, do not delete the device.
                                        Toast.makeText(MainActivity.this, "Failed to unregister Push Notification. Please try again later.", Toast.LENGTH_LONG).show();
                                        // Rebinding the position redraws the row that the swipe
                                        // slid away, so the kept device reappears.
                                        mAdapter.notifyItemChanged(position);
                                    } else {
                                        deleteItemAtIndex(position, cameraRecord);
                                    }
                                }
                            });
                        }
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel keeps the device and rebinds the swiped row back into place.
                        mAdapter.notifyItemChanged(position);
                    }
                });
                // Back or a touch outside the dialog cancels it; that path also has to restore the
                // row.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mAdapter.notifyItemChanged(position);
                    }
                });
                alertDialog.show();
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // flags for up-down drag movement
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                // flags for start-end swipe movement
                final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }
        };
        // Now attach the swipe to the list
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        // process push notification
        if (getIntent().getBooleanExtra("notification", false)) {
            String mac = getIntent().getStringExtra("EXTRA_DEVICE_MAC");
            int channelID = getIntent().getIntExtra("channel_id", 0);
            clickPushNotification(mac, channelID);
        }

        ImageView imgView = (ImageView) findViewById(R.id.imageViewMenuLogo);
        imgView.setVisibility(View.VISIBLE);
        final View divioLaunchView = findViewById(R.id.divioLaunchView);
        // The launch view covers the screen with the action bar hidden, and after 1700 ms the
        // posted Runnable restores both on the main thread.
        getSupportActionBar().hide();
        divioLaunchView.setVisibility(View.VISIBLE);
        new android.os.Handler().postDelayed(
            new Runnable() {
                public void run() {
                    getSupportActionBar().show();
                    divioLaunchView.setVisibility(View.GONE);
                }
            }, 1700);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("notification", false)) {
            String mac = intent.getStringExtra("EXTRA_DEVICE_MAC");
            int channelID = intent.getIntExtra("channel_id", 0);
            clickPushNotification(mac, channelID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt from the stored records every time the screen returns to the
        // foreground; the descending sort_Id order matches what onMove writes.
        cameraList.clear();
        List<CameraRecord> tempList = SugarRecord.listAll(CameraRecord.class, "sort_Id DESC");
        cameraList.addAll(tempList);
        mAdapter.notifyDataSetChanged();

        // start timer
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // Fixed-rate schedule: first round immediately, then every 12000 ms.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A copy, as the UI thread may move or delete rows meanwhile.
                final List<CameraRecord> devices = new ArrayList<>(cameraList);
                // j is the index in the copy, used directly as the adapter position for the row
                // refresh.
                for (int i=0; i<devices.size(); i++) {
                    final int j = i;
                    final CameraRecord cameraRecord = devices.get(i);
                    if (!Utils.isUID(cameraRecord.getHostName())) {
                        // Each device gets a new client each round with a 10 second connect
                        // timeout, which is shorter than the 12 second period.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .build();
                        String url = "http://" + cameraRecord.getHostName() + ":" + cameraRecord.getHttpPort() + "/device_info.xml";
                        Request okRequest = new Request.Builder()
                                .url(url)
                                .build();
                        // enqueue runs the callbacks on an OkHttp worker thread, so the record is
                        // saved there and only the adapter refresh is posted to the UI thread.
                        client.newCall(okRequest).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // if old value is false, we should not update
                                boolean isOnline_oldValue = cameraRecord.isOnline();
                                if (isOnline_oldValue) {
                                    // Only an online-to-offline change is saved and redrawn, so
                                    // repeated failures cost nothing.
                                    cameraRecord.setOnline(false);
                                    cameraRecord.save();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // device is OFFLINE
                                            try {
                                                mAdapter.notifyItemChanged(j);
                                            } catch (Exception e) {
                                                Log.e("test", e.toString());
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // if response code is 200, it means that device is ONLINE
                                boolean isOnline_oldValue = cameraRecord.isOnline();
                                // Any status other than 200, for example 401 or 404, counts as
                                // offline; closing the response releases its connection.
                                boolean isOnlineNewStatus = response.code()==200;
                                response.close();
                                // Unchanged status skips both the database write and the redraw.
                                if (isOnlineNewStatus != isOnline_oldValue) {
                                    cameraRecord.setOnline(isOnlineNewStatus);
                                    cameraRecord.save();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                mAdapter.notifyItemChanged(j);
                                            } catch (Exception e) {
                                                Log.e("test", e.toString());
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // P2P checks run on their own thread, so the timer loop moves on to the
                        // next device without waiting for the tunnel calls.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean isExists = TUTK_p2p.getInstance().tunnelListContains(cameraRecord.getHostName());
                                if (isExists) {
                                    // tunnel already exists, treat the device as online
                                    updateP2P_DeviceOnline(true, cameraList.indexOf(cameraRecord));
                                } else {
                                    // The tunnel is opened for the host's HTTP and RTSP ports, and
                                    // the callback reports whether that worked.
                                    TUTK_p2p.getInstance().StartTunnel(cameraRecord.getHostName(), cameraRecord.getHttpPort(), cameraRecord.getRtspPort(), new TUTK_p2p.StartTunnelCallback() {
                                        @Override
                                        public void isSuccess(boolean isSuccess) {
                                            updateP2P_DeviceOnline(isSuccess, cameraList.indexOf(cameraRecord));
                                        }
                                    });
                                }
                            }
                        }).start();

                    }

                }
            }
        }, 0, 12000);
    }

    /**
     * Sets the online flag of the row at index and redraws that row on the UI thread, only when
     * the flag changes. An out-of-range index such as -1 is caught and ignored. Unlike the HTTP
     * path, nothing is saved here; the flag is written by onPause.
     */
    private void updateP2P_DeviceOnline(boolean isOnline, final int index) {
        CameraRecord cameraRecord;
        try {
            cameraRecord = cameraList.get(index);
        } catch (Exception e1) {
            return;
        }
        boolean isOnline_oldValue = cameraRecord.isOnline();
        if (isOnline != isOnline_oldValue) {
            cameraRecord.setOnline(isOnline);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAdapter.notifyItemChanged(index);
                    } catch (Exception e) {
                        Log.e("test", e.toString());
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Every record is saved so that online flags and swapped sortIds persist; then polling
        // stops.
        super.onPause();
        for (int i=0; i<cameraList.size(); i++) {
            CameraRecord cameraRecord = cameraList.get(i);
            cameraRecord.save();
        }
        // cancel timer
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the push poll so checkForOnline cannot run after the activity is gone.
        super.onDestroy();
        if (pushTimer != null) {
            pushTimer.cancel();
        }
    }

    /**
     * Binds cameraList entries to camera_row views by position and wires each row's video and info
     * buttons.
     */
    private class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private DateFormat mDateFormat;

        MyRecyclerViewAdapter(Context mContext) {
            this.mContext = mContext;
            // Date-only format in the default locale, used for the creation time column.
            mDateFormat = java.text.DateFormat.getDateInstance();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Create a new view.
            View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.camera_row, viewGroup, false);
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
            final CameraRecord cameraRecord = cameraList.get(i);

            final CustomViewHolder customViewHolder = (CustomViewHolder) viewHolder;

            customViewHolder.tvName.setText(cameraRecord.getName());
            customViewHolder.tvHost.setText(cameraRecord.getHostName());
            // The creation time is passed to Date(long), so it is read as milliseconds since the
            // epoch.
            customViewHolder.device_time.setText(mDateFormat.format(new Date(cameraRecord.getmCreateTime())));
            int totalChannel = cameraRecord.getTotalChannel();
            // Zero or negative means the channel count is unknown; for example 4 shows "4".
            if (totalChannel <= 0) {
                customViewHolder.device_channel_count.setText(R.string.text_unknown);
            } else {
                customViewHolder.device_channel_count.setText(""+totalChannel);
            }
            customViewHolder.isOnline.setImageResource(cameraRecord.isOnline() ? R.drawable.green_circle : R.drawable.red_circle);

            Typeface regular_font = ((MyApplication) getApplication()).mRegular_font;
            Typeface light_font = ((MyApplication) getApplication()).mLight_font;

            customViewHolder.tvName.setTypeface(regular_font);
            customViewHolder.tvHost.setTypeface(light_font);
            customViewHolder.device_channel_count.setTypeface(light_font);
            customViewHolder.device_time.setTypeface(light_font);

            // Opens video only for an online device whose model is known and supported.
            // Push-triggered performClick calls also come through here.
            View.OnClickListener openVideoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do not allow connecting while Offline
                    if (!cameraRecord.isOnline()) {
                        Snackbar.make(v, "Offline", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else {
                        // then try to get Model Name
                        if (cameraRecord.getTotalChannel() <= 0) cameraRecord.setTotalChannel(16);
                        Utils.updateDeviceInfo(cameraRecord, null);
                        // A missing model name blocks opening, so the user has to tap again once
                        // it is known.
                        if (cameraRecord.getModelName() == null) {
                            // we are getting model info now...
                            Snackbar.make(v, getString(R.string.getting_model_name_now), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else if (cameraRecord.getModelName().contains("EX-")) {
                            // unsupported DVR/NVR model
                            Snackbar.make(v, "無法連線此DVR/NVR機種", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                            intent.putExtra("KEY_ID", cameraRecord.getId());
                            // check if this is from Push Notification
                            if (mPushChannel != null) {
                                intent.putExtra("channel_id", mPushChannel.intValue());
                                mPushChannel = null;    // important step... clear mPushChannel

                            }
                            startActivity(intent);
                        }
                    }
                }
            };

            customViewHolder.buttonVideo.setOnClickListener(openVideoListener);

            // The record itself goes into the intent, so CameraRecord must be Serializable or
            // Parcelable for this putExtra to compile.
            View.OnClickListener editDeviceListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, AddOrEditDeviceActivity.class);
                    intent.putExtra("KEY_CameraRecord", cameraRecord);
                    intent.putExtra("KEY_ID", cameraRecord.getId());
                    startActivity(intent);
                }
            };

            customViewHolder.buttonInfo.setOnClickListener(editDeviceListener);

        }

        @Override
        public int getItemCount() {
            return cameraList != null ? cameraList.size() : 0;
        }

        /**
         * Looks up each row's views once per inflated view, so binding only sets values.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            protected TextView tvName;
            protected TextView tvHost;
            protected ImageView isOnline;
            protected TextView device_channel_count;
            protected TextView device_time;
            protected View buttonVideo;
            protected View buttonInfo;

            public CustomViewHolder(final View view) {
                super(view);

                tvName = (TextView) view.findViewById(R.id.tvName);
                tvHost = (TextView) view.findViewById(R.id.tvHost);
                isOnline = (ImageView) view.findViewById(R.id.isOnline);
                device_channel_count = (TextView) view.findViewById(R.id.device_channel_count);
                device_time = (TextView) view.findViewById(R.id.device_time);
                buttonVideo = view.findViewById(R.id.buttonVideo);
                buttonInfo = view.findViewById(R.id.buttonInfo);
            }
        }

        /**
         * Posts the full refresh to the UI thread, so it can be called from timer or network
         * threads.
         */
        public void safe_notifyDataSetChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The add and info icons are wrapped and tinted white.
        Drawable drawable = menu.findItem(R.id.action_add).getIcon();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
        menu.findItem(R.id.action_add).setIcon(drawable);

        drawable = DrawableCompat.wrap(menu.findItem(R.id.action_info).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
        menu.findItem(R.id.action_info).setIcon(drawable);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_add) {
            // Opened with no extras, unlike the row's info button, which passes the record and
            // KEY_ID.
            Intent intent = new Intent(MainActivity.this, AddOrEditDeviceActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_info) {
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the dialog if it is already showing and just changes its title; otherwise it shows a
     * new indeterminate dialog that cannot be canceled.
     */
    private void showProgressDialog(String msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setTitle(msg);
        } else {
            mProgressDialog = ProgressDialog.show(this, msg, null, true);
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reuses the waiting dialog if it is showing. Otherwise it creates a cancelable one whose
     * cancel ends the push flow.
     */
    private void showPushAlertView() {
        if (mPushAlertView != null && mPushAlertView.isShowing()) {
            mPushAlertView.setTitle("Please Wait...");
            mPushAlertView.setMessage("Connecting");
        } else {
            mPushAlertView = ProgressDialog.show(MainActivity.this, "Please Wait...", "Connecting", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mPushChannel = null;
                    dismissPushAlertView();
                    if (pushTimer != null) {
                        pushTimer.cancel();
                    }
                }
            });
        }
    }

    private void dismissPushAlertView() {
        if (mPushAlertView != null) {
            mPushAlertView.dismiss();
        }
    }

    /**
     * Exact, case-sensitive comparison of host names against the current list.
     */
    private boolean isDeviceAlreadyAdded(String strHostName) {
        for (CameraRecord device : cameraList) {
            if (device.getHostName().equals(strHostName)) return true;
        }
        return false;
    }

    /**
     * The stored record is deleted first, then the list entry and the row; position must still
     * point at this record.
     */
    private void deleteItemAtIndex(int position, CameraRecord cameraRecord) {
        cameraRecord.delete();
        cameraList.remove(position);
        mAdapter.notifyItemRemoved(position);
    }

    private void toggleEditMode() {
    }

    /**
     * While VideoActivity is in the back stack, retries every 100 ms. Otherwise it matches the MAC
     * case-insensitively against records in the same sort_Id DESC order as cameraList, so "abc"
     * matches a stored "ABC". With no match it returns and opens nothing. With a match it stores
     * the row and channel, shows a fresh waiting dialog and restarts a 500 ms poll.
     */
    private void clickPushNotification(final String mac, final int targetChannel) {
        if (!VideoActivity.isVideoActivityInStack) {
            List<CameraRecord> tempList = SugarRecord.listAll(CameraRecord.class, "sort_Id DESC");
            mPushDeviceIndex = -1;
            for (int i=0; i<tempList.size(); i++) {
                CameraRecord candidateDevice = tempList.get(i);
                String deviceMac = candidateDevice.getMac();
                if (deviceMac!=null && mac.toUpperCase().equals(deviceMac.toUpperCase())) {
                    mPushDeviceIndex = i;
                    mPushChannel = targetChannel;
                    break;
                }
            }
            if (mPushDeviceIndex < 0) return;
            // Dismissing first makes showPushAlertView build a new dialog instead of retitling an
            // old one.
            dismissPushAlertView();
            showPushAlertView();
            // start pushTimer to see if the selected device is online
            if (pushTimer != null) {
                pushTimer.cancel();
            }
            pushTimer = new Timer();
            // The timer thread cannot touch views, so each tick posts checkForOnline to the UI
            // thread; the first tick runs immediately.
            pushTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkForOnline();
                        }
                    });
                }
            }, 0, 500);

        } else {
            // video screen still open, retry shortly
            mPushNotificationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickPushNotification(mac, targetChannel);
                }
            }, 100);
        }
        return;
    }

    /**
     * Relies on the main poll to set the device's online flag; while the device is offline it does
     * nothing and waits for the next 500 ms tick. Once the device is online and its row exists,
     * the wait ends and the video button is clicked, so the stored push channel reaches
     * VideoActivity.
     */
    private void checkForOnline() {
        CameraRecord pushDevice = cameraList.get(mPushDeviceIndex);
        boolean isOnline = pushDevice.isOnline();
        if (isOnline) {
            final MyRecyclerViewAdapter.CustomViewHolder vh = (MyRecyclerViewAdapter.CustomViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mPushDeviceIndex);
            if (vh == null) {
                // The row is not laid out: bring it into view, and a later check clicks it.
                mRecyclerView.scrollToPosition(mPushDeviceIndex);
                return;
            }
            dismissPushAlertView();
            if (pushTimer != null) {
                pushTimer.cancel();
            }
            vh.buttonVideo.performClick();
        }
    }

}
