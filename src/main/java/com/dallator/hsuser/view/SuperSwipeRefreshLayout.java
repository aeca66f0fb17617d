/*
 * Moves its content child, header and footer together by one offset that drags change: touch
 * handling sets it through setOffset, which requests layout, and onLayout shifts all three by it.
 * onInterceptTouchEvent takes a gesture only after the finger passes the touch slop where the
 * child can no longer scroll that way; onTouchEvent then scales the distance, reports it and
 * tracks whether the header or footer height is reached. On release the offset returns to zero and
 * a reached threshold starts setRefreshing or setLoadMore, which pin the header or footer until
 * the caller clears the state; touches are ignored meanwhile.
 */
package com.dallator.hsuser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Wraps one scrolling child: pulling it down past the header's height refreshes, pushing it up at
 * its end past the footer's height loads more. The header sits above the child and the footer
 * below it; both slide in with the drag.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    /**
     * The offset follows half the finger movement: a 300 px drag moves the content 150 px.
     */
    private static final float DRAG_RATE = 0.5f;

    private View target;
    private View headerView;
    private View footerView;
    private OnPullRefreshListener pullListener;
    private OnPushLoadMoreListener pushListener;
    private boolean refreshing;
    private boolean loadMore;
    private final int touchSlop;
    private float downY;
    /**
     * Once true, the intercept returns true and the rest of the gesture goes to onTouchEvent.
     */
    private boolean dragging;
    /** positive: pulled down by this many px; negative: pushed up */
    private int offset;
    /**
     * Whether the current drag reaches the header (pull) or footer (push) height; listeners hear
     * only flips, and ACTION_UP reads these to start a refresh or load.
     */
    private boolean pullEnable;
    private boolean pushEnable;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View view) {
        if (headerView != null) removeView(headerView);
        headerView = view;
        if (view != null) addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View view) {
        if (footerView != null) removeView(footerView);
        footerView = view;
        if (view != null) addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        pullListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        pushListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * true keeps the header shown and calls onRefresh; false hides it again.
     */
    public void setRefreshing(boolean refreshing) {
        // Repeated calls do nothing, so onRefresh fires once per refresh.
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        if (refreshing) {
            // Uses the header's measured height, 0 before the first measure or without a header.
            setOffset(height(headerView));
            if (pullListener != null) pullListener.onRefresh();
        } else if (offset > 0) {
            setOffset(0);
        }
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    /**
     * true keeps the footer shown and calls onLoadMore; false hides it again.
     */
    public void setLoadMore(boolean loadMore) {
        if (this.loadMore == loadMore) return;
        this.loadMore = loadMore;
        if (loadMore) {
            setOffset(-height(footerView));
            if (pushListener != null) pushListener.onLoadMore();
        } else if (offset < 0) {
            setOffset(0);
        }
    }

    /**
     * Finds the content child lazily and caches it: the last child that is neither header nor
     * footer; with none it stays null and is searched again on the next call.
     */
    private View target() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != headerView && child != footerView) target = child;
            }
        }
        return target;
    }

    private static int height(View view) {
        return view == null ? 0 : view.getMeasuredHeight();
    }

    /**
     * Every movement goes through here; the offset takes effect in the next onLayout.
     */
    private void setOffset(int value) {
        offset = value;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The target fills the padded area; header and footer get at most that height, so they
            // measure to their content.
            if (child == target()) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        View child = target();
        // E.g. offset 150 with a 120 px header: the target moves down 150 px and the header spans
        // top+30 to top+150, directly above it.
        if (child != null) child.layout(left, top + offset, right, bottom + offset);
        if (headerView != null) headerView.layout(left, top + offset - height(headerView), right, top + offset);
        if (footerView != null) footerView.layout(left, bottom + offset, right, bottom + offset + height(footerView));
    }

    private boolean canScrollUp() {
        return target() != null && target().canScrollVertically(-1);
    }

    private boolean canScrollDown() {
        return target() != null && target().canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh or load runs nothing is intercepted, so the child keeps its own
        // scrolling.
        if (!isEnabled() || refreshing || loadMore) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // A pull needs the child at its top, a push needs the child at its end and a
                // load-more listener.
                if (dy > touchSlop && !canScrollUp()) dragging = true;
                if (dy < -touchSlop && !canScrollDown() && pushListener != null) dragging = true;
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || loadMore) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // E.g. the finger 300 px below downY gives 150, which with a 120 px header turns
                // pullEnable true.
                int distance = (int) ((ev.getY() - downY) * DRAG_RATE);
                if (distance > 0 && pullListener != null) {
                    setOffset(distance);
                    pullListener.onPullDistance(distance);
                    boolean enable = distance >= height(headerView);
                    if (enable != pullEnable) {
                        pullEnable = enable;
                        pullListener.onPullEnable(enable);
                    }
                } else if (distance < 0 && pushListener != null) {
                    setOffset(distance);
                    // Listeners get the push distance as a positive number while the offset stays
                    // negative.
                    pushListener.onPushDistance(-distance);
                    boolean enable = -distance >= height(footerView);
                    if (enable != pushEnable) {
                        pushEnable = enable;
                        pushListener.onPushEnable(enable);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                boolean pull = pullEnable;
                boolean push = pushEnable;
                pullEnable = false;
                pushEnable = false;
                // The content snaps back first; a started refresh or load then sets the pinned
                // offset.
                setOffset(0);
                // CANCEL only ends the drag; a real release starts a refresh, or a load if no pull
                // was reached.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (pull) setRefreshing(true);
                    else if (push) setLoadMore(true);
                }
                return true;
        }
        return false;
    }

    /**
     * onPullDistance gets each scaled distance, onPullEnable each change of whether the header
     * height is reached, onRefresh each refresh start.
     */
    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    /**
     * Mirrors the pull listener for upward pushes measured against the footer height.
     */
    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }
}
