/*
 * A plain Dialog that shows the take-photo layout with no title and no visible window frame. The
 * constructor registers the instance on the shared Otto bus, so it receives posted events for as
 * long as it stays registered.
 */
package com.cyletec.precheckin.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.cyletec.precheckin.R;
import com.cyletec.precheckin.event.BusEvent;
import com.cyletec.precheckin.util.NetworkUtil;
import com.squareup.otto.Bus;

/**
 * This class is Dialog for take Photo.
 */
public class UploadPictureDialog extends Dialog {
    private Context mContext;
    private Bus bus = BusEvent.bus;
    private NetworkUtil networkUtil;

	public UploadPictureDialog(Context context) {
        super(context);
		this.mContext = context;
        networkUtil = new NetworkUtil(context);
        bus.register(this);
	}



	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// A transparent window background, so only the layout's own drawing shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_take_photo);
  }

}
