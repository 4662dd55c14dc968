package com.brimevan.android.libraries;

/**
 * Values are spliced into SQL or stored in cursor rows, so they must keep matching the stored
 * data. They are boxed Integers, so compare them with equals or intValue.
 */
public class MessageConstants {
    public static class PlaylistType {
        public static final Integer DEFAULT = 0;
        public static final Integer ALL_MUSIC = 1;
        public static final Integer RECENTLY_PLAYED = 2;
        public static final Integer MOST_PLAYED = 3;
    }

    /**
     * LibraryActivity's pager positions; STREAM is the explore tab. IntPair.height is the page
     * left, and SKIP_RELOAD stops ExploreFragment's reload when its own page is left.
     */
    public static class ActivityTab {
        public static final Integer MESSAGES = 0;
        public static final Integer CONTACTS = 1;
        public static final Integer STREAM = 2;
        public static final Integer SKIP_RELOAD = STREAM;
    }

    /**
     * The server's "dir": INCOMING is a received message, OUTGOING one sent by this user.
     */
    public static class MessageDirection {
        public static final Integer INCOMING = 1;
        public static final Integer OUTGOING = 2;
        public static final Integer SENT_BY_USER = OUTGOING;
    }

    /**
     * Received: RECEIVED, UNREAD, then OPENED. Sent: DRAFT, PENDING, QUEUED, SENT, then OPENED
     * once the recipient opens it. READ hides a message; FAILED is a failed upload, send or download.
     */
    public static class MessageState {
        public static final Integer UNAVAILABLE = -1;
        public static final Integer CANCELLED = -2;
        public static final Integer PENDING = 3;
        public static final Integer BASE = PENDING;
        public static final Integer SENDING = 4;
        public static final Integer QUEUED = 5;
        public static final Integer WAITING = QUEUED;
        public static final Integer SENT = 6;
        public static final Integer DELIVERED = 7;
        public static final Integer OPENED = DELIVERED;
        public static final Integer UNREAD = 8;
        public static final Integer UNOPENED = UNREAD;
        public static final Integer READ = 9;
        public static final Integer FAILED = 10;
        public static final Integer ERROR = FAILED;
        public static final Integer RECEIVE_FAILED = FAILED;
        public static final Integer RECEIVED = 11;
        public static final Integer UPLOADING = 12;
        public static final Integer IN_PROGRESS = UPLOADING;
        public static final Integer DRAFT = 13;
    }

    /**
     * When the YouTube logo shows over a video; the server param yt.logo.visibility uses these.
     */
    public static class VideoState {
        public static final Integer NEVER = 0;
        public static final Integer ON_PAUSE = 1;
        public static final Integer ALWAYS = 2;
        public static final Integer DEFAULT = ON_PAUSE;
    }

    /**
     * The player page stored as NOW_PLAYING_STATE.
     */
    public static class NowPlayingPage {
        public static final Integer LIBRARY = 1;
        public static final Integer EXPLORE = 2;
        public static final Integer MESSAGES = 3;
        public static final Integer CREATE = 4;
    }

    public static class LoveState {
        public static final Integer NONE = 0;
        public static final Integer DEFAULT = NONE;
        public static final Integer LOVED = 1;
        public static final Integer UNLOVED = 2;
    }

    public static class LocationType {
        public static final Integer RAW = 0;
        public static final Integer LABEL = 1;
        public static final Integer DEFAULT = 2;
    }

    /**
     * The server's message "type" (and feedback type). The favorites queries consider only TEXT
     * messages. IMAGE and MEDIA are the feedbacks that leaving the inbox marks read.
     */
    public static class MessageType {
        public static final Integer TEXT = 1;
        public static final Integer SONG = TEXT;
        public static final Integer COMMENT = 2;
        public static final Integer IMAGE = COMMENT;
        public static final Integer LOVE = 3;
        public static final Integer MEDIA = LOVE;
        public static final Integer JOIN = 4;
        public static final Integer CONTACT_JOINED = JOIN;
        public static final Integer MUSIC = JOIN;
        public static final Integer PLAYLIST = 5;
        public static final Integer VIDEO = 6;
        public static final Integer typeLimit = VIDEO;
        public static final Integer UNAVAILABLE = 7;
        public static final Integer NOT_PLAYABLE = UNAVAILABLE;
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
        public static final Integer SYSTEM_CONTACT = 1;
    }

    public static class UploadStates {
        public static final Integer PENDING = 1;
        public static final Integer UPLOADING = 2;
        public static final Integer IN_PROGRESS = UPLOADING;
        public static final Integer UPLOADED = 3;
        public static final Integer COMPLETE = UPLOADED;
        public static final Integer FAILED = 4;
    }
}
