package com.cyletec.precheckin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyletec.precheckin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Draws the index of the adapter's RecyclerViewScrollCustomInterface.getMapIndex() down the right
 * edge of the list, one slot per key in the map's order, and keeps the rows clear of it. Nothing
 * is drawn while the map is empty. RecyclerViewScrollCustom asks it which key is under a touch.
 */
public class RecyclerViewItemDecorationScrollCustom extends RecyclerView.ItemDecoration {
    private static final int INDEX_WIDTH_DP = 24;
    private static final int INDEX_TEXT_SIZE_SP = 12;

    private Paint paint;
    private int indexWidth;

    public RecyclerViewItemDecorationScrollCustom(Context context) {
        indexWidth = (int) (INDEX_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(INDEX_TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(ContextCompat.getColor(context, R.color.material_grey_600));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, getIndexKeys(parent).isEmpty() ? 0 : indexWidth, 0);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        List<String> keys = getIndexKeys(parent);
        if (keys.isEmpty()) {
            return;
        }
        float slotHeight = getSlotHeight(parent, keys.size());
        float x = parent.getWidth() - indexWidth / 2f;
        // Each key sits at the vertical centre of its slot.
        float textOffset = (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < keys.size(); i++) {
            float y = parent.getPaddingTop() + slotHeight * i + slotHeight / 2 - textOffset;
            c.drawText(keys.get(i), x, y, paint);
        }
    }

    /**
     * Returns the index key drawn at (x, y) in the parent's coordinates, or null when the point is
     * off the index or there is no index.
     */
    String getIndexKeyAt(RecyclerView parent, float x, float y) {
        List<String> keys = getIndexKeys(parent);
        if (keys.isEmpty() || x < parent.getWidth() - indexWidth) {
            return null;
        }
        int slot = (int) ((y - parent.getPaddingTop()) / getSlotHeight(parent, keys.size()));
        return keys.get(Math.max(0, Math.min(keys.size() - 1, slot)));
    }

    private float getSlotHeight(RecyclerView parent, int slots) {
        return (float) (parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom()) / slots;
    }

    private List<String> getIndexKeys(RecyclerView parent) {
        List<String> keys = new ArrayList<>();
        if (parent.getAdapter() instanceof RecyclerViewScrollCustomInterface) {
            HashMap<String, Integer> mapIndex = ((RecyclerViewScrollCustomInterface) parent.getAdapter()).getMapIndex();
            if (mapIndex != null) {
                keys.addAll(mapIndex.keySet());
            }
        }
        return keys;
    }
}
