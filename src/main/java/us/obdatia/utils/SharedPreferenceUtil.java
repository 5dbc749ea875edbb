/*
 * Stores four values in the private preferences file named by CommConst.PREFS_NAME. Each getter
 * reads one key with a default, and each setter writes that key alone.
 */
package us.obdatia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login screen's remembered name, password and choices.
 */
public class SharedPreferenceUtil {
	private SharedPreferences sp;

	public SharedPreferenceUtil(Context context) {
		sp = context.getSharedPreferences(CommConst.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Both flags default to false, so a fresh install neither remembers the password nor logs in
	 * on its own.
	 */
	public boolean isAutoLogin() {
		return sp.getBoolean(CommConst.REMEMBER_LOGINSTATE, false);
	}

	public void setAutoLogin(boolean autoLogin) {
		// commit() writes to disk on the calling thread and returns only when done.
		sp.edit().putBoolean(CommConst.REMEMBER_LOGINSTATE, autoLogin).commit();
	}

	public boolean isRememberPwd() {
		return sp.getBoolean(CommConst.REMEMBER_USERPWD, false);
	}

	public void setRememberPwd(boolean rememberPwd) {
		sp.edit().putBoolean(CommConst.REMEMBER_USERPWD, rememberPwd).commit();
	}

	public String getRecentUserName() {
		// Null, not an empty string, when no name was stored.
		return sp.getString(CommConst.RECENT_USERNAME, null);
	}

	public void setRecentUserName(String userName) {
		sp.edit().putString(CommConst.RECENT_USERNAME, userName).commit();
	}

	public String getRecentUserPwd() {
		return sp.getString(CommConst.RECENT_USERPWD, null);
	}

	public void setRecentUserPwd(String userPwd) {
		sp.edit().putString(CommConst.RECENT_USERPWD, userPwd).commit();
	}
}
