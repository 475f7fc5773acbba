/*
 * Replacement, written for this project, of the MaterialTabs library's tab strip: a row of
 * TextView tabs, one per page of a ViewPager, with a line under the selected tab. It takes no
 * attributes of its own from XML (only the usual View ones).
 */
package io.karim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tabs are built from the adapter's page titles when setViewPager is called. A tap on a tab
 * selects its page; a tap on the tab already selected goes to the OnTabReselectedListener.
 */
public class MaterialTabs extends HorizontalScrollView {

    /**
     * Told when the user taps the tab that is already selected.
     */
    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private static final int INDICATOR_HEIGHT_DP = 2;
    private static final int TAB_PADDING_DP = 12;
    private static final float UNSELECTED_ALPHA = 0.6f;

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private ViewPager mViewPager;
    private OnTabReselectedListener mOnTabReselectedListener;
    private int mSelectedPosition;

    public MaterialTabs(Context context) {
        this(context, null);
    }

    public MaterialTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The row fills the strip's width, so a few tabs share it equally.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        mOnTabReselectedListener = listener;
    }

    /**
     * Binds the strip to pager, whose adapter must already be set: one tab per page, titled by
     * getPageTitle, following the pager's current page from now on.
     */
    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // A pager with no adapter fails below with a NullPointerException, while MaterialTabs
        // checks first and throws IllegalStateException.
        PagerAdapter adapter = pager.getAdapter();
        mTabsContainer.removeAllViews();
        int padding = Utils.dpToPx(getResources(), TAB_PADDING_DP);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPager.getCurrentItem() == position) {
                        if (mOnTabReselectedListener != null) {
                            mOnTabReselectedListener.onTabReselected(position);
                        }
                    } else {
                        mViewPager.setCurrentItem(position);
                    }
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        select(pager.getCurrentItem());
    }

    /**
     * Takes the tab titles from the pager's adapter again, e.g. after a title changed.
     */
    public void notifyDataSetChanged() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // Only existing tabs get new titles, so a change in page count adds or removes no tab,
        // unlike MaterialTabs, which rebuilds the whole row.
        for (int i = 0; i < mTabsContainer.getChildCount() && i < adapter.getCount(); i++) {
            ((TextView) mTabsContainer.getChildAt(i)).setText(adapter.getPageTitle(i));
        }
    }

    /**
     * Marks the tab at position as selected, dims the others and scrolls it into view.
     */
    private void select(int position) {
        mSelectedPosition = position;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            View tab = mTabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : UNSELECTED_ALPHA);
        }
        View selectedTab = mTabsContainer.getChildAt(position);
        if (selectedTab != null) {
            smoothScrollTo(selectedTab.getLeft(), 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View selectedTab = mTabsContainer.getChildAt(mSelectedPosition);
        if (selectedTab instanceof TextView) {
            // The line takes the colour of the tab's text.
            mIndicatorPaint.setColor(((TextView) selectedTab).getCurrentTextColor());
            int height = getHeight();
            canvas.drawRect(selectedTab.getLeft(), height - Utils.dpToPx(getResources(), INDICATOR_HEIGHT_DP),
                    selectedTab.getRight(), height, mIndicatorPaint);
        }
    }
}
