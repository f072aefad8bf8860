/*
 * Central store for the app's settings, kept in one private SharedPreferences file and reached
 * only through static helpers. Every typed getter and setter passes the caller's key through
 * GetPrefKey, which appends the current user suffix. Switching the suffix therefore swaps to a
 * separate set of values, while the suffix itself stays stored under its bare key. Each setter
 * commits before returning. DeleteUserDefaults wipes the whole file but carries the two
 * server-index values across, and ResetUserDefaults blanks the session id and the twelve profile
 * values.
 */
package com.talvara.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

final class Prefs
{
	/**
	 * Name of the preferences file opened by MyGetPrefs; under a different name every stored value
	 * reads as absent, so getters fall back to their defaults.
	 */
	final static String NAME = "Talvara_Settings002"; 

	final static int FACEBOOK_SHARE_POPUP_FREQ_1 = 8;
	final static int FACEBOOK_SHARE_POPUP_FREQ_2 = 12;
	
	
	final static String kPref_LastTeaserWasStartConversation = "kPref_LastTeaserWasStartConversation";
	final static String kPref_AlreadyCreatedUser = "kPref_AlreadyCreatedUser";
	final static String kPref_AlreadyShowedShareUs = "kPref_AlreadyShowedShareus5";
	final static String kPref_AlreadyShowedRateUs = "kPref_AlreadyShowedRateUs5";
	final static String kPref_Join_New_Teaser_Used = "kPref_Join_New_Teaser_Used";
	final static String kPref_LastTimeRateOrShareShown = "kPref_LastTimeRateOrShareShown5";
	final static String kPref_PostsCounterInThisSession = "kPref_PostsCounterInThisSession5";
	final static String kPref_NumberOfActionsToTriggerFacebookShare = "kPref_NumberOfActionsToTriggerFacebookShareA";
	final static String kPref_User_Shared_On_Facebook = "kPref_User_Shared_On_FacebookA";
	final static String kPref_InMain = "kPref_InMain";
	
	/**
	 * Keys for twelve profile values; ResetUserDefaults rebuilds these same strings with
	 * String.format and sets each one to -1.
	 */
	final static String kPref_ProfileVal0 = "profileVal0";
	final static String kPref_ProfileVal1 = "profileVal1";
	final static String kPref_ProfileVal2 = "profileVal2";
	final static String kPref_ProfileVal3 = "profileVal3";
	final static String kPref_ProfileVal4 = "profileVal4";
	final static String kPref_ProfileVal5 = "profileVal5";
	final static String kPref_ProfileVal6 = "profileVal6";
	final static String kPref_ProfileVal7 = "profileVal7";
	final static String kPref_ProfileVal8 = "profileVal8";
	final static String kPref_ProfileVal9 = "profileVal9";
	final static String kPref_ProfileVal10 = "profileVal10";
	final static String kPref_ProfileVal11 = "profileVal11";

	final static String kPref_ProfileCompareVal0 = "profileCompareVal0"; 
	final static String kPref_ProfileCompareVal1 = "profileCompareVal1"; 
	final static String kPref_ProfileCompareVal2 = "profileCompareVal2"; 
	final static String kPref_ProfileCompareVal3 = "profileCompareVal3"; 
	final static String kPref_ProfileCompareVal4 = "profileCompareVal4"; 
	final static String kPref_ProfileCompareVal5 = "profileCompareVal5"; 
	final static String kPref_ProfileCompareVal6 = "profileCompareVal6"; 
	final static String kPref_ProfileCompareVal7 = "profileCompareVal7"; 
	final static String kPref_ProfileCompareVal8 = "profileCompareVal8"; 
	final static String kPref_ProfileCompareVal9 = "profileCompareVal9"; 
	final static String kPref_ProfileCompareVal10 = "profileCompareVal10"; 
	final static String kPref_ProfileCompareVal11 = "profileCompareVal11";
	
	/**
	 * Key holding the active user suffix. GetPrefKey leaves this key unsuffixed, which lets it be
	 * read without first knowing a suffix.
	 */
	final static String kPref_DebugUserSuffix= "debugUserSuffix4";
	final static String kPref_User1_suffix = "User-1";
	final static String kPref_User2_suffix = "User-2";
	final static String kPref_User3_suffix = "User-3";
	final static String kPref_User4_suffix = "User-4";
	final static String kPref_User5_suffix = "User-5";
	/**
	 * Suffix used while none is stored, giving "-User-1"; for example the key "name" becomes
	 * "name-User-1".
	 */
	final static String kPref_User_def_suffix = "-" + kPref_User1_suffix;
	final static String kPref_ShowedRateMoreThanOne = "kPref_ShowedRateMoreThanOne1";
	final static String kPref_ShowedWelcome = "kPref_ShowedWelcome";
	final static String kPref_ShowedPinTip = "kPref_ShowedPinTip";
	final static String kPref_TotalTimesEnteredGroup = "kPref_TotalTimesEnteredGroup";
	final static String kPref_Facebook_Percent = "kPref_Facebook_Percent";
	final static String kPref_Facebook_Happiness = "kPref_Facebook_Happiness";
	final static String kPref_TeasersCounter = "kPref_TeasersCounter";
	final static String kPref_LastHappinessRating = "kPref_LastHappinessRating";
	static final String kPref_LastWorldHappinessRating = "kPref_LastWorldHappinessRating";
	final static String kPref_TotalCanSetNameShown = "kPref_TotalCanSetNameShown";
	
	final static String kPref_Facebook_Rating_0 = "kPref_Facebook_Rating_0";
	final static String kPref_Facebook_Rating_1 = "kPref_Facebook_Rating_1";
	final static String kPref_Facebook_Rating_2 = "kPref_Facebook_Rating_2";
	final static String kPref_Facebook_Rating_3 = "kPref_Facebook_Rating_3";
	final static String kPref_Facebook_Rating_4 = "kPref_Facebook_Rating_4";
	final static String kPref_Facebook_Rating_5 = "kPref_Facebook_Rating_5";
	final static String kPref_Facebook_Rating_6 = "kPref_Facebook_Rating_6";
	final static String kPref_Facebook_Rating_7 = "kPref_Facebook_Rating_7";
	final static String kPref_Facebook_Rating_8 = "kPref_Facebook_Rating_8";
	final static String kPref_Facebook_Rating_9 = "kPref_Facebook_Rating_9";
	
	final static String kPref_Name = "name";
	final static String kPref_Email = "email";
	final static String kPref_Password = "password";
	final static String kPref_LastSessionId = "kPref_LastSessionId";
	final static String kPref_LastPushToken = "kPref_LastPushToken";
	final static String kPref_LastTab = "kPref_LastTab";
	final static String kPref_Notif_NewInvitation = "kPref_Notif_NewInvitation";
	final static String kPref_Notif_NewComment = "kPref_Notif_NewComment";
	final static String kPref_NotFirstTimeOnDevice = "kPref_NotFirstTimeOnDevice";
	final static String kPref_LastGlobParamsVersion = "kPref_LastGlobParamsVersion";
	final static String kPref_PinCode = "kPref_PinCode";
	final static String kPref_UsePin = "kPref_UsePin";
	/**
	 * Server selection keys, the only values DeleteUserDefaults restores after clearing the file.
	 */
	final static String kPref_UseServerIndex = "kPref_UseServerIndex2";
	final static String kPref_RandomServerIndex = "kPref_RandomServerIndex2";
	final static String kPref_CountOfPINCodeTrial = "pref_CountOfPINCodeTrial";
	final static String kPref_TimeOfFirstPINCodeTrial = "pref_TimeOfFirstPINCodeTrial";
	

	final static String kPref_TimesSplashLaunched = "kPref_TimesSplashLaunched1";
	
	final static String kPref_50_Lines_Tip_Index = "kPref_50_Lines_Tip_Index";
	final static String kPref_ShowedCompareTip  = "kPref_ShowedCompareTip4";
	final static String kPref_AlreadyShowedTutorial = "kPref_AlreadyShowedTutorial";
	final static String kPref_AlreadyShowedTapBackInMoleculeEdit = "kPref_AlreadyShowedTapBackInMoleculeEdit2";
	
	
	/**
	 * On API 11 and later MODE_MULTI_PROCESS is added, so the file is checked again for changes
	 * made by another process each time it is opened here.
	 */
	public static SharedPreferences MyGetPrefs(final Context ctx)
	{
		SharedPreferences prefs;
		
		if (android.os.Build.VERSION.SDK_INT >= 11)
			prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		else
			prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		
		return prefs;
	}	
	/**
	 * Returns the stored server index for the current suffix, or 0 if none has been written.
	 */
	public static int GetUseServerIndex(final Context ctx)
	{
		return getIntPref(ctx, kPref_UseServerIndex, 0);
	}

	/**
	 * Clears every key in the file, for all suffixes, keeping only the server values. The two
	 * reads must come before clear(), or the values are lost. clear() also removes the stored
	 * suffix, so the two setIntPref calls run under the default suffix. The values therefore land
	 * under keys ending in "-User-1", whichever suffix they were read from.
	 */
	public static void DeleteUserDefaults(final Context ctx)
	{
		// Keep the server selection across a full reset
		int oldServer = getIntPref(ctx, kPref_UseServerIndex, 0);
		// -1 is the default when no random index was ever stored, and that -1 is then written back
		// as a real value.
		int oldRandom = getIntPref(ctx, kPref_RandomServerIndex, -1);
		MyGetPrefs(ctx).edit().clear().commit();
		setIntPref(ctx, kPref_UseServerIndex, oldServer);
		setIntPref(ctx, kPref_RandomServerIndex, oldRandom);
	}
	
	/**
	 * Blanks the session id and sets profileVal0 to profileVal11 to -1 under the current suffix;
	 * other keys such as name and email are kept. Each write commits separately, so this makes
	 * thirteen commits.
	 */
	public static void ResetUserDefaults(final Context ctx)
	{
		setStringPref(ctx, kPref_LastSessionId, "");
		
		for (int i = 0; i < 12; i++)
		{
			String prefKey = String.format("profileVal%d", i);	// kPref_ProfileVal%d
			setIntPref(ctx, prefKey, -1);
		}
	}
	
	/**
	 * Returns the stored suffix, or "-User-1" when none is set.
	 */
	public static String UserSuffix(final Context ctx)
	{
		return getStringPref(ctx, kPref_DebugUserSuffix, kPref_User_def_suffix);	
	}
	
	/**
	 * Builds the real storage key: name plus the stored suffix. The suffix key itself (matched
	 * ignoring case) is returned bare, and that exception ends the recursion, since looking up the
	 * suffix calls getStringPref, which calls back here. Example: with "-User-2" stored, "email"
	 * maps to "email-User-2".
	 */
	public static String GetPrefKey(final Context ctx, final String name)
	{
		return name.equalsIgnoreCase(kPref_DebugUserSuffix) ? kPref_DebugUserSuffix : (name + getStringPref(ctx, kPref_DebugUserSuffix, kPref_User_def_suffix));
	}
	
	/**
	 * A missing key reads as defVal, so with defVal false the first call stores true.
	 */
	public static void toggleBooleanPref(final Context ctx, final String name, final boolean defVal) {
		boolean valPref = getBooleanPref(ctx, name, defVal);
		setBooleanPref(ctx, name, !valPref);
	}
	
	public static void setBooleanPref(final Context ctx, final String name, final boolean val) {
		SharedPreferences prefs = MyGetPrefs(ctx);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(GetPrefKey(ctx, name), val);
		// commit() writes synchronously, so a read made right after this returns sees the new
		// value; every setter below follows the same pattern.
		editor.commit();
	}
	
	public static boolean getBooleanPref(final Context ctx, final String name, final boolean defVal) {
		SharedPreferences settings = MyGetPrefs(ctx);
		return settings.getBoolean(GetPrefKey(ctx, name), defVal);
	}
	
	public static void setFloatPref(final Context ctx, final String name, final float val) {
		SharedPreferences prefs = MyGetPrefs(ctx);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(GetPrefKey(ctx, name), val);
		editor.commit();
	}
	
	public static float getFloatPref(final Context ctx, final String name, final float defVal) {
		SharedPreferences settings = MyGetPrefs(ctx);
		return settings.getFloat(GetPrefKey(ctx, name), defVal);
	}
	
	public static void setLongPref(final Context ctx, final String name, final long val) {
		SharedPreferences prefs = MyGetPrefs(ctx);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(GetPrefKey(ctx, name), val);
		editor.commit();
	}
	
	public static long getLongPref(final Context ctx, final String name, final long defVal) {
		SharedPreferences settings = MyGetPrefs(ctx);
		return settings.getLong(GetPrefKey(ctx, name), defVal);
	}
	
	public static void setIntPref(final Context ctx, final String name, final int val) {
		SharedPreferences prefs = MyGetPrefs(ctx);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(GetPrefKey(ctx, name), val);
		editor.commit();
	}
	
	public static int getIntPref(final Context ctx, final String name, final int defVal) {
		SharedPreferences settings = MyGetPrefs(ctx);
		// As with any SharedPreferences getter, this throws ClassCastException if the key already
		// holds a value of another type.
		return settings.getInt(GetPrefKey(ctx, name), defVal);
	}
	
	public static void setStringPref(final Context ctx, final String name, final String val) {
		SharedPreferences prefs = MyGetPrefs(ctx);
		final SharedPreferences.Editor editor = prefs.edit();
		// A null value is stored as an empty string, so once a key is written this way,
		// getStringPref returns "" rather than defVal.
		if (val == null)
			editor.putString(GetPrefKey(ctx, name), "");
		else
			editor.putString(GetPrefKey(ctx, name), val);
		editor.commit();
	}
	
	public static String getStringPref(final Context ctx, final String name, final String defVal) {
		SharedPreferences settings = MyGetPrefs(ctx);
		// Can return null only when the key is absent and the caller passed null as defVal, since
		// setStringPref never stores null.
		return settings.getString(GetPrefKey(ctx, name), defVal);
	}
}
