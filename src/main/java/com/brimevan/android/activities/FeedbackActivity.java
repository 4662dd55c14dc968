/*
 * Collects a written comment for a star rating passed in the intent and sends both through the
 * activity's own Volley queue. It also stores the app's major version in preferences. The Done key
 * and the right action-bar icon both submit, and the left icon closes the screen. The typed text
 * and the rating survive recreation through the saved instance state. A thank-you toast appears on
 * destroy once a submit has happened.
 */
package com.brimevan.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.R;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.network.FeedbackRequest;
import com.brimevan.android.views.ABView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {

    private RequestQueue requestQueue;
    private ABView abView;
    /**
     * Defaults to 1 when the intent has no "extra_star"; a saved value replaces it only when
     * positive.
     */
    private int starRating;
    private EditText feedbackInput;
    /**
     * Set in submitFeedback and read in onDestroy.
     */
    private boolean feedbackSent;

    private void bindViews() {
        abView = (ABView) findViewById(R.id.ab_view);
        feedbackInput = (EditText) findViewById(R.id.editText);
    }

    private void setupListeners() {
        feedbackInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    // Done reuses the right icon's handler by clicking the icon.
                    abView.getIvRight().performClick();
                    return true;
                }
                return false;
            }
        });
        abView.setRightAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });

        abView.setLeftAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void submitFeedback() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
        String message = feedbackInput.getText().toString();
        // The flag is set and the activity finished before the request is queued, so the screen
        // closes without waiting for the server. The response listener calls saveRatingAndFinish a
        // second time, and errors are ignored.
        feedbackSent = true;
        saveRatingAndFinish();
        requestQueue.add(FeedbackRequest.createFeedback(this, starRating, "" + message, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                saveRatingAndFinish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }));
    }

    private void saveRatingAndFinish(){
        // Fallback stored if parsing the version fails.
        int currentVersion = 1;
        try {
            // Takes the first character of the version string: "3.2.4" gives "3", so 3 is stored.
            currentVersion = Integer.valueOf("3.2.4".substring(0, 1));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // commit writes synchronously, so the value is saved before finish runs.
        Prefs.getPrefs()
                .edit()
                .putInt("rate_last_version", currentVersion)
                .commit();
        finish();
    }


    protected void overrideTransition(boolean enter) {
        // The enter animation is always slide_down_tipsy. The exit animation is a fade when the
        // screen opens and slide_up_tipsy when it closes.
        overridePendingTransition(R.anim.slide_down_tipsy, enter ? R.anim.activity_fade_out : R.anim.slide_up_tipsy);
    }

    @Override
    public void finish() {
        // The closing animation is applied after super.finish, so every finish path uses it,
        // including saveRatingAndFinish and the left icon.
        super.finish();
        overrideTransition(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overrideTransition(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        AnalyticsTracker.getInstance().trackScreen("Feedback");
        requestQueue = MessengerUtils.createRequestQueue(this);
        starRating = getIntent().getIntExtra("extra_star", 1);

        bindViews();
        setupListeners();

        abView.getIvLeft().setContentDescription(getString(R.string.speak_close));
        abView.setTitleMargin(0);

        if (savedInstanceState != null) {

            // restore feedback text
            String feedback = savedInstanceState.getString("feedback");
            if (feedback != null) {
                feedbackInput.setText(feedback);
            }

            // restore star count
            int starRating = savedInstanceState.getInt("extra_star");
            if (starRating > 0) {
                this.starRating = starRating;
            }
        }

        overrideTransition(true);
    }

    @Override
    protected void onDestroy() {
        try {
            // The thank-you toast shows only once feedback has been submitted.
            if (feedbackSent) {
                Toast.makeText(this, getString(R.string.rate_thanks), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save feedback text
        if (StringUtils.isNotBlank(feedbackInput.getText())) {
            // Blank text is not saved, so after restore the field stays empty.
            outState.putString("feedback", feedbackInput.getText().toString());
        }

        outState.putInt("extra_star", starRating);
    }

    @Override
    protected void onStop() {
        // Cancels any request still on this activity's queue when it stops.
        MessengerUtils.cancelAllRequests(requestQueue);
        super.onStop();
    }
}
