// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh.from() and its SetupWizard.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static class SetupWizard {
        private final Activity activity;
        private View[] views;
        private final Map<Class<?>, ViewDelegate> delegates = new LinkedHashMap<Class<?>, ViewDelegate>();
        private OnRefreshListener listener;
        private Options options;

        private SetupWizard(Activity activity) {
            this.activity = activity;
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            this.views = views;
            return this;
        }

        public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            delegates.put(viewClass, delegate);
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public SetupWizard options(Options options) {
            this.options = options;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            // If theseChildrenArePullable was never called, no view is pullable here, while the
            // library then makes every child of the layout pullable.
            layout.setup(activity, views, delegates, listener, options == null ? new Options() : options);
        }
    }
}
