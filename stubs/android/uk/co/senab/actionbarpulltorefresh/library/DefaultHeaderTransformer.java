// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer: header hooks.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public class DefaultHeaderTransformer {
    /** The header view was inflated. */
    public void onViewCreated(Activity activity, View headerView) {
    }

    /** The refresh ended and the header is hidden. */
    public void onReset() {
    }
}
