/*
 * Wraps three private SharedPreferences files: general app values in AppPrefSave, and session
 * fields for two social logins in FacebookSave and InstaSave. init must store a Context before any
 * other call, since every method opens its file through it. Each setter commits synchronously.
 * Most methods catch exceptions, print them and fall back to a default, while the social getters
 * and resetInsta let exceptions reach the caller.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefSave {
	/**
	 * Holds no state; every member of the class is static.
	 */
	public static PrefSave instance;

	private static Context appContext;

	public static PrefSave getInstance() {
		if (instance == null) {
			instance = new PrefSave();
		}

		return instance;
	}

	/**
	 * On an exception, such as appContext not yet set or the key stored as another type, this
	 * returns 0 rather than defaultVal.
	 */
	public static int getInt(String strKey, int defaultVal) {
		int val = 0;
		try {
			SharedPreferences sharedPref = appContext.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			val = sharedPref.getInt(strKey, defaultVal);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return val;
	}

	/**
	 * Same fallback as getInt: returns 0, not defaultVal, on an exception.
	 */
	public static long getLong(String strKey, long defaultVal) {
		long val = 0;
		try {
			SharedPreferences sharedPref = appContext.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			val = sharedPref.getLong(strKey, defaultVal);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return val;
	}

	/**
	 * Returns null for a missing key or on an exception.
	 */
	public static String getStr(String strKey) {
		String res = null;
		try {
			SharedPreferences sharedPref = appContext.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			res = sharedPref.getString(strKey, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Reads the counter, adds one, stores it and returns the new value, so a first call on a
	 * missing key stores and returns 1. On an exception it returns whatever val held at that
	 * point.
	 */
	public static int getUpdateInt(String strKey) {
		int val = 0;
		try {
			SharedPreferences sharedPref = appContext.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			val = sharedPref.getInt(strKey, 0);
			val = val + 1;
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(strKey, val);
			// commit writes to disk before returning; its boolean result is ignored here and in
			// the other setters.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return val;
	}

	public static void init(Context appContext_) {
		appContext = appContext_;
	}

	public static void setInt(String strKey, int val) {
		try {
			SharedPreferences sharedPref = appContext.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(strKey, val);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setLong(String strKey, long val) {
		try {
			SharedPreferences sharedPref = appContext.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong(strKey, val);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setStr(String strKey, String val) {
		try {
			SharedPreferences sharedPref = appContext.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(strKey, val);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// =========================================
	// FACEBOOK
	// =========================================
	public static String getFacebookName() {
		// Prefers the full name and falls back to the username when the full name is null or
		// empty; it can still return null.
		String val = getFacebookShared().getString("Facebook_Fullname", null);
		if (val == null || val.isEmpty()) {
			val = getFacebookShared().getString("Facebook_Username", null);
		}

		return val;
	}

	public static SharedPreferences getFacebookShared() {
		return appContext.getSharedPreferences("FacebookSave", Context.MODE_PRIVATE);
	}

	public static String getFacebookUserID() {
		// Returns an empty string, not null, when no user ID is stored.
		return getFacebookShared().getString("Facebook_UserID", "");
	}

	public static void resetFacebook() {
		try {
			SharedPreferences sharedPref = getFacebookShared();
			SharedPreferences.Editor editor = sharedPref.edit();
			// clear removes every key in FacebookSave, including any not named in
			// resetFacebookSession.
			editor.clear();
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the three session keys and leaves any other keys in the file.
	 */
	public static void resetFacebookSession() {
		try {
			SharedPreferences pref = getFacebookShared();
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("Facebook_UserID");
			editor.remove("Facebook_Username");
			editor.remove("Facebook_Fullname");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveFacebookSession(String userID, String username, String fullName) {
		try {
			SharedPreferences pref = getFacebookShared();
			SharedPreferences.Editor editor = pref.edit();

			// SharedPreferences treats putString with a null value as a removal, so a null
			// fullName deletes the key and getFacebookName then returns the username.
			editor.putString("Facebook_UserID", userID);
			editor.putString("Facebook_Username", username);
			editor.putString("Facebook_Fullname", fullName);

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ========================================
	// INSTA GRAM
	// ========================================
	public static String getInstaAccessToken() {
		// Returns null when no token is stored.
		return getInstaShared().getString("Insta_Token", null);
	}

	public static String getInstaName() {
		// Uses the same full-name-then-username fallback as getFacebookName.
		String val = getInstaShared().getString("Insta_Fullname", null);
		if (val == null || val.isEmpty()) {
			val = getInstaShared().getString("Insta_Username", null);
		}

		return val;
	}

	public static SharedPreferences getInstaShared() {
		return appContext.getSharedPreferences("InstaSave", Context.MODE_PRIVATE);
	}

	/**
	 * Unlike the other reset methods this has no try block, so a failure reaches the caller.
	 */
	public static void resetInsta() {
		SharedPreferences sharedPref = getInstaShared();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Removes the token together with the three identity keys and leaves any other keys.
	 */
	public static void resetInstaSession() {
		try {
			SharedPreferences pref = getInstaShared();
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("Insta_Token");
			editor.remove("Insta_UserID");
			editor.remove("Insta_Username");
			editor.remove("Insta_Fullname");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces only the token and leaves the stored user ID and names as they are.
	 */
	public static void saveInstaAccessToken(String token) {
		try {
			SharedPreferences pref = getInstaShared();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("Insta_Token", token);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null arguments remove their keys, as in saveFacebookSession.
	 */
	public static void saveInstaSession(String token, String userID, String username, String fullName) {
		try {
			SharedPreferences pref = getInstaShared();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("Insta_Token", token);
			editor.putString("Insta_UserID", userID);
			editor.putString("Insta_Username", username);
			editor.putString("Insta_Fullname", fullName);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
