package com.selvetix.ipcam;

import android.support.v7.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {
}
