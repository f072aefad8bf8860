package com.talvara.android;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {
	private int _mSelectedTab = 0;
	private boolean mNeedToQueryCompares = true;
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
	
	private boolean _mImInContributorStatus = false;
	private boolean _mOneOnOneChat = false;
	private JSONObject mSelectedRecord;

	private void btnSwipeRightPressed() {
		Button btnInvitationRight1 = (Button)findViewById(R.id.btnInvitationRight1);
		// Needs at least two invitations to swipe to, and the button must be enabled.
		if (MyApplication.mArrInvitations.size() < 2 || btnInvitationRight1.isEnabled() == false) {
			return;
		}
		
		// Page index 1 is drawn before the rotation; after it ends, the list is rotated and index
		// 0 is drawn.
		UpdateInvitationPage(1);
		// Not re-enabled here. In this class, only the invitation-detail and accept handlers call
		// BlockAcceptAndReject(false).
		BlockAcceptAndReject(true);

		int nWidth = getResources().getDisplayMetrics().widthPixels;

		// Pivot sits right of and below the page, so the page swings aside. Example: with a 1080
		// px wide screen, x = 1080 - 466 + 900 = 1514 (434 px past the right edge) and y = 900.
		Animation animation1 = 
			new RotateAnimation(0, 77, 
					Animation.ABSOLUTE, 
					nWidth - 466.0f + 900.0f, 
					Animation.ABSOLUTE, 
					900.0f);

		RelativeLayout rel = (RelativeLayout) findViewById(R.id.relInvitationPage2);
		// Going through GONE to VISIBLE leaves page 2 visible whatever its prior state.
		rel.setVisibility(View.GONE);
		rel.setVisibility(View.VISIBLE);
		
		RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.relInvitationPage1);

		animation1.setDuration(700);
		rel1.startAnimation(animation1);
    	// The listener is set after startAnimation. This still takes effect because the animation
    	// only runs on later frames drawn on this thread.
    	animation1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				JSONObject tmpRec = null;

				try {
					// Rotates the list. The first invitation is re-parsed into a fresh copy and
					// appended. Example: [A, B, C] becomes [B, C, A].
					JSONObject rec = (JSONObject) MyApplication.mArrInvitations.get(0);
					tmpRec = new JSONObject(rec.toString());		// intermediate store
					
					MyApplication.mArrInvitations.remove(0);
					MyApplication.mArrInvitations.add(tmpRec);

					Utils.SaveArray(Main.this, MyApplication.mArrInvitations, "mArrInvitations");
					
					UpdateInvitationPage(0);
				} catch (JSONException e) {
				}

				// Runs even if the rotation above failed with a JSONException, which leaves the
				// list unchanged.
				TriggerChatsAndInvitationsQuery(200);
				Utils.IncreaseActionsCounterForFacebookShare(Main.this, 0);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});

	}
	
	
	
	private void QuerySecondInvitationDetails(JSONObject invitationRec) {
		QueryInvitationDetails(invitationRec, false);
	}
	
	private void QueryLastInvitationDetails(JSONObject invitationRec) {
		QueryInvitationDetails(invitationRec, true);
	}

	private void QueryInvitationDetails(JSONObject invitationRec, boolean forLastRecord) {
		// A record with more than three keys counts as already holding its details. It goes
		// straight to the matching Ok handler with no server call.
		if (invitationRec.length() > 3) {
			if (forLastRecord) {
				QueryLastInvitationDetailsOk(invitationRec);
			}
			else {
				QuerySecondInvitationDetailsOk(invitationRec);
			}
			return;
		}
		
		JSONObject params = new JSONObject();
		try {
			int invitationCode = Utils.GetIntFromDict(invitationRec, "Code");
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", invitationCode);
			params.put("FullPostDetails", 0);
			params.put("OnlyMessagesCodes", 1);
			String baseUrl = GetServerURL(this) + "/Posts/";
			// The command name is the only thing in the request that tells second-record and
			// last-record queries apart.
			HttpTask tskTests = StartHttpTask(baseUrl, forLastRecord ? "FindPostByCodeLast" : "FindPostByCode2nd", params, false);
			// A null task is neither tracked nor followed by any UI change.
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
			}
		} catch (JSONException e) {
		}
		
	}
    
	private void QueryInvitationDetailsError(String msg) {
		Main.MyLog('e', "dbg: ### Send QueryInvitationDetails Error: " + msg);
    	BlockAcceptAndReject(false);
	}

    private void QuerySecondInvitationDetailsOk(JSONObject msg) {
		Main.MyLog('e', "dbg: ### Send QuerySecondInvitationDetails Ok");

		if (msg != null) {
			try {
				JSONObject newRec = new JSONObject(msg.toString());
				// Replaces index 1 only when it exists; otherwise the response is dropped.
				// Accept/reject is unblocked either way.
				if (MyApplication.mArrInvitations.size() > 1) {
					MyApplication.mArrInvitations.remove(1);
					MyApplication.mArrInvitations.add(1, newRec);

					Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
				}
			} catch (JSONException e) {
			}
		}
		
    	BlockAcceptAndReject(false);
    }

    private void QueryLastInvitationDetailsOk(JSONObject msg) {
		Main.MyLog('e', "dbg: ### Send QueryLastInvitationDetails Ok");

		if (msg != null) {
			try {
				JSONObject newRec = new JSONObject(msg.toString());
				int tot = MyApplication.mArrInvitations.size();
				// Replaces the last entry. On an empty list the response is dropped.
				if (tot > 0) {
					MyApplication.mArrInvitations.remove(tot - 1);
					MyApplication.mArrInvitations.add(newRec);

					Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
				}
			} catch (JSONException e) {
			}
		}
		
    	BlockAcceptAndReject(false);
    }

    
    
    
    
    
    private void ServerUpdateUserNickName(String NickName) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			// The nickname is URL-encoded before it goes into the parameters.
			params.put("NickName", Utils.urlEncodeParam(NickName));
			String baseUrl = GetServerURL(this) + "/Users/";
			HttpTask tskTests = StartHttpTask(baseUrl, "UpdateUser", params, false);
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
		
	}
    
	private void UpdateUserNickNameError(String msg) {
		Main.MyLog('e', "dbg: ### Send UpdateUserNickName Error: " + msg);
		
		TurnRotatingIndicatorOnOff(false);
		
		ShowAlert(msg);
	}

    private void UpdateUserNickNameOk(JSONObject msg, String cmd) {
		Main.MyLog('e', "dbg: ### Send UpdateUserNickName Ok");
		
		TurnRotatingIndicatorOnOff(false);
		
		if (msg != null) {
			JSONObject User = Utils.GetDictFromDict(msg, "User");
			if (User != null) {
				Utils.UpdateUserDict(this, User);
				btnAcceptPressed(false);
			}
		}
	}
    
    
    
    
    
    
    /**
     * Copies of the last rating request, read back by its Ok handler. A second request before the
     * reply overwrites them.
     */
    private int _mTmpCatCode, _mTmpSubCatCode, _mTmpPageCode, _mTmpRating;
    
    private void UpdateUserWithNewPageWithCategoryCode(int RatingCatCode, int RatingSubCatCode, int RatingPageCode, int rating, boolean bForAccept) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("CategoryCode", RatingCatCode);
			params.put("SubCategoryCode", RatingSubCatCode);
			params.put("PageCode", RatingPageCode);
			params.put("HappinessRate", rating);
			String baseUrl = GetServerURL(this) + "/Users/";

			_mTmpCatCode = RatingCatCode;
			_mTmpSubCatCode = RatingSubCatCode;
			_mTmpPageCode = RatingPageCode;
			_mTmpRating = rating;
			
			HttpTask tskTests = StartHttpTask(baseUrl, bForAccept ? "UpdateUserHappinessRatingForAccept" : "UpdateUserHappinessRatingForRate", params, false);
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}

	private void UpdateUserWithNewPageWithCategoryCodeError(String msg) {
		Main.MyLog('e', "dbg: ### Send UpdateUserWithNewPageWithCategoryCode Error: " + msg);
		
		TurnRotatingIndicatorOnOff(false);
	}

	private void UpdateUserWithNewPageWithCategoryCodeOk(JSONArray msg, String cmd) {
		Main.MyLog('e', "dbg: ### Send UpdateUserWithNewPageWithCategoryCode Ok");
		
		TurnRotatingIndicatorOnOff(false);
		
		if (msg == null) {
			return;
		}

		String szChanges = null;
		
		// Only the first non-zero code is reported, in the order category, subcategory, page.
		// Example: codes 0, 12, 40 with rating 7 give "SubCategory;12;0;7". If all are zero,
		// nothing is sent.
		if (_mTmpCatCode != 0) {
			szChanges =  String.format("Category;%d;0;%d", _mTmpCatCode, _mTmpRating);
		}
		else
		if (_mTmpSubCatCode != 0) {
			szChanges =  String.format("SubCategory;%d;0;%d", _mTmpSubCatCode, _mTmpRating);
		}
		else
		if (_mTmpPageCode != 0) {
			szChanges =  String.format("Page;%d;0;%d", _mTmpPageCode, _mTmpRating);
		}
		
		// The change is sent before the molecule update below, so a JSONException there does not
		// undo it.
		if (szChanges != null) {
			SendUserChangedRatingToServer(szChanges);
		}
		
		try {
			Utils.MakeAllUserMuleculeMutable(this, msg);

			if (cmd.endsWith("ForAccept")) {
				Utils.ShowMolecule(this, getString(R.string.you_molecule_was_updated), 16);
			}
			else {
				Utils.ShowMolecule(this, getString(R.string.you_molecule_was_updated), 5);
			}
		} catch (JSONException e) {
		}
	}
    
	private void btnAfterShowMoleculeDialog(boolean bForAccept) {
		if (bForAccept) {
			// Resumes with mSelectedRecord, the record of the last opened chat page. This is a
			// different field from mSelectedRec, which the long-press menu uses.
			ServerAcceptInvitation(mSelectedRecord);	// continue with "accept invitation" process again
		}
		else {
			mNeedToQueryCompares = true;
		}
	}
	
	/**
	 * Target of the long-press menu and its follow-up actions. Kept apart from mSelectedRecord.
	 */
	private JSONObject mSelectedRec;

	private void ServerAcceptInvitation(JSONObject invitationRec) {
		JSONObject params = new JSONObject();
		try {
			int invitationCode = Utils.GetIntFromDict(invitationRec, "Code");
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostCode", invitationCode);
			String baseUrl = GetServerURL(this) + "/Posts/";
			HttpTask tskTests = StartHttpTask(baseUrl, "MarkPostAsViewed", params, true);
			if (tskTests != null) {
				mHttpTasks.add(tskTests);
				BlockAcceptAndReject(true);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}
	}
	
	private void AcceptInvitationError(String msg) {
		Main.MyLog('e', "dbg: ### Send MarkPostAsViewed Error: " + msg);
    	BlockAcceptAndReject(false);
		TurnRotatingIndicatorOnOff(false);
	}

    private void AcceptInvitationOk(String cmd) {
		Main.MyLog('e', "dbg: ### Send MarkPostAsViewed Ok");
		TurnRotatingIndicatorOnOff(false);
		BlockAcceptAndReject(false);

		try {
			// Expects the accepted invitation at index 0 of a non-empty list. Only JSONException
			// is caught.
			_mSelectedChatDict = new JSONObject(MyApplication.mArrInvitations.get(0).toString());
			if (_mSelectedChatDict != null) {
				MyApplication.mArrInvitations.remove(0);

				Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");

				UpdateInvitationPage(0);
				TriggerChatsAndInvitationsQuery(200);
				// The invitation is removed and saved before switching to tab 1 and opening its
				// chat page.
				GotoTab(1, false, false, false);
				GotoChatPage(_mSelectedChatDict, false);
			}
		} catch (JSONException e) {
		}
    }

    
    

    
	private Handler mChatsAndInvitationsQueryTimerHandler = new Handler();
	private long mChatsAndInvitationsQueryTimerStartTime = 0;

	private void StopChatsAndInvitationsQueryTimer() {
		if (mChatsAndInvitationsQueryTimerStartTime != 0) {
			mChatsAndInvitationsQueryTimerHandler.removeCallbacks(mChatsAndInvitationsQueryTimerTask);
			mChatsAndInvitationsQueryTimerStartTime = 0;
		}
	}

	private void TriggerChatsAndInvitationsQuery(long delay) {
		// A start time of 0 means no query is pending. While it is non-zero, further triggers are
		// ignored and the first delay wins. Example: Trigger(200), then Trigger(100) 50 ms later,
		// still fires at 200 ms.
		if (mChatsAndInvitationsQueryTimerStartTime == 0) {
			mChatsAndInvitationsQueryTimerStartTime = System.currentTimeMillis();
			// Clears any queued run so at most one stays posted.
			mChatsAndInvitationsQueryTimerHandler.removeCallbacks(mChatsAndInvitationsQueryTimerTask);
			mChatsAndInvitationsQueryTimerHandler.postDelayed(mChatsAndInvitationsQueryTimerTask, delay);
		}
	}

	private void StartChatsAndInvitationsQuery() {
		QueryChats();
		QueryInvitations();
	}

    
    
    
    
    
    
	private Handler mExploreQueryTimerHandler = new Handler();
	private long mExploreQueryTimerStartTime = 0;

	private void StopExploreQueryTimer() {
		if (mExploreQueryTimerStartTime != 0) {
			mExploreQueryTimerHandler.removeCallbacks(mExploreQueryTimerTask);
			mExploreQueryTimerStartTime = 0;
		}
	}

	/**
	 * Same single-pending rule as TriggerChatsAndInvitationsQuery, keyed on
	 * mExploreQueryTimerStartTime.
	 */
	private void TriggerExploreQuery(long delay, String calledFrom) {
		Main.MyLog('e', "mytodo: ### TRIGGER from " + calledFrom);
		if (mExploreQueryTimerStartTime == 0) {
			mExploreQueryTimerStartTime = System.currentTimeMillis();
			mExploreQueryTimerHandler.removeCallbacks(mExploreQueryTimerTask);
			mExploreQueryTimerHandler.postDelayed(mExploreQueryTimerTask, delay);
		}
	}

	private void StartExploreQuery() {
		// Results are cleared and the page redrawn before the new queries start.
		MyApplication.mArrExploreCodes.clear();	// start from empty lists
		MyApplication.mArrExploreResults.clear();
		UpdateExplorePage(true);

		TurnRotatingIndicatorOnOff(true);

		QueryCompareRatings();
		ServerExplorePosts();
	}
	
	
	
	
	
	
	private void HandleCreateNewsPost(int resultCode, Intent data) {
		// Any non-zero result goes to tab 1 and schedules a chats and invitations refresh.
		if (resultCode != 0) {
			GotoTab(1, false, false, false);
			TriggerChatsAndInvitationsQuery(200);
		}
	}
	
    private void btnNewPostPressed() {
		MyApplication.getInstance().SendAnalyticsEvent(this, "userPressedNewPost", false, false, true, true);

		Intent myIntent = new Intent(this, NewPostScreen.class);
		MyStartActivityForResult(myIntent, 8);
    }
    
    private void HandleReturnedFromChatPage(int resultCode, Intent data) {
    	// Code 3 does both: it refreshes chats, refreshes explore and removes the chat from
    	// invitations.
    	if (resultCode == 1 || resultCode == 3) {
    		TriggerChatsAndInvitationsQuery(100);
    	}
    	
    	if (resultCode == 2 || resultCode == 3) {
    		TriggerExploreQuery(100, "Handle ReturnedFromChatPage");
    		DeleteFromInvitationIfNeedTo(mSelectedRecord);
			if (_mSelectedTab != 1) {
				GotoTab(1, false, false, false);
			}
    	}
    }
    

    
    private void DeleteFromInvitationIfNeedTo(JSONObject rec) {
    	if (rec == null) {
    		return;
    	}
    	
    	// Remove the record with the same code from the "Invitations" list, in case
    	// it is there.
    	int chatId = Utils.GetIntFromDictWithDef(rec, "Code", -1);
    	int tot = MyApplication.mArrInvitations.size();
    	// tot is cached, so the loop must break right after a removal; continuing would read past
    	// the shortened list. Only the first matching code is removed.
    	for (int i = 0; i < tot; i++) {
    		int tmpChatId = Utils.GetIntFromDictWithDef(MyApplication.mArrInvitations.get(i), "Code", -1);
    		if (chatId == tmpChatId) {
    			MyApplication.mArrInvitations.remove(i);
    			Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
    			UpdateInvitationPage(0);
    			break;
    		}
    	}
    }
    
    private void GotoChatPageByGroupId(String szGroupId) {
    	// Throws NumberFormatException on a non-numeric id. An id with no matching chat opens
    	// nothing.
    	int groupId = Integer.valueOf(szGroupId);
    	int tot = MyApplication.mArrChats.size();
    	for (int i = 0; i < tot; i++) {
    		JSONObject rec = MyApplication.mArrChats.get(i);
    		int postId = Utils.GetIntFromDictWithDef(rec, "Code", -1);
    		if (postId == groupId) {
    			GotoChatPage(rec, false);
    			break;
    		}
    	}
    }
    
    private void GotoChatPage(JSONObject rec, boolean bStartOnTop) {
		try {
			// A separate copy is kept for when the chat page returns. If the copy fails, it is
			// null and DeleteFromInvitationIfNeedTo does nothing.
			mSelectedRecord = new JSONObject(rec.toString());
		} catch (JSONException e) {
			mSelectedRecord = null;
		}
    	Intent myIntent = new Intent(this, ChatScreen.class);
    	myIntent.putExtra("rec", rec.toString());
    	myIntent.putExtra("bStartOnTop", bStartOnTop);
		MyStartActivityForResult(myIntent, 9);
		Utils.IncreaseActionsCounterForFacebookShare(this, -1);
    }

    private JSONObject _mSelectedChatDict;
    
    private void GotoMyMolecule() {
		Intent myIntent = new Intent(this, EditMolecule.class);
		MyStartActivityForResult(myIntent, 12);
    }

	private void GotoMyCompanions() {
		Intent myIntent = new Intent(this, CompanionsScreen.class);
		myIntent.putExtra("title", getString(R.string.choose_my_companions));
		myIntent.putExtra("calledFrom", "Main");
		startActivityForResult(myIntent, 21);
	}

    private void GotoMyProfile() {
		Intent myIntent = new Intent(this, EditProfile.class);
		MyStartActivityForResult(myIntent, 10);
    }
    
    private void GotoWhatIf() {
		Intent myIntent = new Intent(this, WhatIfFirstPage.class);
		MyStartActivityForResult(myIntent, 19);
    }
    
    private void GotoSettings() {
		Intent myIntent = new Intent(this, SettingsScreen.class);
		MyStartActivityForResult(myIntent, 11);
    }
    
    private void GotoSignUp() {
    	Intent myIntent = new Intent(this, PinOrEmailScreen.class);
    	myIntent.putExtra("calledFor", "Menu_SignUp");
		startActivityForResult(myIntent, 22);
    }

    private void GotoBlog() {
    	Intent myIntent = new Intent(this, webScreen.class);
    	myIntent.putExtra("url", "http://www.blog.example");
    	myIntent.putExtra("title", getString(R.string.amazing_facts));
		startActivityForResult(myIntent, 0);
    }

	private void GotoFeedback() {
		StartEmail(this, "info@feedback.example", String.format("%s - Help us to improve", getString(R.string.app_name)), getString(R.string.feedback_email_body));
	}
	
	public static void StartEmail(Context ctx,String email, String subject, String body) {
		Intent myIntent = new Intent(ctx, SendDeviceLogByEmail.class);
		myIntent.putExtra("calledFor", "Send email");
		// Null arguments are left out of the intent instead of being passed as null extras.
		if (email != null) {
			myIntent.putExtra("withEmail", email);
		}
		if (subject != null) {
			myIntent.putExtra("withSubject", subject);
		}
		if (body != null) {
			myIntent.putExtra("withBody", body);
		}
		ctx.startActivity(myIntent);
	}
    
    private void HandleMyCompanions(int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				if (data != null) {
					String catType = data.getStringExtra("catType");
					String catName = data.getStringExtra("catName");
					int catCode = data.getIntExtra("catCode", 0);

					// catType must not be null. Strips the 7-character "Entity-" prefix:
					// "Entity-X" becomes "X".
					if (catType.startsWith("Entity-")) {
						catType = catType.substring(7);
					}
					
					JSONObject trg = new JSONObject();
					try {
						trg.put("TargetAttributes", "Companions = Companions");
						trg.put("TargetHapinessRateItemName", catName);
						trg.put("TargetHapinessRateItemCode", catCode);
						trg.put("TargetHapinessRateType", catType);

						Intent myIntent = new Intent(this, NewPostScreen.class);

						myIntent.putExtra("defaultRecForNewPost", trg.toString());
						
						MyStartActivityForResult(myIntent, 8);
						
					} catch (JSONException e) {
					}
				}
				break;

			case 99:	// a group with the selected companions already exists
				if (data != null) {
					int ExistingGroupCode = data.getIntExtra("groupCode", 0);
					if (MyApplication.mArrChats != null) {
						int tot = MyApplication.mArrChats.size();
						for (int i = 0; i < tot; i++) {
							JSONObject rec = MyApplication.mArrChats.get(i);
							if (rec != null) {
								int code = Utils.GetIntFromDict(rec, "Code");
								if (code == ExistingGroupCode) {
					    	    	// jump to chat screen
					    			if (_mSelectedTab != 1) {
					    				GotoTab(1, false, false, false);
					    			}

					    			GotoChatPage(rec, false);
					    			// Leaves only the loop, so only the first chat with that code
					    			// is opened.
					    			break;
								}
							}
						}
					}
				}
				break;
		}
	}
    
	private void CalcGroupFlags(JSONObject groupRec) {
		_mImInContributorStatus = false;
		// Both flags are reset first so values from a previously pressed group do not carry over.
		_mOneOnOneChat = false;
		// The member type must be present here; unlike PostType, it is not null-checked.
		if (Utils.GetStringFromDict(groupRec, "CurrentUser_MemberType").equalsIgnoreCase("Member")) {
			_mImInContributorStatus = true;
		}

		String PostType = Utils.GetStringFromDict(groupRec, "PostType");
		if (PostType != null && PostType.length() > 0) {
			_mOneOnOneChat = PostType.equalsIgnoreCase("Chat");
		}    	
	}
    
    
    
    

	private void longPressOnGroup(JSONObject rec, boolean bIsExplore) {
    	ArrayList<String> optArray = new ArrayList<String>();

    	try {
			mSelectedRec = new JSONObject(rec.toString());

			CalcGroupFlags(mSelectedRec);
			
			// Item order must match the cases in btnPopupMenuOptionSelected: Share is 1, Report is
			// 2, and the leave or stop entry is 3. The explore menu has no third item.
			if (bIsExplore == false) {
				optArray.add("Share");
				optArray.add("Report");
				if (_mOneOnOneChat) {
					optArray.add("Leave chat");
				}
				else
				if (_mImInContributorStatus) {
					optArray.add("Leave group");
				}
				else {
					optArray.add("Stop following");
				}
			}
			else {
				optArray.add("Share");
				optArray.add("Report");
			}
			
			Utils.ShowMenu(this, getString(R.string.app_name), optArray, 13);
		} catch (JSONException e) {
		}
    }
	
	private void btnPopupMenuOptionSelected(int resultCode) {
		switch (resultCode) {
		case 1:
			ShareGroup(mSelectedRec);
			break;
			
		case 2:
			Utils.ShowGetText(this, getString(R.string.report_group), 
					getString(R.string.why_do_you_want_to_report_group), getString(R.string.enter_details), "", 100, 65, 0, 14);
			break;
			
		case 3:
	    	if (_mOneOnOneChat) {
	    		Utils.ShowQuestion(this, getString(R.string.app_name), getString(R.string.want_to_leave_group), 15);
	    	}
	    	else if (_mImInContributorStatus) {
	    		Utils.ShowQuestion(this, getString(R.string.app_name), getString(R.string.want_to_leave_group), 15);
	    	}
	    	else {
	    		Utils.ShowQuestion(this, getString(R.string.app_name), getString(R.string.want_to_stop_following_group), 15);
	    	}
			break;
		}
	}
	
    
    private void LikeOrUnlikeGroup(JSONObject rec) {
    	final int Code = Utils.GetIntFromDict(rec, "Code");

    	// If already liked this group, it means that user wants to unlike it.
    	// If did not yet like it, it means that user wants to like it
    	if (Utils.AlreadyLikedThisPost(Code)) {
    		ServerUnlikeGroup(Code);
    	}
    	else {
    		ServerLikeGroup(Code);
    	}
    }
    
    private void LeaveGroup(int resultCode) {
		// Zero means the question was declined; anything else leaves the group.
		if (resultCode != 0) {
			int discussionCode = Utils.GetIntFromDict(mSelectedRec, "Code");
			ServerLeaveGroup(discussionCode);
		}
    }
    

    private void btnOkOnReportGroupPressed(int resultCode, Intent data) {
		if (resultCode != 0 && data != null) {
			String value = data.getStringExtra("value");
			data.getIntExtra("auxInt", 0);

			// -1 marks a record without "Code"; no report is sent for it.
			int discussionCode = Utils.GetIntFromDictWithDef(mSelectedRec, "Code", -1);
			if (discussionCode != -1) {
				ServerReportDiscussion(discussionCode, value);
			}
		}
     }
}
