/*
 * Starts the home screen and finishes itself, so pressing back on the home does not return here.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the home.
 */
public class SplashActivity extends DeaActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
