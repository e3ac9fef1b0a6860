package com.solbevia.allvideodownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows a fixed layout only; no views are bound here.
 */
public class MainActivity_cpr extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acti_main_cpr);
    }
}
