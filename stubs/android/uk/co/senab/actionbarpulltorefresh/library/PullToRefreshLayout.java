// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a drag down on a pullable view at its top refreshes.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends FrameLayout {
    private final Map<View, ViewDelegate> pullable = new LinkedHashMap<View, ViewDelegate>();
    private final int touchSlop;
    private OnRefreshListener listener;
    private DefaultHeaderTransformer transformer;
    private View header;
    private View pulledView;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean refreshing;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(Activity activity, View[] views, Map<Class<?>, ViewDelegate> delegates, OnRefreshListener listener, Options options) {
        pullable.clear();
        if (views != null) {
            for (View view : views) {
                if (view == null) {
                    continue;
                }
                ViewDelegate delegate = null;
                for (Map.Entry<Class<?>, ViewDelegate> entry : delegates.entrySet()) {
                    if (entry.getKey().isInstance(view)) {
                        delegate = entry.getValue();
                    }
                }
                pullable.put(view, delegate);
            }
        }
        this.listener = listener;
        this.transformer = options.headerTransformer;
        if (header != null) {
            removeView(header);
            header = null;
        }
        // With no header layout this stub shows no header at all, while the library falls back to
        // its own default header and transformer.
        if (options.headerLayout != 0) {
            header = LayoutInflater.from(activity).inflate(options.headerLayout, this, false);
            // The header sits over the layout's own top edge here, while the library draws it over
            // the activity's action bar.
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
            header.setVisibility(refreshing ? VISIBLE : GONE);
            if (transformer != null) {
                transformer.onViewCreated(activity, header);
            }
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (header != null) {
            header.setVisibility(refreshing ? VISIBLE : GONE);
        }
        if (!refreshing && transformer != null) {
            transformer.onReset();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event, false) || super.onTouchEvent(event);
    }

    private boolean handleTouch(MotionEvent event, boolean intercepting) {
        if (!isEnabled() || refreshing || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = event.getX();
                downY = event.getY();
                pulledView = readyView(downX, downY);
                return !intercepting && pulledView != null;
            case MotionEvent.ACTION_MOVE:
                if (pulledView == null) {
                    return false;
                }
                float dy = event.getY() - downY;
                if (!dragging) {
                    if (dy > touchSlop && dy > Math.abs(event.getX() - downX)) {
                        dragging = true;
                    } else if (dy < -touchSlop) {
                        pulledView = null;
                        return false;
                    }
                }
                // The pull must reach half the layout's height, and at least the touch slop, and
                // nothing shows until then. The library takes this fraction from its options and
                // shows progress during the pull.
                if (dragging && dy >= Math.max(touchSlop, getHeight() / 2)) {
                    View view = pulledView;
                    pulledView = null;
                    dragging = false;
                    setRefreshing(true);
                    listener.onRefreshStarted(view);
                    return true;
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                pulledView = null;
                dragging = false;
                return wasDragging;
        }
        return false;
    }

    /** The pullable view under (x, y) that is ready for a pull, or null. */
    private View readyView(float x, float y) {
        int[] origin = new int[2];
        int[] location = new int[2];
        getLocationInWindow(origin);
        View ready = null;
        for (Map.Entry<View, ViewDelegate> entry : pullable.entrySet()) {
            View view = entry.getKey();
            if (!view.isShown()) {
                continue;
            }
            view.getLocationInWindow(location);
            float left = location[0] - origin[0];
            float top = location[1] - origin[1];
            if (x < left || y < top || x >= left + view.getWidth() || y >= top + view.getHeight()) {
                continue;
            }
            ViewDelegate delegate = entry.getValue();
            // Without a delegate, only list and scroll views can start a pull here, while the
            // library also has a built-in delegate for WebView.
            boolean atTop = delegate != null ? delegate.isReadyForPull(view, x - left, y - top)
                    : (view instanceof AbsListView || view instanceof ScrollView) && !view.canScrollVertically(-1);
            if (atTop) {
                ready = view;
            }
        }
        return ready;
    }
}
