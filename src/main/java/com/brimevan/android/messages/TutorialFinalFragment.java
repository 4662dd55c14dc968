/*
 * Shows the tutorial page at the stored position, taking its title and body strings from
 * TutorialPageFragment's arrays. Position 5 gets its own colours, text size and typeface style.
 * Only at that position is the bottom text enabled as a button. Tapping it opens JoinActivity,
 * stores the tutorial-finished preference and finishes the host activity.
 */
package com.brimevan.android.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.activities.JoinActivity;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.views.RobotoTextView;

public class TutorialFinalFragment extends Fragment {

    /**
     * Shared click handler for the bottom text view; it only forwards to finishTutorial.
     */
    View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishTutorial();
        }
    };
    private int position;

    /**
     * pos is stored under extraId and read back in onCreate as the index into
     * TutorialPageFragment's arrays.
     */
    public static TutorialFinalFragment newInstance(int pos, int imgRes) {
        TutorialFinalFragment f = new TutorialFinalFragment();

        Bundle args = new Bundle();
        args.putInt(IntentConstants.extraId, pos);
        args.putInt(IntentConstants.extraCategoryId, imgRes);
        f.setArguments(args);

        return f;
    }

    private void updateViews(RobotoTextView tvBottom, TextView tvWelcome) {
        tvWelcome.setText(TutorialPageFragment.titleIds[position]);
        tvBottom.setText(TutorialPageFragment.bodyIds[position]);
        // At position 5, the last entry of the arrays, the title is medium grey and the body light
        // blue; every other position uses a blue title and a medium-grey body.
        tvWelcome.setTextColor(position == 5 ? getResources().getColor(R.color.mm_grey_medium) : getResources().getColor(R.color.mm_blue));
        tvBottom.setTextColor(position == 5 ? getResources().getColor(R.color.mm_light_blue) : getResources().getColor(R.color.mm_grey_medium));
        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX after
        // truncation to int.
        tvBottom.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                (int) (position == 5 ? getResources().getDimension(R.dimen.tutorial_get_started_size) : getResources().getDimension(R.dimen.tutorial_swipe_text_size)));
        tvBottom.applyTypefaceStyle(position == 5 ? 0 : 3);
        // Disabled views perform no clicks, so continueListener can only finish the tutorial at
        // position 5.
        tvBottom.setEnabled(position == 5);
    }

    /**
     * called when the bottom text is clicked
     */
    public void finishTutorial() {
        // The join screen is started before the host activity finishes, with a fade transition
        // applied to the switch.
        startActivity(new Intent(getActivity(), JoinActivity.class));
        getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        // mark the tutorial as finished and close this activity
        Prefs.setBooleanPref("K_TUTORIAL_END", true);
        getActivity().finish();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the position defaults to 0, the first entry of each array.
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
        View v = inflater.inflate(R.layout.activity_tutorial, container, false);
        TextView tv = (TextView) v.findViewById(R.id.textViewWelcome);
        RobotoTextView tvbottom = (RobotoTextView) v.findViewById(R.id.textViewBottom);
        tvbottom.setOnClickListener(continueListener);
        updateViews(tvbottom, tv);
        return v;
    }
}
