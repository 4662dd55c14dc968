// Stand-in for ActionBar-PullToRefresh's OnRefreshListener (shrunk name a.b): onRefreshStarted is a(View).
package uk.co.senab.actionbarpulltorefresh.library.a;

import android.view.View;

public interface b {
    void a(View view);
}
