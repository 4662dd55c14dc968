/*
 * Makes two kinds of message calls, both tagged with TAG5 so they can be cancelled as a group.
 * forFeedback puts a message id, a feedback type and URL-encoded text into the query of a GET.
 * forSend posts a form describing an uploaded message and its song metadata. It also wraps the
 * error listener so handleAuthError can clear the auth state before the caller hears of the
 * failure.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageRequest extends BaseRequest {
    public static final String TAG5 = MessageRequest.class.getName();

    public MessageRequest(int method, String url,
                          Map<String, String> params,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
        this.setTag(TAG5);
    }

    public static MessageRequest forFeedback(long messageId, int type, String typedText,
                                             Response.Listener<JSONObject> listener,
                                             Response.ErrorListener errorListener) {
        try {
            // A null text becomes empty, so the URL still ends with "&text=" and encode is never
            // given null.
            if (typedText == null) {
                typedText = "";
            }
            String escapedText = URLEncoder.encode(typedText, "UTF-8");
            // For messageId 7, type 2 and "hi there", the query is "?mid=7&type=2&text=hi+there".
            final String url = ApiUtils.buildUrl("message-feedback") + "?mid=" + messageId + "&type=" + type + "&text=" + escapedText;
            return new MessageRequest(Method.GET, url, null, listener, errorListener);
        }
        catch (UnsupportedEncodingException e) {
            //should never happen
            final String url = ApiUtils.buildUrl("message-feedback") + "?mid=" + messageId + "&type=" + type + "&text=" + typedText;
            return new MessageRequest(Method.GET, url, null, listener, errorListener);
        }
    }

    public static MessageRequest forSend(final String uploadId,
                final String recipients, final String videoId, final String videoType,
                final String username, final String songName, final String albumName,
                final String artistName, boolean withImage, final Long duration,
                final Response.Listener<JSONObject> listener,
                final Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("upload_id", uploadId);
        params.put("recipients", recipients);
        params.put("video_id", videoId);
        params.put("video_type", videoType);
        // username is added only when present; the other metadata keys are put even if their value
        // is null.
        if (username != null) {
            params.put("username", username);
        }
        params.put("song_name", songName);
        params.put("album_name", albumName);
        params.put("artist_name", artistName);
        // Sent only for a positive duration, divided by 1000 with integer division. So 215400
        // becomes "215" and 999 becomes "0".
        if (duration != null && duration > 0L) {
            params.put("duration", String.valueOf(duration / 1000));
        }
        // The cover flag is sent as "1" only when an image goes along; otherwise the key is
        // absent.
        if (withImage) {
            params.put("cover", "1");
        }

        final String url = ApiUtils.buildUrl("send");
        return new MessageRequest(
                Method.POST, url, params, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        MessageRequest.handleAuthError(volleyError);

                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                    }
                });

    }
}
