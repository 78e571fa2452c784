// Stand-in for JMessage's cn.jpush.im.android.api.JMessageClient (the chat service, used by the app as a
// sign-in service and for its chat screen; the JMessage SDK is served by no registry). It keeps its
// accounts in memory: register, login, logout, the logged-in user's info, nickname, avatar and password.
// It also keeps each account's single conversations in memory, for every account of this install: a
// message sent is added to the sender's and the receiver's copy of their conversation, so logging in as
// the other user shows it. Callbacks come on the main thread, as the real SDK delivers them
// asynchronously; the conversation calls answer at once.
package cn.jpush.im.android.api;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {
    /** The chat service's codes used here. */
    private static final int OK = 0;
    private static final int USER_EXISTS = 810007;
    private static final int USER_NOT_EXIST = 801003;
    private static final int WRONG_PASSWORD = 801004;
    private static final int NOT_LOGGED_IN = 871300;
    private static final int INVALID_PARAMETER = 871301;

    private static final class Account {
        String password;
        String nickname;
        File avatar;
        /** Messages by the other user's chat name, oldest first. */
        final Map<String, List<Message>> conversations = new HashMap<String, List<Message>>();
    }

    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static String current;

    public static synchronized void register(String userName, String password, BasicCallback callback) {
        // Only an empty name or password is rejected here; JMessage also checks their length and
        // characters.
        if (isEmpty(userName) || isEmpty(password)) {
            answer(callback, INVALID_PARAMETER, "invalid parameter");
        } else if (accounts.containsKey(userName)) {
            answer(callback, USER_EXISTS, "user exist");
        } else {
            Account account = new Account();
            account.password = password;
            accounts.put(userName, account);
            answer(callback, OK, "Success");
        }
    }

    public static synchronized void login(String userName, String password, BasicCallback callback) {
        Account account = userName == null ? null : accounts.get(userName);
        if (account == null) {
            answer(callback, USER_NOT_EXIST, "user not exist");
        } else if (!account.password.equals(password)) {
            answer(callback, WRONG_PASSWORD, "invalid password");
        } else {
            current = userName;
            answer(callback, OK, "Success");
        }
    }

    public static synchronized void logout() {
        current = null;
    }

    /** A copy of the logged-in user's info; null when no one is logged in. */
    public static synchronized UserInfo getMyInfo() {
        if (current == null) {
            return null;
        }
        Account account = accounts.get(current);
        return new UserInfo(current, account.nickname, account.avatar);
    }

    public static synchronized void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
        if (current == null) {
            answer(callback, NOT_LOGGED_IN, "user not login");
        } else if (field == null || info == null) {
            answer(callback, INVALID_PARAMETER, "invalid parameter");
        } else {
            // Only the nickname is kept; other fields are answered with success but not stored,
            // unlike JMessage, which updates the field given.
            if (field == UserInfo.Field.nickname) {
                accounts.get(current).nickname = info.getNickname();
            }
            answer(callback, OK, "Success");
        }
    }

    public static synchronized void updateUserAvatar(File avatar, BasicCallback callback) {
        if (current == null) {
            answer(callback, NOT_LOGGED_IN, "user not login");
        } else if (avatar == null || !avatar.isFile()) {
            answer(callback, INVALID_PARAMETER, "avatar file not exist");
        } else {
            accounts.get(current).avatar = avatar;
            answer(callback, OK, "Success");
        }
    }

    public static synchronized void updateUserPassword(String oldPassword, String newPassword,
            BasicCallback callback) {
        if (current == null) {
            answer(callback, NOT_LOGGED_IN, "user not login");
        } else if (!accounts.get(current).password.equals(oldPassword)) {
            answer(callback, WRONG_PASSWORD, "invalid password");
        } else if (isEmpty(newPassword)) {
            answer(callback, INVALID_PARAMETER, "invalid parameter");
        } else {
            accounts.get(current).password = newPassword;
            answer(callback, OK, "Success");
        }
    }

    /** True when a user is logged in and the password is theirs. */
    public static synchronized boolean isCurrentUserPasswordValid(String password) {
        return current != null && accounts.get(current).password.equals(password);
    }

    /** The logged-in user's messages with the user, oldest first (empty when there are none). */
    public static synchronized List<Message> getSingleConversationMessages(String userName) {
        List<Message> messages = current == null ? null : accounts.get(current).conversations.get(userName);
        return messages == null ? new ArrayList<Message>() : new ArrayList<Message>(messages);
    }

    /** Sends a custom message from the logged-in user to the user; nothing is sent to an unknown user. */
    public static synchronized void sendSingleCustomMessage(String userName, Map<String, String> content) {
        if (current == null || !accounts.containsKey(userName)) {
            return;
        }
        Message message = new Message(current, content);
        conversation(current, userName).add(message);
        if (!userName.equals(current)) {
            conversation(userName, current).add(message);
        }
    }

    /** Deletes all the logged-in user's single conversations. */
    public static synchronized void deleteAllSingleConversations() {
        if (current != null) {
            accounts.get(current).conversations.clear();
        }
    }

    private static List<Message> conversation(String owner, String other) {
        Map<String, List<Message>> conversations = accounts.get(owner).conversations;
        if (!conversations.containsKey(other)) {
            conversations.put(other, new ArrayList<Message>());
        }
        return conversations.get(other);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void answer(final BasicCallback callback, final int code, final String desc) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(code, desc);
            }
        });
    }
}
