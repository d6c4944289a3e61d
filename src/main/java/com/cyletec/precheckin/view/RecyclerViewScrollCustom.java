package com.cyletec.precheckin.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;

/**
 * A RecyclerView whose index, drawn by RecyclerViewItemDecorationScrollCustom, jumps the list:
 * touching or sliding along a key scrolls to the position the adapter's getMapIndex() gives for
 * that key.
 */
public class RecyclerViewScrollCustom extends RecyclerView {
    private boolean isTouchingIndex = false;

    public RecyclerViewScrollCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && scrollToIndexAt(e.getX(), e.getY())) {
            isTouchingIndex = true;
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isTouchingIndex) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollToIndexAt(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouchingIndex = false;
                break;
        }
        return true;
    }

    /**
     * Scrolls so the key's position is the first row shown. Returns false when (x, y) is not on
     * the index.
     */
    private boolean scrollToIndexAt(float x, float y) {
        RecyclerViewItemDecorationScrollCustom decoration = null;
        for (int i = 0; i < getItemDecorationCount(); i++) {
            if (getItemDecorationAt(i) instanceof RecyclerViewItemDecorationScrollCustom) {
                decoration = (RecyclerViewItemDecorationScrollCustom) getItemDecorationAt(i);
            }
        }
        String key = decoration == null ? null : decoration.getIndexKeyAt(this, x, y);
        if (key == null) {
            return false;
        }
        HashMap<String, Integer> mapIndex = ((RecyclerViewScrollCustomInterface) getAdapter()).getMapIndex();
        Integer position = mapIndex.get(key);
        if (position != null && getAdapter().getItemCount() > 0) {
            position = Math.min(position, getAdapter().getItemCount() - 1);
            if (getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else {
                scrollToPosition(position);
            }
        }
        return true;
    }
}
