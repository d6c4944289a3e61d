package com.cyletec.precheckin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyletec.precheckin.R;

import net.hockeyapp.android.CrashManager;

/**
 * Sets the layout that the subclass names before the subclass's own onCreate code runs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
    }

    protected abstract int getLayoutResource();

    protected void checkForCrashes() {
        CrashManager.register(this, getString(R.string.hockeyapp_app_id));
    }
}
