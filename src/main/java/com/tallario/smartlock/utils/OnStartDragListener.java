/*
 * Declares one callback that receives the RecyclerView.ViewHolder a drag should start for.
 */
package com.tallario.smartlock.utils;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    public void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
