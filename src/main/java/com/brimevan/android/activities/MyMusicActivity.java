/*
 * Hosts a tab bar with one playlists tab backed by PlaylistsFragment2. onCreate passes the reply
 * bundle from the intent, or an empty one when it is absent, as that fragment's arguments. The
 * activity is registered with the event bus only while it is resumed.
 */
package com.brimevan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.messages.PlaylistsFragment2;
import com.brimevan.android.views.ABView;

public class MyMusicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle replyBundle;

        Intent intent = getIntent();
        Bundle bundle = (Bundle) intent.getBundleExtra(IntentConstants.extraReplyBundle);
        // The fragment always receives a non-null bundle, even when the caller sent no reply
        // bundle.
        replyBundle = (bundle == null) ? new Bundle() : bundle;

        setContentView(R.layout.activity_my_music);

        final FragmentTabHost mTabHost;
        ABView actionBarView = (ABView) findViewById(R.id.ab_view);
        actionBarView.setTitleMargin(0);

        mTabHost = ((FragmentTabHost) findViewById(R.id.tabhost));
        // setup must run before any addTab; tabcontent is the container where the tab host places
        // the fragment.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        mTabHost.getTabWidget().setDividerDrawable(null);

        // Playlists Fragment
        View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null, false);

        // The custom indicator view supplies the tab's label and its selector icon.
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.playlists_tab_label));
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageResource(R.drawable.tabs_create_playlists_selector);
        mTabHost.addTab(
                mTabHost.newTabSpec("playlists").setIndicator(view),
                PlaylistsFragment2.class, replyBundle);
    }

    @Override
    protected void onPause() {
        BusHolder.getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusHolder.getBus().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
