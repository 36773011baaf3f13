/*
 * Gives every RecyclerView item the same fixed pixel offsets, read from a map keyed by the four
 * side constants. Either constructor fills that map, and getItemOffsets copies each side present
 * in it into outRect.
 */
package com.tallario.smartlock.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final static String LEFT_DECORATION = "left_decoration";
    public final static String RIGHT_DECORATION = "right_decoration";
    public final static String TOP_DECORATION = "top_decoration";
    public final static String BOTTOM_DECORATION = "bottom_decoration";
    /**
     * Holds at most one value per side key; a side with no entry leaves that edge of outRect as it
     * was passed in.
     */
    private HashMap<String,Integer> mSpaceValueMap;

    /**
     * Stores the given map object itself, so later changes to it show in the offsets of items laid
     * out afterwards.
     */
    public GridSpacingItemDecoration(HashMap<String, Integer> spaceValueMap) {
        mSpaceValueMap = spaceValueMap;
    }

    /**
     * @param left The left margin, in pixels.
     * @param right The right margin, in pixels.
     * @param top The top margin, in pixels.
     * @param bottom The bottom margin, in pixels.
     */
    public GridSpacingItemDecoration(int left, int right, int top, int bottom) {
        // Zero values are not stored, so a zero side behaves the same as an absent key in
        // getItemOffsets.
        HashMap<String,Integer> spaceValueMap = new HashMap<>();
        if(left != 0){
            spaceValueMap.put(LEFT_DECORATION,left);
        }
        if(right != 0){
            spaceValueMap.put(RIGHT_DECORATION,right);
        }
        if(top != 0){
            spaceValueMap.put(TOP_DECORATION,top);
        }
        if(bottom != 0){
            spaceValueMap.put(BOTTOM_DECORATION,bottom);
        }
        mSpaceValueMap = spaceValueMap;
    }

    /**
     * Position is never checked, so each item gets the same offsets. For example, left 8 and right
     * 8 leave 16 px between neighbours but only 8 px at the outer edges.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mSpaceValueMap.get(TOP_DECORATION) != null) {
            outRect.top = mSpaceValueMap.get(TOP_DECORATION);
        }
        if (mSpaceValueMap.get(LEFT_DECORATION) != null) {
            outRect.left = mSpaceValueMap.get(LEFT_DECORATION);
        }
        if (mSpaceValueMap.get(RIGHT_DECORATION) != null) {
            outRect.right = mSpaceValueMap.get(RIGHT_DECORATION);
        }
        if (mSpaceValueMap.get(BOTTOM_DECORATION) != null) {
            outRect.bottom = mSpaceValueMap.get(BOTTOM_DECORATION);
        }

    }
}
