/*
 * Full-screen dialog that asks the user for a star rating. onCreateView creates a Volley request
 * queue and wires the rate button, which branches on the chosen stars. Zero stars shows a prompt.
 * Five stars opens the store listing and sends the rating through FeedbackRequest. One to four
 * stars opens FeedbackActivity with the count. submitRating hands the queue over to the request
 * and clears the field, so onDestroyView stops the queue only when no rating was sent.
 */
package com.brimevan.android.views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.R;
import com.brimevan.android.activities.FeedbackActivity;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.network.FeedbackRequest;

import org.json.JSONObject;

public class RateDialog extends DialogFragment {

    /**
     * Created in onCreateView; set to null when handed to a rating request or stopped in
     * onDestroyView.
     */
    private RequestQueue requestQueue;

    public RateDialog() {

    }

    /**
     * Shown when the rate button is pressed with no stars. It cannot be cancelled with back, and
     * OK closes it.
     */
    private void showRatingFeedbackPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.rate_select_rating_dialog_title))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.button_ok_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Needs requestQueue to still be set, that is, onCreateView has run and no rating has been
     * sent yet.
     */
    private void submitRating(int numStars) {
        // The response and any error only stop the queue, and the dialog closes right after
        // queuing the request.
        final RequestQueue queue = requestQueue;
        // Clearing the field means onDestroyView, which runs when the dialog closes just below,
        // does not stop the queue before the request finishes.
        requestQueue = null;
        // The rating is sent with an empty text comment.
        queue.add(FeedbackRequest.createFeedback(getActivity(),
                numStars,
                "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject feedback) {
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }
        ));
        dismissDialog(50);
    }

    private void dismissDialog(int delay) {
        dismiss();
    }

    /**
     * Stops the queue only if it was never handed to a rating request.
     */
    @Override
    public void onDestroyView() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP);

        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();

        // From Lollipop on the window draws its own system bar background, which setStatusBarColor
        // needs.
        if (MessengerUtils.isLollipopOrLater()) {
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.mm_blue));

        }

        // MATCH_PARENT in both directions makes the dialog cover the whole screen.
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.gravity = Gravity.TOP;

        wlp.windowAnimations = R.style.TipAnimation;

        window.setAttributes(wlp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, R.style.RateDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setCancelable(true);

        // Back still cancels the dialog, but a touch outside it does not.
        getDialog().setCanceledOnTouchOutside(false);

        requestQueue = MessengerUtils.createRequestQueue(getActivity());

        View v = inflater.inflate(R.layout.dialog_rate, container, false);

        final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);

        RobotoAutoFitTextView tvLater = (RobotoAutoFitTextView) v.findViewById(R.id.textViewRateNow);
        tvLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ratingBar != null) {
                    // The cast truncates, so a rating of 4.5 becomes 4 and takes the feedback
                    // path.
                    int numStars = (int) ratingBar.getRating();

                    if (numStars == 0) {
                        showRatingFeedbackPrompt();
                    } else if (numStars == 5) {
                        try {
                            // Opens the store listing for this app's package; if no app handles
                            // market: links, the exception is swallowed.
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store application is installed; the rating is still sent.
                        }
                        submitRating(numStars);
                    } else {
                        // Ratings of one to four stars go to FeedbackActivity with the count under
                        // "extra_star".
                        getActivity().startActivity(new Intent(getActivity(),
                                FeedbackActivity.class).putExtra("extra_star", numStars));
                        dismissDialog(1500);
                    }
                }
            }
        });

        View ivClose = v.findViewById(R.id.imageViewClose);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }
}
