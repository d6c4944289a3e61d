/*
 * Shows a one-button welcome screen, which the sign-in screen opens for new users; pressing the
 * button opens the pre-check-in list.
 */
package com.cyletec.precheckin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.cyletec.precheckin.R;

public class HelloActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btnUnderstand = (Button) findViewById(R.id.btn_understand);
        btnUnderstand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreCheckins();
            }
        });
    }

    private void showPreCheckins() {
        Intent mainIntent = new Intent(this, PreCheckInListActivity.class);
        // NEW_TASK with CLEAR_TASK makes the list the only activity in the task, so Back from it
        // leaves the app instead of returning here.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_hello;
    }
}
