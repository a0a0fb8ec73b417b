/*
 * Builds a scrollable row of tab TextViews for a ViewPager in setViewPager: it clears the strip,
 * registers a page-change listener, creates one tab per adapter page and colours the current one.
 * After that, swipes reach selectTab through the listener, and taps move the pager, which reports
 * back through the same listener. Colours and distributeEvenly are only read while tabs are built
 * or selected, so they must be set before setViewPager to affect the first tabs.
 */
package com.sellador.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sellador.android.R;

/**
 * A scrollable strip of tabs over a ViewPager. The tabs are TextViews holding the adapter's page
 * titles; tapping one selects its page, and the selected tab's text takes the selected colour.
 * Colours must be set before setViewPager builds the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    /**
     * The scroll view's only child; its children are exactly the tab TextViews, which selectTab
     * casts by index.
     */
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    /**
     * When true each tab gets zero width and weight 1, so all tabs share the strip's width
     * equally.
     */
    private boolean distributeEvenly;
    private int tabViewTextColor;
    private int tabViewSelectedTextColor;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly distributed tabs stretch to the full width.
        setFillViewport(true);
        // Defaults from resources, which the two colour setters can replace before the tabs are
        // built.
        tabViewTextColor = ContextCompat.getColor(context, R.color.gray);
        tabViewSelectedTextColor = ContextCompat.getColor(context, R.color.moveout_title_color);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setTabViewTextColor(int color) {
        this.tabViewTextColor = color;
    }

    public void setTabViewSelectedTextColor(int color) {
        this.tabViewSelectedTextColor = color;
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first makes a repeated call rebuild the tabs instead of appending to them.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectTab(position);
                }
            });
            populateTabStrip();
            // Without this the tabs would stay uncoloured until the first page change.
            selectTab(viewPager.getCurrentItem());
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter leaves the strip empty, and an adapter set later adds no tabs
        // until setViewPager runs again.
        if (adapter == null) {
            return;
        }
        // 16 dips on every side, converted to pixels once for the whole loop.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_PADDING_DIPS,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // A final copy of the index for the click listener to capture.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing the page fires onPageSelected, which recolours the tabs, so the
                    // click needs no selectTab call of its own.
                    viewPager.setCurrentItem(position);
                }
            });
            if (distributeEvenly) {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTextColor(selected ? tabViewSelectedTextColor : tabViewTextColor);
        }
        // getChildAt gives null for a position outside the tabs, e.g. -1 or past the last one, and
        // then no scroll happens.
        View selectedTab = tabStrip.getChildAt(position);
        // Scrolls so the tab's centre meets the view's centre; e.g. a tab at left 600 and 200 wide
        // in a 400 wide view scrolls to 600 - (400 - 200) / 2 = 500.
        if (selectedTab != null) {
            // Keeps the selected tab in view when the tabs are wider than the strip.
            smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
        }
    }
}
