package com.talvara.android;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {

	private float _mLeftRating;
	private float _mRightRating;
	private JSONObject _mRightRatingDict;
	private int _mUsersHappierThanMePercent;
	private JSONObject mSelectedRec;
	private boolean mNeedToQueryCompares = true;
	private int _mLikingCode = 0;
	private boolean bActIndIsOn = false;
	/**
	 * Holds every started request. CancelAllHttpTasks cancels them and empties the list.
	 */
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<>();
	public int mTasksCounter = 1;
	private boolean _mImInContributorStatus = false;
	private boolean _mOneOnOneChat = false;

	// While the indicator spins, the menu, new post and invitation buttons are blocked
	private void TurnRotatingIndicatorOnOff(boolean bOn) {
		// Acts only on a change of state, so repeated calls neither restart the animation nor
		// re-run the button updates.
		if (bOn != bActIndIsOn) {
			bActIndIsOn = bOn;
			((ImageButton) findViewById(R.id.btnMenu)).setEnabled(!bOn);
			((RelativeLayout) findViewById(R.id.relNewPost)).setEnabled(!bOn);
			BlockAcceptAndReject(bOn);
			ImageView actInd = (ImageView) findViewById(R.id.actInd);
			if (bOn) {
				actInd.setImageResource(R.anim.xml_rotate_white);
				actInd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white));
			} else {
				actInd.clearAnimation();
				actInd.setImageResource(0);
			}
		}
	}

	private void BlockAcceptAndReject(boolean bForceBlock) {
		boolean bCanReject;
		// Reject counts as possible with exactly one invitation, or when the invitation at index 1
		// validates. Both Accept and both Reject buttons are enabled together when either reject
		// or accept is possible.
		if (MyApplication.mArrInvitations.size() != 1 && !Utils.ValidateInvitationAtIndex(1)) {
			bCanReject = false;
		} else {
			bCanReject = true;
		}
		boolean bCanAccept;
		if (MyApplication.mArrInvitations.size() > 0 && Utils.ValidateInvitationAtIndex(0)) {
			bCanAccept = true;
		} else {
			bCanAccept = false;
		}
		boolean bCanSwipe;
		if (MyApplication.mArrInvitations.size() > 1) {
			bCanSwipe = true;
		} else {
			bCanSwipe = false;
		}
		// A forced block overrides every computed permission, so nothing can be pressed while a
		// request runs.
		if (bForceBlock) {
			bCanReject = false;
			bCanAccept = false;
			bCanSwipe = false;
		}
		((Button) findViewById(R.id.btnAccept1)).setEnabled(bCanReject || bCanAccept);
		((Button) findViewById(R.id.btnReject1)).setEnabled(bCanReject || bCanAccept);
		((Button) findViewById(R.id.btnAccept2)).setEnabled(bCanReject || bCanAccept);
		((Button) findViewById(R.id.btnReject2)).setEnabled(bCanReject || bCanAccept);
		((Button) findViewById(R.id.btnInvitationLeft1)).setEnabled(bCanSwipe);
		((Button) findViewById(R.id.btnInvitationLeft2)).setEnabled(bCanSwipe);
		((Button) findViewById(R.id.btnInvitationRight1)).setEnabled(bCanSwipe);
		((Button) findViewById(R.id.btnInvitationRight2)).setEnabled(bCanSwipe);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every returned result clears the compare flag; only codes 17, 18 and 20 set it back to
		// true. Codes not listed, such as 7 and 19, do nothing else.
		mNeedToQueryCompares = false;
		switch (requestCode) {
			case 1:
				HandleGetNickNameResult(resultCode, data);
				break;
			case 2:
				HandleGetSliderResult(resultCode, data, true);
				break;
			case 3:
				HandleSelectedProfiles(resultCode, data);
				break;
			case 4:
				HandleGetSliderResult(resultCode, data, false);
				break;
			case 5:
				btnAfterShowMoleculeDialog(false);
				break;
			case 6:
				HandleHappinessComponent(resultCode, data);
				break;
			case 8:
				HandleCreateNewsPost(resultCode, data);
				break;
			case 9:
				HandleReturnedFromChatPage(resultCode, data);
				break;
			case 10:
				TriggerChatsAndInvitationsQuery(100L);
				break;
			case 11:
				TriggerChatsAndInvitationsQuery(100L);
				break;
			case 12:
				TriggerChatsAndInvitationsQuery(100L);
				break;
			case 13:
				btnPopupMenuOptionSelected(resultCode);
				break;
			case 14:
				btnOkOnReportGroupPressed(resultCode, data);
				break;
			case 15:
				LeaveGroup(resultCode);
				break;
			case 16:
				btnAfterShowMoleculeDialog(true);
				break;
			case 17:
				mNeedToQueryCompares = true;
				HandleSelectedProfilesCompareDream(resultCode, data);
				break;
			case 18:
				mNeedToQueryCompares = true;
				HandleSelectedProfilesList(resultCode, data);
				break;
			case 20:
				mNeedToQueryCompares = true;
				TriggerChatsAndInvitationsQuery(100L);
				break;
			case 21:
				HandleMyCompanions(resultCode, data);
				break;
			case 22:
				TriggerChatsAndInvitationsQuery(100L);
				break;
			default:
				break;
		}
	}

	private void ShowAlert(String text) {
		Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), 0);
	}

	public void CancelAllHttpTasks() {
		if (mHttpTasks != null) {
			// Always takes the head of the list until it is empty. bCanceled is set before
			// cancel(true) so the task can see it was dropped.
			while (mHttpTasks.size() > 0) {
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);
				mHttpTasks.remove(0);
			}
		}
	}

	// Builds the query string from jsonParams and starts the request; returns null when offline
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
		HttpTask tsk;
		if (!Utils.IsInternetConnected(this)) {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet),
					getString(R.string.done), 0);
			// When offline the alert is shown and null is returned. Callers register the task and
			// start the indicator only for a non-null result.
			tsk = null;
		} else {
			tsk = new HttpTask();
			if (tsk != null) {
				// Values are joined unencoded in the order of names(). Callers encode free text
				// with urlEncodeParam first. For example {"responseType":"json","PostCode":5}
				// becomes "responseType=json&PostCode=5".
				String params = "";
				if (jsonParams != null && jsonParams.length() > 0) {
					int tot = jsonParams.length();
					JSONArray names = jsonParams.names();
					for (int i = 0; i < tot; i++) {
						try {
							String name = names.getString(i);
							String text = Utils.GetStringFromDict(jsonParams, name);
							if (i == 0) {
								params = params + String.format("%s=%s", name, text);
							} else {
								params = params + String.format("&%s=%s", name, text);
							}
						} catch (JSONException e) {
						}
					}
				}
				tsk.bCanceled = false;
				// Only commands starting with "UpdateUser" use POST; all others use GET.
				if (cmd.startsWith("UpdateUser")) {
					tsk.bUsePostHttp = true;
				} else {
					tsk.bUsePostHttp = false;
				}
				tsk.mBaseUrl = baseUrl;
				tsk.mCommand = cmd;
				tsk.mParams = params;
				tsk.mCtx = this;
				// Each started task gets the next id from a counter that starts at 1.
				tsk.mTaskID = mTasksCounter;
				mTasksCounter++;
				// From API 11 the thread-pool executor lets several requests run at once, instead
				// of one after another.
				if (Build.VERSION.SDK_INT >= 11) {
					tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cmd});
				} else {
					tsk.execute(new String[]{cmd});
				}
			}
		}
		return tsk;
	}

	private void SendUserChangedRatingToServer(String szChanges) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("HappinessRatingUpdates", Utils.urlEncodeParam(szChanges));
			String baseUrl = GetServerURL(this) + "/Users/";
			HttpTask tskTests = StartHttpTask(baseUrl, "NotifyUserHappinessRatingUpdate", params, false);
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
				TurnRotatingIndicatorOnOff(true);
				((ImageButton) findViewById(R.id.btnBack)).setEnabled(false);
			}
		} catch (JSONException e) {
		}
	}

	private void completeOk() {
		MyLog('i', "dbg: ### UpdateUserChangedRating OK ###");
	}

	private void completeErr(String error) {
		MyLog('i', "dbg: ### UpdateUserChangedRating Error: " + error);
	}

	// Adjusts the likes counter of the explore record with the given code
	public static void UpdateExploreRecord(int postCode, boolean wasLiked) {
		int tot = MyApplication.mArrExploreResults.size();
		int i = 0;
		while (i < tot) {
			JSONObject rec = MyApplication.mArrExploreResults.get(i);
			// Records without a Code (read as -1) never match. Only the first matching record is
			// changed.
			int Code = Utils.GetIntFromDictWithDef(rec, "Code", -1);
			if (Code == -1 || Code != postCode) {
				i++;
				continue;
			}
			int newVal = 0;
			// A missing LikesNumber counts as 0, and an unlike never goes below 0. For example, a
			// missing count liked becomes 1, and 0 unliked stays 0.
			int LikesNumber = Utils.GetIntFromDictWithDef(rec, "LikesNumber", -1);
			if (LikesNumber != -1) {
				newVal = LikesNumber;
			}
			if (wasLiked) {
				newVal++;
			} else if (newVal > 0) {
				newVal--;
			}
			try {
				rec.put("LikesNumber", newVal);
			} catch (JSONException e) {
			}
			break;
		}
	}

	private void ServerUnlikeGroup(int postCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", postCode);
			// The like state and counter change before the request is sent. Only one pending code
			// is kept, and the error handler reverses whichever code was stored last.
			_mLikingCode = postCode;
			Utils.MarkGroup(this, _mLikingCode, false);
			UpdateExploreRecord(_mLikingCode, false);
			UpdateExploreList();
			String baseUrl = GetServerURL(this) + "/Posts/";
			HttpTask tskTests = StartHttpTask(baseUrl, "PostUnlike", params, false);
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void PostUnlikeError(String message) {
		MyLog('e', "dbg: ### Send ServerUnlikeGroup Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		// Reverses the unlike that ServerUnlikeGroup applied before sending.
		Utils.MarkGroup(this, _mLikingCode, true);
		UpdateExploreRecord(_mLikingCode, true);
		UpdateExploreList();
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed),
				getString(R.string.done), 0);
	}

	private void PostUnlikeOk() {
		MyLog('e', "dbg: ### Send ServerUnlikeGroup Ok");
		TurnRotatingIndicatorOnOff(false);
	}

	private void ServerLikeGroup(int postCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", postCode);
			_mLikingCode = postCode;
			Utils.MarkGroup(this, _mLikingCode, true);
			UpdateExploreRecord(_mLikingCode, true);
			UpdateExploreList();
			String baseUrl = GetServerURL(this) + "/Posts/";
			HttpTask tskTests = StartHttpTask(baseUrl, "PostLike", params, false);
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void PostLikeError(String message) {
		MyLog('e', "dbg: ### Send ServerLikeGroup Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		// Reverses the like that ServerLikeGroup applied before sending.
		Utils.MarkGroup(this, _mLikingCode, false);
		UpdateExploreRecord(_mLikingCode, false);
		UpdateExploreList();
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed),
				getString(R.string.done), 0);
	}

	private void PostLikeOk() {
		MyLog('e', "dbg: ### Send ServerLikeGroup Ok");
		TurnRotatingIndicatorOnOff(false);
	}

	private void ServerLeaveGroup(int discussionCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", discussionCode);
			String baseUrl = GetServerURL(this) + "/Posts/";
			HttpTask tskTests = StartHttpTask(baseUrl, "UnregisterPostMember", params, false);
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void UnregisterPostMemberError(String message) {
		MyLog('e', "dbg: ### Send UnregisterPostMembe Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed),
				getString(R.string.done), 0);
	}

	private void UnregisterPostMemberOk() {
		MyLog('e', "dbg: ### Send UnregisterPostMembe Ok");
		TurnRotatingIndicatorOnOff(false);
		// CalcGroupFlags runs before the flags below choose the message. A one-on-one chat takes
		// precedence over contributor status.
		CalcGroupFlags(mSelectedRec);
		if (_mOneOnOneChat) {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_left_the_chat),
					getString(R.string.done), 0);
		} else if (_mImInContributorStatus) {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_left_the_group),
					getString(R.string.done), 0);
		} else {
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.you_stopped_following),
					getString(R.string.done), 0);
		}
		TriggerChatsAndInvitationsQuery(100L);
	}

	private void ServerReportDiscussion(int discussionCode, String details) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("ReportType", "Post");
			params.put("ItemCode", discussionCode);
			params.put("Details", Utils.urlEncodeParam(details));
			String baseUrl = GetServerURL(this) + "/appglobals/";
			HttpTask tskTests = StartHttpTask(baseUrl, "ReportOnSystem", params, false);
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void ReportOnSystemError(String message) {
		MyLog('e', "dbg: ### Send ReportOnSystem Error: " + message);
		TurnRotatingIndicatorOnOff(false);
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.request_not_completed),
				getString(R.string.done), 0);
	}

	private void ReportOnSystemOk() {
		MyLog('e', "dbg: ### Send ReportOnSystem Ok");
		TurnRotatingIndicatorOnOff(false);
		Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.report_sent), getString(R.string.done),
				0);
	}

	private void QueryCompareRatings() {
		// -99 marks all ratings as unknown, and the page is redrawn with them before the new query
		// starts.
		_mLeftRating = -99.0F;
		_mRightRatingDict = null;
		_mRightRating = -99.0F;
		UpdateComparePage(true, true);
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			String AttributesList = GetRightAttributes();
			// UserAttributes is always sent, even when there are no criteria.
			if (AttributesList.length() > 0) {
				params.put("UserAttributes", Utils.urlEncodeParam(AttributesList));
			} else {
				params.put("UserAttributes", Utils.urlEncodeParam(""));
			}
			// The selected component narrows the query to a page, sub category or category
			if (MyApplication.mExplore_ComponentDict != null) {
				String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
				int Code = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
				// Test order matters: "SubCategory" also contains "Category", so Page and
				// SubCategory must be checked before Category. At most one of the three codes is
				// non-zero; an unmatched type sends all three as 0.
				if (Type.contains("Page")) {
					params.put("CategoryCode", 0);
					params.put("SubCategoryCode", 0);
					params.put("PageCode", Code);
				} else if (Type.contains("SubCategory")) {
					params.put("CategoryCode", 0);
					params.put("SubCategoryCode", Code);
					params.put("PageCode", 0);
				} else if (Type.contains("Category")) {
					params.put("CategoryCode", Code);
					params.put("SubCategoryCode", 0);
					params.put("PageCode", 0);
				} else {
					params.put("CategoryCode", 0);
					params.put("SubCategoryCode", 0);
					params.put("PageCode", 0);
				}
			} else {
				params.put("CategoryCode", 0);
				params.put("SubCategoryCode", 0);
				params.put("PageCode", 0);
			}
			String baseUrl = GetServerURL(this) + "/Users/";
			// The copy is made through toString, so the session id is removed only from the logged
			// copy and is still sent.
			JSONObject loggedParams = new JSONObject(params.toString());
			loggedParams.remove("CurrentSessionId");
			MyLog('e', "dbg: ### Query RIGHT: " + loggedParams.toString());
			HttpTask tskTests = StartHttpTask(baseUrl, "CalculateDetailedUsersHappinessRatingRight", params, false);
			if (tskTests != null) {
				// This query registers its task but does not start the rotating indicator.
				mHttpTasks.add(tskTests);
			}
		} catch (JSONException e) {
		}
	}

	// Joins the explore profile criteria as "key = value || key = value ..."
	private String GetRightAttributes() {
		String res = "";
		// Keys and values are parallel lists, so the value list must be at least as long as the
		// key list. For example, keys [Age, Gender] with values [30, F] give "Age = 30 || Gender =
		// F".
		int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
		for (int i = 0; i < tot; i++) {
			String szKey = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
			String szVal = MyApplication.mExplore_ProfileCriteriaVals.get(i);
			if (res.length() > 0) {
				res = res + " || ";
			}
			res = res + szKey + " = " + szVal;
		}
		return res;
	}

	private float GetMyRatingForComponent(JSONObject componentDict) {
		float rating = 0.0F;
		if (MyApplication.mUserDict != null) {
			if (componentDict == null) {
				// With no component selected, the overall HappinessRate is used. When there is no
				// user dictionary, the result stays 0.
				rating = Float.valueOf(Utils.GetStringFromDict(MyApplication.mUserDict, "HappinessRate"));
			} else {
				String Type = Utils.GetStringFromDict(componentDict, "Type");
				int Code = Utils.GetIntFromDict(componentDict, "Code");
				JSONObject group = new JSONObject();
				try {
					// Drops the first seven characters of Type, so a type shorter than seven
					// characters throws StringIndexOutOfBoundsException.
					group.put("TargetHapinessRateType", Type.substring(7));
					group.put("TargetHapinessRateItemCode", Code);
					rating = GetMyMatchingRating(group);
				} catch (JSONException e) {
				}
			}
		}
		return rating;
	}

	private void QueryLeftGroupRating() {
		_mLeftRating = GetMyRatingForComponent(MyApplication.mExplore_ComponentDict);
	}

	private void QueryRightGroupRatingError(String message, String cmd) {
		MyLog('e', "dbg: ### Send " + cmd + " Error: " + message);
		_mLeftRating = -99.0F;
		_mRightRatingDict = null;
		_mRightRating = -99.0F;
		UpdateComparePage(true, true);
		// Both the failure and the success paths end here, so completion is checked either way.
		MaybeCompareAndExploreDone();
	}

	// The reply is either a JSON dictionary or a bare rating number
	private void QueryRightGroupRatingOk(String msg, String cmd) {
		MyLog('e', "dbg: ### Send " + cmd + " Ok");
		MyLog('e', "dbg: ### Group: " + msg);
		// The left rating is computed locally when the right reply arrives, so both sides reflect
		// the same moment.
		QueryLeftGroupRating();
		_mRightRatingDict = null;
		// -2 marks a reply with no usable rating, and -99 marks a cleared or failed query. A
		// HapinessRating of -1 is treated as absent and leaves -2.
		_mRightRating = -2.0F;
		if (msg != null && msg.length() > 0) {
			try {
				_mRightRatingDict = new JSONObject(msg);
				float val = Utils.GetFloatFromDict(_mRightRatingDict, "HapinessRating");
				if (val != -1.0F) {
					_mRightRating = val;
				}
				_mUsersHappierThanMePercent = Utils.GetIntFromDict(_mRightRatingDict, "UsersHappierThanMe_Percent");
				MyLog('v', "dbg: Users happier than me=" + _mUsersHappierThanMePercent);
			} catch (JSONException e) {
				_mRightRatingDict = null;
				// A bare number reply builds a one-key dictionary only when it is 0 or more. A
				// negative value keeps the rating but leaves the dictionary null.
				_mRightRating = Float.valueOf(msg);
				if (_mRightRating >= 0.0) {
					_mRightRatingDict = new JSONObject();
					try {
						_mRightRatingDict.put("HapinessRating", _mRightRating);
					} catch (JSONException e1) {
						_mRightRatingDict = null;
					}
				}
			}
		}
		UpdateComparePage(true, true);
		UpdateExplorePage(true);
		MaybeCompareAndExploreDone();
	}

	// Queries at most 20 of the explore codes
	private void QueryPostsByCodes() {
		// Skipped while mNowQueryingByCode is set. Both the Ok and the Error handlers clear it.
		if (!MyApplication.mNowQueryingByCode) {
			MyApplication.mNowQueryingByCode = false;
			String szCodes = "";
			int tot = MyApplication.mArrExploreCodes.size();
			int i = 0;
			// Sends at most the first 20 codes as a comma list. For example [12, 7, 40] gives
			// "12,7,40".
			for (int counter = 0; i < tot && counter < 20; counter++, i++) {
				Integer Code = MyApplication.mArrExploreCodes.get(i);
				if (szCodes.length() == 0) {
					szCodes = Code.toString();
				} else {
					szCodes = szCodes + "," + Code.toString();
				}
			}
			JSONObject params = new JSONObject();
			try {
				params.put("responseType", "json");
				params.put("CurrentSessionId", MyApplication.mSessionId);
				params.put("PostsCodes", szCodes);
				params.put("FullPostDetails", 0);
				params.put("OnlyMessagesCodes", 1);
				String baseUrl = GetServerURL(this) + "/Posts/";
				HttpTask tskTests = StartHttpTask(baseUrl, "FindPostsByCodes", params, true);
				if (tskTests != null) {
					mHttpTasks.add(tskTests);
				}
			} catch (JSONException e) {
			}
		}
	}

	private void QueryPostsByCodesError(String message) {
		MyLog('e', "dbg: ### Send QueryPostsByCodes Error: " + message);
		UpdateExplorePage(false);
		MyApplication.mNowQueryingByCode = false;
		MaybeCompareAndExploreDone();
	}

	private void QueryPostsByCodesOk(JSONArray msg, String cmd) {
		MyLog('e', "dbg: ### Send QueryPostsByCodes Ok");
		// A null array leaves the explore data unchanged, but the flag is still cleared and
		// completion is still checked.
		if (msg != null) {
			MyLog('i', String.format("dbg: ### QueryPostsByCode OK, got %d items ###", Integer.valueOf(msg.length())));
			UpdateExploreArrayWithGroups(msg);
			try {
				AddTeasersToExploreList();
			} catch (JSONException e) {
			}
			UpdateExplorePage(false);
		}
		MyApplication.mNowQueryingByCode = false;
		MaybeCompareAndExploreDone();
	}
}
