// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer (shrunk name b_2): header hooks.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public class b_2 {
    /** onViewCreated: the header view was inflated. */
    public void a(Activity activity, View headerView) {
    }

    /** onReset: the refresh ended and the header is hidden. */
    public void a() {
    }
}
