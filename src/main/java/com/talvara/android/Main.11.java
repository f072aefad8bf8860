package com.talvara.android;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {
	private int _mPendingCompareAndExploreHttpTasks = 0;
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();

	/**
	 * Appends every record in src to the explore results and drops each record's code from
	 * mArrExploreCodes. A null src clears and saves both lists instead.
	 */
	private void UpdateExploreArrayWithGroups(JSONArray src)
	{
		if(src != null)
		{
			// Create a copy of the array
			ArrayList<JSONObject> arrToCheck = new ArrayList<JSONObject>();
			int tot = src.length();
			for(int i = 0; i < tot; i++)
			{
				try {
					// The toString round trip gives an independent copy, so src is not shared. The
					// same copy goes into both lists. Elements that are not objects are skipped.
					JSONObject rec = new JSONObject(src.getJSONObject(i).toString());
					MyApplication.mArrExploreResults.add(rec);
					arrToCheck.add(rec);
				} catch (JSONException e) {
				}
			}
			
			// Now remove all get posts by code that are not needed
			while( arrToCheck.size() > 0 )
			{
				// Each pass removes one matched record from arrToCheck and its code from
				// mArrExploreCodes, then rescans from the start because removal shifts indices.
				// Example: codes [5,7,9] and records with Code 7 and 5 leave codes [9], the codes
				// that still have no fetched record.
				tot = MyApplication.mArrExploreCodes.size();
				int i;
				for(i = 0; i < tot; i++)
				{
					Integer oldCode = (Integer) MyApplication.mArrExploreCodes.get(i);
					// Check if this one exists in the new array
					int joj = arrToCheck.size();
					int j;
					for(j = 0; j < joj; j++)
					{
						int newCode = Utils.GetIntFromDict(arrToCheck.get(j), "Code");
						// oldCode is unboxed here, so this is a numeric comparison, not a
						// reference one.
						if( newCode == oldCode )
						{
							// We have a match. Remove this one from the new array
							arrToCheck.remove(j);
							break;
						}
					}
					// j < joj only when the inner loop broke on a match.
					if( j < joj )
					{
						// We found a match. Remove code from the main code array
						MyApplication.mArrExploreCodes.remove(i);
						break;
					}
				}
				// No remaining code matches any remaining record. Leaving here stops the while
				// loop from repeating forever, and those records still stay in mArrExploreResults.
				if( i >= tot )
				{
					// Bad - the arrToCheck has some unrelated items, jump out
					break;
				}
			}
			Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
			Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
		}
		else
		{
			MyApplication.mArrExploreResults.clear();
			MyApplication.mArrExploreCodes.clear();
			Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
			Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
		}
	}

    private void ServerExplorePeopleLikeMe()
    {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);

	    	// Set current group, sub group or page
	    	if( MyApplication.mExplore_ComponentDict != null )
	    	{
	    		String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
	    		int Code = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
	    		// The order of these tests matters. "SubCategory" also contains "Category", so the
	    		// SubCategory test must come before the Category test, or sub-categories would go
	    		// out as CategoryCode. Exactly one code carries Code and the others are 0. An
	    		// unknown type or a missing component sends all three as 0.
	    		if( Type.contains("Page") )
	    		{
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", Code);
	    		}
	    		else if( Type.contains("SubCategory") )
	    		{
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", Code);
	    	    	params.put("PageCode", 0);
	    		}
	    		else if( Type.contains("Category") )
	    		{
	    	    	params.put("CategoryCode", Code);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", 0);
	    		}
	    		else
	    		{
	    			// Undefined
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", 0);
	    		}
	    	}
	    	else
	    	{
	    		// Undefined
    	    	params.put("CategoryCode", 0);
    	    	params.put("SubCategoryCode", 0);
    	    	params.put("PageCode", 0);
	    	}
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask tskTests = StartHttpTask(baseUrl, "FindPostsListForPeopleLikeMe", params, true);
	    	if( tskTests != null )
	    		mHttpTasks.add(tskTests);
    	} catch (JSONException e) {
		}
    }
    
    private void ExplorePeopleLikeMeError(String message)
    {
    	MyLog('e', "dbg: ### Send ExplorePeopleLikeMe Error: "+message);
    	// Something is wrong with the query
		// Clear the explore results
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
    	Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    	Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
    	UpdateExplorePage(false);
    	MaybeCompareAndExploreDone();
    }
    
    private void ExplorePeopleLikeMeOk(JSONArray msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send ExplorePeopleLikeMe Ok");
        if(msg != null)
        {
        	MyLog('i', String.format("dbg: ### ExplorePeopleLikeMe OK, got %d items ###", msg.length()));
    		if( msg.length() > 0)
    		{
    			// The codes replace both explore lists and posts are then fetched by code.
    			// Returning here skips MaybeCompareAndExploreDone, so the pending count is not
    			// decreased on this path.
    			UpdateExploreArrayWithCodesOnly(msg);
    			QueryPostsByCodes();
    			return;
    		}
        }
		// Clear the explore results
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
    	Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    	Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
    	UpdateExplorePage(false);
    	MaybeCompareAndExploreDone();
    }
    
    /**
     * Builds "key = value" pairs joined by " || ". Example: two attributes give "a = 1 || b = 2".
     * Elements that are not objects are skipped, and no attributes give an empty string.
     */
    private String CalcMyAttributes()
    {
    	String res = "";
    	JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
    	if(UserAttributes != null)
    	{
    		int joj = UserAttributes.length();
    		for(int j = 0; j < joj; j++)
    		{
    			try 
    			{
					JSONObject attr = UserAttributes.getJSONObject(j);
					String attrKey = Utils.GetStringFromDict(attr, "AttributeKey");
					String attrVal = Utils.GetStringFromDict(attr, "AttributeValue");
					if(res.length() > 0)
					{
						res += " || ";
					}
					res += String.format("%s = %s", attrKey, attrVal);
				} catch (JSONException e) {
				}
    		}
    	}
		return res;
    }
    
    /**
     * Same "key = value || ..." format as CalcMyAttributes, built from the profile criteria lists.
     */
    private String GetTargetAttributes()
    {
    	String res = "";
    	int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
    	for(int i = 0; i < tot; i++)
    	{
			String szKey = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
			// Vals is read at the same index as Keys, so both lists must stay the same length and
			// aligned.
			String szVal = MyApplication.mExplore_ProfileCriteriaVals.get(i);
    		
			if(res.length() > 0)
			{
				// Add "||" separator
				res += " || ";
			}
			res += String.format("%s = %s", szKey, szVal);
    	}
		return res;
    }
    
    private void MaybeCompareAndExploreDone()
    {
    	// The count is only decremented while positive, so extra calls never drive it below zero.
    	// The indicator is turned off only by the call that reaches zero.
    	if( _mPendingCompareAndExploreHttpTasks > 0 )
    	{
    		_mPendingCompareAndExploreHttpTasks--;
    		if( _mPendingCompareAndExploreHttpTasks == 0 )
    		{
    			// Stop rotating indicator
    			TurnRotatingIndicatorOnOff(false);
    		}
    	}
    }
    
    private void ServerExplorePosts()
    {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
			String AttributesList = "";
			AttributesList = GetTargetAttributes();
			// The parameter is sent only when the list is non-empty. Only the value put into
			// params is URL-encoded; the logged string is not.
			MyLog('d', "dbg: ### attr list: "+AttributesList);
	    	// Set profile criteria
			if(AttributesList.length() > 0)
			{
				// URL-encode the list before sending
				params.put("AttributesList", Utils.urlEncodeParam(AttributesList));
			}

			MyLog('d', "dbg: ### attr list: "+AttributesList);
	
	    	// Set current group, sub group or page
	    	if( MyApplication.mExplore_ComponentDict != null )
	    	{
	    		String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
	    		int Code = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
	    		// Same test order as in ServerExplorePeopleLikeMe, because "SubCategory" contains
	    		// "Category".
	    		if( Type.contains("Page") )
	    		{
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", Code);
	    		}
	    		else if( Type.contains("SubCategory") )
	    		{
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", Code);
	    	    	params.put("PageCode", 0);
	    		}
	    		else if( Type.contains("Category") )
	    		{
	    	    	params.put("CategoryCode", Code);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", 0);
	    		}
	    		else
	    		{
	    			// Undefined
	    	    	params.put("CategoryCode", 0);
	    	    	params.put("SubCategoryCode", 0);
	    	    	params.put("PageCode", 0);
	    		}
	    	}
	    	else
	    	{
	    		// Undefined
    	    	params.put("CategoryCode", 0);
    	    	params.put("SubCategoryCode", 0);
    	    	params.put("PageCode", 0);
	    	}
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask tskTests = StartHttpTask(baseUrl, "ExplorePosts", params, true);
	    	if( tskTests != null )
	    		mHttpTasks.add(tskTests);
    	} catch (JSONException e) {
		}
    }
    
    private void ExplorePostsError(String message)
    {
    	MyLog('e', "dbg: ### Send ExplorePosts Error: "+message);
    	// Something is wrong with the query
		// Clear the explore results
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
    	Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    	Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
    	UpdateExplorePage(false);
    	MaybeCompareAndExploreDone();
    }
    
    private void ExplorePostsOk(JSONArray msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send ExplorePosts Ok");
        if(msg != null)
        {
        	MyLog('i', String.format("dbg: ### ExplorePosts OK, got %d items ###", msg.length()));
    		if( msg.length() > 0)
    		{
    			// Same as ExplorePeopleLikeMeOk: returning skips the pending-count decrement.
    			UpdateExploreArrayWithCodesOnly(msg);
    			QueryPostsByCodes();
    			return;
    		}
        }
		// Clear the explore results
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
    	Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    	Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
        // Add teasers
    	try {
			// Unlike ExplorePeopleLikeMeOk, an empty or null result here still gets teasers added
			// to the cleared list before the page refreshes.
			AddTeasersToExploreList();
		} catch (JSONException e) {
		}
    	UpdateExplorePage(false);
    	MaybeCompareAndExploreDone();
    }
    
	/**
	 * Replaces both explore lists. Results start empty and codes hold the ids from src, so every
	 * code is still to be fetched. Both lists are saved whether or not src is null.
	 */
	private void UpdateExploreArrayWithCodesOnly(JSONArray src)
	{
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
		if(src != null)
		{
			int tot = src.length();
			for(int i = 0; i < tot; i++)
			{
				// Each element is read as a string and parsed as an Integer. Only JSONException is
				// caught, so a non-numeric entry throws NumberFormatException out of this method.
				try {
					// Extract the ID
					String Code = src.getString(i);
					// Create a new record
					Integer newRec = new Integer(Code);
					// Add the ID to the codes array
					MyApplication.mArrExploreCodes.add(newRec);
				} catch (JSONException e) {
				}
			}
			Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
			Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
		}
		else
		{
			Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
			Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
		}
	}
	
    private void QueryFirstInvitationDetails(JSONObject rec)
    {
    	JSONObject params = new JSONObject();
    	try {
    		int invitationCode = Utils.GetIntFromDict(rec, "Code");
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	    	params.put("PostCode", invitationCode);
	    	params.put("FullPostDetails", 0);
	    	params.put("OnlyMessagesCodes", 1);
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask tskTests = StartHttpTask(baseUrl, "FindPostByCode1st", params, false);
	    	if( tskTests != null )
	    		mHttpTasks.add(tskTests);
    	} catch (JSONException e) {
		}
    }
    
    private void QueryFirstInvitationDetailsError(String message)
    {
    	MyLog('e', "dbg: ### Send QueryFirstInvitationDetails Error: "+message);
    }
    
    private void QueryFirstInvitationDetailsOk(JSONObject msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send QueryFirstInvitationDetails Ok");
        if(msg != null)
        {
        	try {
    			// A copy of the detailed record replaces slot 0, or becomes slot 0 when the list
    			// is empty. The rest of the list is untouched.
    			JSONObject newRec = new JSONObject(msg.toString());
    			if( MyApplication.mArrInvitations.size() > 0 )
    				MyApplication.mArrInvitations.remove(0);
    			MyApplication.mArrInvitations.add(0, newRec);
				Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");
				// Display the new invitation
				UpdateInvitationPage(0);
			} catch (JSONException e) {
			}
        }
    }
    
    private void QueryInvitations()
    {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask tskTests = StartHttpTask(baseUrl, "FindRelevantPostsListForMe", params, false);
	    	if( tskTests != null )
	    		mHttpTasks.add(tskTests);
    	} catch (JSONException e) {
		}
    }
    
    private void QueryInvitationsError(String message)
    {
    	MyLog('e', "dbg: ### Send QueryInvitations Error: "+message);
    }
    
    private void QueryInvitationsOk(JSONArray msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send QueryInvitations Ok");
        {
        	// Compare current array to new array
        	ArrayList<JSONObject> tmpArr = new ArrayList<JSONObject>();
        	int i;
        	if(msg != null)
        	{
        		int tot = msg.length();
	        	for(i = 0; i < tot; i++)
	        	{
	        		try {
	        			// Each code becomes a record holding only "Code". Elements that can't be
	        			// read are skipped.
	        			String InvitationCode = msg.getString(i);
	        			// Create a new record
	        			JSONObject newRec = new JSONObject();
	        			// Add the ID field to the new record
	        			newRec.put("Code", InvitationCode);
	        			tmpArr.add(newRec);
					} catch (JSONException e) {
					}
	        	}
        	}
	    	// See if current invitations array has the same content
        	try {
				// The list is replaced only when the set of codes changed, so an unchanged reply
				// keeps the detailed record already loaded into slot 0. A null msg gives an empty
				// tmpArr, which clears a non-empty list.
				if(!CompareInvitationArray(MyApplication.mArrInvitations, tmpArr))
				{
		    		// no match - replace array
		    		MyApplication.mArrInvitations = new ArrayList<JSONObject>();
		    		int tot = tmpArr.size();
		    		for(i = 0; i < tot; i++)
		    		{
		    			JSONObject newRec = new JSONObject(tmpArr.get(i).toString());
		    			MyApplication.mArrInvitations.add(newRec);
		    		}
		    		Utils.SaveArray(this, MyApplication.mArrInvitations, "mArrInvitations");

	            	// Invitations changed - update the display
		    		if(MyApplication.mArrInvitations.size() > 0)
		    		{
		    			// Only the first invitation's details are fetched; the rest keep code-only
		    			// records.
		    			QueryFirstInvitationDetails(MyApplication.mArrInvitations.get(0));
		    		}
				}
			} catch (JSONException e) {
			}
        }
    	
    }
    
	/**
	 * True when both lists have the same size and every Code in arr1 appears somewhere in arr2.
	 * Order is ignored and duplicates are not counted, so codes [1,1] and [1,2] compare equal.
	 */
	private boolean CompareInvitationArray(ArrayList<JSONObject> arr1, ArrayList<JSONObject> arr2) throws JSONException
	{
    	if( arr1.size() == arr2.size() )
    	{
			int tot = arr1.size();
			int joj = arr2.size();
			for(int i = 0; i < tot; i++)
			{
				JSONObject rec1 = arr1.get(i);
				int Code1 = Utils.GetNumberWithName("Code", rec1);
				
				// Find matching record in array2
				boolean bFoundMatch = false;
				for(int j = 0; j < joj; j++)
				{
					JSONObject rec2 = arr2.get(j);
					int Code2 = Utils.GetNumberWithName("Code", rec2);
					if(Code1 == Code2)
					{
						// We have a match, break
						bFoundMatch = true;
						break;
					}
				}
				if(!bFoundMatch)
				{
					// One of the items was not found, so the arrays are not identical
					return(false);
				}
			}
			// All items were found
			return(true);
    	}
    	else
    	{
    		// List has different count - also means not identical
    		return(false);
    	}
	}

	//============================= Task Functions ================
	
    private void QueryChats()
    {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	    	params.put("FullPostDetails", 0);
	    	params.put("OnlyMessagesCodes", 1);
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask tskTests = StartHttpTask(baseUrl, "FindMyPosts", params, false);
	    	if( tskTests != null )
	    		mHttpTasks.add(tskTests);
    	} catch (JSONException e) {
		}
    }
    
    private void QueryChatsError(String message)
    {
    	MyLog('e', "dbg: ### Send QueryChats Error: "+message);
    }
    
    private void QueryChatsOk(JSONArray msg, String cmd)
    {
    	MyLog('e', "dbg: ### Send QueryChats Ok");
        if(msg != null)
        {
        	UpdateChatsArrayWith(msg);
            UpdateChatPage(true);
        }
    }
    
    /**
     * Rebuilds mArrChats from src, sorts it, merges teasers, then saves it. A null src saves an
     * empty list.
     */
    private void UpdateChatsArrayWith(JSONArray src)
    {
		// Reset the messages array
		MyApplication.mArrChats = new ArrayList<JSONObject>();
		if(src == null)
		{
    		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
		}
		else {
			// Create new and updated messages array
			try {
				// A JSONException partway through leaves the records added so far, unsorted and
				// unmerged, and they are still saved below.
				int tot = src.length();
				for(int i = 0; i < tot; i++)
				{
					// Extract the record
					JSONObject rec = new JSONObject(src.getJSONObject(i).toString());
					// Add message to messages array
					MyApplication.mArrChats.add(rec);
				}
				
				// Finally, sort the messages array by messages time, most recent (largest) value first
				Collections.sort(MyApplication.mArrChats, new Comparator<JSONObject>() {
					 
				    // Uses the last-message date and falls back to the creation date; records with
				    // neither sort to the end. Strings are compared lexically with newest first,
				    // which matches time order only if the date strings sort that way.
				    @Override
				    public int compare(JSONObject rec1, JSONObject rec2) {
				        String time1 = Utils.GetStringFromDict(rec1, "Messages_LastMessageDateAsString");
				        if( time1.length() == 0 )
				        {
				        	time1 = Utils.GetStringFromDict(rec1, "CreatedOnAsString");
				        	if( time1.length() == 0 )
				        		time1 = null;
				        }
				        String time2 = Utils.GetStringFromDict(rec2, "Messages_LastMessageDateAsString");
				        if( time2.length() == 0 )
				        {
				        	time2 = Utils.GetStringFromDict(rec2, "CreatedOnAsString");
				        	if( time2.length() == 0 )
				        		time2 = null;
				        }
				        if( time1 == null && time2 == null )
				        	return(0);
				        if( time1 == null && time2 != null )
				        	return(1);
				        if( time1 != null && time2 == null )
				        	return(-1);
				    	// Sort by time in reverse order by swapping the compared strings
				        String szTime1 = time1;
				        String szTime2 = time2;
				        return(szTime2.compareTo(szTime1));
				    }
				});
				
				// Now merge with teasers
				MergeChatsArrayWithTeasers();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
    		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
		}
    }

    private void ServerRejectInvitation(JSONObject invitationRec)
    {
    	JSONObject params = new JSONObject();
    	try {
    		int invitationCode = Utils.GetIntFromDict(invitationRec, "Code");
	    	params.put("responseType", "json");
	    	params.put("CurrentSessionId", MyApplication.mSessionId);
	    	params.put("PostCode", invitationCode);
	
	    	String baseUrl = GetServerURL(this) + "/Posts/";
	    	HttpTask tskTests = StartHttpTask(baseUrl, "DeclinePost", params, false);
	    	// The indicator is turned on only when the task started. Both RejectInvitationError
	    	// and RejectInvitationOk turn it off.
	    	if( tskTests != null )
	    	{
	    		mHttpTasks.add(tskTests);
	            // Start rotation indicator
	    		TurnRotatingIndicatorOnOff(true);
	    	}
    	} catch (JSONException e) {
		}
    }
    
    /**
     * An error still counts as an action, the same as success.
     */
    private void RejectInvitationError(String message)
    {
    	MyLog('e', "dbg: ### Send RejectInvitation Error: "+message);
		// Stop rotating indicator
		TurnRotatingIndicatorOnOff(false);
		// Increase number of actions counter
		Utils.IncreaseActionsCounterForFacebookShare(this, 0);
    }
    
    private void RejectInvitationOk(JSONArray arr, String cmd)
    {
    	MyLog('e', "dbg: ### Send RejectInvitation Ok");
		// Stop rotating indicator
		TurnRotatingIndicatorOnOff(false);
    	MyApplication.getInstance().SendAnalyticsEvent(this, "userRejectedInvitation", false, false, true, false);

    	// Update the display
		if( MyApplication.mArrInvitations.size() > 1 )
		{
			// Index 1 is shown because index 0 is the rejected one. StartSwipeAnimation removes it
			// when the animation ends, after which index 0 shows the same record.
			UpdateInvitationPage(1);
		}
		else
		{
			// This was the only / last invitation
			findViewById(R.id.relInvitationPage2).setVisibility(View.GONE);
			findViewById(R.id.relNoInvitations).setVisibility(View.VISIBLE);
			UpdateCompleteProfileButtonVisibility();
		}
		
		// Let's start the swipe animation
		StartSwipeAnimation();
		
		// Check if new explore results are needed
		TriggerExploreQuery(10, "Reject InvitationOk");

		// Increase number of actions counter
		Utils.IncreaseActionsCounterForFacebookShare(this, 0);
    }

    private void StartSwipeAnimation() {
    	// Pivot type 0 is Animation.ABSOLUTE, so the card swings -77 degrees about a point 434 px
    	// left of and 900 px below the view's top-left corner.
    	Animation animation1 = new RotateAnimation(0.0f, -77.0f, 0, -434, 0, 900);
    	RelativeLayout rel = (RelativeLayout) findViewById(R.id.relInvitationPage1);
    	animation1.setDuration(700);
    	rel.startAnimation(animation1);
    	
    	// This was forward swipe, so we can remove the first element
    	animation1.setAnimationListener(new Animation.AnimationListener() {
    	    public void onAnimationEnd(Animation animation) {
    	    	// Remove first invitation from the array
    	    	if( MyApplication.mArrInvitations.size() > 0)
    	    	{
    	    		// Removal waits until the animation ends, so the rejected card stays drawn
    	    		// until the swipe finishes.
    	    		MyApplication.mArrInvitations.remove(0);
    	    		Utils.SaveArray(Main.this, MyApplication.mArrInvitations, "mArrInvitations");
    	    	}
    	    	// Update invitations page
    	    	UpdateInvitationPage(0);
    	    	TriggerChatsAndInvitationsQuery(200);
    	    }
    	    public void onAnimationRepeat(Animation animation) {
    	    }
    	    public void onAnimationStart(Animation animation) {
    	    }
    	});
    }
    /**
     * Rotates the list right by one, moving the last invitation to the front. Example: [A,B,C]
     * becomes [C,A,B]. Does nothing with fewer than two invitations or while the left button is
     * disabled.
     */
    private void btnSwipeLeftPressed() {
    	// Check if we have 2 or more invitations
    	if( MyApplication.mArrInvitations.size() >= 2 )
    	{
    		// We have more then 1 invitation - check if buttons are not blocked
    		if( !((Button)findViewById(R.id.btnInvitationLeft1)).isEnabled() )
    			return;
    		// Buttons are not blocked!
    		
    		// Flip the current invitation counter
        	final int tot = MyApplication.mArrInvitations.size();
    		// Move next invitation to top
    		UpdateInvitationPage(tot-1);
    		// Block accept and reject buttons
    		BlockAcceptAndReject(true);
    		// Update texts and images to be based on current invitation
    		UpdateInvitationPage(tot-1);
    		
    		//-------------------------- Start Animation 1 -------------------------------------
        	Animation animation1 = new RotateAnimation(0.0f, -77.0f, 0, -434, 0, 900);
        	// Hide and show page 2
    		RelativeLayout rel = (RelativeLayout) findViewById(R.id.relInvitationPage2);
    		rel.setVisibility(View.GONE);
    		rel.setVisibility(View.VISIBLE);
    		// Start animating page 1
    		rel = (RelativeLayout) findViewById(R.id.relInvitationPage1);
        	animation1.setDuration(700);
        	rel.startAnimation(animation1);
        	
        	// This was a left swipe, so we need to move an element to start of array
        	animation1.setAnimationListener(new Animation.AnimationListener() {
        	    public void onAnimationEnd(Animation animation) {
        	    	try {
        	    		// Copy last record from the array
    					JSONObject oldRec = MyApplication.mArrInvitations.get(tot-1);
    					// tot was captured when the swipe began. The last record is copied,
    					// removed, and reinserted at index 0.
    					JSONObject newRec = new JSONObject(oldRec.toString());
    					// Remove last record
    					MyApplication.mArrInvitations.remove(tot-1);
    					// Add to start of array
    					MyApplication.mArrInvitations.add(0, newRec);
        	    		// Save invitations
        	    		Utils.SaveArray(Main.this, MyApplication.mArrInvitations, "mArrInvitations");
        	    		// Update page content
        	    		UpdateInvitationPage(0);
    				} catch (JSONException e) {
    				}
        	    	// The follow-up query and the action count run even if the move threw.
        	    	TriggerChatsAndInvitationsQuery(200);
	        	    // Increase number of actions counter
	        		Utils.IncreaseActionsCounterForFacebookShare(Main.this, 0);
        	    }
        	    public void onAnimationRepeat(Animation animation) {
        	    }
        	    public void onAnimationStart(Animation animation) {
        	    }
        	});
    		//-------------------------- End Animation 1 ---------------------------------------
    	}
    }

}
