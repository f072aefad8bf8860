package com.talvara.android;
import android.content.Context;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity
{

	/**
	 * Runs one server command in the background, then routes the response by mCommand to the
	 * matching ...Ok or ...Error method of Main.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String>
	{
		public int 	mTaskID;
		public Context mCtx;
		public boolean bCanceled;

		public String mBaseUrl;
		public String mCommand;
		public String mParams;

		public boolean bUsePostHttp;

		protected String doInBackground(String... whichHttp)
		{
			String httpResult = null;
			try
			{
				// Callers may append a suffix to the command name, such as "FindPostByCode1st" or
				// "CalculateDetailedUsersHappinessRatingRight". Only the base name goes into the
				// URL; mCommand keeps the full name so the result handlers can tell the calls
				// apart.
				String cmd = mCommand;
				if (mCommand.startsWith("FindPostByCode"))
					cmd = "FindPostByCode";

				if (mCommand.startsWith("FindPostsByCodes"))
					cmd = "FindPostsByCodes";

				if (mCommand.startsWith("CalculateDetailedUsersHappinessRating"))
					cmd = "CalculateDetailedUsersHappinessRating";

				if (mCommand.startsWith("UpdateUserHappinessRating"))
					cmd = "UpdateUserHappinessRating";

				String url;
				if (mParams.length() > 0)
					url = mBaseUrl + cmd + "?" + mParams;
				else
					url = mBaseUrl + cmd;

				// The log line drops the server URL and the one character after it. The URL must
				// therefore start with GetServerURL(mCtx), or substring throws and the request
				// fails into the catch below.
				MyLog('d', "dbg: ***>>> " + url.substring(GetServerURL(mCtx).length() + 1) + "...");
				if (bUsePostHttp)
					httpResult = HttpHelper.httpPost(url, mCommand);
				else
					httpResult = HttpHelper.httpGet(url, mCommand);
			}
			catch (Exception e)
			{
				// The "** Error ** " prefix is 12 characters long, and onPostExecute strips
				// exactly 12 with substring(12). Change both together.
				httpResult = "** Error ** " + e.getLocalizedMessage();
				MyLog('e', "dbg: >>>*** Failed1: " + httpResult);
			}
		    return httpResult;
		}

		protected void onPostExecute(String httpResult)
		{
			// A canceled task returns here, so neither a result handler nor the list removal below
			// runs.
			if (bCanceled)
				return;

			if (httpResult != null)
			{
				if (httpResult.startsWith("** Error ** "))
				{
					HandleError(httpResult.substring(12));   //  ** Error ** 
				}
				else
				{
					// If the response cannot be parsed, the JSONException is dropped and no
					// handler runs. The task is still removed from mHttpTasks below.
					try
					{
						JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
						if (myDict != null)
						{
							int ServerInfo_ProcessTimeInMs = Utils.GetIntFromDict(myDict, "ServerInfo_ProcessTimeInMs");
							MyLog('e', String.format("dbg: ### ServerInfo_ProcessTimeInMs=%d", ServerInfo_ProcessTimeInMs));

							JSONObject err = Utils.GetDictFromDict(myDict, "Error");							
							// If an Error object is present but its ErrorMessage is empty, neither
							// HandleError nor HandleGoodResult is called.
							if (err != null)
							{
								String errMsg = Utils.GetStringFromDict(err, "ErrorMessage");
								if (errMsg.length() > 0)
								{
									int errCode = Utils.GetIntFromDict(err, "ErrorCode");
									MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", errMsg, errCode));

									if (errCode == 1049 && mCommand.endsWith("Right"))
									{
										// error 1049 on a "Right" query: fall back to the world happiness rating
										QueryRightGroupRatingOk(NumToText(MyApplication.mWorldHappinessRating), "CalculateDetailedUsersHappinessRatingRight");
									}
									else 
									{
										HandleError(errMsg);
									}	
								}
							}
							else
							{
								// extract 		"Key": "HapinessRating", 		float Value
								JSONArray myArr = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
								if (myArr != null && myArr.length() > 0)
								{
									int tot = myArr.length();
									for (int ii = 0; ii < tot; ii++)
									{
										JSONObject item = myArr.getJSONObject(ii);
										if (Utils.GetStringFromDict(item, "Key").equalsIgnoreCase("HapinessRating"))
										{
											// A simulated molecule only sets
											// mSimulatedHappinessRating. Any other command
											// replaces the real rating and also saves it into the
											// stored user dict.
											if (mCommand.equalsIgnoreCase("SimulateUserMolecule"))
											{
												MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(item, "Value");												
											}
											else
											{
												MyApplication.mHappinessRating = Utils.GetFloatFromDict(item, "Value");
												if (MyApplication.mUserDict != null)
												{
													MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
													
													Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");
												}
											}
										}
									}
								}

								// This runs after the rating update above, so handlers already see
								// the new MyApplication values.
								HandleGoodResult(myDict);
							}
						}
					}
					catch (JSONException e)
					{
					}
				}
			}

			// remove task from global tasks list
			int tot = mHttpTasks.size();
			// The task is found by mTaskID and the loop breaks right after remove(ii), so the
			// index shift from removing never skips an element.
			for (int ii = 0; ii < tot; ii++)
			{
				if (mHttpTasks.get(ii).mTaskID == mTaskID)
				{
					if (mHttpTasks.remove(ii) != null)
					{
						// The busy indicator is turned off only when the last running task
						// finishes. The chats and invitations query is retriggered only when that
						// last task was one of the three listed commands.
						if (mHttpTasks.size() == 0)
						{
							// no other tasks
							MyLog('i', "dbg: no more tasks !");

							if (mCommand.equalsIgnoreCase("FindMyPosts") || mCommand.equalsIgnoreCase("FindRelevantPostsListForMe") || mCommand.equalsIgnoreCase("FindPostByCode1st"))
							{
								TurnRotatingIndicatorOnOff(false);
								
								TriggerChatsAndInvitationsQuery(60000);
							}
							else
							{
								TurnRotatingIndicatorOnOff(false);
							}
						}
					}
					break;
				}
			}

		}

	    /**
	     * Exact names are compared ignoring case. Suffixed families such as
	     * UpdateUserHappinessRating, CalculateDetailedUsersHappinessRating, UnregisterPostMember
	     * and ReportOnSystem are matched by prefix. Any other command falls through to a plain
	     * alert.
	     */
	    private void HandleError(String err)
		{
			TurnRotatingIndicatorOnOff(false);
			if (mCommand.equalsIgnoreCase("CompareCategoriesRatings"))
			{
				CompareCategoriesRatingsError(err);
			}
			else if (mCommand.equalsIgnoreCase("DeclinePost"))
			{
				RejectInvitationError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCodeLast"))
			{
				QueryInvitationDetailsError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode2nd"))
			{
				QueryInvitationDetailsError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode1st"))
			{
				QueryFirstInvitationDetailsError(err);
			}
			else if (mCommand.equalsIgnoreCase("UpdateUser"))
			{
				UpdateUserNickNameError(err);
			}
			else if (mCommand.equalsIgnoreCase("MarkPostAsViewed"))
			{
				AcceptInvitationError(err);
			}
			else if (mCommand.startsWith("UpdateUserHappinessRating"))
			{
				UpdateUserWithNewPageWithCategoryCodeError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindMyPosts"))
			{
				QueryChatsError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindRelevantPostsListForMe"))
			{
				QueryInvitationsError(err);
			}
			else if (mCommand.equalsIgnoreCase("ExplorePosts"))
			{
				ExplorePostsError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsListForPeopleLikeMe"))
			{
				ExplorePeopleLikeMeError(err);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsByCodes"))
			{
				QueryPostsByCodesError(err);
			}
			else if (mCommand.startsWith("CalculateDetailedUsersHappinessRating"))
			{
				QueryRightGroupRatingError(err, mCommand);
			}
			else if (mCommand.startsWith("UnregisterPostMember"))
			{
				UnregisterPostMemberError(err);
			}
			else if (mCommand.equalsIgnoreCase("PostUnlike"))
			{
				PostUnlikeError(err);
			}
			else if (mCommand.equalsIgnoreCase("PostLike"))
			{
				PostLikeError(err);
			}
			else if (mCommand.startsWith("ReportOnSystem"))
			{
				ReportOnSystemError(err);
			}
			else if (mCommand.equalsIgnoreCase("NotifyUserHappinessRatingUpdate"))
			{
				completeErr(err);
			}
			else
			{
				ShowAlert(err);
			}

		}

	    /**
	     * A command with no branch here gets no success callback. A missing "Data" entry is routed
	     * to HandleError as "no data".
	     */
	    private void HandleGoodResult(JSONObject myDict)
		{
			if (mCommand.equalsIgnoreCase("CompareCategoriesRatings"))
			{
				Object arr = null;
			
				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					CompareCategoriesRatingsOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("DeclinePost"))
			{
				// there is no data in this answer, just extra response keys. 
				RejectInvitationOk(null, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCodeLast"))
			{
				Object obj = null;
			
				obj = Utils.GetDictFromDict(myDict, "Data");
				if (obj == null)
					HandleError("no data");
				else
					QueryLastInvitationDetailsOk((JSONObject)obj);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode2nd"))
			{
				Object obj = null;
			
				obj = Utils.GetDictFromDict(myDict, "Data");
				if (obj == null)
					HandleError("no data");
				else
					QuerySecondInvitationDetailsOk((JSONObject)obj);
			}
			else if (mCommand.equalsIgnoreCase("FindPostByCode1st"))
			{
				Object obj = null;

				obj = Utils.GetDictFromDict(myDict, "Data");
				if (obj == null)
					HandleError("no data");
				else
					QueryFirstInvitationDetailsOk((JSONObject)obj, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("UpdateUser"))
			{
				Object obj = null;

				obj = Utils.GetDictFromDict(myDict, "Data");
				if (obj == null)
					HandleError("no data");
				else
					UpdateUserNickNameOk((JSONObject)obj, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("MarkPostAsViewed"))
			{
				// there is no data in this answer, just extra response keys. 
				AcceptInvitationOk(mCommand);
			}
			else if (mCommand.equalsIgnoreCase("PostUnlike"))
			{
				// there is no data in this answer, just extra response keys. 
				PostUnlikeOk();
			}
			else if (mCommand.equalsIgnoreCase("PostLike"))
			{
				// there is no data in this answer, just extra response keys. 
				PostLikeOk();
			}
			else if (mCommand.startsWith("UpdateUserHappinessRating"))
			{
				Object arr = null;

				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					UpdateUserWithNewPageWithCategoryCodeOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindMyPosts"))
			{
				Object arr = null;

				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					QueryChatsOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindRelevantPostsListForMe"))
			{
				Object arr = null;

				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					QueryInvitationsOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("ExplorePosts"))
			{
				Object arr = null;
	
				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					ExplorePostsOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsListForPeopleLikeMe"))
			{
				Object arr = null;
	
				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					ExplorePeopleLikeMeOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("FindPostsByCodes"))
			{
				Object arr = null;
	
				arr = Utils.GetArrayFromDict(myDict, "Data");
				if (arr == null)
					HandleError("no data");
				else
					QueryPostsByCodesOk((JSONArray)arr, mCommand);
			}
			else if (mCommand.startsWith("CalculateDetailedUsersHappinessRating"))
			{
				Object str = null;
	
				str = Utils.GetStringFromDict(myDict, "Data");
				if (str == null)
					HandleError("no data");
				else
					QueryRightGroupRatingOk((String)str, mCommand);
			}
			else if (mCommand.startsWith("UnregisterPostMember"))
			{
				UnregisterPostMemberOk();
			}
			else if (mCommand.startsWith("ReportOnSystem"))
			{
				ReportOnSystemOk();
			}
			else if (mCommand.equalsIgnoreCase("NotifyUserHappinessRatingUpdate"))
			{
				completeOk();
			}

		}

	}


	private boolean _mDrawerOpen = false;
	private boolean _mDrawerAnimating = false;

	private int _mSelectedTab = 0;

	/**
	 * With the default of 184, an upward fling opens the drawer only if it starts above 230 (184 +
	 * 46).
	 */
	private int mExploreDrawerBigMargin = 184;

	/**
	 * Holds every running HttpTask. onPostExecute removes each one by mTaskID.
	 */
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();



	static class StartGroupTeaserCellHolder 
	{
	    ImageView imgIcon;
	    RelativeLayout relAll;
	    FontableTextView lbl1;
	    FontableTextView lbl2;
		FontableButton btnStartConversation;
		Button btnClose;
	}

	static class RateItemTeaserCellHolder 
	{
	    FontableTextView lbl1;
		FontableButton btnRateItNow;
		Button btnClose;
	}

	private class SwipeDetector extends GestureDetector.SimpleOnGestureListener 
	{		
	    /**
	     * Returns false unless a swipe is recognised, so unmatched flings are not consumed.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	    {
	    	boolean bred = false;
	    	
	    	// On tab 0, a horizontal swipe needs at most 250 vertical drift, more than 120
	    	// horizontal travel and a horizontal speed above 200.
	    	if ((Math.abs(e1.getY()-e2.getY()) <=  250) && (_mSelectedTab==0))
	        {
		        if (((e1.getX() - e2.getX()) > 120) && (Math.abs(velocityX) > 200))   
	        	{
		        	btnSwipeLeftPressed();
	        		return true;
	            }
		        else 
		        	if (((e2.getX() - e1.getX()) > 120) && (Math.abs(velocityX) > 200))
		            {
			        	btnSwipeRightPressed();
		        		return true;
			        } 
	        }		        		        
	
	        // On tab 2, vertical flings open or close the explore drawer. Flings are ignored while
	        // the drawer is animating.
	        if ((Math.abs(e1.getX()-e2.getX()) <=  250) && (_mSelectedTab==2) && !_mDrawerAnimating)
	        {
		        if ( (!_mDrawerOpen) && ((e1.getY() - e2.getY()) > 120) && (Math.abs(velocityY) > 200) && 
		        	(Splash.CalcRealToDPI(Main.this, (int) e1.getY()) < mExploreDrawerBigMargin + 46))   
	        	{
		        	btnArrowPressed();
	        		return true;
	            }
		        else 
		        	if ( (_mDrawerOpen) && ((e2.getY() - e1.getY()) > 120) && (Math.abs(velocityY) > 200) && 
		        		(Splash.CalcRealToDPI(Main.this, (int) e1.getY()) < 136))
		            {
			        	btnArrowPressed();
		        		return true;
			        } 
	        }		        

	        return bred;
	    }		
	}

}
