package com.mirirel.android.entity;

/** The events the app posts on EventBus. */
public class Event {

    /** Asks lists to reload (needRefresh) for a type of list. */
    public static class RefreshEvent {
        private final boolean needRefresh;
        /**
         * type has no getter, so receivers can read only needRefresh.
         */
        private final int type;

        public RefreshEvent(boolean needRefresh, int type) {
            this.needRefresh = needRefresh;
            this.type = type;
        }

        public boolean needRefresh() {
            return needRefresh;
        }
    }

    /** Asks the coach list to reload for a subject. */
    public static class RefreshUserListEvent {
        private final boolean needRefresh;
        /**
         * The identity test expects this to be the subject picked on the major screen.
         */
        private final String subjectId;

        public RefreshUserListEvent(boolean needRefresh, String subjectId) {
            this.needRefresh = needRefresh;
            this.subjectId = subjectId;
        }

        public boolean needRefresh() {
            return needRefresh;
        }

        public String getSubjectId() {
            return subjectId;
        }
    }

    /** Asks the chat screens to delete their conversations. */
    public static class ClearAllEvent {
        /**
         * what is only carried here; each receiver decides what it means.
         */
        private final String what;

        public ClearAllEvent(String what) {
            this.what = what;
        }

        public String getWhat() {
            return what;
        }
    }

    /** New unread counts for the badges: chat messages, app notices, and which of them changed. */
    public static class BadgeEvent {
        /**
         * chatNumber has no getter, so receivers can read only appNumber and type.
         */
        private final int chatNumber;
        private final int appNumber;
        private final int type;

        public BadgeEvent(int chatNumber, int appNumber, int type) {
            this.chatNumber = chatNumber;
            this.appNumber = appNumber;
            this.type = type;
        }

        public int getAppNumber() {
            return appNumber;
        }

        public int getType() {
            return type;
        }
    }
}
