package com.solbevia.allvideodownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen that the home screen's settings tile opens.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acti_setting);
    }
}
