// Stand-in for JMessage's cn.jpush.im.android.api.model.UserInfo (the JMessage chat SDK is served by no
// registry): a chat user's name, nickname and avatar file.
package cn.jpush.im.android.api.model;

import java.io.File;

public class UserInfo {
    /** The profile fields JMessageClient.updateMyInfo can update (the app updates only the nickname). */
    public enum Field { nickname }

    private final String userName;
    private String nickname;
    private File avatarFile;

    public UserInfo(String userName, String nickname, File avatarFile) {
        this.userName = userName;
        this.nickname = nickname;
        this.avatarFile = avatarFile;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public File getAvatarFile() {
        return avatarFile;
    }
}
