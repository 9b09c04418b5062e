/*
 * Stand-in for the support library's android.support.v4.widget.SwipeRefreshLayout, which no
 * registry serves: a frame that calls its listener when the user pulls down from the top of its
 * content, and remembers whether a refresh is showing. Only the members this app calls.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DISTANCE_DP = 64;

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY = -1;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the colors in this stub, unlike the library, which uses them for the refresh
     * spinner.
     */
    public void setColorSchemeResources(int... colorResIds) {
    }

    public void setRefreshing(boolean refreshing) {
        // This stub only stores the flag; the library also shows or hides the spinner.
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handlePull(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handlePull(ev) || super.onTouchEvent(ev);
    }

    private boolean handlePull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = contentAtTop() ? ev.getY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (downY < 0 || refreshing) {
                    return false;
                }
                float pulled = ev.getY() - downY;
                if (pulled < PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                    return false;
                }
                downY = -1;
                refreshing = true;
                if (listener != null) {
                    listener.onRefresh();
                }
                return true;
            default:
                downY = -1;
                return false;
        }
    }

    private boolean contentAtTop() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null || !child.canScrollVertically(-1);
    }
}
