/*
 * Stores and clears a signed-in user's profile and third-party login details in two private
 * SharedPreferences files. The "userInfo" file holds account fields under the kUser keys; the
 * "third_platform" file holds the name of the platform used to log in, plus per-platform user
 * name, id, password, access token and icon URL. Each value is written with a save method and read
 * back with the getter of the same type. The third-party pairs map a platform name to a
 * per-platform key before touching the file. Logging out means calling cleanUserInfo and
 * cleanThirdPlatformInfo, and the second one also ends the QQ SDK session.
 */
package com.evdevan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.tauth.Tencent;

/**
 * All methods are static and take a Context only to open the preference files, so values persist
 * across process restarts and are shared by every caller in the app.
 */
public class UserSessionUtils {

    public static final String KUserAliPay = "alipay";
    public static final String kCommentNotification = "comment_notification";
    public static final String kUserWeChatPay = "wechat_pay";
    public static final String kReplyNotification = "reply_notification";
    public static final String kSystemNotification = "system_notification";

    public static final String kUserId = "id";
    public static final String kUserName = "username";
    public static final String kUserOwnerType = "ownertype";
    public static final String kUserHeadPic = "headpic";
    public static final String kUserGrade = "grade";
    public static final String kUserInviteCode = "myinvite_code";
    public static final String kUserSchool = "school";
    public static final String kUserProfile = "description";

    public static final String kUserSubjectId = "subjectId";
    public static final String kUserSubjectName = "subjectName";
    public static final String kUserSpecialtyId = "specialtyId";
    public static final String kUserSpecialtyName = "specialtyName";
    public static final String kUserGen = "sex";
    public static final String kUserAge = "age";
    public static final String kUserMobile = "mobile";
    public static final String kUserPassword = "password";
    public static final String kUserJPushAlias = "jpushalias";

    public static final String kUserOnlineStoreUrl = "OnlineStoreUrl";

    /**
     * k3rdPlatform is the key under which the platform name is saved; the three values after it
     * are the names callers pass as the platform argument, matched with equals by the per-field
     * methods.
     */
    public static final String k3rdPlatform = "ThirdPlatform";
    public static final String k3rdPlatformQQ = "ThirdPlatformQQ";
    public static final String k3rdPlatformWeChat = "ThirdPlatformWeChat";
    public static final String k3rdPlatformAlipay = "ThirdPlatformAlipay";

    public static final String UserFixedPassword = "YOUR_FIXED_PASSWORD";
    /**
     * Per-platform keys in the third_platform file; each save/get pair picks one entry from one of
     * these three groups of five according to the platform argument.
     */
    public static final String kQQPlatformUser = "QQPlatformUser";
    public static final String kQQPlatformUserId = "QQPlatformUid";
    public static final String kQQPlatformIconUrl = "QQPlatformIconUrl";
    public static final String kQQPlatformPassword = "QQPlatformPwd";
    public static final String kQQPlatformAccessToken = "QQPlatformAccToken";

    public static final String kWeChatPlatformUser = "WeChatPlatformUser";
    public static final String kWeChatPlatformUserId = "WeChatPlatformUid";
    public static final String kWeChatPlatformIconUrl = "WeChatPlatformIconUrl";
    public static final String kWeChatPlatformPassword = "WeChatPlatformPwd";
    public static final String kWeChatPlatformAccessToken = "WeChatPlatformAccToken";

    public static final String kAlipayPlatformUser = "AlipayPlatformUser";
    public static final String kAlipayPlatformUserId = "AlipayPlatformUid";
    public static final String kAlipayPlatformIconUrl = "AlipayPlatformIconUrl";
    public static final String kAlipayPlatformPassword = "AlipayPlatformPwd";
    public static final String kAlipayPlatformAccessToken = "AlipayPlatformAccToken";

    public static final String k3rdPlatformUser = "ThirdPlatformUser";
    public static final String k3rdPlatformUserId = "ThirdPlatformUserId";
    public static final String k3rdPlatformIconUrl = "ThirdPlatformIconUrl";
    public static final String k3rdPlatformPassword = "ThirdPlatformPwd";
    public static final String k3rdPlatformAccessToken = "ThirdPlatformToken";
    public static final String k3rdPlatformExpiresIn = "ThirdPlatformExpiresIn";

    /**
     * File names: kUserInfo backs the profile methods, and kThirdPlatform backs the platform
     * methods and the stored platform name.
     */
    public static final String kUserInfo = "userInfo";
    public static final String kThirdPlatform = "third_platform";

    /**
     * save user information
     */
    public static void saveUserInfo(Context cxt, String infoName, String infoValue){
        // A null or empty key writes nothing; a null value is passed to putString, which removes
        // any existing entry for that key.
        if(!TextUtils.isEmpty(infoName))
        {
            SharedPreferences userInfoPref = cxt.getSharedPreferences(kUserInfo, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userInfoPref.edit();
            editor.putString(infoName, infoValue);
            // commit() writes to disk before returning and blocks the calling thread; its boolean
            // success result is ignored.
            editor.commit();
        }
    }

    /**
     * save user information
     */
    public static void saveIntUserInfo(Context cxt, String infoName, int infoValue){
        if(!TextUtils.isEmpty(infoName))
        {
            SharedPreferences userInfoPref = cxt.getSharedPreferences(kUserInfo, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userInfoPref.edit();
            editor.putInt(infoName, infoValue);
            editor.commit();
        }
    }

    /**
     * get user information
     */
    public static String getUserInfo(Context cxt, String infoName){
        // An empty key gives null, while a key with no entry gives "", so callers see two
        // different results for "nothing there".
        if(TextUtils.isEmpty(infoName))
        {
            return null;
        }

        SharedPreferences userInfoPref = cxt.getSharedPreferences(kUserInfo, Context.MODE_PRIVATE);
        return userInfoPref.getString(infoName, "");
    }

    /**
     * get user information
     */
    public static int getIntUserInfo(Context cxt, String infoName){
        // An empty key and a key with no entry both give 0, so 0 also means "not set".
        if(TextUtils.isEmpty(infoName))
        {
            return 0;
        }

        SharedPreferences userInfoPref = cxt.getSharedPreferences(kUserInfo, Context.MODE_PRIVATE);
        return userInfoPref.getInt(infoName, 0);
    }

    /**
     * Resets rather than removes the entries: ids and owner type become 0 and the text fields
     * become "", matching the defaults the getters return for absent keys. Keys not listed, such
     * as grade, school, description, sex, age, mobile, password and jpushalias, keep their stored
     * values.
     */
    public static void cleanUserInfo(Context cxt) {
        SharedPreferences userInfoPref = cxt.getSharedPreferences(kUserInfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfoPref.edit();

        // The id and owner type are written as ints, so afterwards they must be read with
        // getIntUserInfo; SharedPreferences throws ClassCastException when a key holds another
        // type.
        editor.putInt(UserSessionUtils.kUserId, 0);
        editor.putString(UserSessionUtils.kUserName, "");
        editor.putInt(UserSessionUtils.kUserOwnerType, 0);
        editor.putString(UserSessionUtils.kUserHeadPic, "");
        editor.putString(UserSessionUtils.kUserInviteCode, "");
        editor.putString(UserSessionUtils.kUserSubjectId, "");
        editor.putString(UserSessionUtils.kUserSubjectName, "");
        editor.putString(UserSessionUtils.kUserSpecialtyId, "");
        editor.putString(UserSessionUtils.kUserSpecialtyName, "");
        editor.putString(UserSessionUtils.kUserOnlineStoreUrl, "");

        editor.commit();
    }

    /**
     * Records which platform the current login came from; getThirdPlatformName returns null until
     * this has been called, and again after cleanThirdPlatformInfo.
     */
    public static void saveThirdPlatformName(Context cxt, String platform){
        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(k3rdPlatform, platform);
        editor.commit();
    }

    public static String getThirdPlatformName(Context cxt){
        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        return settings.getString(k3rdPlatform, null);
    }

    /**
     * An empty user name returns before any write, so a name stored earlier is kept. The platform
     * argument picks the key: for example, k3rdPlatformWeChat stores the name under
     * WeChatPlatformUser, and a later getThirdPlatformForUserName with the same platform reads it
     * back.
     */
    public static void saveThirdPlatformForUserName(Context cxt, String userName, String platform){
        if(TextUtils.isEmpty(userName)) {
            return;
        }

        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformUser;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformUser;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformUser;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(infoKey, userName);
        editor.commit();
    }

    /**
     * Uses the same platform-to-key mapping as saveThirdPlatformForUserName; returns null when
     * nothing is stored for that platform.
     */
    public static String getThirdPlatformForUserName(Context cxt,String platform){
        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformUser;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformUser;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformUser;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        return settings.getString(infoKey, null);
    }

    /**
     * Same pattern as the user-name setter: empty input leaves the old entry untouched, and the
     * platform argument picks the QQ, WeChat or Alipay password key.
     */
    public static void saveThirdPlatformForPassword(Context cxt, String password, String platform){
        if(TextUtils.isEmpty(password)) {
            return;
        }

        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformPassword;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformPassword;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformPassword;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(infoKey, password);
        editor.commit();
    }

    /**
     * Reads back what saveThirdPlatformForPassword stored for the same platform, or null if
     * nothing was saved or the entry was cleared.
     */
    public static String getThirdPlatformForPassword(Context cxt, String platform){
        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformPassword;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformPassword;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformPassword;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        return settings.getString(infoKey, null);
    }

    /**
     * The id is stored as a String, unlike kUserId in the userInfo file, so it is read only
     * through getThirdPlatformForUserId and never through getIntUserInfo.
     */
    public static void saveThirdPlatformForUserId(Context cxt, String userId, String platform){
        if(TextUtils.isEmpty(userId)) {
            return;
        }

        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformUserId;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformUserId;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformUserId;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(infoKey, userId);
        editor.commit();
    }

    /**
     * Returns null when no id has been saved for that platform since the last
     * cleanThirdPlatformInfo.
     */
    public static String getThirdPlatformForUserId(Context cxt,String platform){
        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformUserId;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformUserId;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformUserId;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        return settings.getString(infoKey, null);
    }

    /**
     * Empty tokens are skipped, so a failed or empty login result cannot overwrite a token saved
     * earlier for the same platform.
     */
    public static void saveThirdPlatformForAccessToken(Context cxt, String accessToken, String platform){
        if(TextUtils.isEmpty(accessToken)) {
            return;
        }

        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformAccessToken;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformAccessToken;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformAccessToken;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(infoKey, accessToken);
        editor.commit();
    }

    /**
     * Each platform keeps its own token entry, so reading the QQ token is unaffected by a WeChat
     * token saved later.
     */
    public static String getThirdPlatformForAccessToken(Context cxt, String platform){
        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformAccessToken;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformAccessToken;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformAccessToken;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        return settings.getString(infoKey, null);
    }

    /**
     * Empty URLs return early; otherwise the URL goes under the icon key of the chosen platform.
     */
    public static void saveThirdPlatformForIconUrl(Context cxt, String iconUrl, String platform){
        if(TextUtils.isEmpty(iconUrl)) {
            return;
        }

        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformIconUrl;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformIconUrl;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformIconUrl;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(infoKey, iconUrl);
        editor.commit();
    }

    /**
     * Returns the stored icon URL for the platform, or null when none was saved.
     */
    public static String getThirdPlatformForIconUrl(Context cxt, String platform){
        String infoKey = null;
        if(platform.equals(k3rdPlatformQQ))
        {
            infoKey = kQQPlatformIconUrl;
        }
        else if(platform.equals(k3rdPlatformWeChat))
        {
            infoKey = kWeChatPlatformIconUrl;
        }
        else if(platform.equals(k3rdPlatformAlipay))
        {
            infoKey = kAlipayPlatformIconUrl;
        }

        SharedPreferences settings = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        return settings.getString(infoKey, null);
    }

    /**
     * Removes the platform name and all fifteen per-platform entries: putString with null deletes
     * each key, so every third-party getter returns null afterwards.
     */
    public static void cleanThirdPlatformInfo(Context cxt) {
        SharedPreferences userInfoPref = cxt.getSharedPreferences(kThirdPlatform, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfoPref.edit();
        editor.putString(UserSessionUtils.k3rdPlatform, null);

        editor.putString(kQQPlatformUser, null);
        editor.putString(kQQPlatformUserId, null);
        editor.putString(kQQPlatformIconUrl, null);
        editor.putString(kQQPlatformPassword, null);
        editor.putString(kQQPlatformAccessToken, null);

        editor.putString(kWeChatPlatformUser, null);
        editor.putString(kWeChatPlatformUserId, null);
        editor.putString(kWeChatPlatformIconUrl, null);
        editor.putString(kWeChatPlatformPassword, null);
        editor.putString(kWeChatPlatformAccessToken, null);

        editor.putString(kAlipayPlatformUser, null);
        editor.putString(kAlipayPlatformUserId, null);
        editor.putString(kAlipayPlatformIconUrl, null);
        editor.putString(kAlipayPlatformPassword, null);
        editor.putString(kAlipayPlatformAccessToken, null);

        // The preference changes are committed before the SDK call, so the stored data is already
        // gone even if the QQ logout below throws.
        editor.commit();

        // Also end the QQ SDK session
        final Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", cxt);
        // logout ends the QQ SDK's own login state, which it keeps apart from these preference
        // files.
        if (tencent != null) {
            tencent.logout(cxt);
        }
    }
}
