package com.cyletec.precheckin.adapter;

/**
 * OnClick Listener interface for recyclerview viewholder
 */
public interface IClickListener {

    /**
     * show whether view holder was clicked
     *
     * @param pos : position of in recyclerview
     */
    public void onViewHolderClicked(int pos);
}
