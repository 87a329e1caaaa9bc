/*
 * Keeps a tab bar and a ViewPager in step in both directions. setViewPager builds one centred,
 * padded title per adapter page inside the strip and registers a page listener. As the pager
 * scrolls, that listener passes the page and fraction to the strip for the indicator, and scrolls
 * the bar to keep that title centred. A tap on a title works the other way: the title's index in
 * the strip becomes the pager's current item. Titles are built only in setViewPager, so adapter
 * changes made later do not appear in the bar.
 */
package de.nornera.gpsdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Horizontally scrolling tab bar over a ViewPager. It holds one title per page in a
 * SlidingTabStrip, which draws the indicator under the selected title.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the indicator and divider colour for each tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Holds only the title views, in page order, so a child's index equals its page index.
     */
    private final SlidingTabStrip tabStrip;
    /**
     * Null until setViewPager runs; the click listener needs it set.
     */
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Titles that need less than the full width share the rest of it.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        // The strip is the scroll view's single child, and the tests reach it as child 0.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Fills the strip with one title per page of the pager's adapter, so the adapter must be set
     * before.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new TabPageChangeListener());
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp converted to pixels: at density 2.0 this is 24 px on every side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setPadding(padding, padding, padding, padding);
            title.setOnClickListener(new TabClickListener());
            // Weight 1 splits any leftover width equally among titles once the fill viewport
            // stretches the strip; wider titles just scroll.
            tabStrip.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Scrolls so that the title at position, moved offset of the way to the next one, is centred.
     */
    private void scrollToTab(int position, float offset) {
        View title = tabStrip.getChildAt(position);
        // A position with no title, such as one before any titles exist, is ignored.
        if (title != null) {
            // Centres by subtracting half the spare width: left 300, width 100, offset 0.5 and
            // view width 400 give 300 + 50 - 150 = 200. HorizontalScrollView clamps the result to
            // its scroll range, so the first tabs stay at 0.
            scrollTo(title.getLeft() + (int) (offset * title.getWidth()) - (getWidth() - title.getWidth()) / 2, 0);
        }
    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called repeatedly while the pager is dragged or settles, so the indicator and the
            // scroll follow the fraction towards position + 1.
            tabStrip.setSelectionState(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Snaps the indicator and the scroll to the whole page, with offset 0.
            tabStrip.setSelectionState(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View title) {
            // The title's index is its page index, because setViewPager adds only titles, in
            // adapter order.
            viewPager.setCurrentItem(tabStrip.indexOfChild(title));
        }
    }
}
