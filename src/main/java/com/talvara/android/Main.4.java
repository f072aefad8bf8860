package com.talvara.android;
import android.content.Intent;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {

    /**
     * Parallel lists, read by the same index when copied into the explore criteria.
     */
    private ArrayList<String> _mCompareYourselfTo_Keys = new ArrayList<String>();
    private ArrayList<String> _mCompareYourselfTo_Vals = new ArrayList<String>();
    private boolean _mDrawerOpen = false;
    private boolean _mDrawerAnimating = false;
    private float _mLeftRating;
    private boolean _mScrollingAffectsDrawer = true;
    private String _mSeeHowXAffects;
	/**
	 * -1 means no percentage is available, and the share text then falls back to mStr31Percent.
	 */
	private int _mPercent31 = -1;
    private boolean mDoNotShutdownPushwoosh = false;
    private boolean bActIndIsOn = false;
    public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
    

	/////////////////////////////////////////////////////////////////
	// Explore stuff
	/////////////////////////////////////////////////////////////////
   
    private String CompileMolecule() {
        // Builds the rating string from each molecule item's stored preference, as "code = value"
        // pairs joined by " || ". Items whose stored value is 0 (the default when unset) are left
        // out. Codes 5 and 9 with values 3 and 0 give "5 = 3". If nothing is rated, the result is
        // an empty string.
        String res = "";
        int tot = MyApplication.mArrMoleculeItems.size();
        for (int i = 0 ; i < tot; i++) {
            JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
            String name = Utils.GetStringFromDict(rec, "name");
            int val = Prefs.getIntPref(this, name, 0);
            int code = Utils.GetIntFromDict(rec, "code");
            if (val != 0) {
                if (res.length() > 0) {
                    res += " || ";
                }
                String smt = String.format("%d = %d", code, val);
                res += smt;
            }
        }
        MyLog('v', "dbg: ### Molecule="+res);
        return res;
    }
    
    private void SendCompareCategoriesRatings() {
        JSONObject params = new JSONObject();
        try {
            params.put("responseType", "json");
            params.put("CurrentSessionId", MyApplication.mSessionId);

            // The crowd ratings list is replaced before the request is sent, and the Ok handler
            // appends into this new list. If the request fails or returns null, the list stays
            // empty in memory and is not saved.
            MyApplication.mArrMoleculeCrowdRatings = new ArrayList<JSONObject>();

            params.put("CategoriesRating", Utils.urlEncodeParam(CompileMolecule()));
            String baseUrl = GetServerURL(this) + "/Users/";
            HttpTask tskTests = StartHttpTask(baseUrl, "CompareCategoriesRatings", params, false);
            // StartHttpTask may return null; only real tasks are tracked in mHttpTasks.
            if (tskTests != null)
                mHttpTasks.add(tskTests);
        } catch (JSONException e) {
        }
        
    }
    
    private void CompareCategoriesRatingsError(String message) {
        MyLog('e', "dbg: ### Send CompareCategoriesRatings Error: " + message);
    }
    
    private void CompareCategoriesRatingsOk(JSONArray arr, String cmd) {
        MyLog('e', "dbg: ### Send CompareCategoriesRatings Ok");
        // A null array leaves the list as it is and skips the save.
        if (arr != null) {
            int tot = arr.length();
            for (int i = 0; i < tot; i++) {
                try {
                    JSONObject rec = arr.getJSONObject(i);
                    if (rec != null) {
                        // Each record is copied through its JSON text, so the stored object does
                        // not share structure with the response array. An entry that fails to
                        // parse is skipped alone, and the rest are still added.
                        JSONObject newRec = new JSONObject(rec.toString());
                        MyApplication.mArrMoleculeCrowdRatings.add(newRec);
                    }
                } catch (JSONException e) {
                }
            }
            Utils.SaveArray(this, MyApplication.mArrMoleculeCrowdRatings, "mArrMoleculeCrowdRatings");
        }
    }
    
    
	/////////////////////////////////////////////////////////////////
	// Welcome shortcut
	/////////////////////////////////////////////////////////////////
    
    private Handler mWelcomeTimerHandler = new Handler();
    /**
     * 0 means no welcome callback is pending. Any other value is the time it was scheduled.
     */
    private long mWelcomeTimerStartTime = 0;
    
    private void StopWelcomeTimer() {
        if (mWelcomeTimerStartTime != 0) {
            mWelcomeTimerHandler.removeCallbacks(mWelcomeTimerTask);
            mWelcomeTimerStartTime = 0;
        }
        // The welcome is marked as shown even when no timer was pending.
        Prefs.setBooleanPref(this, "kPref_ShowedWelcome", true);
    }

    private void TriggerWelcome(long delay) {
        // Only schedules when none is pending, so repeated calls do not push the delay back.
        if (mWelcomeTimerStartTime == 0) {
            mWelcomeTimerStartTime = System.currentTimeMillis();
            mWelcomeTimerHandler.removeCallbacks(mWelcomeTimerTask);
            mWelcomeTimerHandler.postDelayed(mWelcomeTimerTask, delay);
        }
    }

	private void RefreshChatsList() {
		// A fresh list is assigned rather than cleared, and it is saved empty before the chat page
		// redraws and the new query is triggered.
		MyApplication.mArrChats = new ArrayList<JSONObject>();
		Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
		UpdateChatPage(false);					
		TriggerChatsAndInvitationsQuery(10);
	}

	private void RefreshExploreList() {
		MyApplication.mArrExploreResults.clear();
		MyApplication.mArrExploreCodes.clear();
		Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
		Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");		
		UpdateExplorePage(true);
		// Dropping the adapter makes the next list update build a new one for the new results.
		mExploreListAdapter = null;
		TriggerExploreQuery(10, "Refresh-ExploreList");
	}

    private ChatsListAdapter mExploreListAdapter = null;

    
    /////////////////////////////////////////////////////////////////
    // Teaser join now
    /////////////////////////////////////////////////////////////////
    
    private void btnJoinNowPressed() {
    	// mark join as pressed
        Prefs.setBooleanPref(this, "kPref_Join_New_Teaser_Used", true);
        
        // remove teaser
        int tot = MyApplication.mArrExploreResults.size();
        // tot is the size before removal. This is only correct because the loop breaks right after
        // the remove, so only the first teaser cell is removed.
        for (int i = 0; i < tot; i++) {
            JSONObject rec = MyApplication.mArrExploreResults.get(i);	
            String _Type = Utils.GetStringFromDict(rec, "Type");
            if (_Type.equalsIgnoreCase("TeaserJoinNowCell")) {
                // remove it
                MyApplication.mArrExploreResults.remove(i);
                UpdateExploreList();
                break;
            }
        }
        
        // go to invitations
        btnInvitationsPressed(false);
    }

    
    /////////////////////////////////////////////////////////////////
    // Facebook button
    /////////////////////////////////////////////////////////////////
    
    private void btnFacebookPressed() {
        Utils.ShowFacebookSharePopup(this, 0, true);
    }
    

	/////////////////////////////////////////////////////////////////
	// btn 72 share button
	/////////////////////////////////////////////////////////////////
    
    private void btn72SharePressed() {

        if (MyApplication.mExplore_ComponentDict != null) {
            String ItemName = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
            String ItemType = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
            int ItemCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
            int ParentCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "ParentCode", -1);
            
            // An unrated component opens the rating editor (request 20) instead of a post. A
            // JSONException from building its default record returns without opening either
            // screen.
            if (!DidIRateMoleculeItem(ItemType, ItemCode)) {
                // handle molecule post (rating post)
                
                try {
                Intent myIntent = new Intent(Main.this, EditMolecule.class);
                
                
                String defRecString = DefRecForMoleculeItem(ItemType, ItemCode, ParentCode, ItemName);
                if (defRecString != null)
                    myIntent.putExtra("defaultRecForEditMolecule", defRecString);
                MyStartActivityForResult(myIntent, 20);
                return;
                
                } catch (JSONException e) {
                    return;
                }
            }
        }
        
        // handle regular post
        
        JSONObject trg = new JSONObject();
        String TargetAttributes = "";
        // Target attributes are only built when group B is not the world. The keys and vals lists
        // are read by the same index, so they must stay the same length. Keys Age, Sex with vals
        // 30, M give "Age = 30 || Sex = M".
        if (!GroupBIsWorld()) {
            int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
            for (int i = 0 ; i < tot; i++) {
                String key = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
                String val = MyApplication.mExplore_ProfileCriteriaVals.get(i);
                if (TargetAttributes.length() > 0) {
                    TargetAttributes += " || ";
                }
                TargetAttributes += key + " = " + val;
            }
        }
        try {
            trg.put("TargetAttributes", TargetAttributes);
            if (MyApplication.mExplore_ComponentDict != null) {
                String Name = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");			        		
                int Code = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);			        		
                String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
                // Drops the 7-character "Entity-" prefix, so "Entity-Page" is sent as "Page".
                if (Type.startsWith("Entity-"))
                    Type = Type.substring(7);
                trg.put("TargetHapinessRateItemName", Name);
                trg.put("TargetHapinessRateItemCode", Code);
                trg.put("TargetHapinessRateType", Type);
            }
            
            // go post screen
            Intent myIntent = new Intent(Main.this, NewPostScreen.class);	    
            myIntent.putExtra("defaultRecForNewPost", trg.toString());	    
            MyStartActivityForResult(myIntent, 8);

            } catch (JSONException e) {
            }
    }
    
    
	/////////////////////////////////////////////////////////////////
	// 31 share button
	/////////////////////////////////////////////////////////////////

    private String mStr31Percent;
    private String mStr31Prefix;
    private String mStr31Suffix;
    
    private void btn31SharePressed() {
        int val = -1;
		if (_mPercent31 != -1)
			val = _mPercent31;
       
		String txt;
		if (val != -1) {
			// 85 gives prefix + "85%" + suffix; 120 is shown as "100%".
			if (val >100) { // cap at 100%
	        	txt = mStr31Prefix + "100%" + mStr31Suffix;			        		
			} else {
	        	txt = mStr31Prefix + val + "%" + mStr31Suffix;
			}
		} else {
			txt = mStr31Percent;
		}
        final String fixed0 = "Talvara\u2122 shows you the truth about people's lives. So I filtered through their profiling system and found this cool fact:"; 
        final String fixed2 = "Download Happybilty\u2122 to compare your life to people like you.";
        Utils.HandleSharePrefixAndTwoTexts(this, fixed0, txt, fixed2);
    }    
    
    
	/////////////////////////////////////////////////////////////////
	// compare page 
    //    back to inv or explore 
	/////////////////////////////////////////////////////////////////


    private void LeaveComparePage(boolean bAnimated) {
        // Page 1 is the page to return to. It only moves if it is not already there, but the menu
        // and back buttons are always reset.
        if (mComparePagesContainer.getCurrentPage() != 1) {
			if (bAnimated)
				mComparePagesContainer.setCurrentPageAnimated(1);
			else
				mComparePagesContainer.setCurrentPage(1);
        }
        UpdateMenuAndBackButtonsWithMenuOn(true);
    }
    
    
	/////////////////////////////////////////////////////////////////
	// delete or add selection buttons
	/////////////////////////////////////////////////////////////////


    private void btnProfileCriteria1DeletePressed() {
        btnAddProfileCriteriaPressed();

    }

    
    private void btnProfileCriteria2DeletePressed() {
        btnAddProfileCriteriaPressed();
    }

    
    private void btnProfileCriteria3DeletePressed() {
        btnAddProfileCriteriaPressed();
    }

    
    private void btnAddProfileCriteriaPressed() {
        // Ignored while the activity indicator is on.
        if (bActIndIsOn == false) {
            Intent myIntent = new Intent(Main.this, SelectProfilesScreen.class);	    
            myIntent.putExtra("calledFrom", "Explore");
            
            MyStartActivityForResult(myIntent, 3);
        }
    }
    

	/////////////////////////////////////////////////////////////////
	// 83 rate button
	/////////////////////////////////////////////////////////////////


    private void btnRateMoleculeItemPressed() {
        if (bActIndIsOn == false) {
            if (MyApplication.mExplore_ComponentDict == null) {
            	// nothing to rate
            } else {
                // The slider only opens while _mLeftRating is negative.
                if (_mLeftRating < 0) {
                    String Name = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");	        
                    String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");	        
                    int Code = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
                    
                    // set categories according to Type
                    
                    if (Type.endsWith("Page")) {
                		MyApplication.mRatingCatCode = 0;
                		MyApplication.mRatingSubCatCode = 0;
                		MyApplication.mRatingPageCode = Code;
                    } else if (Type.endsWith("SubCategory")) {
                		MyApplication.mRatingCatCode = 0;
                		MyApplication.mRatingSubCatCode = Code;
                		MyApplication.mRatingPageCode = 0;
                    } else {
                		MyApplication.mRatingCatCode = Code;
                		MyApplication.mRatingSubCatCode = 0;
                		MyApplication.mRatingPageCode = 0;
                    }
                    // The slider value is reset to 0 before the slider is shown.
                    Prefs.setIntPref(this, "SliderVal", 0);
                	String msg = String.format(getString(R.string.popup_slider_title11_fmt), Name);
                	Utils.ShowSlider(this, Name, null, msg, getString(R.string.done), Name, Code, 4);
                }
            }
        }	    
    }

	
	/////////////////////////////////////////////////////////////////
	// Profiling
	/////////////////////////////////////////////////////////////////
        
    private void HandleSelectedProfiles(int resultCode, Intent data) {
        // Result 98 switches to the invitations tab instead of refreshing. Result 0 (cancelled) or
        // missing data changes nothing.
        if (resultCode == 98) { 
            btnInvitationsPressed(false);
        } else {
            if (resultCode != 0) {
                if (data != null) {
                    MyApplication.mArrExploreResults.clear();
                	MyApplication.mArrExploreCodes.clear();
                    Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
            		Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
                    UpdateExplorePage(true);
                    mExploreListAdapter = null; 
                    TriggerExploreQuery(100, "Handle SelectedProfiles"); 
                }
            }
        }
    }

 
    private void btnInvitationsPressed(boolean bAnimate) {
        // The compare page is left without animation before the tab switch, so only the tab change
        // can animate.
        LeaveComparePage(false); // Leave compare page if there is one
        PlayButtonClick(this);
        RemoveTopAndOrBottomTip();
    	GotoTab(0, false, true, bAnimate);
    }

    
    /////////////////////////////////////////////////////////////////
    // advanced dream 
    /////////////////////////////////////////////////////////////////
    
	private void btnCompareSeeHowHappyPressed() {
        Intent myIntent = new Intent(Main.this, SelectProfilesScreen.class);	    
        myIntent.putExtra("calledFrom", "Compare-Dream");	
        
        MyStartActivityForResult(myIntent, 17);
	}

	private void HandleSelectedProfilesCompareDream(int resultCode, Intent data) {
        if (resultCode != 0) { 
            if (data != null) {
        		Utils.LoadCompareFilters(this);
    			LeaveComparePage(false);	// back to inv screen regardless of selection
            }
        }
	}
	
	
	/////////////////////////////////////////////////////////////////
	// spinner affects profile drop lists
	/////////////////////////////////////////////////////////////////
    
    private void btnCompareSeeHowAgePressed() {
        int index = Utils.GetAttrIndexFromName(_mSeeHowXAffects);
        Intent myIntent = new Intent(Main.this, ProfileList.class);
        myIntent.putExtra("calledFrom", "InvitationsScreen");
        myIntent.putExtra("title", Utils.GetAttrName(index));
        myIntent.putExtra("array", Utils.GetAttrValues(index).toString());
        myIntent.putExtra("defVal", "");
        myIntent.putExtra("index", index);
        // This launch uses plain startActivityForResult, so mDoNotShutdownPushwoosh is not set
        // here, unlike launches through MyStartActivityForResult.
        startActivityForResult(myIntent, 18);
    }

    private void HandleSelectedProfilesList(int resultCode, Intent data) {
        if (resultCode != 0) { 
            if (data != null) {
            	// Missing extras default to 0.
            	int index = data.getIntExtra("index", 0);
            	int selection = data.getIntExtra("selection", 0);
            	String value = data.getStringExtra("value");
            	SetSelectionSeeHowAge(selection, value, index);
            }
        }
    }

    
    /////////////////////////////////////////////
    // 72 2nd compare your self button
    
    private void btnCompareCompareYourselfPressed() {
        // reset left side to Me
        MyApplication.mCompareLeft_ProfileCriteriaKeys.clear();					
        // The left side is reset to the single "Me" placeholder, which a later criterion selection
        // removes.
        MyApplication.mCompareLeft_ProfileCriteriaVals.clear();
        MyApplication.mCompareLeft_ProfileCriteriaKeys.add("Me");
        MyApplication.mCompareLeft_ProfileCriteriaVals.add("Me");

        // set others array
        MyApplication.mExplore_ProfileCriteriaKeys.clear();					
        MyApplication.mExplore_ProfileCriteriaVals.clear();
        int tot = _mCompareYourselfTo_Keys.size();
        for (int i = 0; i < tot; i++) {
            String key = _mCompareYourselfTo_Keys.get(i);
            String val = _mCompareYourselfTo_Vals.get(i);
            MyApplication.mExplore_ProfileCriteriaKeys.add(key);
            MyApplication.mExplore_ProfileCriteriaVals.add(val);
        }
        Utils.SaveCompareFilters(this);
        Utils.SaveExploreFilters(this);
        
        StartExploreQuery();
    }
    


    /////////////////////////////////////////////////////////////////
    // 31 next & prev buttons - scroll pages
    /////////////////////////////////////////////////////////////////
    
    private HorizontalPager mComparePagesContainer;
    private HorizontalPager mScrollPagesContainer;
    
    private void btnGotoPrevPressed() {
        if (mScrollPagesContainer != null) {
            int curr = mScrollPagesContainer.getCurrentPage();
            if (curr > 0) {
                mScrollPagesContainer.setCurrentPageAnimated(curr - 1);
            } else {
                // From the first page, wraps to the last child.
                int curr1 = mScrollPagesContainer.getChildCount();
                mScrollPagesContainer.setCurrentPageAnimated(curr1 - 1);
            }
        }
    }

    private void btnGotoNextPressed() {
        if (mScrollPagesContainer != null) {
            int curr = mScrollPagesContainer.getCurrentPage();
            int tot = mScrollPagesContainer.getChildCount();
            if (curr < tot - 1) {
                mScrollPagesContainer.setCurrentPageAnimated(curr + 1);
            } else {
                // From the last page, wraps to the first.
                mScrollPagesContainer.setCurrentPageAnimated(0);
            }
        }
    }
    

    /**
     * A selection of -1 leaves both filter sets untouched. Otherwise the key is applied to the
     * left compare criteria and then to the explore criteria by the same rules. An existing key
     * (case-insensitive) has its value replaced in place. A list holding exactly 3 has slot 0
     * overwritten. Otherwise the pair is appended, and a lone default "Me" (left) or "Crowd"
     * (explore) entry is removed first. Left ["Me"] plus Age=30 becomes ["Age"] with ["30"].
     */
    private void SetSelectionSeeHowAge(int selection, String value, int index) {
        if (selection != -1) {
            boolean bDidIt = false;
            String ourKey = Utils.GetAttrKey(index);
            int tot = MyApplication.mCompareLeft_ProfileCriteriaKeys.size();
            for (int i = 0; i < tot; i++) {
                String recKey = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i);
                if (recKey.equalsIgnoreCase(ourKey)) {
                    // found same key... replace it
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.remove(i);
                    // Remove then add at the same index keeps the criterion's position. Keys and
                    // vals are paired by index and must be changed together.
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.add(i, ourKey);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.remove(i);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.add(i, value);
                    bDidIt = true;
                    break;
                }
            }
            if (!bDidIt) {
                // make room
                if (tot == 3) {
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.remove(0);
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.add(0, ourKey);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.remove(0);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.add(0, value);
                } else {
                    if ((tot == 1) && (MyApplication.mCompareLeft_ProfileCriteriaKeys.get(0).equalsIgnoreCase("Me"))) {
                        // remove default Me
                        MyApplication.mCompareLeft_ProfileCriteriaKeys.remove(0);
                        MyApplication.mCompareLeft_ProfileCriteriaVals.remove(0);
                    }
                    MyApplication.mCompareLeft_ProfileCriteriaKeys.add(ourKey);
                    MyApplication.mCompareLeft_ProfileCriteriaVals.add(value);
                }
            }
            
            // The flag is reset so the explore pass is not skipped when the left pass found the
            // key.
            bDidIt = false;
            tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
            for (int i = 0; i < tot; i++) {
                String recKey = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
                if (recKey.equalsIgnoreCase(ourKey)) {
                    // found same key... replace it
                    MyApplication.mExplore_ProfileCriteriaKeys.remove(i);
                    MyApplication.mExplore_ProfileCriteriaKeys.add(i, ourKey);
                    MyApplication.mExplore_ProfileCriteriaVals.remove(i);
                    MyApplication.mExplore_ProfileCriteriaVals.add(i, value);
                    bDidIt = true;
                    break;
                }
            }
            if (!bDidIt) {
                // make room
                if (tot == 3) {
                    MyApplication.mExplore_ProfileCriteriaKeys.remove(0);
                    MyApplication.mExplore_ProfileCriteriaKeys.add(0, ourKey);
                    MyApplication.mExplore_ProfileCriteriaVals.remove(0);
                    MyApplication.mExplore_ProfileCriteriaVals.add(0, value);
                } else {
                    if ((tot == 1) && (MyApplication.mExplore_ProfileCriteriaKeys.get(0).equalsIgnoreCase("Crowd"))) {
                        // remove default Crowd
                        MyApplication.mExplore_ProfileCriteriaKeys.remove(0);
                        MyApplication.mExplore_ProfileCriteriaVals.remove(0);
                    }
                    MyApplication.mExplore_ProfileCriteriaKeys.add(ourKey);
                    MyApplication.mExplore_ProfileCriteriaVals.add(value);
                }
            }


            // Both filter sets are saved before the query starts.
            Utils.SaveCompareFilters(this);
            Utils.SaveExploreFilters(this);
            StartExploreQuery();
        }
    }

    
	private void MyStartActivityForResult(Intent myIntent, int requestCode) {
        // The flag is set before the launch, so it is already true when this activity is left for
        // the child screen.
        mDoNotShutdownPushwoosh = true;
        startActivityForResult(myIntent, requestCode);
	}
    
	
	/////////////////////////////////////////////////////////////////
	// talvara component high level menu
	/////////////////////////////////////////////////////////////////

	private void btnComponentDeletePressed() {
        if (bActIndIsOn == false) {
            // The component is cleared and the filters saved before results are wiped and
            // requeried.
            MyApplication.mExplore_ComponentDict = null;
            Utils.SaveExploreFilters(this);
            MyApplication.mArrExploreResults.clear();
        	MyApplication.mArrExploreCodes.clear();
            Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    		Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
            UpdateExplorePage(true);
            mExploreListAdapter = null; 
            TriggerExploreQuery(100, "btn ComponentDeletePressed"); 
        }
	}

	
	private void btnAddComponentPressed() {
        if (bActIndIsOn == false) {
            Intent myIntent = new Intent(Main.this, HappinessComponent.class);	    
       		myIntent.putExtra("calledFrom", "Explore");
       		// The current component is passed as JSON text, or as an empty string when there is
       		// none.
       		myIntent.putExtra("defVal", MyApplication.mExplore_ComponentDict == null ? "" : MyApplication.mExplore_ComponentDict.toString());
            MyStartActivityForResult(myIntent, 6);
        }
	}

	
	private void HandleHappinessComponent(int resultCode, Intent data) {
        // Any non-zero result refreshes, even without data, unlike the other result handlers.
        if (resultCode != 0) { 
            MyApplication.mArrExploreResults.clear();
        	MyApplication.mArrExploreCodes.clear();
            Utils.SaveArray(this, MyApplication.mArrExploreResults, "mArrExploreResults");
    		Utils.SaveIntegerArray(this, MyApplication.mArrExploreCodes, "mArrExploreCodes");
            UpdateExplorePage(true);
            mExploreListAdapter = null; 
            TriggerExploreQuery(100, "Handle HappinessComponent"); 
        }
	}


	/////////////////////////////////////////////////////////////////
	// on scroll stuff
	/////////////////////////////////////////////////////////////////
    
    private void SetMenuOffset(float mult) {
        // mult scales how far the screens slide right: 0 leaves them in place, and 1 shifts them
        // by the screen width minus 46 dp. On a 1080 px wide screen where 46 dp converts to 138
        // px, mult 1 gives dx = 942. The 8 dp shadow is placed so it ends exactly at dx, just left
        // of the screens.
        int nWidth = getResources().getDisplayMetrics().widthPixels;
        int nHeight = getResources().getDisplayMetrics().heightPixels;
        float dx = (nWidth - Splash.CalcDPIToReal(this, 46)) * mult;
        ImageView imgSidebarShadow = (ImageView)this.findViewById(R.id.imgSidebarShadow);	
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(this, 8), nHeight);	
        lp.setMargins((int) dx - Splash.CalcDPIToReal(this, 8), 0, 0, 0);
        imgSidebarShadow.setLayoutParams(lp);

        RelativeLayout rel = (RelativeLayout)this.findViewById(R.id.relScreens);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(nWidth, nHeight);
        lp1.setMargins((int) dx, 0, 0, 0);
        rel.setLayoutParams(lp1);
    }

    
	/////////////////////////////////////////////////////////////////
	// arrow - open/close drawer
	/////////////////////////////////////////////////////////////////
    
    private void btnArrowPressed() {
        // Presses during an animation are ignored so open and close cannot interleave. While the
        // drawer is opened by this button, scrolling does not move it; closing it hands control
        // back to scrolling.
        if (!_mDrawerAnimating)	{
            _mDrawerOpen = !_mDrawerOpen;
            if (_mDrawerOpen) {
            	_mScrollingAffectsDrawer = false;
                AnimateDrawerOpen(true);
            } else {
            	_mScrollingAffectsDrawer = true;
                AnimateDrawerClose(true);
            }
        }    
    }


    /**
     * 200 ms fade from opaque to transparent. When it ends, the name (case-insensitive) picks the
     * phase-two step for opening or closing the drawer. Any other name only fades.
     */
    private Animation CreateFadeOutAnimation(final String name) {
        Animation fadeOut1 = new AlphaAnimation(1, 0);
        fadeOut1.setInterpolator(new AccelerateInterpolator()); 
        fadeOut1.setDuration(200); 
        fadeOut1.setAnimationListener(new Animation.AnimationListener() {

            @Override public void onAnimationEnd(Animation arg0) {
                if (name.equalsIgnoreCase("DrawerOpenPhaseOne"))
                    DrawerOpenPhaseTwo();
                if (name.equalsIgnoreCase("DrawerClosePhaseOne"))
                	DrawerClosePhaseTwo();
            }
            @Override public void onAnimationRepeat(Animation arg0) {}
            @Override public void onAnimationStart(Animation arg0) {}

        });        
        return fadeOut1;       
    }

    
    
}
