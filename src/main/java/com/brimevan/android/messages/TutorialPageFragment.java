/*
 * Shows one tutorial page. It picks the title, body and image by position from three parallel
 * arrays, which the other tutorial fragments also read.
 */
package com.brimevan.android.messages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.libraries.IntentConstants;

public class TutorialPageFragment extends Fragment {
    /**
     * The three arrays are parallel, indexed by position 0 to 5; a position outside that range
     * throws ArrayIndexOutOfBoundsException when the view is built. Index 4 holds the video
     * drawable. Indexes 0 and 5 hold 0, which leaves the image view without an image.
     */
    public static final int imageIds[] = {
            0, R.drawable.tutorial_explore, R.drawable.tutorial_playlists,
            R.drawable.tutorial_inbox,
            R.drawable.video, 0};
    public static final int titleIds[] = {R.string.tutorial_welcome, R.string.tutorial_explore_title, R.string.tutorial_create_title,
            R.string.tutorial_send_title, R.string.tutorial_simple_title, R.string.tutorial_end_temp};
    public static final int bodyIds[] = {R.string.tutorial_swipe, R.string.tutorial_explore_body, R.string.tutorial_create_body,
            R.string.tutorial_send_body, R.string.tutorial_simple_body, R.string.button_get_started};
    private ImageView splashImage;
    private int position;

    /**
     * pos is stored under extraId and becomes the array index in onCreate.
     */
    public static TutorialPageFragment newInstance(int pos, int imgRes) {
        TutorialPageFragment f = new TutorialPageFragment();

        Bundle args = new Bundle();
        args.putInt(IntentConstants.extraId, pos);
        args.putInt(IntentConstants.extraCategoryId, imgRes);
        f.setArguments(args);

        return f;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the position defaults to 0, the welcome entry of each array.
        position = getArguments() != null ? getArguments().getInt(IntentConstants.extraId) : 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
        splashImage = (ImageView) v.findViewById(R.id.image_splash);
        TextView tv = (TextView) v.findViewById(R.id.textViewTitle);
        TextView tvsub = (TextView) v.findViewById(R.id.textViewSubTitle);
        // The same position indexes all three arrays, so title, body and image always come from
        // the same entry.
        tv.setText(titleIds[position]);
        tvsub.setText(bodyIds[position]);
        splashImage.setImageResource(imageIds[position]);
        return v;
    }
}
