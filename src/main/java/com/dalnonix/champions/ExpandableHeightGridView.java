/*
 * Grid view whose height measuring depends on a flag. Once the flag is set, the base grid is asked
 * for its full content height. Otherwise it measures normally.
 */
package com.dalnonix.champions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, when expanded, measures to the full height of its items, so it can sit inside
 * a scrolling layout without scrolling on its own.
 */
public class ExpandableHeightGridView extends GridView {

    /**
     * Off by default, so the grid measures as a plain GridView until setExpanded(true) is called.
     */
    boolean expanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // The flag is only read in onMeasure, so a new layout pass is needed before it takes
        // effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest size a measure spec can carry, so all rows are laid out.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
