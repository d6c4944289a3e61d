/*
 * Stand-in for the Facebook Android SDK's com.facebook.share.widget.LikeView, the Like button of
 * an object. Facebook's like can't be had: a tap says in a toast and the log what would be liked
 * and keeps it in lastLiked (for tests; the social stand-in has no path to post it to).
 */
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class LikeView extends Button {
    private static final String TAG = "LikeView";

    public enum Style { BOX_COUNT }

    public enum AuxiliaryViewPosition { INLINE }

    public enum HorizontalAlignment { RIGHT }

    public enum ObjectType { OPEN_GRAPH }

    /**
     * The object id of the last like.
     */
    public static volatile String lastLiked;

    private String objectId;
    private ObjectType objectType;
    private Style likeViewStyle;
    private AuxiliaryViewPosition auxiliaryViewPosition;
    private HorizontalAlignment horizontalAlignment;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Like");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });
    }

    public void setLikeViewStyle(Style likeViewStyle) {
        this.likeViewStyle = likeViewStyle;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
        this.auxiliaryViewPosition = auxiliaryViewPosition;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    private void like() {
        lastLiked = objectId;
        String text = "Would like on Facebook: " + objectType + " " + objectId;
        Log.i(TAG, text + " (" + likeViewStyle + ", " + auxiliaryViewPosition + ", " + horizontalAlignment + ")");
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }
}
