package com.selvetix.ipcam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.selvetix.ipcam.util.PreferenceUtils;

/**
 * Settings: the notification sound, "Default" or the path of a sound file, which
 * MyGcmListenerService reads for each push.
 */
public class SettingActivity extends AppCompatActivity {
    private static final String DEFAULT_SOUND = "Default";

    private EditText mSoundPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.text_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSoundPath = (EditText) findViewById(R.id.etSoundPath);
        String soundPath = PreferenceUtils.getCustomNotificationSoundPath(this);
        mSoundPath.setText(DEFAULT_SOUND.equalsIgnoreCase(soundPath) ? "" : soundPath);
        findViewById(R.id.buttonDefaultSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSoundPath.setText("");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_or_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            String soundPath = mSoundPath.getText().toString().trim();
            PreferenceUtils.setCustomNotificationSoundPath(this, soundPath.isEmpty() ? DEFAULT_SOUND : soundPath);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
