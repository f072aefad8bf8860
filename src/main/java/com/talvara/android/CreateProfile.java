/*
 * Runs the profile-creation screen: the user picks a gender and up to nine other attribute values,
 * each kept as an integer preference under profileVal0 to profileVal9, and the start-chat button
 * registers the user with the server. Picking a non-gender attribute opens ProfileList for a
 * result, and SetSelection stores the pick and redraws that row. Requests run through the inner
 * HttpTask, whose instances the activity keeps in mHttpTasks, and each finished task routes its
 * JSON to an Ok or Error method chosen by its command. A successful registration queues background
 * queries for invitations, chats, the molecule and possibly the push token, and when the last of
 * those leaves the list the app moves on to Main. While the rotating indicator is on, bActIndIsOn
 * blocks profile edits and the start-chat button.
 */
package com.talvara.android;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateProfile extends MyActivity
{
	// Edit profile
	private static final int APP_REQUEST_DO_NOTHING = 0;
	/**
	 * Request code for ProfileList; onActivityResult acts only on results that come back with this
	 * code.
	 */
	private static final int APP_REQUEST_PROFILE_LIST = 1;

	/**
	 * Both screen locks are created in onCreate, passed to TurnScreenLocksOnOff with true in
	 * onResume and false in onPause, and released and set to null in onDestroy.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;
	private ImageView _imgGenderStar;
	private Button _btnMale, _btnFemale;
	private FontableButton _btnStartChat;
	private RelativeLayout _mViewActInd = null; // activity indicator
	/**
	 * Mirrors whether the rotating indicator is showing; while true, gender taps, attribute picks
	 * and start chat are ignored, and TurnRotatingIndicatorOnOff acts only when asked for the
	 * other state.
	 */
	private boolean bActIndIsOn = false;
	
	// Http engine
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
	/**
	 * Next task ID, starting at 1 and incremented by StartHttpTask; onPostExecute finds its own
	 * entry in mHttpTasks by this ID, so IDs must stay distinct. mHttpTasks holds every task in
	 * flight: callers add the task StartHttpTask returns, and it leaves the list in onPostExecute
	 * or CancelAllHttpTasks.
	 */
	public int mTasksCounter = 1;

	/**
	 * Runs one request off the UI thread and, back on the UI thread, parses the reply and
	 * dispatches it by mCommand to the activity's Ok or Error methods before removing itself from
	 * mHttpTasks. StartHttpTask sets every field before calling execute.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String>
	{
		public String	mBaseUrl;
		public String	mCommand;
		public boolean	bUsePostHttp;
		public String	mParams;
		public int		mTaskID;
		/**
		 * Set by CancelAllHttpTasks so that a task whose reply still arrives does nothing in
		 * onPostExecute.
		 */
		public boolean	bCanceled;
		public Context	mCtx;
		@Override
		protected String doInBackground(String... params)
		{
			// Returns the raw reply, or on any exception a string starting with the 12-character
			// marker "** Error ** " that onPostExecute looks for; the params argument is not read,
			// the request is built from the fields.
			String message = null;
			try {
				String tmpParams;
				String cmd = mCommand;
				// The query string is appended only when there are parameters, e.g. a base ending
				// in "/Users/", plus "GetUserMolecule", plus "?responseType=json&..." .
				if (mParams.length() > 0)
					tmpParams = mBaseUrl + cmd + "?" + mParams;
				else
					tmpParams = mBaseUrl + cmd;
				// Log only the command, the parameters carry the session id and tokens
				String logUrl = mBaseUrl + cmd;
				// The base URL is the server URL followed by a slash and a path, so this logs only
				// the part after the slash, e.g. "Users/CreateNewuser".
				Main.MyLog('d', "dbg: ***>>> " + logUrl.substring(1 + Main.GetServerURL(mCtx).length()) + "...");
				// StartHttpTask chooses POST only for commands beginning with "UpdateUser"; none
				// of the commands sent by this class do, so each request here goes by GET.
				if (bUsePostHttp)
					message = HttpHelper.httpPost(tmpParams, mCommand);
				else
					message = HttpHelper.httpGet(tmpParams, mCommand);
			}
			catch (Exception e) {
				message = "** Error ** " + e.getLocalizedMessage();
				Main.MyLog('e', "dbg: >>>*** Failed1: " + message);
			}
			return message;
		}
		@Override
		protected void onPostExecute(String _httpResult)
		{
			// If cancelled, then no more
			if (bCanceled)
				return;
			
			String httpResult = _httpResult;
			// Set only by HandleGoodResult and read only when this task empties mHttpTasks and its
			// command is not one of the post-registration queries.
			boolean bDontTurnActIndOff = false;
			
			// The do-while(false) lets each outcome break straight to the removal step below,
			// which runs whether the reply was good, bad or null; a null reply skips all handling.
			do {
				if (httpResult != null) {
					// HTTP Error
					if (httpResult.startsWith("** Error ** ")) {
						// Drops the 12-character "** Error ** " marker, leaving the exception
						// message for the per-command handler.
						String error = httpResult.substring(12);
						HandleError(error);
						break;
					}

					// Analyze the result
					try {
						// Utils.ExtractJsonString picks the JSON text out of the reply before
						// parsing; a parse failure lands in the JSONException handler below.
						String newStr = Utils.ExtractJsonString(httpResult);
						JSONObject myDict = new JSONObject(newStr);
						if (myDict != null) {
							// First, read the Error part - if exists and not empty - it's an error message!
							JSONObject error = Utils.GetDictFromDict(myDict, "Error");
							// An Error object with an empty ErrorMessage counts as neither error
							// nor success: the loop ends without calling HandleGoodResult or
							// HandleError.
							if (error != null) {
								String errorMessage =  Utils.GetStringFromDict(error, "ErrorMessage");
								if (errorMessage.length() > 0) {
									int errorCode = Utils.GetIntFromDict(error, "ErrorCode");
									Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", errorMessage, errorCode));
									HandleError(errorMessage);
									break;
								}
							}
							else {
								// Check if we have ExtraResponseItems, which may contain HappinessRating
								JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
								// Ratings are read only from replies without an Error object. A
								// SimulateUserMolecule reply sets mSimulatedHappinessRating; any
								// other command sets mHappinessRating and also writes it into the
								// cached user dictionary under HappinessRate and saves that
								// dictionary.
								if (ExtraResponseItems != null) {
									if (ExtraResponseItems.length() > 0) {
										int tot = ExtraResponseItems.length();
										for (int i = 0 ; i < tot ; i++) {
											JSONObject rec = ExtraResponseItems.getJSONObject(i);
											String key = Utils.GetStringFromDict(rec, "Key");
											if (key.equalsIgnoreCase("HapinessRating")) {
												if( mCommand.equalsIgnoreCase("SimulateUserMolecule"))
												{
													MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
												}
												else
												{
													MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");
													if (MyApplication.mUserDict != null) {
														MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
														Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");
													}
												}											
											}
										}
									}
								}
								// HandleGoodResult runs after the rating update, so the
								// per-command handlers already see the new rating.
								bDontTurnActIndOff = HandleGoodResult(myDict);
								break;
							}
						}
					}
					catch (JSONException e) {
						// Unparseable JSON goes to the error handler; the task is still removed
						// below.
						HandleError(e.getLocalizedMessage());
						break;
					}
				}
			} while (false);
			
			// Remove me from stack
			int tot = mHttpTasks.size();
			// Removal goes by ID, and the loop stops at the first match, so the index shift caused
			// by remove never affects the scan.
			for (int i = 0 ; i < tot ; i++) {
				if( mHttpTasks.get(i).mTaskID == mTaskID)
				{
					if( mHttpTasks.remove(i) != null )
					{
						// Only the task that empties the list decides the indicator. A
						// post-registration command here means the whole batch is done and the
						// screen moves on; any other command turns the indicator off unless
						// HandleGoodResult returned true.
						if (mHttpTasks.size() == 0) {
							// We have no more http tasks. We can turn off the activity indicator
							Main.MyLog('i', "dbg: no more tasks !");
							// For example, after registration queues FindRelevantPostsListForMe,
							// FindMyPosts and GetUserMolecule, whichever of these, or a
							// FindPostsByCodes started from them, finishes last calls
							// GotoInvitationsScreen, even if its own reply was an error.
							if( mCommand.equalsIgnoreCase("GetUserMolecule") || mCommand.equalsIgnoreCase("FindMyPosts") || mCommand.equalsIgnoreCase("FindRelevantPostsListForMe") || mCommand.equalsIgnoreCase("FindPostsByCodes") || mCommand.equalsIgnoreCase("FindPostByCode") || mCommand.equalsIgnoreCase("UpdatePushNotificationsDeviceToken"))
							{
								// Background queries after registration are done, go to the invitations screen
								TurnRotatingIndicatorOnOff(false);
								GotoInvitationsScreen();
							}
							else
							{
								if (!bDontTurnActIndOff)
									TurnRotatingIndicatorOnOff(false);
							}
						}
					}
					break;
				}
			}
		}
		
		/**
		 * Turns the indicator off at once, even with other tasks still pending, then passes the
		 * message to the Error method for mCommand; a command with no handler of its own shows an
		 * alert instead.
		 */
		private void HandleError(String error)
		{
			TurnRotatingIndicatorOnOff(false);
			if (mCommand.equalsIgnoreCase("CreateNewuser")) {
				SendCreateNewUserToServerError(error);
			}
			else if (mCommand.equalsIgnoreCase("GetUserMolecule")) {
				QueryMyMoleculeError(error);
			}
			else if (mCommand.equalsIgnoreCase("FindMyPosts")) {
				QueryChatsError(error);
			}
			else if (mCommand.equalsIgnoreCase("FindRelevantPostsListForMe")) {
				QueryInvitationsError(error);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsByCodes")) {
				QueryInvitationsByCodesError(error);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode")) {
				QueryInvitationDetailsError(error);
			}		
			else if (mCommand.equalsIgnoreCase("UpdatePushNotificationsDeviceToken")) {
				ServerSendPushTokenError(error);				
			}		
			else {
				ShowAlert(error);
			}
		}
		/**
		 * Passes the Data part of the reply to the Ok method for mCommand. CreateNewuser and
		 * FindPostByCode expect Data as an object, the list queries expect an array, and
		 * UpdatePushNotificationsDeviceToken reads no Data; a missing Data goes to HandleError as
		 * "no data".
		 */
		private boolean HandleGoodResult(JSONObject myDict)
		{
			boolean bPreventActIndOff = false;
			if (mCommand.equalsIgnoreCase("CreateNewuser")) {
				JSONObject dict = Utils.GetDictFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					SendCreateNewUserToServerOk(dict, mCommand);
					// SendCreateNewUserToServerOk has already added its queries to mHttpTasks
					// while this task is still listed, so this returns true when anything else is
					// pending, e.g. this task plus three queries gives a size of 4.
					bPreventActIndOff = mHttpTasks.size() > 1;
				}
			}
			else if (mCommand.equalsIgnoreCase("GetUserMolecule")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryMyMoleculeOk(dict, mCommand);					
				}
			}
			else if (mCommand.equalsIgnoreCase("FindMyPosts")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryChatsOk(dict, mCommand);					
				}
			}
			else if (mCommand.equalsIgnoreCase("FindRelevantPostsListForMe")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryInvitationsOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("FindPostsByCodes")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryInvitationsByCodesOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode")) {
				JSONObject dict = Utils.GetDictFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				}
				else {
					QueryInvitationDetailsOk(dict, mCommand);
				}
			}
			else if (mCommand.equalsIgnoreCase("UpdatePushNotificationsDeviceToken")) {
				ServerSendPushTokenOk(null, mCommand);
			}						
			return bPreventActIndOff;
		}
	}
	
	/**
	 * Since Activity.RESULT_CANCELED is also 0, a cancelled pick matches APP_REQUEST_DO_NOTHING
	 * and changes nothing; missing index or selection extras default to 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// check for which case we received onActivityResult
		switch (requestCode) {
			// Edit Profile
			case APP_REQUEST_PROFILE_LIST:
				if (resultCode != APP_REQUEST_DO_NOTHING && data != null) {
					int index = data.getIntExtra("index", 0);
					int selection = data.getIntExtra("selection", 0);
					SetSelection(selection, index);
				}
				break;

			default:
				break;
		}
	}
	/**
	 * Stores the chosen value index under profileVal<index>, redraws that row and rechecks start
	 * chat; picks that arrive while the indicator is on are dropped. Only the age and country rows
	 * have a mandatory star, so the others pass 0 as the star ID, and an index outside 1 to 9 is
	 * stored but redraws no row.
	 */
	private void SetSelection(int selection, int index)
	{
		Main.MyLog('i',String.format("dbg: ### selected %d for item %d ###", selection, index));
		
		// Update selection - only if not in middle of contact server
		if (!bActIndIsOn) {
			String keyName = String.format("profileVal%1$d", index);
			Prefs.setIntPref(this, keyName, selection);
			switch(index) {
			case 1:
				UpdateProperty(1, R.id.imgAgeBk, R.id.imgAgeIcon, R.id.lblAge, R.id.imgAgeStar);
				break;
			case 2:
				UpdateProperty(2, R.id.imgCountryBk, R.id.imgCountryIcon, R.id.lblCountry, R.id.imgCountryStar);
				break;
			case 3:
				UpdateProperty(3, R.id.imgProfessionBk, R.id.imgProfessionIcon, R.id.lblProfession, 0);
				break;
			case 4:
				UpdateProperty(4, R.id.imgMaritalStatusBk, R.id.imgMaritalStatusIcon, R.id.lblMaritalStatus, 0);
				break;
			case 5:
				UpdateProperty(5, R.id.imgChildrenBk, R.id.imgChildrenIcon, R.id.lblChildren, 0);
				break;
			case 6:
				UpdateProperty(6, R.id.imgNetIncomeBk, R.id.imgNetIncomeIcon, R.id.lblNetIncome, 0);
				break;
			case 7:
				UpdateProperty(7, R.id.imgSexBk, R.id.imgSexIcon, R.id.lblSex, 0);
				break;
			case 8:
				UpdateProperty(8, R.id.imgSportBk, R.id.imgSportIcon, R.id.lblSport, 0);
				break;
			case 9:
				UpdateProperty(9, R.id.imgWeightBk, R.id.imgWeightIcon, R.id.lblWeight, 0);
				break;
			}
			// Check if we can enable 'start chat' button
			UpdateStartChatButton();
		}
	}
	/**
	 * Gender lives in profileVal0: 0 is male, 1 is female, and -1, the read default, means unset.
	 */
	private void btnMalePressed()
	{
		if (!bActIndIsOn) {
			Prefs.setIntPref(this, "profileVal0", 0);
			UpdateGenderProperty();
			UpdateStartChatButton();
		}
	}
	private void btnFemalePressed()
	{
		if (!bActIndIsOn) {
			Prefs.setIntPref(this, "profileVal0", 1);
			UpdateGenderProperty();
			UpdateStartChatButton();
		}
	}
	/**
	 * Opens ProfileList with the attribute's name and its value list serialized to a string; the
	 * chosen value comes back through onActivityResult together with the same index.
	 */
	private void HandleItemPressed(int _index)
	{
		Main.PlayButtonClick(this);
		Intent myIntent = new Intent(this, ProfileList.class);
		myIntent.putExtra("calledFrom", "CreateProfile");
		myIntent.putExtra("title", Utils.GetAttrName(_index));
		myIntent.putExtra("array", Utils.GetAttrValues(_index).toString());
		myIntent.putExtra("defVal", "");
		myIntent.putExtra("index", _index);
		startActivityForResult(myIntent, APP_REQUEST_PROFILE_LIST);
	}
	private void btnStartChatPressed()
	{
		if (!bActIndIsOn) {
			SendCreateNewUserToServer();
		}
	}
	/**
	 * True when every mandatory attribute, gender at index 0 and the others at 1 to 9, has a
	 * stored value other than -1; optional ones may stay unset. E.g. if index 2 is mandatory and
	 * profileVal2 is -1, the loop returns false at i = 2.
	 */
	private boolean CanGotoStartChat()
	{
		boolean bCanGotoChartChat = false;
		do {
			// Check gender
			int val = Prefs.getIntPref(this, "profileVal0", -1);
			if (Utils.GetAttrMandatory(0)) {
				if (val == -1) {
					break;
				}
			}
			for (int i = 1 ; i < 10 ; i++) {
				String keyName = String.format("profileVal%1$d", i);
				val = Prefs.getIntPref(this, keyName, -1);
				if (Utils.GetAttrMandatory(i)) {
					if (val == -1) {
						return false;
					}
				}
			}
			bCanGotoChartChat = true;
		} while (false);
		return bCanGotoChartChat;
	}
	/**
	 * Enables start chat only when CanGotoStartChat holds and dims it to 0.8 alpha otherwise;
	 * setAlpha is an API 11 call, which the NewApi suppression covers.
	 */
	@SuppressLint("NewApi")
	private void UpdateStartChatButton()
	{
		boolean on = CanGotoStartChat();
		_btnStartChat.setEnabled(on);
		_btnStartChat.setAlpha(on ? (float)1.0 : (float)0.8);
	}
	/**
	 * Shows the gender star only while gender is mandatory and unset, and draws the chosen button
	 * blue and the other gray; any value other than 0 or 1 draws both gray.
	 */
	private void UpdateGenderProperty()
    {
		int val = Prefs.getIntPref(this, "profileVal0", -1);
		boolean bMandatory = false;
		
		if (Utils.GetAttrMandatory(0)) {
			if (val == -1) {
				bMandatory = true;
			}
		}
		
		// Show/Hide star
		_imgGenderStar.setVisibility(bMandatory ? View.VISIBLE : View.INVISIBLE);
		switch(val) {
		case 0:
			// Male
			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_blue_iphone5);
			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_gray_iphone5);
			break;
		case 1:
			// Female
			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_gray_iphone5);
			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_blue_iphone5);
			break;
		default:
			// None
			_btnMale.setBackgroundResource(R.drawable.profile_man_icon_gray_iphone5);
			_btnFemale.setBackgroundResource(R.drawable.profile_woman_icon_gray_iphone5);
			break;			
		}
    }
	/**
	 * Redraws one attribute row from profileVal<index>: unset (-1) shows the attribute name, a
	 * gray ring and the unselected icon, while a set value shows that value's name, a blue ring
	 * and the selected icon. The ring and icon views are used without null checks, so both IDs
	 * must exist in the layout.
	 */
	private void UpdateProperty(int index, int imgBackId, int imgForeId, int lblId, int imgStarId)
    {
		String keyName = String.format("profileVal%1$d", index);
		int val = Prefs.getIntPref(this, keyName, -1);
		String name;
		boolean bMandatory = false;
		
		if (Utils.GetAttrMandatory(index)) {
			if (val == -1) {
				bMandatory = true;
			}
		}
		
		// Set the selected name labels
		if (val == -1) {
			// No selection yet
			name = Utils.GetAttrName(index);
		}
		else {
			name = Utils.GetAttrValueName(index, val);
		}
		FontableTextView ftv = (FontableTextView)findViewById(lblId);
		if (ftv != null)
			ftv.setText(name);

		// Do we also display star image?
		if (imgStarId != 0) {
			ImageView iv = (ImageView)findViewById(imgStarId);
			if (iv != null)
				iv.setVisibility(bMandatory ? View.VISIBLE : View.INVISIBLE);
		}
		
		// Set background ring
		ImageView iv = (ImageView)findViewById(imgBackId);
		iv.setBackgroundResource(val == -1 ? R.drawable.profile_icon_circle_gray : R.drawable.profile_icon_circle_blue);
		
		// Set icon
		iv = (ImageView)findViewById(imgForeId);
		int iconId = Utils.GetAttrIcon(index, val != -1);
		iv.setBackgroundResource(iconId);
    }
	private void OpenActIndAnimating()
	{
		OpenActInd(true);
	}
	/**
	 * Starts the inner gray spinner, then shows the container, fading it in over 500 ms when
	 * bAnimating; alpha is set to 1 in both paths, so a container left at alpha 0 by
	 * CloseActInd(false) becomes visible again.
	 */
	@SuppressLint("NewApi")
	private void OpenActInd(boolean bAnimating)
	{
		// Start rotation animation
		ImageView iv = (ImageView) findViewById(R.id.actInd1);
		iv.setImageResource(R.anim.xml_rotate_gray);
		iv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_gray));

		if (bAnimating) {
			_mViewActInd.setVisibility(View.VISIBLE);
			AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
			animation1.setInterpolator(new DecelerateInterpolator());
			animation1.setDuration(500);
			_mViewActInd.startAnimation(animation1);
			_mViewActInd.setAlpha(1.0f);
		}
		else {
			_mViewActInd.setAlpha(1.0f);
			_mViewActInd.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Returns at once when the container is already GONE. The animated path starts a 500 ms
	 * fade-out and marks the view GONE; the immediate path also sets alpha to 0, which OpenActInd
	 * restores.
	 */
	@SuppressLint("NewApi")
	private void CloseActInd(boolean bAnimating)
	{
		if (_mViewActInd.getVisibility() == View.GONE)
			return;
		
		// Hide the indicator container
		if (bAnimating) {
			AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
			animation1.setInterpolator(new AccelerateInterpolator());
			animation1.setDuration(500);
			_mViewActInd.startAnimation(animation1);
			_mViewActInd.setVisibility(View.GONE);
		}
		else {
			_mViewActInd.setAlpha(0.0f);
			_mViewActInd.setVisibility(View.GONE);
		}
	}
	/**
	 * Acts only on a change of state, so the callers that turn it on while it is already on do
	 * nothing. Turning on disables the gender and start-chat buttons, shows the container and
	 * spins the white spinner; turning off enables them, hides the container and clears the
	 * spinner image.
	 */
	private void TurnRotatingIndicatorOnOff(boolean bOn)
	{
		if( bOn != bActIndIsOn ) {
			bActIndIsOn = bOn;

			// Update buttons
			UpdateDisabledButtons(!bOn);
			
			// Start/stop animations
			if (bOn) {
				OpenActIndAnimating();
			}
			else {
				CloseActInd(true);
			}
			ImageView iv = (ImageView) findViewById(R.id.actInd);
			if( bOn ) {
				// Start rotation animation
				iv.setImageResource(R.anim.xml_rotate_white);
				iv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white));
			}
			else {
				// Stop rotation animation
				iv.clearAnimation();
				iv.setImageResource(0);
			}
		}
	}
	/**
	 * Enabling sets start chat to full alpha without consulting CanGotoStartChat; onResume and the
	 * edit handlers call UpdateStartChatButton for that.
	 */
	@SuppressLint("NewApi")
	private void UpdateDisabledButtons(boolean bEnabled)
	{
		_btnMale.setEnabled(bEnabled);
		_btnFemale.setEnabled(bEnabled);
		_btnStartChat.setEnabled(bEnabled);
		_btnStartChat.setAlpha(bEnabled? 1 : 0.8f);
	}
	/**
	 * Each start opens a Flurry analytics session that onStop closes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	    // Start the Flurry session
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() 
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	/**
	 * Wires the back, gender and start-chat buttons and the nine attribute rows, whose listeners
	 * pass indexes 1 to 9 to HandleItemPressed, then takes the screen locks and hides the
	 * indicator; row contents are drawn in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_profile);
		
		// Update current screen
		MyApplication.getInstance().SetNowInScreen(this, "CreateProfile");
		
		// Back button
		ImageButton btn = (ImageButton)findViewById(R.id.btnBack);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Main.PlayButtonClick(CreateProfile.this);
				btnBackPressed();
			}
		});
		// Gender star image
		_imgGenderStar = (ImageView) findViewById(R.id.imgGenderStar);
		// Male button
		_btnMale = (Button)findViewById(R.id.btnMale);
		_btnMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Main.PlayButtonClick(CreateProfile.this);
				btnMalePressed();
			}
		});
		// Female button
		_btnFemale = (Button)findViewById(R.id.btnFemale);
		_btnFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Main.PlayButtonClick(CreateProfile.this);
				btnFemalePressed();
			}
		});
		// Start chat button
		_btnStartChat = (FontableButton)findViewById(R.id.btnStartChat);
		_btnStartChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Main.PlayButtonClick(CreateProfile.this);
				btnStartChatPressed();
			}
		});
		// Add event listeners for profile attributes
		RelativeLayout rel = (RelativeLayout)findViewById(R.id.relAge);
		rel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(1);
			}
		});
		RelativeLayout rel1 = (RelativeLayout)findViewById(R.id.relCountry);
		rel1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(2);
			}
		});
		RelativeLayout rel2 = (RelativeLayout)findViewById(R.id.relProfession);
		rel2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(3);
			}
		});
		RelativeLayout rel3 = (RelativeLayout)findViewById(R.id.relMaritalStatus);
		rel3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(4);
			}
		});
		RelativeLayout rel4 = (RelativeLayout)findViewById(R.id.relChildren);
		rel4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(5);
			}
		});
		RelativeLayout rel5 = (RelativeLayout)findViewById(R.id.relNetIncome);
		rel5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(6);
			}
		});
		RelativeLayout rel6 = (RelativeLayout)findViewById(R.id.relSex);
		rel6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(7);
			}
		});
		RelativeLayout rel7 = (RelativeLayout)findViewById(R.id.relSport);
		rel7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(8);
			}
		});
		RelativeLayout rel8 = (RelativeLayout)findViewById(R.id.relWeight);
		rel8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HandleItemPressed(9);
			}
		});
		
        // Keep screen on
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// Keeps the screen bright and on; released in onPause, taken again in onResume.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG"); 
		mWakeLock.acquire();
		
        // Disable the keyguard while this screen is in front
		KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = km.newKeyguardLock("TAG");
		// Re-enabled in onPause, disabled again in onResume.
		mKeyguardLock.disableKeyguard();
		
		// Activity indicator
		_mViewActInd = (RelativeLayout) findViewById(R.id.relActInd);
		// Runs only after _mViewActInd has been looked up, because CloseActInd reads it.
		CloseActInd(false); // close it immediately
		
	}
	/**
	 * Cancels tasks first so no reply reaches the handlers of a destroyed screen, then re-enables
	 * the keyguard and releases the wake lock if it is held, setting both fields to null.
	 */
	@Override
	protected void onDestroy()
	{
		// Destroy http engine
		CancelAllHttpTasks();
		
		// Restore automatic keyguard
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if (mWakeLock != null)  {
			if (mWakeLock.isHeld())
				mWakeLock.release();	
			mWakeLock = null;
		}
		
		super.onDestroy();
	}
	/**
	 * Redraws gender and all nine rows from preferences each time the screen comes back, which
	 * also picks up a value stored by onActivityResult.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
		
		// Update properties
		UpdateGenderProperty();
		UpdateProperty(1, R.id.imgAgeBk, R.id.imgAgeIcon, R.id.lblAge, R.id.imgAgeStar);
		UpdateProperty(2, R.id.imgCountryBk, R.id.imgCountryIcon, R.id.lblCountry, R.id.imgCountryStar);
		UpdateProperty(3, R.id.imgProfessionBk, R.id.imgProfessionIcon, R.id.lblProfession, 0);
		UpdateProperty(4, R.id.imgMaritalStatusBk, R.id.imgMaritalStatusIcon, R.id.lblMaritalStatus, 0);
		UpdateProperty(5, R.id.imgChildrenBk, R.id.imgChildrenIcon, R.id.lblChildren, 0);
		UpdateProperty(6, R.id.imgNetIncomeBk, R.id.imgNetIncomeIcon, R.id.lblNetIncome, 0);
		UpdateProperty(7, R.id.imgSexBk, R.id.imgSexIcon, R.id.lblSex, 0);
		UpdateProperty(8, R.id.imgSportBk, R.id.imgSportIcon, R.id.lblSport, 0);
		UpdateProperty(9, R.id.imgWeightBk, R.id.imgWeightIcon, R.id.lblWeight, 0);

		// Check if we can enable 'start chat' button
		UpdateStartChatButton();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}
	/**
	 * Opens CompareIndex and finishes this screen; requests still running are cancelled later in
	 * onDestroy.
	 */
	private void btnBackPressed()
	{
		Main.MyLog('e', "dbg: ############################");
		Main.MyLog('e', "dbg: ### GOTO COMPARE INDEX   ###");
		Main.MyLog('e', "dbg: ############################");
		Intent myIntent = new Intent(this, CompareIndex.class);
		startActivity(myIntent);
		this.finish();
	}
	/**
	 * Back goes to CompareIndex and still passes the key on to the superclass; Menu is consumed
	 * and does nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main.PlayButtonClick(this);
	    	btnBackPressed();
	    }
	    else if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    private void ShowAlert(String message)
    {
		Utils.ShowAlert(this, getString(R.string.app_name), message, getString(R.string.done), APP_REQUEST_DO_NOTHING);
    }
	/**
	 * Empties mHttpTasks from the front, flagging each task so a late onPostExecute returns early
	 * and asking AsyncTask to cancel it with interruption allowed.
	 */
	public void CancelAllHttpTasks()
	{
		if (mHttpTasks != null) {
			while (mHttpTasks.size() > 0) {
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);
				mHttpTasks.remove(0);
			}
		}		
	}	
	/**
	 * Returns null without a request when there is no connection, after showing an alert; callers
	 * add non-null tasks to mHttpTasks themselves, which happens before onPostExecute because both
	 * run on the UI thread.
	 */
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog)
	{
		HttpTask tsk = null;
		
		do {
			// Test Internet connect
			if (!Utils.IsInternetConnected(this)) {
				String msg = getString(R.string.no_internet);
				String ok = getString(R.string.done);
				Utils.ShowAlert(this, getString(R.string.app_name), msg, ok, APP_REQUEST_DO_NOTHING);
				break;
			}
			
			tsk = new HttpTask();
			if(tsk != null)
			{
				// Joins every parameter as name=value with '&' in the order JSONObject.names
				// gives, with values inserted as they are, so callers encode them first where
				// needed; e.g. responseType json and UserCode 7 give
				// "responseType=json&UserCode=7", order not fixed.
				String params = "";
				if (jsonParams != null) {
					if (jsonParams.length() > 0) {
						int tot = jsonParams.length();
						JSONArray names = jsonParams.names();
						for (int i = 0 ; i < tot ; i++) {
							try {
								String name = names.getString(i);
								String value = Utils.GetStringFromDict(jsonParams, name);
								if (i == 0) {
									params += String.format("%s=%s", name, value);
								}
								else {
									params += String.format("&%s=%s", name, value);
								}
							}
							catch (JSONException e) {
								continue;
							}
						}
					}
				}

				// Start the engine
				tsk.bCanceled = false;
				if (cmd.startsWith("UpdateUser"))
					tsk.bUsePostHttp = true;
				else
					tsk.bUsePostHttp = false;
				tsk.mBaseUrl = baseUrl;
				tsk.mCommand = cmd;
				tsk.mParams = params;
				tsk.mCtx = this;
				tsk.mTaskID = mTasksCounter;
				mTasksCounter++;
				// The cmd passed to execute is not read; doInBackground builds the URL from the
				// fields set above.
				tsk.execute(new String[]{cmd} );
			}
		}while(false);
		
		return tsk;
	}
	/**
	 * Builds the category ratings string from MyApplication.mArrMoleculeItems: each item's int
	 * preference, stored under its name, is paired with its numeric code and joined by " || ".
	 * Ratings of 0, also the default when unset, are left out, e.g. codes 3 and 5 rated 2 and 4
	 * give "3 = 2 || 5 = 4".
	 */
	private String CompileMolecule()
	{
		String res = "";
		String val, name;
		int value, code;
		
		int tot = MyApplication.mArrMoleculeItems.size();
		for (int i = 0 ; i < tot ; i++) {
			JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
			name = Utils.GetStringFromDict(rec, "name");
			value = Prefs.getIntPref(this, name, 0);
			code = Utils.GetIntFromDict(rec, "code");
			if (value != 0) {
				if (res.length() > 0) {
					val = String.format(" || %d = %d", code, value);
				}
				else {
					val = String.format("%d = %d", code, value);
				}
				res += val;
			}
		}		
		Main.MyLog('v', "dbg: ### Molecule=" + res);
		return res;
	}
	/**
	 * Builds the attribute string with one entry per item of MyApplication.mArrAttributes: a
	 * stored value is an index into that attribute's Values array, whose AttributeKey and Value
	 * form "key = value", joined by " || ". Unset attributes are skipped; an index beyond Values
	 * throws JSONException, and the caller then sends nothing.
	 */
	private String CompileProfile() throws JSONException
	{
		String clause, szVal, szKey;
		String res = "";
		
		int tot = MyApplication.mArrAttributes.size();
		for (int i = 0 ; i < tot ; i++) {
			String keyName = String.format("profileVal%1$d", i);
			int val = Prefs.getIntPref(this, keyName, -1);
			if (val != -1) {
				// Create clause
				JSONArray arr = MyApplication.mArrAttributes.get(i).getJSONArray("Values");
				JSONObject value = arr.getJSONObject(val);
				szVal = value.getString("Value");
				szKey = value.getString("AttributeKey");
				if (res.length() > 0) {
					clause = String.format(" || %s = %s", szKey, szVal);
				}
				else {
					clause = String.format("%s = %s", szKey, szVal);
				}
				res += clause;
			}
		}
		Main.MyLog('v', "dbg: ### Profile=" + res);
		return res;
	}
	/**
	 * Sends the session id, an empty NickName, the URL-encoded profile and molecule strings and
	 * the notification settings to Users/CreateNewuser, turning the indicator on only if the task
	 * started; a JSONException while building parameters returns without a request.
	 */
	private void SendCreateNewUserToServer()
	{
		String cmd;

		// Compile parameters
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("NickName", "");
			// UserAttributes
			String UserAttributes = CompileProfile();
			// CategoriesRating
			String CategoriesRating = CompileMolecule();
			// Snd
			params.put("UserAttributes", Utils.urlEncodeParam(UserAttributes));
			params.put("CategoriesRating", Utils.urlEncodeParam(CategoriesRating));
			// Get notification settings
			boolean bNotif_NewComment = Prefs.getBooleanPref(this, "kPref_Notif_NewComment", true);
			boolean bNotif_NewInvitation = Prefs.getBooleanPref(this, "kPref_Notif_NewInvitation", true);
			// Both settings default to On, e.g. with neither pref stored this gives
			// "Notify_PostsMessages = On || Notify_Invitations = On".
			String UserSettings = String.format("Notify_PostsMessages = %s || Notify_Invitations = %s", bNotif_NewComment ? "On" : "Off", bNotif_NewInvitation ? "On" : "Off");
			cmd = Utils.urlEncodeParam(UserSettings);
			params.put("UserSettings", cmd);
		}
		catch (JSONException e) {
			return;
		}

		// Start the engine
		String baseUrl = Main.GetServerURL(this) + "/Users/";
		HttpTask task = StartHttpTask(baseUrl, "CreateNewuser", params, false);
		if( task != null )
		{
			mHttpTasks.add(task);
			// Turn on activity indicator to signal to the user we are working
			TurnRotatingIndicatorOnOff(true);			
		}		
	}
	private void SendCreateNewUserToServerError(String error)
	{
		Main.MyLog('e', "dbg: ### Send CreateNewUserToServer Error: " + error);
		Utils.ShowAlert(this, getString(R.string.app_name), error, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}
	/**
	 * Marks the user as registered, stores the returned User record and queues the background
	 * queries that GotoInvitationsScreen waits for. Analytics and the cache reset run even when
	 * the reply has no User; then nothing is queued and the indicator goes off once this task is
	 * removed.
	 */
	private void SendCreateNewUserToServerOk(JSONObject msg, String cmd)
	{
		Main.MyLog('e', "dbg: ### Send CreateNewUserToServer Ok");
		
		// Analytics for new registered user
		MyApplication.getInstance().SendAnalyticsEvent(this, "fb_mobile_complete_registration", true, false, false, false);
		MyApplication.getInstance().SendAnalyticsEvent(this, "af_complete_registration", false, true, false, false);
		
		// Reset the cache folder
		Utils.DeleteCache(this);
		
        // Parse the received data
		if( msg != null )
		{
			JSONObject User = Utils.GetDictFromDict(msg, "User");
			if (User != null) {
				Prefs.setBooleanPref(this, "kPref_AlreadyCreatedUser", true); // user is registered
				Utils.UpdateUserDict(this, User);
				
				// Do we also have to send PushToken to server? Only on active session
				if (MyApplication.mSessionId != null && MyApplication.mSessionId.length() > 0) {
					if (MyApplication.mPushToken != null && MyApplication.mPushToken.length() > 0) {
						ServerSendPushToken();
					}
				}
				
				// Just load in background the invitations, my chats and my molecule
				QueryInvitations();
				QueryChats();
				QueryMyMolecule();
			}
		}
	}
	/**
	 * Reads the user Code from MyApplication.mUserDict, so that dictionary must be set before this
	 * is called.
	 */
	private void QueryMyMolecule()
	{
		int UserCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");

		// Compile parameters
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("UserCode", UserCode);
		}
		catch (JSONException e) {
			return;
		}

		// Start the engine
		String baseUrl = Main.GetServerURL(this) + "/Users/";
		HttpTask task = StartHttpTask(baseUrl, "GetUserMolecule", params, false);
		if( task != null )
		{
			mHttpTasks.add(task);
			// Turn on activity indicator to signal to the user we are working
			TurnRotatingIndicatorOnOff(true);			
		}		
	}
	private void QueryMyMoleculeError(String error)
	{
		Main.MyLog('e', "dbg: ### Query MyMolecule Error: " + error);
	}
	/**
	 * Marks every item of the returned molecule as mutable through Utils; a JSON failure is only
	 * printed.
	 */
	private void QueryMyMoleculeOk(JSONArray arr, String cmd)
	{
		Main.MyLog('e', "dbg: ### Query MyMolecule Ok");
		// Set all atoms to 'mutable'
		try {
			Utils.MakeAllUserMuleculeMutable(this, arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void QueryChats()
	{
		// Compile parameters
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("FullPostDetails", 0);
			params.put("OnlyMessagesCodes", 1);
		}
		catch (JSONException e) {
			return;
		}

		// Start the engine
		String baseUrl = Main.GetServerURL(this) + "/Posts/";
		HttpTask task = StartHttpTask(baseUrl, "FindMyPosts", params, false);
		if( task != null )
		{
			mHttpTasks.add(task);
			// Turn on activity indicator to signal to the user we are working
			TurnRotatingIndicatorOnOff(true);			
		}		
	}
	/**
	 * On failure the saved chats are replaced with an empty list.
	 */
	private void QueryChatsError(String error)
	{
		Main.MyLog('e', "dbg: ### Query Chats Error: " + error);
		MyApplication.mArrChats = new ArrayList<JSONObject>();
		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
	}
	private void QueryChatsOk(JSONArray arr, String cmd)
	{
		Main.MyLog('e', "dbg: ### Query Chats Ok");
		UpdateChatsArrayWith(arr);
	}
	/**
	 * Rebuilds mArrChats from the reply, copying each record through a toString round trip, sorts
	 * it and saves it. A null source saves an empty list; a JSON failure part way keeps the
	 * records copied so far, unsorted.
	 */
	private void UpdateChatsArrayWith(JSONArray src)
	{
		MyApplication.mArrChats = new ArrayList<JSONObject>();
		JSONObject rec;
		if (src == null) {
			Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
		}
		else {
			try {
				int tot = src.length();
				for(int i = 0; i < tot ; i++) {
					rec = new JSONObject(src.getJSONObject(i).toString());
					MyApplication.mArrChats.add(rec);
				}
				// Sort the array by Messages_LastMessageDateAsString
				Collections.sort(MyApplication.mArrChats, new Comparator<JSONObject>() {
				     // Keys on the last message date string, falling back to the creation date
				     // string, and records with neither go last. Keys compare as strings in
				     // reverse, so for keys "B" and "A" the "B" record comes first.
				     public int compare(JSONObject rec1, JSONObject rec2)
				     {
				    	 String time1 = Utils.GetStringFromDict(rec1, "Messages_LastMessageDateAsString");
				    	 if (time1.length() == 0) {
				    		 time1 = Utils.GetStringFromDict(rec1, "CreatedOnAsString");
				    		 if (time1.length() == 0)
				    			 time1 = null;
				    	 }
				    	 String time2 = Utils.GetStringFromDict(rec2, "Messages_LastMessageDateAsString");
				    	 if (time2.length() == 0) {
				    		 time2 = Utils.GetStringFromDict(rec2, "CreatedOnAsString");
				    		 if (time2.length() == 0)
				    			 time2 = null;
				    	 }
				    	 if (time1 == null && time2 == null)
				    		 return 0;
				    	 if (time1 == null && time2 != null)
				    		 return 1;
				    	 if (time1 != null && time2 == null)
				    		 return -1;
				    	 return time2.compareTo(time1);
				     }
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");		
		}
	}
	/**
	 * Requests the list of relevant post codes; QueryInvitationsOk then fetches their details.
	 */
	private void QueryInvitations()
	{
		// Compile parameters
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
		}
		catch (JSONException e) {
			return;
		}

		// Start the engine
		String baseUrl = Main.GetServerURL(this) + "/Posts/";
		HttpTask task = StartHttpTask(baseUrl, "FindRelevantPostsListForMe", params, false);
		if( task != null )
		{
			mHttpTasks.add(task);
			// Turn on activity indicator to signal to the user we are working
			TurnRotatingIndicatorOnOff(true);			
		}		
	}
	private void QueryInvitationsError(String error)
	{
		Main.MyLog('e', "dbg: ### Query Invitations Error: " + error);
		MyApplication.mArrInvitations = new ArrayList<JSONObject>();
		Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
	}
	/**
	 * Data is an array of bare codes; each becomes a placeholder record holding only Code, and the
	 * list is saved before the details request, so the codes are kept even if that request fails.
	 * A code that cannot be read is skipped.
	 */
	private void QueryInvitationsOk(JSONArray Data, String cmd)
	{
		Main.MyLog('e', "dbg: ### Query Invitations OK");
		MyApplication.mArrInvitations = new ArrayList<JSONObject>();
		if (Data != null) {
			int tot = Data.length();
			for (int i = 0 ; i < tot ; i++) {
				try {
					String InvitationCode = Data.getString(i);
					JSONObject newRec = new JSONObject();
					newRec.put("Code", InvitationCode);
					MyApplication.mArrInvitations.add(newRec);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			Main.MyLog('i', "dbg: ### Invitations1: " + MyApplication.mArrInvitations);
		}
		Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
		
		// Query up to 200 records
		if (MyApplication.mArrInvitations.size() > 0)
			QueryInvitationsByCodes();
	}
	/**
	 * Sends at most the first 200 codes, comma-joined, e.g. 250 placeholders send
	 * "c1,c2,...,c200". The indicator is not turned on here, but the task joins mHttpTasks, so the
	 * batch does not count as finished until it returns.
	 */
	private void QueryInvitationsByCodes()
	{
		String szCodes = "", szCode;
		int counter = 0;
		int tot = MyApplication.mArrInvitations.size();
		for(int i = 0 ; i < tot && counter < 200 ; i++, counter++) {
			JSONObject rec = MyApplication.mArrInvitations.get(i);
			szCode = Utils.GetStringFromDict(rec, "Code");
			if (szCodes.length() == 0) {
				szCodes = szCode;
			}
			else {
				szCodes += "," + szCode;
			}
		}
		
		// Compile parameters
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostsCodes", szCodes);
			params.put("FullPostDetails", 0);
			params.put("OnlyMessagesCodes", 1);
		}
		catch (JSONException e) {
			return;
		}

		// Start the engine
		String baseUrl = Main.GetServerURL(this) + "/Posts/";
		HttpTask task = StartHttpTask(baseUrl, "FindPostsByCodes", params, true);
		if( task != null )
		{
			mHttpTasks.add(task);
		}		
	}
	private void QueryInvitationsByCodesError(String error)
	{
		Main.MyLog('e', "dbg: ### Send QueryInvitationsByCodes Error: " + error);
	}
	/**
	 * Replaces placeholders in order: for each returned post the entry at pos is removed and put
	 * back as the post only if Utils.ValidateInvitation accepts it. E.g. placeholders [p1,p2,p3]
	 * with replies [valid r1, invalid r2, valid r3] end as [r1,r3]; a record that fails to parse
	 * advances pos and leaves its placeholder.
	 */
	private void QueryInvitationsByCodesOk(JSONArray msg, String cmd)
	{
		Main.MyLog('e', "dbg: ### Send QueryInvitationsByCodes Ok");

		// Parse the received data
		JSONObject newRec;
		
		if( msg != null )
		{
			int tot = msg.length();
			Main.MyLog('i', String.format("dbg: ### QueryInvitationsByCode OK, got %d items ###", tot));
			// invalid invitations are dropped, so the list position only advances for kept entries
			int pos = 0;
			for(int i = 0; i < tot ; i++)
			{
				try {
					newRec = new JSONObject(msg.getJSONObject(i).toString());
					// Plug object in invitations
					MyApplication.mArrInvitations.remove(pos);
					if (Utils.ValidateInvitation(newRec)) {
						MyApplication.mArrInvitations.add(pos, newRec);
						pos++;
					}
				} catch (JSONException e) {
					pos++;
					continue;
				}
			}
			Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");		
			Main.MyLog('i', "dbg: ### Invitations2: " + MyApplication.mArrInvitations);
		}
	}
	/**
	 * Fetches one post by the Code of the given record; both reply handlers treat the result as
	 * the first entry of mArrInvitations.
	 */
	private void QueryInvitationDetails(JSONObject rec)
	{
		// Compile parameters
		JSONObject params = new JSONObject();
		try {
			int invitationCode = Utils.GetIntFromDict(rec, "Code");
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", invitationCode);
			params.put("FullPostDetails", 0);
			params.put("OnlyMessagesCodes", 1);
		}
		catch (JSONException e) {
			return;
		}

		// Start the engine
		String baseUrl = Main.GetServerURL(this) + "/Posts/";
		HttpTask task = StartHttpTask(baseUrl, "FindPostByCode", params, false);
		if( task != null )
		{
			mHttpTasks.add(task);
			// Turn on activity indicator to signal to the user we are working
			TurnRotatingIndicatorOnOff(true);			
		}		
	}
	/**
	 * For this one server message the first invitation is dropped, the list saved and the new
	 * first entry queried, so a run of missing posts is worked through one request at a time until
	 * another outcome or an empty list.
	 */
	private void QueryInvitationDetailsError(String error)
	{
		Main.MyLog('e', "dbg: ### Query InvitationDetails Error: " + error);
		// Do we have to remove invitation from screen ? happens when 'error on find post: Object reference not set to an instance of an object.'
		if (error.equalsIgnoreCase("error on find post: Object reference not set to an instance of an object.")) {
			if (MyApplication.mArrInvitations.size() > 0) {
				MyApplication.mArrInvitations.remove(0);
				Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
				// Continue to query the next invitation
				if (MyApplication.mArrInvitations.size() > 0) {
					JSONObject newRec = MyApplication.mArrInvitations.get(0);
					QueryInvitationDetails(newRec);
				}
			}
		}
	}
	/**
	 * Replaces the first invitation with a copy of the returned post; a copy failure leaves the
	 * list as it was.
	 */
	private void QueryInvitationDetailsOk(JSONObject msg, String cmd)
	{
		Main.MyLog('e', "dbg: ### Query InvitationDetails Ok");

		// Parse the received data
		JSONObject newRec;
		
		try {
			newRec = new JSONObject(msg.toString());
			// Plug object in invitations
			MyApplication.mArrInvitations.remove(0);
			MyApplication.mArrInvitations.add(0, newRec);
			Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");		
			Main.MyLog('i', "dbg: ### Invitations2: " + MyApplication.mArrInvitations);
		} catch (JSONException e) {
			// Leave record as is
			e.printStackTrace();
		}
	}
	/**
	 * Sends the current push token; success stores it as kPref_LastPushToken, and failure is only
	 * logged.
	 */
	private void ServerSendPushToken()
	{
		// Compile parameters
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("DeviceToken", MyApplication.mPushToken);
		}
		catch (JSONException e) {
			return;
		}

		// Start the engine
		String baseUrl = Main.GetServerURL(this) + "/Users/";
		HttpTask task = StartHttpTask(baseUrl, "UpdatePushNotificationsDeviceToken", params, false);
		if( task != null )
		{
			mHttpTasks.add(task);
			// Turn on activity indicator to signal to the user we are working
			TurnRotatingIndicatorOnOff(true);			
		}				
	}
	private void ServerSendPushTokenOk(JSONObject rec, String cmd)
	{
		Main.MyLog('e', "dbg: ### ServerSendPushToken OK ###");
		Prefs.setStringPref(this, "kPref_LastPushToken", MyApplication.mPushToken);		
	}
	private void ServerSendPushTokenError(String error)
	{
		Main.MyLog('e', "dbg: ### ServerSendPushToken Error: " + error);
	}
	/**
	 * Resets the compare filters to a single "Me" entry, clears the explore filters, saves both,
	 * zeroes the session post counter and opens Main on tab 2 flagged as coming from registration,
	 * finishing this screen. The explore lists are cleared in place, so they must already exist.
	 */
	private void GotoInvitationsScreen()
	{
		Main.MyLog('e', "dbg: #################");
		Main.MyLog('e', "dbg: ### GOTO Main ###");
		Main.MyLog('e', "dbg: #################");
		
		// Reset the data of compare index
		MyApplication.mCompareLeft_ProfileCriteriaKeys = new ArrayList<String>();
		MyApplication.mCompareLeft_ProfileCriteriaVals = new ArrayList<String>();
		MyApplication.mCompareLeft_ProfileCriteriaKeys.add("Me");
		MyApplication.mCompareLeft_ProfileCriteriaVals.add("Me");
		Utils.SaveCompareFilters(this);
		
		// Reset the data of explore index
		MyApplication.mExplore_ProfileCriteriaKeys.clear();
		MyApplication.mExplore_ProfileCriteriaVals.clear();
		MyApplication.mExplore_ComponentDict = null;
		Utils.SaveExploreFilters(this);

		// Reset counter of add post screen
		Prefs.setIntPref(this, "kPref_PostsCounterInThisSession5", 0);
		
		// Go to main
		Intent myIntent = new Intent(this, Main.class);
		myIntent.putExtra("initTab", 2);
		myIntent.putExtra("fromSplash", false);
		myIntent.putExtra("fromRegistration", true);
		startActivity(myIntent);
		this.finish();
	}
}
