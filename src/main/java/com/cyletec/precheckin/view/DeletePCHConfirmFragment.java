package com.cyletec.precheckin.view;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.preCheckIn.PreCheckInAPI;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.event.EventKey;
import com.cyletec.precheckin.fragment.PreCheckInDetailFragment;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.util.MessageUtil;

/**
 * This class represents for delete pch confirm dialog fragment.
 */
public class DeletePCHConfirmFragment extends DialogFragment implements View.OnClickListener {
    private PreCheckIn preCheckin;
    private PreCheckInDetailFragment preCheckInDetailFragment;
    private static DeletePCHConfirmFragment instance;
    private TextView btnYes;

    /**
     * The data lives only in these fields, not in an arguments Bundle, so it is not restored if
     * the system recreates the fragment; a recreated dialog closes itself.
     */
    public static DeletePCHConfirmFragment newInstance(PreCheckIn preCheckinObj, PreCheckInDetailFragment preCheckInDetailFragment) {
        // Each call replaces the static instance, which keeps only the most recent dialog.
        instance = new DeletePCHConfirmFragment();
        DeletePCHConfirmFragment.instance.preCheckin = preCheckinObj;
        DeletePCHConfirmFragment.instance.preCheckInDetailFragment = preCheckInDetailFragment;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (preCheckin == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turn off title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.fragment_delete_pchconfirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView btnNo = (TextView) view.findViewById(R.id.btnNo);
        btnYes = (TextView) view.findViewById(R.id.btnYes);

        btnNo.setOnClickListener(this);
        btnYes.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case  R.id.btnNo:
                dismiss();
                break;
            case  R.id.btnYes:
                // Disable yes button
                btnYes.setEnabled(false);

                // Delete pre-check-in
                deletePreCheckin();
                break;
        }
    }

    /**
     * Delete current check-in object, then dismiss this dialog and the detail fragment.
     */
    private void deletePreCheckin(){
        new AsyncTask<Void,Void,Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                PreCheckInAPI preCheckInAPI = new PreCheckInAPI();
                // Runs off the main thread; preCheckin must be non-null by this point.
                return preCheckInAPI.deletePreCheckIn(preCheckin.id);
            }

            @Override
            protected void onPostExecute(Boolean deleteSuccess) {
                super.onPostExecute(deleteSuccess);

                // Delete pre-check-in call back
                if(deleteSuccess){
                    // Post bus event to notify that pre-check-in is deleted.
                    BusEvent.postWithParam(EventKey.refreshPreCheckInsListWhenDelete.name(), preCheckin);
                } else if (isAdded()) {
                    MessageUtil.showToastMessage(getActivity(), getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT);
                }

                // A dialog left or recreated while the request ran is no longer attached.
                if (!isAdded()) {
                    return;
                }
                // Dismiss the dialog fragment
                dismiss();
                if(preCheckInDetailFragment != null){
                    preCheckInDetailFragment.dismiss();
                }
            }
        }.execute();
    }
}
