/*
 * Maps a fixed set of screen classes to small integer IDs through a chain of equality checks and
 * throws for any other class. Only the values 1 and 4 through 8 are ever returned; 2 and 3 are
 * never produced.
 */
package com.brimevan.android.libraries;

import com.brimevan.android.activities.AllMusicActivity;
import com.brimevan.android.activities.ArtistPlaylistActivity;
import com.brimevan.android.activities.ContactsActivity;
import com.brimevan.android.activities.PlaylistActivity;
import com.brimevan.android.messages.MessagesFragment;
import com.brimevan.android.messages.PlaylistsFragment;

public class ActivityIds {

    /**
     * Uses exact class equality, so a subclass of a listed class gets no ID and reaches the
     * exception. A null argument throws NullPointerException at the first comparison.
     */
    public static int getActivityId(Class activityClass) {
        int activityId;

        if (activityClass.equals(PlaylistsFragment.class)) {
            activityId = 1;
        } else if (activityClass.equals(PlaylistActivity.class)) {
            activityId = 4;
        } else if (activityClass.equals(ContactsActivity.class)) {
            activityId = 5;
        } else if (activityClass.equals(MessagesFragment.class)) {
            activityId = 6;
        } else if (activityClass.equals(ArtistPlaylistActivity.class)) {
            activityId = 7;
        } else if (activityClass.equals(AllMusicActivity.class)) {
            activityId = 8;
        } else {
            throw new IllegalArgumentException(String.format("No ID defined for class: %s", activityClass.getName()));
        }

        return activityId;
    }
}
