// Stand-in for ActionBar-PullToRefresh's ViewDelegate (shrunk name c.c): isReadyForPull is a(View, x, y).
package uk.co.senab.actionbarpulltorefresh.library.c;

import android.view.View;

public interface c {
    boolean a(View view, float x, float y);
}
