/*
 * Builds one dot View per adapter page when a ViewPager is attached. Each dot's StateListDrawable
 * switches colour on the selected state, and select() sets that state on the dot whose index
 * matches the page. The dot count is read only inside setViewPager, so the adapter must be set
 * first, and a later change in page count needs another setViewPager call.
 */
package com.milato.hihz.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager: one per page, the current page's dot selected (white, the
 * others grey).
 */
public class CircleIndicator extends LinearLayout {

    private ViewPager viewPager;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        removeAllViews();
        // With no adapter there are zero dots, and select() then has nothing to mark.
        int count = viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
        int size = dp(8);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            dot.setBackground(dotDrawable());
            LayoutParams lp = new LayoutParams(size, size);
            // Each dot gets half its size as margin on both sides. At a density of 2.0, dp(8) is
            // 16 px, so the dots are 16 px wide and 16 px apart.
            lp.leftMargin = lp.rightMargin = size / 2;
            addView(dot, lp);
        }
        // Marks the page already showing, since no page change event comes for it.
        select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every call adds a listener. This check makes listeners left on an earlier pager
                // ignore its page changes.
                if (CircleIndicator.this.viewPager == viewPager) {
                    select(position);
                }
            }
        });
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    private StateListDrawable dotDrawable() {
        StateListDrawable states = new StateListDrawable();
        // The selected state goes in first because a StateListDrawable uses the first state that
        // matches. The empty state that follows matches every dot.
        states.addState(new int[]{android.R.attr.state_selected}, oval(0xFFFFFFFF));
        states.addState(new int[]{}, oval(0x80808080));
        return states;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(color);
        return oval;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
