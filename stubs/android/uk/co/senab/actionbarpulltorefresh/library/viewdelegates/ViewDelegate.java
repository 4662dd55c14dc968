// Stand-in for ActionBar-PullToRefresh's ViewDelegate.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
    boolean isReadyForPull(View view, float x, float y);
}
