/*
 * Static helpers that sit between the app's screens and the shared state kept on MyApplication:
 * lists of attributes, categories, molecule items, likes and companions are searched, updated and
 * written back to private files. Every cache file is named by a prefix plus the "debugUserSuffix4"
 * preference and holds one Java-serialized String of JSON text; the Save* methods write these
 * files and the Read* methods and ReadDictAsString read them back. Filter selections and profile
 * value indexes go to Prefs instead, stored as numbered key and value entries. The attribute
 * helpers look up MyApplication.mArrAttributes by position, so that list must be loaded before
 * they or UpdateUserProfilePrefs run. The remaining methods build display text, validate input,
 * launch popup activities for a result and assemble share intents.
 */
package com.talvara.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no fields of its own. Every method is static and works on MyApplication's static
 * collections, on Prefs or on its arguments.
 */
public class Utils {

	/**
	 * Scans MyApplication.mArrLikesAndShares in order and returns the "Liked" flag of the first
	 * record whose "Code" equals Code. A missing record, a missing flag or a Code of -1 all give
	 * false. Records without a "Code" read as -1, and the -1 test keeps them from ever matching.
	 */
	public static boolean AlreadyLikedThisPost(int Code) {
		boolean res = false;
		if (Code != -1) {
			int tot = MyApplication.mArrLikesAndShares.size();
			for (int i=0 ; i<tot ; i++) {
				JSONObject rec = MyApplication.mArrLikesAndShares.get(i);
				
				int _Code = Utils.GetIntFromDictWithDef(rec, "Code", -1);
				if (_Code != -1 && _Code == Code) {
					res = Utils.GetBooleanFromDict(rec, "Liked");
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Sets "Liked" on the first record with the same Code, or appends a new record holding Liked
	 * and Code when none exists. Either path rewrites the whole list to the "mArrLikesAndShares"
	 * file at once. A Code of -1 does nothing.
	 */
	public static void MarkGroup(Context parent, int Code, boolean bLiked) {
		if (Code != -1) {
			int tot = MyApplication.mArrLikesAndShares.size();
			for (int i=0 ; i<tot ; i++) {
				JSONObject rec = MyApplication.mArrLikesAndShares.get(i);
				
				int _Code = Utils.GetIntFromDictWithDef(rec, "Code", -1);
				if (_Code != -1 && _Code == Code) {
					try {
						rec.put("Liked", bLiked);
					
						Utils.SaveArray(parent, MyApplication.mArrLikesAndShares, "mArrLikesAndShares");
					} catch (JSONException e) {
					}
					// Returning here after the update keeps the append below from adding a second
					// record for the same code.
					return;
				}
			}
		
			JSONObject newRec = new JSONObject();
			try {
				newRec.put("Liked", bLiked);
				newRec.put("Code", Code);
				MyApplication.mArrLikesAndShares.add(newRec);
			
				Utils.SaveArray(parent, MyApplication.mArrLikesAndShares, "mArrLikesAndShares");
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Packs the channels as opaque ARGB, because subtracting 16777216 gives the same bits as
	 * adding 0xFF000000 in 32-bit int arithmetic. Example: (255, 0, 0) gives 16711680 - 16777216 =
	 * -65536, which is 0xFFFF0000. Each channel must lie in 0..255, since nothing here clamps it.
	 */
	public static int ColorWithRGB(int red, int green, int blue)
	{
	   int color =  green *256  + red*65536  + blue -16777216;
	
	   return color;
	}
	
	/**
	 * Handles one [b]...[/b] pair: both tags are cut out, and the text between them gets the
	 * "ubuntu-r.ttf" typeface span and a fixed opaque colour. If either tag is absent, the text is
	 * set unchanged. Only the first occurrence of each tag is used.
	 */
	public static void SetTextWithUbuntu(FontableTextView tv, String msg) {
		int tagOpen = msg.indexOf("[b]");
		int tagClose = msg.indexOf("[/b]");
		if (tagOpen == -1 || tagClose == -1) {
			tv.setText(msg);
			return;
		}
		
		String rawMsg = msg.subSequence(0, tagOpen) + msg.substring(tagOpen+3, tagClose) + msg.substring(tagClose+4);
		SpannableString content = new SpannableString(rawMsg);
		// The end index is tagClose-3 because removing the three-character "[b]" shifts everything
		// after it left by three. Example: "Hi [b]Bob[/b]!" has tagOpen 3 and tagClose 9 and
		// becomes "Hi Bob!". The span 3..6 then covers "Bob".
		content.setSpan(new TypefaceSpan("ubuntu-r.ttf"), tagOpen, tagClose-3, 0);
		content.setSpan(new ForegroundColorSpan(0xFF585858), tagOpen, tagClose-3, 0);
		tv.setText(content);
	}

	/**
	 * Uses the same tag stripping and span arithmetic as SetTextWithUbuntu, but applies a bold
	 * StyleSpan instead of a typeface and colour.
	 */
	public static void SetTextWithBold(FontableTextView tv, String msg) {
		int tagOpen = msg.indexOf("[b]");
		int tagClose = msg.indexOf("[/b]");
		if (tagOpen == -1 || tagClose == -1) {
			tv.setText(msg);
			return;
		}
		
		String rawMsg = msg.subSequence(0, tagOpen) + msg.substring(tagOpen+3, tagClose) + msg.substring(tagClose+4);
		SpannableString content = new SpannableString(rawMsg);
		content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), tagOpen, tagClose-3, 0);
		tv.setText(content);
	}

	/**
	 * Replaces MyApplication.mUserMolecule with a fresh list of copies of src's category objects.
	 * Each copy is rebuilt by reparsing its JSON text, so later edits do not reach src, and its
	 * "SubCategories" is swapped for its own reparsed array. The list is then saved to the
	 * "mUserMolecule" file, and MyApplication.mHappinessRating is stored as the last rating
	 * preference. A JSONException from src stops the method before either write.
	 */
	public static void MakeAllUserMuleculeMutable(Context parent, JSONArray src) throws JSONException {
		MyApplication.mUserMolecule = new ArrayList<JSONObject>();
		int tot = src.length();
		for (int i=0 ; i<tot ; i++) {
			JSONObject oldCat = src.getJSONObject(i);
			JSONObject newCat = new JSONObject(oldCat.toString());
			
			JSONArray oldSubs = Utils.GetArrayFromDict(oldCat, "SubCategories");
			JSONArray newSubs = new JSONArray(oldSubs.toString());
			newCat.put("SubCategories", newSubs);
			
			MyApplication.mUserMolecule.add(newCat);
		}
		
		Utils.SaveArray(parent, MyApplication.mUserMolecule, "mUserMolecule");
		Prefs.setFloatPref(parent, "kPref_LastHappinessRating", MyApplication.mHappinessRating);
	}

	/**
	 * Turns a raw chat message into display text based on its type field. Types 2 and 3 get a
	 * joined or left phrase only when the text equals the nickname field, ignoring case. Type 4 is
	 * rebuilt from its "||"-separated fields. Other types, or a missing type, return the text
	 * unchanged, and missing text gives "".
	 */
	public static String FixMessageText(JSONObject rec, String fieldText, String fieldType, String nickNameField) {
		String MessageText = Utils.GetStringFromDict(rec, fieldText);
		if (MessageText.length() == 0)
			MessageText = "";
		else {
			int MessageType = Utils.GetIntFromDictWithDef(rec, fieldType, -1);
			if (MessageType != -1) {
				if (MessageType == 2 || MessageType == 3) {
					String NickName = Utils.GetStringFromDict(rec, nickNameField);
					if (NickName.equalsIgnoreCase(MessageText)) {
						if (MessageType == 2)
							MessageText = MessageText + " joined the group";
						else if (MessageType == 3)
							MessageText = MessageText + " left the group";
					}
				}
				
				if (MessageType == 4) {
					String targetProfileName = "";
					String fromVal = "";
					String toVal = "";
					// Example for type 4: "a||b||Kid||x||y||3.0||7" splits into seven parts,
					// MySplit drops the ".0", and the result is "Changed Kid happiness from 3 to
					// 7". If there are fewer parts, the missing pieces stay empty strings.
					ArrayList<String> parts = Utils.MySplit(MessageText, "||");
					if (parts.size() >= 3)
						targetProfileName = parts.get(2);
					if (parts.size() >= 6)
						fromVal = parts.get(5);
					if (parts.size() >= 7)
						toVal = parts.get(6);
					
					MessageText = String.format("Changed %s happiness from %s to %s", targetProfileName, fromVal, toVal);		
				}
			}
		}
		
		return MessageText;
	}
	
	/**
	 * attrVal is the value matched against attribute keys through GetAttrIndex; attrKey only
	 * chooses between the man and woman icons for index 0. GetAttrIndex also returns 0 for an
	 * unknown key, so an unknown attribute gets a gender icon. Indexes above 11 return 0.
	 */
	public static int GetIconForKeyAndVal(String attrVal, String attrKey) {
		int resId = 0;

		int nAttr = GetAttrIndex(attrVal);
		if (nAttr == 0) {
			if (attrKey.equalsIgnoreCase("male"))
				resId = R.drawable.man_icon;
			else
				resId = R.drawable.woman_icon;
		} else {
			switch (nAttr) {
			case 1:
				resId = R.drawable.age;
				break;
			case 2:
				resId = R.drawable.country_icon;
				break;
			case 3:
				resId = R.drawable.profession;
				break;
			case 4:
				resId = R.drawable.marital_icon;
				break;
			case 5:
				resId = R.drawable.children_icon;
				break;
			case 6:
				resId = R.drawable.income_icon;
				break;
			case 7:
				resId = R.drawable.sex_icon;
				break;
			case 8:
				resId = R.drawable.sports_icon;
				break;
			case 9:
				resId = R.drawable.weight_icon;
				break;
			case 10:
				resId = R.drawable.politics_icon;
				break;
			case 11:
				resId = R.drawable.state_icon;
				break;
			default:
				break;
			}
		}
		
		return resId;
	}
	
	/**
	 * Returns the "Key" of attribute nAttr in MyApplication.mArrAttributes. It gives "" when the
	 * position is past the end or the entry is null.
	 */
	public static String GetAttrKey(int nAttr) {
		if (nAttr >= MyApplication.mArrAttributes.size())
			return "";
		
		String res = "";
		JSONObject rec = MyApplication.mArrAttributes.get(nAttr);
		if (rec != null)
			res = Utils.GetStringFromDict(rec, "Key");
		
		return res;
	}
	
	/**
	 * Leaves country, state, gender and age values as given, testing the key without case. Every
	 * other value is shortened through GetShortNameFor.
	 */
	public static String GetShortNameExceptForCountryAndAgeFor(String val, String attrKey) {
		if (attrKey.equalsIgnoreCase("Country") || attrKey.equalsIgnoreCase("State") || attrKey.equalsIgnoreCase("Gender") || attrKey.equalsIgnoreCase("Age"))
			return val;
		
		return Utils.GetShortNameFor(val, attrKey);
	}
	
	/**
	 * Reads the full "Value" of entry index of attribute nAttr. An index past the end gives ""
	 * because GetDictFromArray returns null. Two values are replaced by short forms, "Israel" and
	 * "United States " with its trailing space, both compared ignoring case.
	 */
	public static String GetAttrValueLongName(int nAttr, int index) {
		String res = "";
		JSONArray arr = Utils.GetAttrValues(nAttr);
		if (arr != null) {
			JSONObject rec = Utils.GetDictFromArray(arr, index);
			res = Utils.GetStringFromDict(rec, "Value");
			if (res.equalsIgnoreCase("Israel"))
				res = "IL";
			else if (res.equalsIgnoreCase("United States "))
				res = "USA";
		}
		
		return res;
	}
	
	/**
	 * Checks only the first character against the five ASCII vowels in either case. An empty
	 * string returns false, and "y" does not count.
	 */
	public static boolean StartsWithVowel(String val) {
		if (
			val.startsWith("A") ||
			val.startsWith("E") ||
			val.startsWith("I") ||
			val.startsWith("O") ||
			val.startsWith("U") ||
			val.startsWith("a") ||
			val.startsWith("e") ||
			val.startsWith("i") ||
			val.startsWith("o") ||
			val.startsWith("u") 
				)
			return true;
		
		return false;
	}
	
	/**
	 * Returns a format template with one %s for the caller to fill, chosen by attribute index. val
	 * only picks the article for index 3 ("an" for "Engineer") and the singular "child" for index
	 * 5 when val is exactly "1". Indexes outside 0..11 return "".
	 */
	public static String GetAttrWhatIfPhrase(int nAttr, String val) {
		String res = "";

		switch (nAttr) {
			case 0:
				res = "I was a %s";
				break;
			case 1:
				res = "I was %s years old";
				break;
			case 2:
				res = "I was living in %s";
				break;
			case 3:
				if (StartsWithVowel(val))
					res = "I was an %s";
				else
					res = "I was a %s";
				break;
			case 4:
				res = "I was %s";
				break;
			case 5:
				if (val.equalsIgnoreCase("1"))
					res = "I had %s child";
				else
					res = "I had %s children";
				break;
			case 6:
				res = "I earned %s";
				break;
			case 7:
				res = "I had sex %s";
				break;
			case 8:
				res = "I worked out %s";
				break;
			case 9:
				res = "I weighed %s";
				break;
			case 10:
				res = "I was %s";
				break;
			case 11:
				res = "I was living in %s";
				break;
		}
		
		return res;
	}
	
	/**
	 * Walks every attribute whose "Key" equals attrKey ignoring case, or every attribute when
	 * attrKey is null. It returns the first non-empty "ShortValue" of a value entry whose "Value"
	 * equals val ignoring case. When nothing matches, or MyApplication.mArrAttributes is null, val
	 * comes back unchanged.
	 */
	public static String GetShortNameFor(String val, String attrKey) {
		if (MyApplication.mArrAttributes == null)
			return val;
		
		int nCount = MyApplication.mArrAttributes.size();

		for (int i=0 ; i<nCount ; i++) {
			JSONObject rec = MyApplication.mArrAttributes.get(i);
			
			String key = Utils.GetStringFromDict(rec, "Key");
			if (attrKey == null || attrKey.equalsIgnoreCase(key)) {
				JSONArray arr = Utils.GetArrayFromDict(rec, "Values");
				int joj = arr.length();
				for (int j=0 ; j<joj ; j++) {
					try {
						// A value entry that is not an object throws here. The empty catch skips
						// it and the search goes on with the next entry.
						JSONObject rec1 = arr.getJSONObject(j);
						String attrVal = Utils.GetStringFromDict(rec1, "Value");
						
						if (attrVal.equalsIgnoreCase(val)) {
							String shortName = Utils.GetStringFromDict(rec1, "ShortValue");
							if (shortName != null && shortName.length() > 0)
								return shortName;
						}
					} catch (JSONException e) {
					}
				}
			}
		}
		
		return val;
	}

	/**
	 * Works like GetShortNameExceptForCountryAndAgeFor, but only country and gender stay
	 * unshortened, so state and age values can come back in short form.
	 */
	public static String GetShortNameExceptForCountryFor(String val, String attrKey) {
		if (attrKey.equalsIgnoreCase("Country") || attrKey.equalsIgnoreCase("Gender"))
			return val;
		
		return Utils.GetShortNameFor(val, attrKey);
	}
	
	/**
	 * Stores the parallel explore key and value lists as numbered preferences (FilterKey0,
	 * FilterVal0 and so on), then the count. The value list is read with the key list's indexes,
	 * so both lists must be the same length. Entries left by an earlier, longer save stay in Prefs
	 * but are never read, because loading stops at the stored count.
	 */
	public static void SaveExploreFilters(Context parent) {
		int nCount = MyApplication.mExplore_ProfileCriteriaKeys.size();
		for (int i=0 ; i<nCount ; i++) {
			String key = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
			String val = MyApplication.mExplore_ProfileCriteriaVals.get(i);
			Prefs.setStringPref(parent, String.format("FilterKey%d", i), key);
			Prefs.setStringPref(parent, String.format("FilterVal%d", i), val);
		}
		Prefs.setIntPref(parent, "FilterKeyAndValCount", nCount);
		
		// A null component dict saves "" for name and type and -1 for code. LoadExploreFilters
		// turns those values back into a null dict.
		String Name = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
		Prefs.setStringPref(parent, "FilterCompName", Name);
		
		String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
		Prefs.setStringPref(parent, "FilterCompType", Type);

		int Code = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
		Prefs.setIntPref(parent, "FilterCompCode", Code);
	}
	
	/**
	 * Rebuilds the explore lists from the numbered preferences and drops any pair whose key or
	 * value is empty. Because of the dropped pairs, list positions can differ from the stored
	 * indexes.
	 */
	public static void LoadExploreFilters(Context parent) {
		MyApplication.mExplore_ProfileCriteriaKeys.clear();
		MyApplication.mExplore_ProfileCriteriaVals.clear();
		
		int nCount = Prefs.getIntPref(parent, "FilterKeyAndValCount", 0);
		for (int i=0 ; i<nCount ; i++) {
			String key = Prefs.getStringPref(parent, String.format("FilterKey%d", i), "");
			String val = Prefs.getStringPref(parent, String.format("FilterVal%d", i), "");
			if (key.length() > 0 && val.length() > 0) {
				MyApplication.mExplore_ProfileCriteriaKeys.add(key);
				MyApplication.mExplore_ProfileCriteriaVals.add(val);
			}
		}
		
		String Name = Prefs.getStringPref(parent, "FilterCompName", "");
		String Type = Prefs.getStringPref(parent, "FilterCompType", "");
		int nCode = Prefs.getIntPref(parent, "FilterCompCode", 0);
		// The dict becomes null only when name and type are empty and the code is not positive.
		// For example, the values saved for a null dict ("", "", -1) load back as null. Otherwise
		// the name and type are put, and a code of 0 or less is left out.
		if (Name.length() == 0 && Type.length() == 0 && nCode <= 0)
			MyApplication.mExplore_ComponentDict = null;
		else {
			MyApplication.mExplore_ComponentDict = new JSONObject();
			try {
				if (Name != null)
					MyApplication.mExplore_ComponentDict.put("Name", Name);
				if (Type != null)
					MyApplication.mExplore_ComponentDict.put("Type", Type);
				if (nCode > 0)
					MyApplication.mExplore_ComponentDict.put("Code", nCode);
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * Uses the same scheme as SaveExploreFilters for the new-post lists and component dict. Its
	 * keys carry a "NewPost" prefix, so both filter sets live side by side in Prefs.
	 */
	public static void SaveNewPostFilters(Context parent) {
		int nCount = MyApplication.mNewPost_ProfileCriteriaKeys.size();
		for (int i=0 ; i<nCount ; i++) {
			String key = MyApplication.mNewPost_ProfileCriteriaKeys.get(i);
			String val = MyApplication.mNewPost_ProfileCriteriaVals.get(i);
			Prefs.setStringPref(parent, String.format("NewPostFilterKey%d", i), key);
			Prefs.setStringPref(parent, String.format("NewPostFilterVal%d", i), val);
		}
		Prefs.setIntPref(parent, "NewPostFilterKeyAndValCount", nCount);
		
		String Name = Utils.GetStringFromDict(MyApplication.mNewPost_ComponentDict, "Name");
		Prefs.setStringPref(parent, "NewPostFilterCompName", Name);
		
		String Type = Utils.GetStringFromDict(MyApplication.mNewPost_ComponentDict, "Type");
		Prefs.setStringPref(parent, "NewPostFilterCompType", Type);

		int Code = Utils.GetIntFromDictWithDef(MyApplication.mNewPost_ComponentDict, "Code", -1);
		Prefs.setIntPref(parent, "NewPostFilterCompCode", Code);
	}
	
	/**
	 * Mirrors LoadExploreFilters for the "NewPost" keys: empty pairs are dropped, and a dict with
	 * no name, no type and no positive code becomes null.
	 */
	public static void LoadNewPostFilters(Context parent) {
		MyApplication.mNewPost_ProfileCriteriaKeys.clear();
		MyApplication.mNewPost_ProfileCriteriaVals.clear();
		
		int nCount = Prefs.getIntPref(parent, "NewPostFilterKeyAndValCount", 0);
		for (int i=0 ; i<nCount ; i++) {
			String key = Prefs.getStringPref(parent, String.format("NewPostFilterKey%d", i), "");
			String val = Prefs.getStringPref(parent, String.format("NewPostFilterVal%d", i), "");
			if (key.length() > 0 && val.length() > 0) {
				MyApplication.mNewPost_ProfileCriteriaKeys.add(key);
				MyApplication.mNewPost_ProfileCriteriaVals.add(val);
			}
		}
		
		String Name = Prefs.getStringPref(parent, "NewPostFilterCompName", "");
		String Type = Prefs.getStringPref(parent, "NewPostFilterCompType", "");
		int nCode = Prefs.getIntPref(parent, "NewPostFilterCompCode", 0);
		if (Name.length() == 0 && Type.length() == 0 && nCode <= 0)
			MyApplication.mNewPost_ComponentDict = null;
		else {
			MyApplication.mNewPost_ComponentDict = new JSONObject();
			try {
				if (Name != null)
					MyApplication.mNewPost_ComponentDict.put("Name", Name);
				if (Type != null)
					MyApplication.mNewPost_ComponentDict.put("Type", Type);
				if (nCode > 0)
					MyApplication.mNewPost_ComponentDict.put("Code", nCode);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Builds the file name the same way as every save and read in this class: the prefix followed
	 * by the "debugUserSuffix4" preference, default "-User-1". So "mUserDict" maps to
	 * "mUserDict-User-1". Changing that preference points all of these methods at a different set
	 * of files.
	 */
	public static void DeleteSavedArrayOrDict(Context context, String prefix) {
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		context.deleteFile(filename);
	}
	
	/**
	 * Resets the last happiness rating preference to 0 and deletes the listed cache files for the
	 * current suffix. The in-memory MyApplication lists are left as they are.
	 */
	public static void DeleteCache(Context parent) {
		Prefs.setFloatPref(parent, "kPref_LastHappinessRating", 0.0f);
		DeleteSavedArrayOrDict(parent, "mUserMolecule");
		DeleteSavedArrayOrDict(parent, "mArrCategories");
		DeleteSavedArrayOrDict(parent, "mArrAttributes");
		DeleteSavedArrayOrDict(parent, "mArrMoleculeItems");
		DeleteSavedArrayOrDict(parent, "mArrCategoriesAvailableProfiles");

		DeleteSavedArrayOrDict(parent, "mArrInvitations");
		
		DeleteSavedArrayOrDict(parent, "mArrChats");
		DeleteSavedArrayOrDict(parent, "mArrLikesAndShares");
		DeleteSavedArrayOrDict(parent, "mArrExploreResults");
		DeleteSavedArrayOrDict(parent, "mArrExploreCodes");
		DeleteSavedArrayOrDict(parent, "mUserDict");
	}
	
	/**
	 * Writes the list as one Java-serialized String holding the JSON array text, replacing the
	 * whole file. A missing-file error is ignored, and other I/O errors are only printed.
	 */
	public static void SaveArray(Context context, ArrayList<JSONObject> src, String prefix) {
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		
		try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            JSONArray arr = new JSONArray();
            int tot = src.size();
            for (int i=0 ; i<tot ; i++) {
            	JSONObject rec = src.get(i);
            	arr.put(rec);
            }
            // The object written is a String, which is why the Read* methods cast readObject()
            // back to String before parsing it as JSON.
            os.writeObject(arr.toString());
            os.close();
            fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads a file written by SaveArray into trg, adding each record as a fresh reparsed
	 * JSONObject. It returns true only when at least one record was read. A missing, unreadable or
	 * non-JSON file returns false and leaves trg untouched, while an empty stored array clears trg
	 * and still returns false.
	 */
	public static boolean ReadArray(Context context, ArrayList<JSONObject> trg, String prefix) {
		boolean bRes = false;
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		
		try {
			FileInputStream fis = context.openFileInput(filename);
			try {
			if (fis != null) {
				ObjectInputStream is = new ObjectInputStream(fis);
				if (is != null) {
					JSONArray src = new JSONArray((String)is.readObject());
					if (src != null) {
						trg.clear();
						int tot = src.length();
						for (int i=0 ; i<tot ; i++) {
							JSONObject oldRec = src.getJSONObject(i);
							JSONObject newRec = new JSONObject(oldRec.toString());
							trg.add(newRec);
						}
						if (tot > 0)
							bRes = true;
						else
							bRes = false;
					}
					is.close();
				}
			}
			} finally {
				// The finally block closes the file even when reading or parsing throws. The
				// exception then reaches the catch blocks below, and the method returns false.
				fis.close();
			}
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} catch (JSONException e) {
		}

		return bRes;
	}
	
	/**
	 * Uses the same file format as SaveArray, with the integers written as a JSON number array.
	 */
	public static void SaveIntegerArray(Context context, ArrayList<Integer> src, String prefix) {
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		
		try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            JSONArray arr = new JSONArray();
            int tot = src.size();
            for (int i=0 ; i<tot ; i++) {
            	Integer rec = src.get(i);
            	arr.put(rec);
            }
            os.writeObject(arr.toString());
            os.close();
            fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads what SaveIntegerArray wrote. Each element is cast directly to Integer, so the file
	 * must hold only integers. As with ReadArray, the result is true only when at least one
	 * element was read.
	 */
	public static boolean ReadIntegerArray(Context context, ArrayList<Integer> trg, String prefix) {
		boolean bRes = false;
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		
		try {
			FileInputStream fis = context.openFileInput(filename);
			try {
			if (fis != null) {
				ObjectInputStream is = new ObjectInputStream(fis);
				if (is != null) {
					JSONArray src = new JSONArray((String)is.readObject());
					if (src != null) {
						trg.clear();
						int tot = src.length();
						for (int i=0 ; i<tot ; i++) {
							Integer oldRec = (Integer)src.get(i);
							Integer newRec = oldRec.intValue();
							trg.add(newRec);
						}
						if (tot > 0)
							bRes = true;
						else
							bRes = false;
					}
					is.close();
				}
			}
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} catch (JSONException e) {
		}

		return bRes;
	}
	
	/**
	 * Uses the same format as SaveArray for a list of Long values, such as the millisecond
	 * timestamps kept by CanCreateNewChat.
	 */
	public static void SaveLongArray(Context context, ArrayList<Long> src, String prefix) {
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		
		try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            JSONArray arr = new JSONArray();
            int tot = src.size();
            for (int i=0 ; i<tot ; i++) {
            	Long rec = src.get(i);
            	arr.put(rec);
            }
            os.writeObject(arr.toString());
            os.close();
            fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getLong converts any numeric element to long, so values come back as SaveLongArray wrote
	 * them. The result is true only when at least one element was read.
	 */
	public static boolean ReadLongArray(Context context, ArrayList<Long> trg, String prefix) {
		boolean bRes = false;
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		
		try {
			FileInputStream fis = context.openFileInput(filename);
			try {
			if (fis != null) {
				ObjectInputStream is = new ObjectInputStream(fis);
				if (is != null) {
					JSONArray src = new JSONArray((String)is.readObject());
					if (src != null) {
						trg.clear();
						int tot = src.length();
						for (int i=0 ; i<tot ; i++) {
							Long newRec = src.getLong(i);
							trg.add(newRec);
						}
						if (tot > 0)
							bRes = true;
						else
							bRes = false;
					}
					is.close();
				}
			}
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} catch (JSONException e) {
		}

		return bRes;
	}
	
	/**
	 * Stores one object's JSON text as a serialized String. A null dict is written as "", which
	 * ReadDictAsString returns as "" rather than null.
	 */
	public static void SaveDict(Context context, JSONObject src, String prefix) {
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		    ObjectOutputStream os = new ObjectOutputStream(fos);
		    if (src == null)
		    	os.writeObject("");
		    else
		    	os.writeObject(src.toString());
		    os.close();
		    fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored text without parsing it. Null means the file was missing or could not be
	 * read, so callers must handle null, "" and JSON text.
	 */
	public static String ReadDictAsString(Context context, String prefix) {
		String src = null;
		String filename = String.format("%s%s", prefix, Prefs.getStringPref(context, "debugUserSuffix4", "-User-1"));
		
		try {
			FileInputStream fis = context.openFileInput(filename);
			try {
			if (fis != null) {
				ObjectInputStream is = new ObjectInputStream(fis);
				if (is != null) {
					src = (String)is.readObject();
					is.close();
				}
			}
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}

		return src;
	}
	
	/**
	 * Allows at most five chats per rolling hour. The creation times are kept newest first in the
	 * "arrTimesChatsCreated" file. When a chat is allowed, the current time is recorded as part of
	 * the call, so call this only when a chat will really be created.
	 */
	public static boolean CanCreateNewChat(Context parent) {
		long timeNow = System.currentTimeMillis();
		ArrayList<Long> oldArr = new ArrayList<Long>();
		Utils.ReadLongArray(parent, oldArr, "arrTimesChatsCreated");
		
		if (oldArr.size() < 5) {
			oldArr.add(0, timeNow);
			Utils.SaveLongArray(parent, oldArr, "arrTimesChatsCreated");
		} else {
			// With five entries, index 4 is the oldest of the last five creations. Example: if it
			// is 40 minutes old, the call is refused and nothing is written. If it is 70 minutes
			// old, it is dropped and the new time goes to the front, so the list stays at five.
			Long oldestTime = oldArr.get(4);
			if (timeNow - oldestTime < 60*60*1000) {
				Main.MyLog('e', "dbg: ###### More than 5 chats created within the hour - not allowed ###");
				return false;
			}
			
			oldArr.remove(4);
			oldArr.add(0, timeNow);
			Utils.SaveLongArray(parent, oldArr, "arrTimesChatsCreated");
		}
		
		return true;
	}
	
	/**
	 * Puts a single "Me"/"Me" pair into the compare-left lists when the key list is empty, so
	 * these lists never stay empty after this call.
	 */
	public static void ValiedateCompareFilters(Context parent) {
		if (MyApplication.mCompareLeft_ProfileCriteriaKeys == null || MyApplication.mCompareLeft_ProfileCriteriaKeys.size() == 0) {
			MyApplication.mCompareLeft_ProfileCriteriaKeys.clear();
			MyApplication.mCompareLeft_ProfileCriteriaVals.clear();
			
			MyApplication.mCompareLeft_ProfileCriteriaKeys.add("Me");
			MyApplication.mCompareLeft_ProfileCriteriaVals.add("Me");
		}
	}
	
	/**
	 * Resets both compare-left lists to the single "Me" pair before saving. The stored count is
	 * therefore always 1, and any other criteria in the lists are dropped from memory as well.
	 */
	public static void SaveCompareFilters(Context parent) {
		ValiedateCompareFilters(parent);
		
		MyApplication.mCompareLeft_ProfileCriteriaKeys.clear();
		MyApplication.mCompareLeft_ProfileCriteriaVals.clear();
		MyApplication.mCompareLeft_ProfileCriteriaKeys.add("Me");
		MyApplication.mCompareLeft_ProfileCriteriaVals.add("Me");

		int nCount = MyApplication.mCompareLeft_ProfileCriteriaKeys.size();
		for (int i=0 ; i<nCount ; i++) {
			String key = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i);
			String val = MyApplication.mCompareLeft_ProfileCriteriaVals.get(i);
			Prefs.setStringPref(parent, String.format("CompareLeftFilterKey%d", i), key);
			Prefs.setStringPref(parent, String.format("CompareLeftFilterVal%d", i), val);
		}
		Prefs.setIntPref(parent, "CompareLeftFilterKeyAndValCount", nCount);
	}
	
	/**
	 * Reads nothing from Prefs. It sets the compare-left lists to the single "Me" pair, which is
	 * all that SaveCompareFilters ever stores.
	 */
	public static void LoadCompareFilters(Context parent) {
		MyApplication.mCompareLeft_ProfileCriteriaKeys.clear();
		MyApplication.mCompareLeft_ProfileCriteriaVals.clear();
		
		MyApplication.mCompareLeft_ProfileCriteriaKeys.add("Me");
		MyApplication.mCompareLeft_ProfileCriteriaVals.add("Me");

		ValiedateCompareFilters(parent);
	}

	/**
	 * Returns the field's date as epoch milliseconds. It returns defaultVal when the field is
	 * missing, empty or not in "yyyy-MM-dd HH:mm:ss" form.
	 */
	public static long GetLongDateFrom(JSONObject rec, String field, long defaultVal) {
		Date dateAsDate = null;
		String dateOnAsString = Utils.GetStringFromDict(rec, field);
		if (dateOnAsString.length() > 0) {
			dateAsDate = Utils.String2Date(dateOnAsString);
		}
		long longDate = dateAsDate != null ? dateAsDate.getTime() : defaultVal;
		return longDate;
	}

	/**
	 * Parses in the device's default time zone, unlike GetCurrentTime, which formats in UTC. It
	 * returns null instead of throwing on bad input. A new SimpleDateFormat is made on each call,
	 * so no formatter instance is shared between threads.
	 */
	public static Date String2Date(String datestr) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(datestr);
		} catch (ParseException e) {
		}
		return date;
	}
	
	/**
	 * Unparseable input is returned unchanged. With both flags set, it shows the "HH:mm" time when
	 * the date's "dd MMM" text equals today's and the date otherwise; the year plays no part in
	 * that test. With neither flag set, the result is "".
	 */
	public static String textFromDateString(String dateString, boolean returnDate, boolean returnTime) 
	{ 
		Date date = String2Date(dateString);
		if (date == null)
			return dateString;
		
		Date now = new Date(); 
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM"); 
		String date1 = dateFormatter.format(date); 
		String today = dateFormatter.format(now); 
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm"); 
		String time1 = timeFormatter.format(date); 

		String strRet; 

		if (!returnDate && returnTime) 
		{ 
			strRet = time1; 
		} 
		else if (returnDate && !returnTime) 
		{ 
			strRet = date1;
		} 
		else if (returnDate && returnTime) 
		{ 
			if (today.equalsIgnoreCase(date1)) 
			{ 
				strRet = time1; 
			} 
			else 
			{ 
				strRet = date1; 
			} 
		} 
		else 
		{ 
			strRet = ""; 
		} 

		return strRet; 
	} 

	 /**
     * Determines if the string contains a hebrew character.
     * @param str  The string to be evaluated.
     * @return True if found a hebrew character.
     */
    public static boolean StringHasHebrew(Context parent, String str) {
    	// R.string.hebrew_alphabet holds the characters that count as Hebrew. Each UTF-16 unit of
    	// str is looked up in it in turn, and an empty str returns false.
    	String alphabet = parent.getString(R.string.hebrew_alphabet);
    	
    	int tot = str.length();
    	for (int i=0 ; i<tot ; i++) {
    		String tav = str.substring(i, i+1);
    		if (alphabet.contains(tav))
    			return true;
    	}

    	return false;
    }
    
    public static String TrimText(String rawString) 
    {
    	return rawString.trim();
    }
    
    /**
     * A null name stays null. A name that is empty after trimming becomes "(no name)".
     */
    public static String TrimNickname(String nn)
    {
    	if (nn == null)
    		return null;
    	
    	nn = Utils.TrimText(nn);
    	if (nn.length() == 0)
    		nn = "(no name)";
    	
    	return nn;
    }
    
    /**
     * Returns the position of the first attribute whose "Key" equals the argument, ignoring case.
     * A key that is not found also gives 0, the same as the first attribute, so callers cannot
     * tell the two cases apart.
     */
    public static int GetAttrIndex(String in_attrVal) {
		int nAttr = 0;
		int tot = MyApplication.mArrAttributes.size();
		for (int i=0 ; i<tot ; i++) {
			JSONObject rec = MyApplication.mArrAttributes.get(i);
			if (rec != null) {
				String key = Utils.GetStringFromDict(rec, "Key");
				if (key != null) {
					if (key.equalsIgnoreCase(in_attrVal)) {
						nAttr = i;
						break;
					}
				}
			}
		}
		
		return nAttr;
	}
    
    /**
     * Prefers a non-empty "FilterValue" and falls back to "Value".
     */
    public static String GetFilterValue(JSONObject rec) {
    	String res = Utils.GetStringFromDict(rec, "FilterValue");
    	if (res == null || res.length() == 0)
    		res = Utils.GetStringFromDict(rec, "Value");
    	return res;
    }
    
    /**
     * Returns the "Values" array of attribute nAttr. It returns null when the index is past the
     * end, the entry is null or the array is missing. An empty array is logged but still returned,
     * so callers must check both for null and for length.
     */
    public static JSONArray GetAttrValues(int nAttr) {
		JSONArray val = null;
		if (nAttr >= MyApplication.mArrAttributes.size()) {
			Main.MyLog('e', "dbg: #### ERROR - not enough attributes ###");
		} else {
			JSONObject rec = MyApplication.mArrAttributes.get(nAttr);
			if (rec == null)
				Main.MyLog('e', "dbg: #### ERROR - rec=null ###");
			else {
				val = Utils.GetArrayFromDict(rec, "Values");
				if (val == null || val.length() == 0)
					Main.MyLog('e', "dbg: #### ERROR - val=null or zero length ###");
			}
		}
		
		return val;
	}
    
    /**
     * Attribute 11 always shows its full "Value". The others prefer "ShortValue" and fall back to
     * "Value" with the same two country replacements as GetAttrValueLongName. A selection past the
     * end makes getJSONObject throw; the exception is caught and the result is "".
     */
    public static String GetAttrValueName(int nAttr, int selection) {
		String val = "";
		JSONArray arr = Utils.GetAttrValues(nAttr);
		try {
			if (arr != null) {
				JSONObject rec = arr.getJSONObject(selection);
				if (nAttr == 11)
					val = Utils.GetStringFromDict(rec, "Value");
				else {
					val = Utils.GetStringFromDict(rec, "ShortValue");
					if (val == null || val.length() <= 0) {
						val = Utils.GetStringFromDict(rec, "Value");
						if (val.equalsIgnoreCase("Israel"))
							val = "IL";
						else if (val.equalsIgnoreCase("United States "))
							val = "USA";
					}
				}
			}
		} catch (JSONException e) {
		}
		
		return val;
	}

    /**
     * Resolves entry index of attribute nAttr through GetFilterValue. A bad index or a missing
     * attribute gives "".
     */
    public static String GetAttrFilterName(int nAttr, int index) {
		String trg = "";
		JSONArray values = Utils.GetAttrValues(nAttr);
		JSONObject rec = null;
		if (values != null) {
			try {
				rec = values.getJSONObject(index);
				trg = Utils.GetFilterValue(rec);
			} catch (JSONException e) {
			}
		}
		
		return trg;
	}

    /**
     * Returns the display "Name" of attribute nAttr, or "" when the index is past the end or the
     * entry is null.
     */
    public static String GetAttrName(int nAttr) {
		if (nAttr >= MyApplication.mArrAttributes.size())
			return "";

		String res = "";
		JSONObject rec = MyApplication.mArrAttributes.get(nAttr);
		if (rec != null)
			res = Utils.GetStringFromDict(rec, "Name");
		return res;
	}

    /**
     * Works like GetAttrIndex but matches the "Name" field. Both sides are lower-cased before a
     * compare that already ignores case. An unmatched name also returns 0.
     */
    public static int GetAttrIndexFromName(String in_attrVal) {
    	String attrVal = in_attrVal.toLowerCase();
    	
		int nAttr = 0;
		int tot = MyApplication.mArrAttributes.size();
		for (int i=0 ; i<tot ; i++) {
			JSONObject rec = MyApplication.mArrAttributes.get(i);
			if (rec != null) {
				String key = Utils.GetStringFromDict(rec, "Name");
				key = key.toLowerCase();
				if (key != null) {
					if (key.equalsIgnoreCase(attrVal)) {
						nAttr = i;
						break;
					}
				}
			}
		}
		
		return nAttr;
	}

    /**
     * Maps an attribute index to its selected or plain icon. Index 0, and anything outside 1..11,
     * returns 0 for no icon. Index 10 uses the icon_12 drawables and index 11 the icon_11 ones.
     */
    public static int GetAttrIcon(int nAttr, boolean bEnabled) {
		if (bEnabled) {
			switch (nAttr) {
			case 0:
				return 0;
			case 1:
				return R.drawable.profile_icon_02_selected_age;
			case 2:
				return R.drawable.profile_icon_03_selected_country;
			case 3:
				return R.drawable.profile_icon_04_selected_profession;
			case 4:
				return R.drawable.profile_icon_05_selected_marital;
			case 5:
				return R.drawable.profile_icon_06_selected_children;
			case 6:
				return R.drawable.profile_icon_07_selected_income;
			case 7:
				return R.drawable.profile_icon_08_selected_sex;
			case 8:
				return R.drawable.profile_icon_09_selected_sport;
			case 9:
				return R.drawable.profile_icon_10_selected_weight;
			case 10:
				return R.drawable.profile_icon_12_selected_politics;
			case 11:
				return R.drawable.profile_icon_11_selected_state;
			}
		} else {
			switch (nAttr) {
			case 0:
				return 0;
			case 1:
				return R.drawable.profile_icon_02_age;
			case 2:
				return R.drawable.profile_icon_03_country;
			case 3:
				return R.drawable.profile_icon_04_profession;
			case 4:
				return R.drawable.profile_icon_05_marital;
			case 5:
				return R.drawable.profile_icon_06_children;
			case 6:
				return R.drawable.profile_icon_07_income;
			case 7:
				return R.drawable.profile_icon_08_sex;
			case 8:
				return R.drawable.profile_icon_09_sport;
			case 9:
				return R.drawable.profile_icon_10_weight;
			case 10:
				return R.drawable.profile_icon_12_politics;
			case 11:
				return R.drawable.profile_icon_11_state;
			}
		}
		
		return 0;
	}
    
    /**
     * Returns true when the attribute's "IsMandatory" is non-zero. A missing field reads as 0, and
     * a null list, an out-of-range index or a null entry all give false.
     */
    public static boolean GetAttrMandatory(int nAttr) {
    	boolean bRes = false;

    	if (MyApplication.mArrAttributes != null) {
			if (nAttr >= MyApplication.mArrAttributes.size())
				bRes = false;
			else {
				JSONObject rec = MyApplication.mArrAttributes.get(nAttr);
				if (rec != null) {
					int value = Utils.GetIntFromDict(rec, "IsMandatory");
					bRes = value != 0;
				}
			}
		}
    	
    	return bRes;
    }
    
    /**
     * Reads the selection index that UpdateUserProfilePrefs stored for attribute 2 and tests it
     * against 0, the first value in that attribute's list. The unset value -1 gives false.
     */
    public static boolean IsUserFromUSA(Context ctx) {
        int val = Prefs.getIntPref(ctx, "profileVal2", -1);
        return (val == 0);
    }

    /**
     * Maps positions 0..9 to the ten molecule icons. Any other index returns 0, so
     * ResIdFromCatCode also gives 0 for an item past the tenth.
     */
    public static int ResIdFromInex(int index) {
  		switch (index) {
		case 0:
			return R.drawable.molecule_icon_01;
		case 1:
			return R.drawable.molecule_icon_02;
		case 2:
			return R.drawable.molecule_icon_03;
		case 3:
			return R.drawable.molecule_icon_04;
		case 4:
			return R.drawable.molecule_icon_05;
		case 5:
			return R.drawable.molecule_icon_06;
		case 6:
			return R.drawable.molecule_icon_07;
		case 7:
			return R.drawable.molecule_icon_08;
		case 8:
			return R.drawable.molecule_icon_09;
		case 9:
			return R.drawable.molecule_icon_10;
		}
		
		return 0;
  	}
  
    /**
     * Reads the "color" text of molecule item cat as "r||g||b" and packs it into opaque ARGB.
     * Example: "12||34||56" gives 0xFF0C2238. An index past the end returns 0xFFFF0000. A null
     * list, empty text or a count of parts other than three returns 0, which is fully transparent.
     */
    public static int ColorForCategory(int cat) {
        int res = 0;
        
        if (MyApplication.mArrMoleculeItems != null) {
	        if (cat < MyApplication.mArrMoleculeItems.size()) {
	            JSONObject rec = MyApplication.mArrMoleculeItems.get(cat);
	            if (rec != null) {
	                String color = Utils.GetStringFromDict(rec, "color");
	                if (color.length() > 0) {
	                	ArrayList<String> parts = Utils.MySplit(color, "||");
	                    if (parts.size() == 3) {
	                    	// Integer.valueOf also accepts values stored as "12.0", because
	                    	// MySplit has already removed the trailing ".0".
	                    	int r = Integer.valueOf(parts.get(0));
	                        int g = Integer.valueOf(parts.get(1));
	                        int b = Integer.valueOf(parts.get(2));
	                        res = 0xFF000000 + r*65536 + g*256 + b;
	                    }
	                }
	            }
	        } else
	            res = 0xFFFF0000;
        }
        
        return res;
    }

    /**
     * Finds the molecule item whose lower-case "code" equals catCode and returns the icon for that
     * item's position in the list, not for the code itself. No match gives 0.
     */
    public static int ResIdFromCatCode(int catCode) {
    	if (MyApplication.mArrMoleculeItems != null) {
			int tot = MyApplication.mArrMoleculeItems.size();
			for (int i=0 ; i<tot ; i++) {
				JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
				if (rec != null) {
					int Code = Utils.GetIntFromDictWithDef(rec, "code", -1);
					if (Code == catCode)
						return ResIdFromInex(i);
				}
			}
    	}
		
		return 0;
	}
    
    /**
     * Looks up the colour in two steps: the sub-category code gives the parent category code
     * through mArrCategories, then that code gives the colour from mArrMoleculeItems.
     */
    public static int ColorForSubCategoryByCode(int SubCatCode) {
        int CatCode = GetParentCodeFromSubCatCode(SubCatCode);
        return ColorForCategoryByCode(CatCode);
    }

    /**
     * Uses the same two-step lookup as ColorForSubCategoryByCode, but ends with the parent
     * category's icon.
     */
    public static int ResIdFromSubCatCode(int SubCatCode) {
    	int CatCode = GetParentCodeFromSubCatCode(SubCatCode);
    	return ResIdFromCatCode(CatCode);
	}
    
    /**
     * Searches each category's "SubCategories" for a matching "Code" and returns that category's
     * own "Code". An input of -1 gives -1. A code found nowhere gives 0, and a matching category
     * that has no "Code" field gives -1.
     */
    public static int GetParentCodeFromSubCatCode(int SubCatCode) {
        if (SubCatCode == -1)
            return -1;
        
    	if (MyApplication.mArrCategories != null) {
    		int tot = MyApplication.mArrCategories.size();
    		for (int i=0 ; i<tot ; i++) {
    			JSONObject catRec = MyApplication.mArrCategories.get(i);
    			if (catRec != null) {
    				int CatCode = Utils.GetIntFromDictWithDef(catRec, "Code", -1);
    				JSONArray arr = Utils.GetArrayFromDict(catRec, "SubCategories");
    				if (arr != null) {
    					int joj = arr.length();
    					for (int j=0 ; j<joj ; j++) {
    						try {
    							JSONObject subCatRec = arr.getJSONObject(j);
								if (subCatRec != null) {
									int subCatCode = Utils.GetIntFromDictWithDef(subCatRec, "Code", -1);
									if (subCatCode == SubCatCode)
										return CatCode; 
								}
							} catch (JSONException e) {
							}
    					}
    				}
    			}
    		}
    	}
        
        return 0;
    }
    
    /**
     * Decodes "r||g||b" the same way as ColorForCategory, but picks the item by its "code" rather
     * than its position. It stops at the first matching item with a well-formed colour and
     * otherwise returns 0.
     */
    public static int ColorForCategoryByCode(int CatCode) {
        int res = 0;
    	if (MyApplication.mArrMoleculeItems != null) {
    		int tot = MyApplication.mArrMoleculeItems.size();
    		for (int i=0 ; i<tot ; i++) {
    			JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
    			if (rec != null) {
    				int Code = Utils.GetIntFromDictWithDef(rec, "code", -1);
                    if (Code == CatCode) {
                        String color = Utils.GetStringFromDict(rec, "color");
                        if (color.length() > 0) {
                        	ArrayList<String> parts = Utils.MySplit(color, "||");
                            if (parts.size() == 3) {
                            	int r = Integer.valueOf(parts.get(0));
                                int g = Integer.valueOf(parts.get(1));
                                int b = Integer.valueOf(parts.get(2));
                                res = 0xFF000000 + r*65536 + g*256 + b;
                                break;
                            }
                        }
                    }
    			}
    		}
        }
               
        return res;
    }
    
    /**
     * Maps the scores 1..10 onto five phrases, two scores each: 1 and 2 give "not happy", and 9
     * and 10 give "very happy". 0 and anything outside 1..10 give "".
     */
    public static String GetHappyDescriptor(int index) {
    	String trg = "";
    	switch (index) {
        	case 0:
        		break;
        	case 1:
        		trg = "not happy";
        		break;
        	case 2:
        		trg = "not happy";
        		break;
        	case 3:
        		trg = "not so happy";
        		break;
        	case 4:
        		trg = "not so happy";
        		break;
        	case 5:
        		trg = "fine";
        		break;
        	case 6:
        		trg = "fine";
        		break;
        	case 7:
        		trg = "happy";
        		break;
        	case 8:
        		trg = "happy";
        		break;
        	case 9:
        		trg = "very happy";
        		break;
        	case 10:
        		trg = "very happy";
        		break;
    	}
    	
    	return trg;
    }
    
    /**
     * Splits on the literal delimiter, not a regex, and removes a trailing ".0" from each piece. A
     * trailing delimiter adds no empty last piece, a leading one gives an empty first piece, and
     * an empty str gives an empty list. Example: "3.0||abc||" gives ["3", "abc"]. The first match
     * gives "3.0", cut to "3", and offset moves to 5. The second gives "abc", and offset reaches
     * 10, which ends the loop.
     */
    public static ArrayList<String> MySplit(String str, String delim) {
    	ArrayList<String> parts = new ArrayList<String>();
    	int offset = 0;
    	int length = str.length();
    	
    	while (offset < length) {
        	// indexOf runs on the remaining substring, so index counts from offset. It has to be
        	// added to offset both when cutting out the piece and when moving forward.
        	int index = str.substring(offset).indexOf(delim);
        	if (index != -1) {
        		String tmp = str.substring(offset, offset+index);
        		if (tmp.endsWith(".0"))
        			tmp = tmp.substring(0, tmp.length()-2);
        		
        		parts.add(tmp);
        		offset += index + delim.length();
        	} else {
        		String tmp = str.substring(offset);
        		if (tmp.endsWith(".0"))
        			tmp = tmp.substring(0, tmp.length()-2);

        		parts.add(tmp);
        		offset = length;
        	}
    	}
    	
    	return parts;
    }
    
    /**
     * Uri.encode writes spaces as %20, and swapping those for "+" gives form-style encoding, so "a
     * b" becomes "a+b". Uri.encode already turns a literal "+" into %2B, so the two cannot be
     * confused.
     */
    public static String urlEncodeParam(String str) {
    	return Uri.encode(str).replace("%20", "+");
    }

    /**
     * In all the Show* helpers, parent must be an Activity because of the cast. Each popup's
     * result comes back to that activity's onActivityResult with the request code given here.
     */
    public static void ShowWelcome(Context parent, String command, int commandCode) {
    	Intent myIntent = new Intent(parent, PopupWelcome.class);
		((Activity)parent).startActivityForResult(myIntent, commandCode);
    }
    
	/**
	 * Opens the molecule popup with msg as its title and onTop set to false. The result arrives
	 * with request code ret.
	 */
	public static void ShowMolecule(Context parent, String msg, int ret) {
    	Intent myIntent = new Intent(parent, PopupMolecule.class);
    	myIntent.putExtra("title", msg);
    	myIntent.putExtra("onTop", false);
		((Activity)parent).startActivityForResult(myIntent, ret);
    }
	
	/**
	 * Passes the category code under the generic "auxInt" extra and the button label under
	 * "buttonText".
	 */
	public static void ShowSlider(Context parent, String title, String text, String text11, String okButtonTitle, String catName, int catCode, int ret) {
    	Intent myIntent = new Intent(parent, PopupSlider.class);
    	myIntent.putExtra("title", title);
    	myIntent.putExtra("text", text);
    	myIntent.putExtra("text11", text11);
    	myIntent.putExtra("buttonText", okButtonTitle);
    	myIntent.putExtra("catName", catName);
    	myIntent.putExtra("auxInt", catCode);
		((Activity)parent).startActivityForResult(myIntent, ret);
    }
	
	/**
	 * ShowAlert and ShowAlert1 differ only in the "onTop" extra: false here and true in
	 * ShowAlert1.
	 */
	public static void ShowAlert(Context parent, String title, String msg, String okButtonTitle, int ret) {
    	Intent myIntent = new Intent(parent, PopupMessage.class);
    	myIntent.putExtra("title", title);
    	myIntent.putExtra("text", msg);
    	myIntent.putExtra("onTop", false);
    	myIntent.putExtra("buttonText", okButtonTitle);
		((Activity)parent).startActivityForResult(myIntent, ret);
    }
	
	public static void ShowAlert1(Context parent, String title, String msg, String okButtonTitle, int ret) {
    	Intent myIntent = new Intent(parent, PopupMessage.class);
    	myIntent.putExtra("title", title);
    	myIntent.putExtra("text", msg);
    	myIntent.putExtra("onTop", true);
    	myIntent.putExtra("buttonText", okButtonTitle);
		((Activity)parent).startActivityForResult(myIntent, ret);
    }
	
	/**
	 * Sends the request code again as "auxInt", so the popup receives the same number its answer
	 * will come back under.
	 */
	public static void ShowQuestion(Context parent, String title, String msg, int ret) {
    	Intent myIntent = new Intent(parent, PopupQuestion.class);
    	myIntent.putExtra("title", title);
    	myIntent.putExtra("text", msg);
    	myIntent.putExtra("auxInt", ret);
		((Activity)parent).startActivityForResult(myIntent, ret);
    }
		
	/**
	 * Passes entries as a Serializable ArrayList extra under "options".
	 */
	public static void ShowMenu(Context parent, String title, ArrayList<String> entries, int ret) {
    	Intent myIntent = new Intent(parent, PopupMenu.class);
    	myIntent.putExtra("title", title);
    	myIntent.putExtra("options", entries);
		((Activity)parent).startActivityForResult(myIntent, ret);
    }
	
	/**
	 * Passes buttonTitle1 as the "placeholder" extra and buttonTitle2 as "defVal". type is the
	 * keyboard input type, and auxInt is passed on under "auxInt".
	 */
	public static void ShowGetText(Context parent, String title, String text, String buttonTitle1, String buttonTitle2, int maxLength, int type, int auxInt, int ret) {
    	Intent myIntent = new Intent(parent, PopupGetText.class);
    	myIntent.putExtra("title", title);
    	myIntent.putExtra("text", text);
    	myIntent.putExtra("placeholder", buttonTitle1);
    	myIntent.putExtra("defVal", buttonTitle2);
    	myIntent.putExtra("maxLength", maxLength);
    	myIntent.putExtra("kbdType", type);
       	myIntent.putExtra("auxInt", auxInt);
      	((Activity)parent).startActivityForResult(myIntent, ret);
    }
	
	/**
	 * Numeric variant of ShowGetText: it asks for a number keyboard, allows at most two
	 * characters, passes min and max bounds, and fixes auxInt to
	 * PopupGetText.GET_TEXT_FOR_NUMERIC_PARAMETER.
	 */
	public static void ShowGetInt(Context parent, String title, String text, String buttonTitle1, String buttonTitle2, int min, int max, int ret) {
    	Intent myIntent = new Intent(parent, PopupGetText.class);
    	myIntent.putExtra("title", title);
    	myIntent.putExtra("text", text);
    	myIntent.putExtra("placeholder", buttonTitle1);
    	myIntent.putExtra("defVal", buttonTitle2);
    	myIntent.putExtra("minVal", min);
    	myIntent.putExtra("maxVal", max);
    	myIntent.putExtra("maxLength", 2);
    	myIntent.putExtra("kbdType", InputType.TYPE_CLASS_NUMBER);
       	myIntent.putExtra("auxInt", PopupGetText.GET_TEXT_FOR_NUMERIC_PARAMETER);
      	((Activity)parent).startActivityForResult(myIntent, ret);
    }
	
	/**
	 * Sends the user name and the category's name, type and code as extras.
	 */
	public static void ShowAddCompanionOnView(Context parent, String userName, String catName, String catType, int catCode, int ret) {
    	Intent myIntent = new Intent(parent, PopupAddCompanion.class);
    	myIntent.putExtra("userName", userName);
    	myIntent.putExtra("catName", catName);
       	myIntent.putExtra("catType", catType);
       	myIntent.putExtra("catCode", catCode);
      	((Activity)parent).startActivityForResult(myIntent, ret);
    }
	
	/**
	 * Takes epoch seconds, not milliseconds, which is why it multiplies by 1000. It formats as
	 * "dd/MM/yy" in the default time zone.
	 */
	public static String ConvertLongDateToDisplayableString(long time) {
    	Date date = new Date(time*1000);
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    	String dateString = dateFormat.format(date);
    	return dateString;
    }
	
	/**
	 * "hh" is the 12-hour clock with no AM/PM marker, so 13:05:00 and 01:05:00 both print
	 * "01:05:00". The input is epoch seconds.
	 */
	public static String ConvertLongDateToDisplayableHourString(long time) {
    	Date date = new Date(time*1000);
    	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
    	String dateString = dateFormat.format(date);
    	return dateString;
    }

	/**
	 * Same as ConvertLongDateToDisplayableHourString, but without seconds.
	 */
	public static String ConvertLongDateToDisplayableHourStringNoSecs(long time) {
    	Date date = new Date(time*1000);
    	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm");
    	String dateString = dateFormat.format(date);
    	return dateString;
    }

	/**
	 * Formats a duration in seconds as zero-padded HH:MM:SS. Example: 3725 gives 1 hour, (3725 %
	 * 3600) / 60 = 2 minutes and 5 seconds, so "01:02:05". Hours do not wrap, so 100 hours prints
	 * as "100".
	 */
	public static String ConvertLongSecondsToDisplayableString(long time) {
    	long secs = time % 60;
    	long mins = (time % 3600) / 60;
    	long hour = time / 3600;
    	
    	String szSecs, szMins, szHour;
    	
    	if (secs < 10)
    		szSecs = String.format("0%d", secs);
    	else
    		szSecs = String.format("%d", secs);

    	if (mins < 10)
    		szMins = String.format("0%d", mins);
    	else
    		szMins = String.format("%d", mins);

    	if (hour < 10)
    		szHour = String.format("0%d", hour);
    	else
    		szHour = String.format("%d", hour);

    	return String.format("%s:%s:%s", szHour, szMins, szSecs);
    }

	/**
	 * Unwraps text that starts with "json" and wraps its payload in parentheses, keeping what lies
	 * between the first "(" and the last ")". For example, "json(abc)" gives "abc". Any other text
	 * is returned unchanged.
	 */
	public static String ExtractJsonString(String src) {
		 int start = src.indexOf("(");
		 int end = src.lastIndexOf(")");
		 if (src.startsWith("json") && start != -1 && end != -1)
			 src = src.substring(start+1, end);
		  
		 return src;
     }
     	
	/**
	 * The Get*From* accessors never throw. A null container, a missing key or a wrong type gives
	 * null for objects and arrays and a fixed default for plain values.
	 */
	public static JSONObject GetDictFromDict(JSONObject rec, String field) {
    	JSONObject trg = null;
    	if (rec != null) {
    		try {
    			trg = rec.getJSONObject(field);
    		} catch (JSONException e) {
    		}
    	}
    	
    	return trg;
    }

	/**
	 * An index past the end is checked first and gives null without calling getJSONObject.
	 */
	public static JSONObject GetDictFromArray(JSONArray rec, int index) {
    	JSONObject trg = null;
    	if (rec != null && index < rec.length()) {
    		try {
    			trg = rec.getJSONObject(index);
    		} catch (JSONException e) {
    		}
    	}
    	
    	return trg;
    }

	public static JSONArray GetArrayFromDict(JSONObject rec, String field) {
    	JSONArray trg = null;
    	if (rec != null) {
    		try {
    			trg = rec.getJSONArray(field);
    		} catch (JSONException e) {
    		}
    	}
    	
    	return trg;
    }

	/**
	 * Never returns null. A missing field gives "", and so does a value whose text is "null" in
	 * any case, which includes JSON null. getString turns numbers and booleans into their text, so
	 * 5 becomes "5".
	 */
	public static String GetStringFromDict(JSONObject rec, String field) {
		String res = "";
		if (rec != null) {
			try {
				res = rec.getString(field);
				if (res.equalsIgnoreCase("null"))
					res = ""; 
			} catch (JSONException e) {
			}
		}
		
		return res;
	}
	
	/**
	 * Returns 0 for a null record or a missing or non-numeric field. getInt also accepts numeric
	 * strings and drops fractions, so "7" gives 7 and 2.9 gives 2.
	 */
	public static int GetIntFromDict(JSONObject rec, String field) {
		int res = 0;
		if (rec != null) {
			try {
				res = rec.getInt(field);
			} catch (JSONException e) {
			}
		}
		
		return res;
	}

	/**
	 * Returns defVal when the field is missing or not numeric. Callers therefore pass a sentinel
	 * such as -1 that real data cannot hold.
	 */
	public static int GetIntFromDictWithDef(JSONObject rec, String field, int defVal) {
		if (rec != null) {
			try {
				defVal = rec.getInt(field);
			} catch (JSONException e) {
			}
		}
		
		return defVal;
	}

	/**
	 * Returns 0 for a null record or a missing or non-numeric field. getLong converts numeric
	 * strings and drops fractions, as getInt does.
	 */
	public static long GetLongFromDict(JSONObject rec, String field) {
		long res = 0;
		if (rec != null) {
			try {
				res = rec.getLong(field);
			} catch (JSONException e) {
			}
		}
		
		return res;
	}
	
	/**
	 * The default here is -1, not 0. The field is read first as text through GetStringFromDict,
	 * which also covers numbers, and parsed with Float.valueOf. The Number cast is only tried when
	 * that text is empty. Non-numeric text leaves -1.
	 */
	public static float GetFloatFromDict(JSONObject rec, String field) {
		float res = -1;
		if (rec != null) {
			String szRes = Utils.GetStringFromDict(rec, field);
			if (szRes.length() > 0) {
				try {
					res = Float.valueOf(szRes);
				} catch(NumberFormatException nfe) {
				}
			} else {
				try {
					Number val1 = (Number) rec.get(field);
					res = val1.floatValue();
				} catch (JSONException e) {
				} catch (ClassCastException e) {
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Returns 0 for a null record or a missing or non-numeric field.
	 */
	public static double GetDoubleFromDict(JSONObject rec, String field) {
		double res = 0;
		if (rec != null) {
			try {
				res = rec.getDouble(field);
			} catch (JSONException e) {
			}
		}
		
		return res;
	}
	
	/**
	 * Returns false for a null record or a missing field. getBoolean also accepts the strings
	 * "true" and "false".
	 */
	public static boolean GetBooleanFromDict(JSONObject rec, String field) {
		boolean res = false;
		if (rec != null) {
			try {
				res = rec.getBoolean(field);
			} catch (JSONException e) {
			}
		}
		
		return res;
	}
	
	/**
	 * Unlike the other accessors, this one throws JSONException when the name is missing. Text
	 * values must be plain integers: "12" gives 12, while "12.5" throws NumberFormatException.
	 * Numbers go through GetIntFromDict, and a null dict returns 0.
	 */
	public static int GetNumberWithName(String name, JSONObject dict) throws JSONException {
		int res = 0;
		if (dict != null) {
			Object val = dict.get(name);
			if (val instanceof String) {
				String szVal = dict.getString(name);
				if (szVal != null)
					res = Integer.valueOf(szVal);
			} else
				res = Utils.GetIntFromDict(dict, name);
		}
		
		return res;
	}
	
	/**
	 * Returns a uniform value in 0..tot-1. A tot of 0 returns 0 instead of letting Random.nextInt
	 * throw; a negative tot still throws IllegalArgumentException.
	 */
	public static int arc4random_uniform(int tot) {
		if (tot == 0)
			return 0;
		
		Random r = new Random();
		int imageIndex = r.nextInt(tot);
		return imageIndex;
	}
	
	/**
	 * Stores a reparsed copy of User as MyApplication.mUserDict; it is null when User is null or
	 * fails to reparse. The copy is saved to the "mUserDict" file, and the profileVal preferences
	 * are then rebuilt from it. This order matters, because UpdateUserProfilePrefs reads
	 * MyApplication.mUserDict.
	 */
	public static void UpdateUserDict(Context parent, JSONObject User) {
		if (User != null) {
			try {
				MyApplication.mUserDict = new JSONObject(User.toString());
			} catch (JSONException e) {
				MyApplication.mUserDict = null;
			}
		} else 
			MyApplication.mUserDict = null;
		
		Utils.SaveDict(parent, MyApplication.mUserDict, "mUserDict");
		
		try {
			Utils.UpdateUserProfilePrefs(parent);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * First sets profileVal0 through profileVal11 to -1, so any attribute not matched below stays
	 * unset rather than keeping an old value. Then, for each user attribute, it stores the index
	 * of the matching entry in that attribute's value list. Example: key "Age" at attribute index
	 * 1, with a value matching entry 3, stores profileVal1 = 3. If MyApplication.mArrAttributes is
	 * not loaded, every value stays -1.
	 */
	public static void UpdateUserProfilePrefs(Context parent) throws JSONException {
		for (int i=0 ; i<12 ; i++) {
			String prefKey = String.format("profileVal%d", i);
			Prefs.setIntPref(parent, prefKey, -1);
		}
		
		if (MyApplication.mUserDict != null && MyApplication.mArrAttributes != null) {
			JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
			if (UserAttributes != null) {
				int tot = UserAttributes.length();
				for (int i=0 ; i<tot ; i++) {
					JSONObject rec = UserAttributes.getJSONObject(i);
					String AttributeKey = Utils.GetStringFromDict(rec, "AttributeKey");
					String AttributeValue = Utils.GetStringFromDict(rec, "AttributeValue");
					if (AttributeKey != null && AttributeValue != null) {
						// An unknown key maps to index 0 through GetAttrIndex, so its value is
						// looked up in attribute 0's list.
						int nAttr = Utils.GetAttrIndex(AttributeKey);
						String prefKey = String.format("profileVal%d", nAttr);
						
						JSONArray Values = Utils.GetAttrValues(nAttr);
						if (Values != null) {
							int joj = Values.length();
							for (int j=0 ; j<joj ; j++) {
								String Value = Utils.GetStringFromDict(Values.getJSONObject(j), "Value");
								if (Value.equalsIgnoreCase(AttributeValue)) {
									Prefs.setIntPref(parent, prefKey, j);
									break;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Saves the first account name that looks like an email address to the "email" preference,
	 * preferring accounts whose type contains "google". With no such account, the preference is
	 * left unchanged.
	 */
	public static void GetUserEmail(Context context) {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
		    if (emailPattern.matcher(account.name).matches() && account.type.indexOf("google") != -1) {
		        String possibleEmail = account.name; 
		        Main.MyLog('v', "dbg: ### user email: " + possibleEmail);
		        Prefs.setStringPref(context, "email", possibleEmail);
		        return;
		    }
		}
		
		for (Account account : accounts) {
		    if (emailPattern.matcher(account.name).matches()) {
		        String possibleEmail = account.name; 
		        Main.MyLog('i', "dbg: ### user email: " + possibleEmail);
		        Main.MyLog('i', "dbg: ### account: " + account.type);
		        Prefs.setStringPref(context, "email", possibleEmail);
		        return;
		    }
		}
	}
	
	/**
	 * A connected active network counts as online; otherwise the method falls back to the Wi-Fi
	 * check.
	 */
	public static boolean IsInternetConnected(Context ctx) {
	    ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = connec.getActiveNetworkInfo();
	    if (ni != null && ni.isConnected())
	    	return true;
	    
	    return IsWiFiConnected(ctx);
	}
	
	/**
	 * Requires Wi-Fi to be on, a non-empty SSID and a supplicant state of COMPLETED, meaning
	 * association and authentication have finished.
	 */
	public static boolean IsWiFiConnected(Context ctx) {
		boolean bRes = false;
		
		WifiManager g_wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (g_wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = g_wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				if (ssid != null && ssid.length() > 0 && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
					bRes = true;
			}
		}
		
		return bRes;
	}
	
	/**
	 * An index past the end of MyApplication.mArrInvitations returns false before the record is
	 * checked.
	 */
	public static boolean ValidateInvitationAtIndex(int index) {
		if (index >= MyApplication.mArrInvitations.size())
			return false;
		
		JSONObject rec = MyApplication.mArrInvitations.get(index);
		return ValidateInvitationRec(rec);
	}
	
	/**
	 * A record is valid when its "Code" is not -1 and its nickname is not blank after trimming. A
	 * missing "Code" reads as -1.
	 */
	public static boolean ValidateInvitationRec(JSONObject rec) {
		if (rec == null)
			return false;
		
		int Code = Utils.GetIntFromDictWithDef(rec, "Code", -1);
		if (Code == -1)
			return false;
		
		String NickName = Utils.TrimText(Utils.GetStringFromDict(rec, "UserNickName"));
		if (NickName.length() == 0)
			return false;
		
		return true;
	}
	
	/**
	 * Accepts 4 to 13 characters inclusive; the content itself is not checked.
	 */
	public static boolean validateNickname(String candidate) {
		if (candidate == null)
			return false;
	
		if (candidate.length() <= 3 || candidate.length() > 13)
			return false;
			
		return true;
	}
	
	/**
	 * Only integers pass, since Integer.valueOf rejects a decimal point. The comma is turned into
	 * a dot first, so "1,5" becomes "1.5" and is rejected too. "42" and "-3" pass.
	 */
	public static boolean validateIsNumeric(String txt) {
		if (txt == null || txt.length() == 0)
			return false;
		try {
		  int d = Integer.valueOf(txt.replace(',', '.'));
		} catch(NumberFormatException nfe) {
		  return false;
		}
		return true;
	}
	
	/**
	 * NO_WRAP keeps the result on one line. Null data gives "".
	 */
	public static String encodeBytesTobase64(byte[] data) {
        return data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : "";
	}
	
	/**
	 * Joins a fixed prefix and the current UTC time in "yyyy-MM-dd HH:mm:ss" form, Base64-encodes
	 * the UTF-8 bytes and rotates the text left by 25 characters. The 15-character prefix and
	 * 19-character time make 34 bytes, which encode to 48 characters, so the cut at 25 stays in
	 * range. The result changes every second.
	 */
	public static String CalcOpenSessionKey() {
		String utcFormatted = GetCurrentTime();
		String s = String.format("Talvara-Mobile-%s", utcFormatted);
		try {
			String sq = encodeBytesTobase64(s.getBytes("UTF-8"));
			String sq1 = sq.substring(25) + sq.substring(0, 25);
			return sq1;
			
		} catch (UnsupportedEncodingException e) {
		}
		
		return "";
	}
	
	/**
	 * Formats the current time in UTC, using the same pattern that String2Date and
	 * GetNSDateFromString parse.
	 */
	public static String GetCurrentTime() {
		Date now = new Date();
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df2.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateText = df2.format(now);
		
		return dateText;
	}
	
	/**
	 * Uses the same pattern and default-zone parsing as String2Date, and returns null on bad
	 * input.
	 */
	public static Date GetNSDateFromString(String szTime) {
		Date res = null;
		
		try {
			res = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(szTime);
		} catch (ParseException e) {
		}
		
		return res;
	}

	 public static boolean ValidateEmail(String txt) {
		if (txt == null || txt.length() == 0)
			return false;
		String[] parts1 = txt.split("@");
		if (parts1.length < 2)
			return false;
		
		if (parts1[1].indexOf(".") == -1)
			return false;
		
		return true;
	}

	 public static String ValidateWebLink(String txt) {
		if (txt == null || txt.length() == 0)
			return null;
		
		String res;
		if (!txt.startsWith("http://") && !txt.startsWith("https://")) {
			if (!txt.startsWith("www.")) {
				res = "http://www."+txt;
			} else
				res = "http://"+txt;
		} else
			res = txt;
		
		int idx1 = res.indexOf(".");
		if (idx1 == -1)
			res = null;
		else {
			int idx2 = res.substring(idx1+1).indexOf(".");
			if (idx2 == -1)
				res = null;
		}
		 
		return res;
	}
	
	/**
	 * Requires at least 4 characters; there is no other rule.
	 */
	public static boolean ValidatePassword(String txt) {
		if (txt == null || txt.length() == 0)
			return false;
		
		if (txt.length() < 4)
			return false;
		
		return true;
	}
	
	/**
	 * Rejects null, empty and whitespace-only names.
	 */
	public static boolean ValidateName(String txt) {
		if (txt == null || txt.length() == 0)
			return false;
		
		txt = txt.trim();
		if (txt.length() == 0)
			return false;
		
		return true;
	}

	/**
	 * Returns "?" when the package lookup fails.
	 */
	public static String getVersionNumber(Context context) {
		String version = "?";
		try {
			PackageInfo packagInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packagInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}

	/**
	 * Returns the device's Settings.Secure.ANDROID_ID followed by the "debugUserSuffix4"
	 * preference, the same suffix used in the cache file names. Changing that suffix therefore
	 * changes the reported id as well.
	 */
	public static String GetDeviceUDID(Context parent) {
		String udid = "";
		if (udid.length() > 0)
			return udid + Prefs.getStringPref(parent, "debugUserSuffix4", "-User-1");
		
	    final String android_id = Settings.Secure.getString(parent.getContentResolver(), Settings.Secure.ANDROID_ID);
	    udid = android_id;
	    udid += Prefs.getStringPref(parent, "debugUserSuffix4", "-User-1");
	    
		return udid;
	}
	
	public static boolean hasSDCard() {
  		return Environment.getExternalStorageState().equals(
  				Environment.MEDIA_MOUNTED);
  	}

  	public static String getSDCardPath() {
  		File path = Environment.getExternalStorageDirectory();

  		return path.getAbsolutePath();
  	}
  	
  	/**
  	 * When external storage is mounted, returns a fixed app folder under its root, creating the
  	 * folder when absent. Otherwise it falls back to the system data directory.
  	 */
  	public static File getSavePath() {
		File path = null;
		if (hasSDCard()) { // 是否有SD卡
			path = new File(getSDCardPath() + "/talvara/");
			path.mkdir();
		} else {
			path = Environment.getDataDirectory();
		}

		return path;
	}
  	
  	/**
  	 * Opens SendDeviceLogByEmail with "calledFor" set to "Rate us".
  	 */
  	public static void SendEmailFromRateUs(Context parent) {
		Intent myIntent = new Intent(parent, SendDeviceLogByEmail.class);
		myIntent.putExtra("calledFor", "Rate us");
		parent.startActivity(myIntent);
  	}
  	
  	/**
  	 * Tries the Play Store market: link first, then the web page for the same listing. A toast
  	 * appears only when neither can be opened.
  	 */
  	public static void OpenRateUsInPlayStore(Context ctx) {
  		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.talvara.android"));
        if (!MyStartActivity(ctx, intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.talvara.android"));
            if (!MyStartActivity(ctx, intent)) {
                Toast.makeText(ctx, "Could not open Google Play Store, please install the Play app.", Toast.LENGTH_SHORT).show();
            }
        }
	}
  	
	/**
	 * Returns false instead of crashing when no activity can handle the intent.
	 */
	private static boolean MyStartActivity(Context ctx, Intent aIntent) {
	    boolean bRes = false;
		try {
	        ctx.startActivity(aIntent);
	        bRes = true;
	    } catch (ActivityNotFoundException e) {
	    }

	    return bRes;
	}
	
  	/**
  	 * Builds an HTML body: each non-empty part is followed by two <br> breaks, then comes a footer
  	 * with the app name, two store links and a sign-off.
  	 */
  	public static String BodyForGmail(Context ctx, String prefix, String category, String posting) {
		String body = "";
		
		if (prefix != null && prefix.length() > 0)
			body = body + prefix + "<br><br>";

		if (category != null && category.length() > 0)
			body = body + category + "<br><br>";
		
		if (posting != null && posting.length() > 0)
			body = body + posting + "<br><br>";

		return String.format("%sGet %s: <a href=\"%s\">iOS</a> | <a href=\"%s\">Android</a><BR><BR>Sent via @Talvara\u2122",
				body, ctx.getString(R.string.app_name), "http://apple.co/1MLAp3b", "http://bit.ly/1OOqnnY");
  	}

  	/**
  	 * Uses the same layout as BodyForGmail but with uppercase <BR> and each link on its own line.
  	 * HandleShareReally passes the result through Html.fromHtml.
  	 */
  	public static String BodyForEmail(Context ctx, String prefix, String category, String posting) {
		String body = "";
		
		if (prefix != null && prefix.length() > 0)
			body = body + prefix + "<BR><BR>";

		if (category != null && category.length() > 0)
			body = body + category + "<BR><BR>";
		
		if (posting != null && posting.length() > 0)
			body = body + posting + "<BR><BR>";

		return String.format("%sGet %s for iPhone:<BR>%s<BR><BR>and for Android:<BR>%s",
				body, ctx.getString(R.string.app_name), "http://apple.co/1MLAp3b", "http://bit.ly/1OOqnnY");
  	}
  	
  	/**
  	 * Builds the text from category only, with one trailing colon removed, placed between a fixed
  	 * opener and the two links.
  	 */
  	public static String BodyForTwitter(Context ctx, String prefix, String category, String posting) {
		String body = "Look @Talvara:\n\n";

		if (category != null && category.length() > 0) {
			if (category.endsWith(":")) {
				int len = category.length();
				body = body + category.substring(0, len-1) + "\n\n";
			} else
				body = body + category + "\n\n";
		}

		return String.format("%siOS: %s\nAndroid: %s",
				body, "http://apple.co/1MLAp3b", "http://bit.ly/1OOqnnY");
  	}

  	/**
  	 * A plain-text variant that separates the parts and footer lines with CRLF pairs.
  	 */
  	public static String BodyForMMS(Context ctx, String prefix, String category, String posting) {
		String body = "";
		
		if (prefix != null && prefix.length() > 0)
			body = body + prefix + "\r\n\r\n";

		if (category != null && category.length() > 0)
			body = body + category + "\r\n\r\n";
		
		if (posting != null && posting.length() > 0)
			body = body + posting + "\r\n\r\n";

		return String.format("%sGet %s for iPhone:\r\n%s\r\n\r\nand for Android:\r\n%s",
				body, ctx.getString(R.string.app_name), "http://apple.co/1MLAp3b", "http://bit.ly/1OOqnnY");
  	}
  	
  	/**
  	 * Same plain-text layout as BodyForMMS, with an extra sign-off line at the end.
  	 */
  	public static String BodyForFacebook(Context ctx, String prefix, String category, String posting) {
		String body = "";
		
		if (prefix != null && prefix.length() > 0)
			body = body + prefix + "\r\n\r\n";

		if (category != null && category.length() > 0)
			body = body + category + "\r\n\r\n";
		
		if (posting != null && posting.length() > 0)
			body = body + posting + "\r\n\r\n";

		return String.format("%sGet %s for iPhone:\r\n%s\r\n\r\nand for Android:\r\n%s\r\n\r\nvia @Talvara\u2122",
				body, ctx.getString(R.string.app_name), "http://apple.co/1MLAp3b", "http://bit.ly/1OOqnnY");
  	}

  	/**
  	 * Same as BodyForMMS, ending with a single CRLF.
  	 */
  	public static String BodyForWhatsApp(Context ctx, String prefix, String category, String posting) {
		String body = "";
		
		if (prefix != null && prefix.length() > 0)
			body = body + prefix + "\r\n\r\n";

		if (category != null && category.length() > 0)
			body = body + category + "\r\n\r\n";
		
		if (posting != null && posting.length() > 0)
			body = body + posting + "\r\n\r\n";

		return String.format("%sGet %s for iPhone:\r\n%s\r\n\r\nand for Android:\r\n%s\r\n",
				body, ctx.getString(R.string.app_name), "http://apple.co/1MLAp3b", "http://bit.ly/1OOqnnY");
  	}
  	
  	/**
  	 * Opens a share chooser whose main entry is a mail intent carrying the HTML body. It adds one
  	 * tailored intent for each recognised app found among all handlers of plain-text ACTION_SEND.
  	 * The text parts are passed unchanged to each Body helper.
  	 */
  	public static void HandleShareReally(Context parent, String subject, String prefix, String category, String posting) {
		Resources resources = parent.getResources();

		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Utils.BodyForEmail(parent, prefix, category, posting)));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.setType("message/rfc822");

		PackageManager pm = parent.getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);         
		sendIntent.setType("text/plain");


		Intent openInChooser = Intent.createChooser(emailIntent, resources.getString(R.string.share));

		// queryIntentActivities lists every matching activity, and one app can expose several.
		// arrPackages keeps only the first activity of each package, comparing names ignoring
		// case.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
		ArrayList<String> arrPackages = new ArrayList<String>();
		for (int i = 0; i < resInfo.size(); i++) {
			// Extract the package name
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;

			int j, joj;
			for (j=0, joj = arrPackages.size() ; j<joj ; j++) {
				String tpackageName = arrPackages.get(j);
				if (packageName.equalsIgnoreCase(tpackageName))
					break;
			}
			if (j < joj)
				Main.MyLog('e', "dbg: ### DUPLICATE " + packageName);
			else {
				Main.MyLog('e', "dbg: ### " + packageName);
				arrPackages.add(packageName);

				// A package whose name contains "android.email" gets the main mail intent pinned
				// to it instead of a tailored entry.
				if(packageName.contains("android.email")) {
					emailIntent.setPackage(packageName);
				} else {
					boolean bAdd = false;
					// Create the Intent from scratch
					Intent intent5 = new Intent();
					intent5.setComponent(new ComponentName(packageName, ri.activityInfo.name));
					intent5.setAction(Intent.ACTION_SEND);
					intent5.setType("text/plain");

					if(packageName.contains("twitter")) {
						intent5.putExtra(Intent.EXTRA_TEXT, Utils.BodyForTwitter(parent, prefix, category, posting));
						bAdd = true;
					}
					if(packageName.contains("facebook")) {
						intent5.putExtra(Intent.EXTRA_TEXT, Utils.BodyForFacebook(parent, prefix, category, posting));
						bAdd = true;
					}
					if(packageName.contains("mms")) {
						intent5.putExtra(Intent.EXTRA_TEXT, Utils.BodyForMMS(parent, prefix, category, posting));
						bAdd = true;
					}
					if(packageName.contains("whatsapp")) {
						intent5.putExtra(Intent.EXTRA_TEXT, Utils.BodyForWhatsApp(parent, prefix, category, posting));
						bAdd = true;
					}
					// This branch sets mail-style extras but does not set bAdd. The intent is
					// added only if an earlier check in this pass has already set it.
					if(packageName.contains("android.gm")) {
						intent5.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Utils.BodyForEmail(parent, prefix, category, posting)));
						intent5.putExtra(Intent.EXTRA_SUBJECT, subject);
						intent5.setType("message/rfc822");
					}
					if (bAdd)
						intentList.add(new LabeledIntent(intent5, packageName, ri.loadLabel(pm), ri.icon));
				}
			}
		}

		// convert intentList to array
		LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
		// EXTRA_INITIAL_INTENTS shows the tailored entries in the chooser alongside the handlers
		// of the mail intent.
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		parent.startActivity(openInChooser);
  	}
  	
  	public static void HandleShareTwoTexts(Context parent, String category, String posting) {
		// A wrapper with a fixed subject and opener; category and posting are passed straight
		// through.
		HandleShareReally(parent, "New post on Talvara\u2122", "Look at what I found on Talvara\u2122:", category, posting);
  	}

	public static void HandleSharePrefixAndText(Context parent, String prefix, String posting) {
		// The prefix is used as the prefix, and posting fills the category slot with no separate
		// posting. BodyForTwitter, which reads only the category, therefore still shows it.
		HandleShareReally(parent, "Look at what I found on Talvara\u2122:", prefix, posting, null);
  	}

	public static void HandleSharePrefixAndTwoTexts(Context parent, String prefix, String category, String posting) {
		HandleShareReally(parent, "Look at what I found on Talvara\u2122:", prefix, category, posting);
  	}

	/**
	 * Appends a companion record only when none exists yet for the same user and target. what
	 * decides the target: if it contains "Page", what1 is stored as pageCode; otherwise, if it
	 * contains "SubCategory", as subCategoryCode; otherwise as categoryCode. The other two codes
	 * are 0. New records get status 2, and the list is saved to "mArrCompanions" at once.
	 */
	public static void AddCompanionStatusForUser(Context parent, int userCode, String userName, String what, int what1, String categoryName, int rating, float totRating) {
	    if (Utils.GetIndexOfCompanionForUser(userCode, what, what1) == -1) {
	        int categoryCode = 0, subCategoryCode = 0, pageCode = 0;

	        if (what.contains("Page"))
	            pageCode = what1;
	        else if (what.contains("SubCategory"))
	            subCategoryCode = what1;
	        else
	        	categoryCode = what1;

	        JSONObject tmp = new JSONObject();

	        try {
	            tmp.put("categoryCode", categoryCode);
	            tmp.put("subCategoryCode", subCategoryCode);
	            tmp.put("pageCode", pageCode);
	            tmp.put("userCode", userCode);

	            tmp.put("userName", userName);

	            tmp.put("categoryName", categoryName);
	            tmp.put("categoryRating", rating);
	            tmp.put("totRating", totRating);

	            tmp.put("status", 2);
	        } catch (JSONException e) {
			}

	        MyApplication.mArrCompanions.add(tmp);
	        Utils.SaveArray(parent, MyApplication.mArrCompanions, "mArrCompanions");
	    }
	}

	/**
	 * Removes the first matching record and saves the list; if nothing matches, nothing changes.
	 */
	public static void DelCompanionStatusForUser(Context parent, int userCode, String what2, int what1) {
	    int index = GetIndexOfCompanionForUser(userCode, what2, what1);
	    if (index != -1) {
	    	MyApplication.mArrCompanions.remove(index);
	    	Utils.SaveArray(parent, MyApplication.mArrCompanions, "mArrCompanions");
	    }
	}

	/**
	 * Returns the status of the matching record, read from a reparsed copy. It gives 0 when there
	 * is no match or the status field is missing.
	 */
	public static int GetCompanionStatusForUser(int userCode, String what2, int what1) {
	    int index = GetIndexOfCompanionForUser(userCode, what2, what1);
	    if (index != -1) {
	        try {
	            JSONObject companion = new JSONObject(MyApplication.mArrCompanions.get(index).toString());
	            if (companion != null) {
	                int status = Utils.GetIntFromDict(companion, "status");
	                return status;
	            }
	        } catch (JSONException e) {
			}
	    }
	    return 0;
	}

	/**
	 * Finds the first record with the same userCode whose code field equals what1. The field is
	 * chosen from what2 by the same rule as AddCompanionStatusForUser: "Page", then "SubCategory",
	 * then category. Returns -1 when there is no match or the list is null.
	 */
	public static int GetIndexOfCompanionForUser(int userCode, String what2, int what1) {
	    if (MyApplication.mArrCompanions != null) {
	        int tot = MyApplication.mArrCompanions.size();
	        for (int i = 0; i < tot; i++) {
	            JSONObject companion = MyApplication.mArrCompanions.get(i);
	            
	            if (companion != null) {
	                int _userCode = Utils.GetIntFromDict(companion, "userCode");
	                if (_userCode == userCode) {
	                    if (what2.contains("Page")) {

	                        int code = Utils.GetIntFromDict(companion, "pageCode");
	                        if (code == what1)
	                            return i;

	                    } else if (what2.contains("SubCategory")) {

	                        int code = Utils.GetIntFromDict(companion, "subCategoryCode");
	                        if (code == what1)
	                            return i;

	                    } else {

	                        int code = Utils.GetIntFromDict(companion, "categoryCode");
	                        if (code == what1)
	                            return i;
	                    }
	                }
	            }
	        }
	    }
	    return -1;
	}

	/**
	 * Collects every user's record for one target, using the same what2 rule. The returned list
	 * holds the stored objects themselves, so changing them also changes
	 * MyApplication.mArrCompanions.
	 */
	public static ArrayList<JSONObject> GetCompanionGroupForCatType(String what2, int what1) {
		ArrayList<JSONObject> array = new ArrayList<JSONObject>();
		if (MyApplication.mArrCompanions != null) {
	        int tot = MyApplication.mArrCompanions.size();
	        for (int i = 0; i < tot; i++) {
	            JSONObject companion = MyApplication.mArrCompanions.get(i);
	            
	            if (companion != null) {
	                
	                if (what2.contains("Page")) {

	                    int code = Utils.GetIntFromDict(companion, "pageCode");
	                    if (code == what1)
	                    	array.add(companion);

	                } else if (what2.contains("SubCategory")) {

	                    int code = Utils.GetIntFromDict(companion, "subCategoryCode");
	                    if (code == what1)
	                    	array.add(companion);

	                } else {

	                    int code = Utils.GetIntFromDict(companion, "categoryCode");
	                    if (code == what1)
	                    	array.add(companion);
	                }
	            }
	        }
	    }
	    
	    return array;
	}
	
	/**
	 * Groups companion records by their (categoryCode, subCategoryCode, pageCode) triple, in order
	 * of first appearance. Each group keeps the category name of its first record and an
	 * "arrCompanions" array with one entry per record. totRating is read as an int, so a stored
	 * 3.7 becomes 3. A JSONException stops the grouping and returns the groups built so far.
	 */
	public static ArrayList<JSONObject> GetCompanionGroups() {
		ArrayList<JSONObject> array = new ArrayList<JSONObject>();
		try {
			if (MyApplication.mArrCompanions != null) {
		        int tot = MyApplication.mArrCompanions.size();
		        for (int i = 0; i < tot; i++) {
		            JSONObject companion = MyApplication.mArrCompanions.get(i);
		            
		            if (companion != null) {
		            	int categoryCode = Utils.GetIntFromDict(companion, "categoryCode");
		            	int subCategoryCode = Utils.GetIntFromDict(companion, "subCategoryCode");
		            	int pageCode = Utils.GetIntFromDict(companion, "pageCode");
		            	int userCode = Utils.GetIntFromDict(companion, "userCode");
		            	String userName = Utils.GetStringFromDict(companion, "userName");
		            	int categoryRating = Utils.GetIntFromDict(companion, "categoryRating");
		            	int totRating = Utils.GetIntFromDict(companion, "totRating");
		            	int status = Utils.GetIntFromDict(companion, "status");
		            	String categoryName = Utils.GetStringFromDict(companion, "categoryName");
		            	
		            	int joj = array.size();
		            	int j;
		            	for (j = 0 ; j<joj ; j++) {
		            		JSONObject trec = array.get(j);
		            		int tcategoryCode = Utils.GetIntFromDict(trec, "categoryCode");
			            	int tsubCategoryCode = Utils.GetIntFromDict(trec, "subCategoryCode");
			            	int tpageCode = Utils.GetIntFromDict(trec, "pageCode");
			            		
			            	if (categoryCode == tcategoryCode && subCategoryCode == tsubCategoryCode && pageCode == tpageCode) {
			            		JSONArray arrCompanions = trec.getJSONArray("arrCompanions");
			            		JSONObject newCompanion = new JSONObject();
			            		newCompanion.put("userCode", userCode);
			            		newCompanion.put("userName", userName);
			            		newCompanion.put("categoryRating", categoryRating);
			            		newCompanion.put("totRating", totRating);
			            		newCompanion.put("status", status);
			            		arrCompanions.put(newCompanion);
			            		
			            		trec.put("arrCompanions", arrCompanions);
			            		break;
			            	}
		            	}
		            	
		            	// j equal to joj means the loop found no group with this triple, so a new
		            	// group is started.
		            	if (j == joj) {
		            		JSONObject newRec = new JSONObject();
		            		newRec.put("categoryCode", categoryCode);
		            		newRec.put("subCategoryCode", subCategoryCode);
		            		newRec.put("pageCode", pageCode);
		            		newRec.put("categoryName", categoryName);
		            		JSONArray arrCompanions = new JSONArray();
		            		JSONObject newCompanion = new JSONObject();
		            		newCompanion.put("userCode", userCode);
		            		newCompanion.put("userName", userName);
		            		newCompanion.put("categoryRating", categoryRating);
		            		newCompanion.put("totRating", totRating);
		            		newCompanion.put("status", status);
		            		arrCompanions.put(newCompanion);
		            		newRec.put("arrCompanions", arrCompanions);
		            		array.add(newRec);
		            	}
		            }
		        }
		    }
		} catch (JSONException e) {
		}
	    
		Main.MyLog('e', "dbg: Companion: " + array);
	    return array;
	}

	/**
	 * Unlike ValidateInvitationRec, this checks only the trimmed nickname, so it accepts a record
	 * without a "Code".
	 */
	public static boolean ValidateInvitation(JSONObject rec) {
		if (rec == null)
			return false;
		
		String NickName = Utils.TrimText(Utils.GetStringFromDict(rec, "UserNickName"));
		if (NickName.length() == 0)
			return false;
		
		return true;
	}

	/**
	 * Turns "TargetAttributes" text such as "Gender = Male || Country = France" into "Male, from
	 * France". The text is split into pairs on " || ", and each pair into key and value on " = ".
	 * Values are shortened except for country and gender, and a piece that does not split into
	 * exactly two parts is skipped.
	 */
	public static String CalcDisplayProfileForGroup(JSONObject rec) {
		String trg = "";

		String field = Utils.GetStringFromDict(rec, "TargetAttributes");
		ArrayList<String> parts = Utils.MySplit(field, " || ");
		int tot = parts.size();
		for (int i=0 ; i<tot ; i++) {
			ArrayList<String> segs = Utils.MySplit(parts.get(i), " = ");
			if (segs.size() == 2) {
				String attrKey = segs.get(0);
				String attrVal = segs.get(1);
				
				if (trg.length() > 0)
					trg = trg + ", ";
				
				String add = Utils.GetShortNameExceptForCountryFor(attrVal , attrKey);
				if (attrKey.equalsIgnoreCase("Country"))
					add = "from " + add;
				trg = trg + add;
			}
		}

    	return trg;
    }

	/**
	 * statPrefill is passed as the "autoStartLogin" extra, and which is used as the request code.
	 */
	public static void ShowFacebookSharePopup(Context parent, int which, boolean statPrefill) {
		Intent myIntent = new Intent(parent, PopupFacebookShare.class);
		myIntent.putExtra("autoStartLogin", statPrefill);
		((Activity)parent).startActivityForResult(myIntent, which);
	}

	/**
	 * Counts user actions toward showing the share popup at most once per session, and never after
	 * the user has shared. The counter is capped at the threshold, a preference that defaults to
	 * 8. When the threshold is reached and which is not -1, it marks the session, raises the
	 * stored threshold to 12 for later sessions and schedules the popup. It returns true only in
	 * that case.
	 */
	public static boolean IncreaseActionsCounterForFacebookShare(final Context parent, final int which) {
	    boolean bStartingPopup = false;

	    if (Prefs.getBooleanPref(parent, "kPref_User_Shared_On_FacebookA", false) == true || MyApplication._mFacebookShareDisplayedOnThisSession)
	        return false;

	    int nNumberOfActionsToTriggerFacebookShare = Prefs.getIntPref(parent, "kPref_NumberOfActionsToTriggerFacebookShareA", 8);

	    int max = nNumberOfActionsToTriggerFacebookShare;
	    if (MyApplication._mActionsCounterForFacebookShare < max)
	    	MyApplication._mActionsCounterForFacebookShare++;
	    
	    Main.MyLog('e', String.format("dbg: ### ACTIONS COUNTER = %d ###", MyApplication._mActionsCounterForFacebookShare));
	    
	    // The counter stays at the threshold once it gets there. So a call with which -1 only
	    // logs, and the next call with a real request code shows the popup straight away.
	    int max1 = nNumberOfActionsToTriggerFacebookShare;
	    if (MyApplication._mActionsCounterForFacebookShare >= max1) {
	        // pop the sharing screen
	        if (which == -1)
                Main.MyLog('e', "dbg: ### ACTIONS COUNT REACHED, but cant pop now ###");
            else {
            	Main.MyLog('e', "dbg: ### ACTIONS COUNT REACHED, popping... ###");
                MyApplication._mFacebookShareDisplayedOnThisSession = true;

                Prefs.setIntPref(parent, "kPref_NumberOfActionsToTriggerFacebookShareA", 12);    // next time we will throw popup only after 12 actions

                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, normally the main thread. The 200 ms delay lets the current work
                // on that thread finish before the popup starts.
                Handler popupFacebookShareHandler = new Handler();
                popupFacebookShareHandler.postDelayed(new Runnable() {
                	@Override
                    public void run() {
                		Utils.ShowFacebookSharePopup(parent, which, false);
                    }
                }, 200);

                bStartingPopup = true;
            }
	    }

	    return bStartingPopup;
	}
}
