package com.cyletec.precheckin.event;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.activity.SearchVenuesActivity;
import com.cyletec.precheckin.fragment.PreCheckInDetailFragment;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.util.Analytics;

import java.util.List;

/**
 * As a click listener it is the create button's handler and opens the venue picker. Given the
 * list of pre-check-ins, it also opens the detail of one of them.
 */
public class ClickHandlerForPreCheckInActivity implements View.OnClickListener {
    private List<PreCheckIn> preCheckIns;

    public ClickHandlerForPreCheckInActivity(List<PreCheckIn> preCheckIns) {
        this.preCheckIns = preCheckIns;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        context.startActivity(new Intent(context, SearchVenuesActivity.class));
    }

    /**
     * Opens the detail of the pre-check-in at pos, as a tap on its card does, but with no card
     * view to disable.
     */
    public void processWhenClickItemPreCheckIn(FragmentActivity activity, int pos) {
        PreCheckInDetailFragment preCheckInDetailFragment = new PreCheckInDetailFragment();
        preCheckInDetailFragment.setmPreCheckIn(preCheckIns.get(pos));
        preCheckInDetailFragment.show(activity.getSupportFragmentManager(), "dialog");
        Analytics.logScreen(activity, "Pre-checkin detail", activity.getString(R.string.view_precheckin_detail));
    }
}
