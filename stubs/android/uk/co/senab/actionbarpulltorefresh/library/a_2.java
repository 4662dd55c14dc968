// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh.from() and its SetupWizard (shrunk name a_2).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.a.b;
import uk.co.senab.actionbarpulltorefresh.library.c.c;

public class a_2 {
    private final Activity activity;
    private View[] views;
    private final Map<Class<?>, c> delegates = new LinkedHashMap<Class<?>, c>();
    private b listener;
    private f options;

    private a_2(Activity activity) {
        this.activity = activity;
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    /** theseChildrenArePullable */
    public a_2 a(View... views) {
        this.views = views;
        return this;
    }

    /** useViewDelegate */
    public a_2 a(Class<?> viewClass, c delegate) {
        delegates.put(viewClass, delegate);
        return this;
    }

    /** listener */
    public a_2 a(b listener) {
        this.listener = listener;
        return this;
    }

    /** options */
    public a_2 a(f options) {
        this.options = options;
        return this;
    }

    /** setup */
    public void a(PullToRefreshLayout layout) {
        layout.setup(activity, views, delegates, listener, options == null ? new f() : options);
    }
}
