/*
 * Manages the list of saved accounts. getLoginDataList parses the stored JSON into a new list. The
 * add, update and delete methods each read that list, change it and write all of it back through
 * saveLoginDataList. Every public static method locks on the class, so read-modify-write cycles
 * from different threads do not interleave.
 */
package qsbk.app.core.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import qsbk.app.core.utils.SharedPrefs;

/**
 * One saved account of the account switcher. The list is kept in SharedPrefs as JSON, one entry
 * per account (matched by origin and origin id).
 */
public class LoginData {

    /**
     * Preference key of the whole list, stored as JSON text.
     */
    private static final String KEY_LOGIN_DATA_LIST = "login_data_list";

    public User user;
    public String token;
    public int loginType;

    public LoginData() {
    }

    public LoginData(User user, String token, int loginType) {
        this.user = user;
        this.token = token;
        this.loginType = loginType;
    }

    /**
     * False when either side has no user; otherwise origin and origin id decide.
     */
    public boolean isSameAccount(LoginData other) {
        return other != null && user != null && user.isSameAccount(other.user);
    }

    public static synchronized List<LoginData> getLoginDataList() {
        List<LoginData> list = null;
        String json = SharedPrefs.instance().getString(KEY_LOGIN_DATA_LIST, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                // A malformed stored value is printed and treated as an empty list instead of
                // being thrown.
                list = new Gson().fromJson(json, new TypeToken<List<LoginData>>() {
                }.getType());
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        // A fresh list is returned, never null, and entries with a null user are dropped here, so
        // later loops can use data.user without a null check.
        List<LoginData> result = new ArrayList<>();
        if (list != null) {
            for (LoginData data : list) {
                if (data != null && data.user != null) {
                    result.add(data);
                }
            }
        }
        return result;
    }

    /**
     * Adds the account at the end of the list. An account already saved keeps its place and gets
     * the new user data and token.
     */
    public static synchronized void addNewLoginDataIfNotExists(LoginData loginData) {
        // An entry without a user is ignored, since it could never be matched.
        if (loginData == null || loginData.user == null) {
            return;
        }
        List<LoginData> list = getLoginDataList();
        boolean exists = false;
        for (LoginData data : list) {
            // Only the first match is updated, and the loop stops there.
            if (data.isSameAccount(loginData)) {
                data.user = loginData.user;
                data.token = loginData.token;
                data.loginType = loginData.loginType;
                exists = true;
                break;
            }
        }
        if (!exists) {
            list.add(loginData);
        }
        // Written back even when only an existing entry changed.
        saveLoginDataList(list);
    }

    /**
     * Only the user of a matching account changes; its token and login type stay as they were.
     * Nothing is saved when no account matches.
     */
    public static synchronized void updateLoginData(User user) {
        if (user == null) {
            return;
        }
        List<LoginData> list = getLoginDataList();
        for (LoginData data : list) {
            if (data.user.isSameAccount(user)) {
                data.user = user;
                saveLoginDataList(list);
                return;
            }
        }
    }

    public static synchronized void deleteLoginData(LoginData loginData) {
        if (loginData == null || loginData.user == null) {
            return;
        }
        List<LoginData> list = getLoginDataList();
        // Every match is removed, so duplicates of one account go at once; the list is saved only
        // when something was removed.
        boolean removed = false;
        Iterator<LoginData> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isSameAccount(loginData)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            saveLoginDataList(list);
        }
    }

    /**
     * Serializes the whole list with Gson and replaces the stored value; all shown callers hold
     * the class lock.
     */
    private static void saveLoginDataList(List<LoginData> list) {
        SharedPrefs.instance().putString(KEY_LOGIN_DATA_LIST, new Gson().toJson(list));
    }
}
