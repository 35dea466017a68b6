package com.selvetix.ipcam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.orm.SugarRecord;
import com.selvetix.ipcam.gcm.GcmUtils;
import com.selvetix.ipcam.model.CameraRecord;

import java.util.List;

/**
 * Adds a camera (no KEY_ID) or edits the saved one whose id is KEY_ID. The push switch registers
 * or unregisters the camera's MAC with the push server at once, and a saved camera keeps that
 * state; Save keeps the rest.
 */
public class AddOrEditDeviceActivity extends AppCompatActivity {
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_RTSP_PORT = 554;

    private CameraRecord mCameraRecord;
    private EditText mName, mHostName, mHttpPort, mRtspPort, mAccount, mPassword, mMac;
    private SwitchCompat mSecondaryStream, mPush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_or_edit_device);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mName = (EditText) findViewById(R.id.etName);
        mHostName = (EditText) findViewById(R.id.etHostName);
        mHttpPort = (EditText) findViewById(R.id.etHttpPort);
        mRtspPort = (EditText) findViewById(R.id.etRtspPort);
        mAccount = (EditText) findViewById(R.id.etAccount);
        mPassword = (EditText) findViewById(R.id.etPassword);
        mMac = (EditText) findViewById(R.id.etMac);
        mSecondaryStream = (SwitchCompat) findViewById(R.id.switchSecondaryStream);
        mPush = (SwitchCompat) findViewById(R.id.switchPush);

        // The Serializable extra carries no id, so the saved record is found by KEY_ID.
        long id = getIntent().getLongExtra("KEY_ID", -1);
        mCameraRecord = id < 0 ? null : SugarRecord.findById(CameraRecord.class, id);
        if (mCameraRecord == null) {
            setTitle(R.string.text_add_device);
            mHttpPort.setText(String.valueOf(DEFAULT_HTTP_PORT));
            mRtspPort.setText(String.valueOf(DEFAULT_RTSP_PORT));
        } else {
            setTitle(R.string.text_edit_device);
            mName.setText(mCameraRecord.getName());
            mHostName.setText(mCameraRecord.getHostName());
            mHttpPort.setText(String.valueOf(mCameraRecord.getHttpPort()));
            mRtspPort.setText(String.valueOf(mCameraRecord.getRtspPort()));
            mAccount.setText(mCameraRecord.getUserAccount());
            mPassword.setText(mCameraRecord.getUserPassword());
            mMac.setText(mCameraRecord.getMac());
            mSecondaryStream.setChecked(mCameraRecord.isSecondaryStream());
            mPush.setChecked(mCameraRecord.isPushOn());
        }
        mPush.setOnCheckedChangeListener(mPushListener);
    }

    private final CompoundButton.OnCheckedChangeListener mPushListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            String mac = mMac.getText().length() == 0 ? null : mMac.getText().toString();
            GcmUtils.DDNSCallback callback = new GcmUtils.DDNSCallback() {
                @Override
                public void isSuccess(boolean success) {
                    if (!success) {
                        // The server did not take the change, so the switch goes back.
                        setPushChecked(!isChecked);
                        Toast.makeText(AddOrEditDeviceActivity.this, isChecked
                                ? R.string.error_push_register : R.string.error_push_unregister, Toast.LENGTH_LONG).show();
                    } else if (mCameraRecord != null) {
                        // A saved camera keeps what the server took, with or without Save.
                        mCameraRecord.setPushOn(isChecked);
                        mCameraRecord.save();
                    }
                }
            };
            if (isChecked) {
                GcmUtils.register(AddOrEditDeviceActivity.this, mac, callback);
            } else {
                GcmUtils.unregister(AddOrEditDeviceActivity.this, mac, callback);
            }
        }
    };

    private void setPushChecked(boolean checked) {
        mPush.setOnCheckedChangeListener(null);
        mPush.setChecked(checked);
        mPush.setOnCheckedChangeListener(mPushListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_or_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String hostName = mHostName.getText().toString().trim();
        if (TextUtils.isEmpty(hostName)) {
            mHostName.setError(getString(R.string.error_host_name_required));
            return;
        }
        if (mCameraRecord == null) {
            // A new camera goes to the top of the list, which is sorted by sort id descending.
            mCameraRecord = new CameraRecord();
            List<CameraRecord> top = SugarRecord.find(CameraRecord.class, null, null, null, "sort_Id DESC", "1");
            mCameraRecord.setSortId(top.isEmpty() ? 0 : top.get(0).getSortId() + 1);
            mCameraRecord.setmCreateTime(System.currentTimeMillis());
        }
        mCameraRecord.setName(mName.getText().toString());
        mCameraRecord.setHostName(hostName);
        mCameraRecord.setHttpPort(parsePort(mHttpPort, DEFAULT_HTTP_PORT));
        mCameraRecord.setRtspPort(parsePort(mRtspPort, DEFAULT_RTSP_PORT));
        mCameraRecord.setUserAccount(mAccount.getText().toString());
        mCameraRecord.setUserPassword(mPassword.getText().toString());
        mCameraRecord.setMac(mMac.getText().length() == 0 ? null : mMac.getText().toString());
        mCameraRecord.setSecondaryStream(mSecondaryStream.isChecked());
        mCameraRecord.setPushOn(mPush.isChecked());
        mCameraRecord.save();
        finish();
    }

    private static int parsePort(EditText field, int defaultPort) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }
}
