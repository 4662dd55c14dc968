package com.brimevan.android.libraries;

/**
 * Values are spliced into SQL or stored in cursor rows, so they must keep matching the stored
 * data. They are boxed Integers, so compare them with equals or intValue.
 */
public class MessageConstants {
    public static class PlaylistType {
        public static final Integer FAVORITE = 0;
        public static final Integer ALL_FLAGGED = 1;
        public static final Integer RECENT = 2;
        public static final Integer ALL_FAVORITES = 3;
    }

    public static class ActivityTab {
        public static final Integer MESSAGE_LIST = 0;
        public static final Integer CONTACTS = 1;
        public static final Integer STREAM = 2;
    }

    /**
     * OUTGOING selects the first branch of the favorites query.
     */
    public static class MessageDirection {
        public static final Integer INCOMING = 1;
        public static final Integer OUTGOING = 2;
    }

    /**
     * The favorites query counts DELIVERED, SENT and READ in one branch and SENDING, FAILED and
     * READ in the other. Renumbering changes which messages count.
     */
    public static class MessageState {
        public static final Integer STATE_MINUS_1 = -1;
        public static final Integer STATE_MINUS_2 = -2;
        public static final Integer STATE_3 = 3;
        public static final Integer SENDING = 4;
        public static final Integer STATE_5 = 5;
        public static final Integer SENT = 6;
        public static final Integer DELIVERED = 7;
        public static final Integer STATE_8 = 8;
        public static final Integer READ = 9;
        public static final Integer FAILED = 10;
    }

    public static class VideoState {
        public static final Integer STATE_0 = 0;
        public static final Integer STATE_1 = 1;
        public static final Integer STATE_2 = 2;
    }

    public static class CodeOneToFour {
        public static final Integer CODE_1 = 1;
        public static final Integer CODE_2 = 2;
        public static final Integer CODE_3 = 3;
        public static final Integer CODE_4 = 4;
    }

    public static class CodeZeroToTwo {
        public static final Integer CODE_0 = 0;
        public static final Integer CODE_1 = 1;
        public static final Integer CODE_2 = 2;
    }

    public static class IndexZeroToTwo {
        public static final Integer INDEX_0 = 0;
        public static final Integer INDEX_1 = 1;
        public static final Integer INDEX_2 = 2;
    }

    /**
     * The favorites queries consider only TEXT messages.
     */
    public static class MessageType {
        public static final Integer TEXT = 1;
        public static final Integer TYPE_2 = 2;
        public static final Integer TYPE_3 = 3;
        public static final Integer TYPE_4 = 4;
        public static final Integer TYPE_5 = 5;
        public static final Integer TYPE_6 = 6;
    }

    /**
     * Written into the contact_group column of ContactsMatrixCursor.
     */
    public static class ContactGroup {
        public static final Integer RECENT = 1;
        public static final Integer FAVORITE = 2;
        public static final Integer NORMAL = 3;
    }

    /**
     * queryMessageRecipients treats PHONE_CONTACT and a NULL contact_type alike.
     */
    public static class ContactType {
        public static final Integer PHONE_CONTACT = 0;
        public static final Integer TYPE_1 = 1;
    }

    public static class UploadStates {
        public static final Integer STATE_1 = 1;
        public static final Integer STATE_2 = 2;
        public static final Integer STATE_3 = 3;
        public static final Integer STATE_4 = 4;
    }
}
