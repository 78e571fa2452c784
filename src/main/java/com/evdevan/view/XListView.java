/*
 * Adds a header whose height follows the finger and a footer whose bottom margin grows as it is
 * pulled up. While the finger is down, onTouchEvent moves them; on release it turns each into a
 * refresh or load-more call to the listener, passing back the id given to setXListViewListener.
 * Header height and footer margin are kept in their layout params, so the helpers read and write
 * them there. mPullLoading blocks further pulls until stopLoadMore or setPullLoadEnable clears it.
 */
package com.evdevan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevan.aq.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with a pull-to-refresh header (always row 0) and a load-more footer (last row).
 * Pulling the header down past its full height and letting go calls onRefresh(id); a tap on the
 * footer, or pulling up at the end of the list, calls onLoadMore(id) while loading is enabled.
 * The header folds away as soon as the refresh is asked for; callers show their own progress.
 * After onRefresh the list lays out again, so the caller's scroll listener loads the first page.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh(int id);

        void onLoadMore(int id);
    }

    private static final float OFFSET_RADIO = 1.8f; // the header moves slower than the finger
    private static final int PULL_LOAD_MORE_DELTA = 50; // dp to pull up before a load starts

    private IXListViewListener mListener;
    private int mListenerId;
    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;
    /**
     * -1 means no finger position is known yet, so the next move starts from its own y.
     */
    private float mLastY = -1;

    private final View mHeaderContainer;
    private final View mHeaderContent;
    private final View mHeaderArrow;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderHint;
    private final TextView mHeaderTime;
    /**
     * Full header height from the layout; pulling beyond it arms a refresh.
     */
    private final int mHeaderHeight;

    private final View mFooterContent;
    private final View mFooterProgress;
    private final TextView mFooterHint;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout headerWrap = new LinearLayout(context);
        // The header sits in a wrapper at height 0, so the list always has the header row but
        // shows nothing until it is pulled.
        mHeaderContainer = inflater.inflate(R.layout.xlistview_header, headerWrap, false);
        headerWrap.addView(mHeaderContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
        mHeaderArrow = mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
        // Read from the layout params, so the pull test needs the header content to have a fixed
        // height in its layout.
        mHeaderHeight = mHeaderContent.getLayoutParams().height;
        // With a header and a footer added, ListView wraps the caller's adapter in a
        // HeaderViewListAdapter, which layOutAgain unwraps.
        addHeaderView(headerWrap, null, false);

        View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
        mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
        mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
        // A tap starts a load only while loading is enabled, because startLoadMore checks that
        // flag.
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
        // The footer stays hidden and collapsed until setPullLoadEnable(true).
        setFooterShown(false);
        setFooterDeltaHeight(0);
    }

    public void setXListViewListener(IXListViewListener listener, int id) {
        mListener = listener;
        mListenerId = id;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // When pulling is disabled, the header content is hidden and the header collapsed, so no
        // gap stays at the top.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    /** Shows the footer and lets it start loads, or hides it. */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Enabling or disabling also ends any load in progress and returns the footer to its idle
        // look.
        mPullLoading = false;
        setFooterLoading(false);
        setFooterShown(enable);
    }

    /** Shows the current time as the last refresh time in the header. */
    public void setRefreshTime() {
        // Uses the device's default time zone; the locale only fixes the formatting.
        mHeaderTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
    }

    public void stopRefresh() {
        // Collapses the header at once, with no animation, and resets its arrow and hint.
        setHeaderHeight(0);
        setHeaderReady(false);
    }

    public void stopLoadMore() {
        mPullLoading = false;
        setFooterLoading(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Covers a move that arrives without a DOWN seen here; that first move then has a
                // delta of 0.
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header grows while the first row is visible and the finger moves down, or
                // follows the finger while it is already open. Dividing by 1.8 means 90 px of
                // finger travel changes it by 50 px.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (headerHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (headerHeight() + deltaY / OFFSET_RADIO));
                    setHeaderReady(headerHeight() > mHeaderHeight);
                    // Keeps the list pinned at its first row while the header changes size.
                    setSelection(0);
                } else if (mEnablePullLoad && !mPullLoading
                        && getLastVisiblePosition() == getCount() - 1
                        && (footerDeltaHeight() > 0 || deltaY < 0)) {
                    // deltaY is negative when pulling up, so subtracting it grows the margin: a 90
                    // px move up adds 50 px.
                    setFooterDeltaHeight((int) (footerDeltaHeight() - deltaY / OFFSET_RADIO));
                    // PULL_LOAD_MORE_DELTA is in dp, so on a density-2 screen the hint switches to
                    // ready above 100 px.
                    mFooterHint.setText(footerDeltaHeight() > dp(PULL_LOAD_MORE_DELTA)
                            ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
                }
                break;
            default: // ACTION_UP, ACTION_CANCEL
                mLastY = -1;
                if (headerHeight() > 0) {
                    // Decided before stopRefresh, which resets the header height this test reads.
                    boolean refresh = mEnablePullRefresh && headerHeight() > mHeaderHeight;
                    // The header folds on every release, whether or not a refresh was armed.
                    stopRefresh();
                    if (refresh && mListener != null) {
                        mListener.onRefresh(mListenerId);
                        layOutAgain();
                    }
                }
                if (footerDeltaHeight() > 0) {
                    // Read before the margin is reset to 0 below.
                    boolean load = footerDeltaHeight() > dp(PULL_LOAD_MORE_DELTA);
                    setFooterDeltaHeight(0);
                    if (load) {
                        startLoadMore();
                    } else {
                        mFooterHint.setText(R.string.xlistview_footer_hint_normal);
                    }
                }
                break;
        }
        // Every event still goes to ListView, so scrolling and flinging keep working during pulls.
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        // With loading turned off, taps and pulls on the footer do nothing.
        if (!mEnablePullLoad) {
            return;
        }
        // Set before the listener runs; until stopLoadMore or setPullLoadEnable clears it, pull-up
        // gestures are ignored.
        mPullLoading = true;
        setFooterLoading(true);
        if (mListener != null) {
            mListener.onLoadMore(mListenerId);
        }
    }

    /**
     * The caller's onRefresh empties its rows and sends nothing: the list lays out again with them,
     * and ListView calls the caller's scroll listener, which asks for the first page.
     */
    private void layOutAgain() {
        ListAdapter adapter = getAdapter();
        // Unwraps the adapter that ListView built around the caller's; an adapter that is not a
        // BaseAdapter gets no call.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private int headerHeight() {
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        // Clamped at 0 so a fast upward move cannot give a negative height, which the layout would
        // read as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
        lp.height = Math.max(0, height);
        mHeaderContainer.setLayoutParams(lp);
    }

    private void setHeaderReady(boolean ready) {
        // The progress bar is never shown here; the header only switches between its two arrow
        // positions and hints.
        mHeaderProgress.setVisibility(View.INVISIBLE);
        mHeaderArrow.setVisibility(View.VISIBLE);
        mHeaderArrow.setRotation(ready ? 180 : 0);
        mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
    }

    private void setFooterShown(boolean shown) {
        ViewGroup.LayoutParams lp = mFooterContent.getLayoutParams();
        // Setting the height to 0 as well as GONE collapses the footer row.
        lp.height = shown ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        mFooterContent.setLayoutParams(lp);
        mFooterContent.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void setFooterLoading(boolean loading) {
        mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the hint's space, so the footer does not change height while loading.
        mFooterHint.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mFooterHint.setText(R.string.xlistview_footer_hint_normal);
    }

    private int footerDeltaHeight() {
        // The pull-up distance is stored as the content's bottom margin, so the content must sit
        // in a parent that gives it MarginLayoutParams.
        return ((MarginLayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterDeltaHeight(int height) {
        MarginLayoutParams lp = (MarginLayoutParams) mFooterContent.getLayoutParams();
        lp.bottomMargin = Math.max(0, height);
        mFooterContent.setLayoutParams(lp);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 50 dp at density 1.5 gives 75.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
