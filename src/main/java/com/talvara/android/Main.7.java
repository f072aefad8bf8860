package com.talvara.android;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity
{
    /**
     * Drawer margin in dp, recalculated from the selector height on each explore page update.
     */
    private int mExploreDrawerBigMargin = 184;
    private boolean _mShowExploreTopTip = false;
    ImageView _imgPageIconExplore;
    iOSCircleView _imgIconExplore;
    private FontableTextView _lblNoExplore;
    private ListView _lstExplore;
    private ChatsListAdapter mExploreListAdapter = null;
    private FontableButton _btnComponent;
    private FontableTextView _lblComponent;
    private FontableTextView _lblProfile;
    private boolean bActIndIsOn = false;
    private ImageView _imgExploreShadow;
    
    private void UpdateExploreComponent()
    {
    	if (MyApplication.mExplore_ComponentDict != null)
    	{
    		String name = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
    		_btnComponent.setText(name);
    		
    		int ItemCode = Utils.GetIntFromDict(MyApplication.mExplore_ComponentDict, "Code");
    		String ItemType = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
    		// "Entity-Page" shows a page image fetched by code. Any other type uses the coloured
    		// circle icon, and a type other than "Entity-SubCategory" is treated as a category.
    		if (ItemType.equalsIgnoreCase("Entity-Page"))
    		{
    			_imgPageIconExplore.setVisibility(View.VISIBLE);
    			_imgIconExplore.setVisibility(View.GONE);

    			String imgPath = "http://images.app.example/images/pages/page_" + ItemCode + ".png";
    			
        		try
				{
	    			// Loads into a 96x96 view, with generic_logo_88 as the fallback drawable.
	    			ShShBitmapUtils.readImageFromUrl(Main.this, imgPath, _imgPageIconExplore, 96, 96, R.drawable.generic_logo_88);
				}
				catch (IOException e)
				{
				}
    		}
    		else
    		{
    			_imgPageIconExplore.setVisibility(View.GONE);
    			_imgIconExplore.setVisibility(View.VISIBLE);
    			
    			if (ItemType.equalsIgnoreCase("Entity-SubCategory"))
    			{
    				// A missing Code becomes -1 before the colour and icon lookups.
    				int SubCatCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
    				int color = Utils.ColorForSubCategoryByCode(SubCatCode);

    				int newImageId = Utils.ResIdFromSubCatCode(SubCatCode);
    				_imgIconExplore.SetCircleWithColor(color, color, newImageId);
    	            _imgIconExplore.setImageWidth(Splash.CalcDPIToReal(this, 19));
    			}
    			else
    			{
    				int CategoryCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
    				int color = Utils.ColorForCategoryByCode(CategoryCode);

    				int newImageId = Utils.ResIdFromCatCode(CategoryCode);
    	            _imgIconExplore.SetCircleWithColor(color, color, newImageId);
    	            _imgIconExplore.setImageWidth(Splash.CalcDPIToReal(this, 19));
    			}
    		}

    		// The add panel and the component panel are always toggled as a pair, so exactly one
    		// is visible.
    		findViewById(R.id.relAddComponent).setVisibility(View.GONE);
    		findViewById(R.id.relComponent).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		findViewById(R.id.relAddComponent).setVisibility(View.VISIBLE);
    		findViewById(R.id.relComponent).setVisibility(View.GONE);
    	}
    }

    /**
     * Redraws only when a tip was actually dismissed. It passes the current activity-indicator
     * state so the empty label keeps its reading or no-results text.
     */
    private void RemoveTopAndOrBottomTip()
    {
    	boolean bNeedRedraw = false;
    	
    	if (_mShowExploreTopTip)
    	{
    		bNeedRedraw = true;
    		_mShowExploreTopTip = false;
    	}

    	if (MyApplication.mShowExploreBottomTip != null)
    	{
    		bNeedRedraw = true;
    		MyApplication.mShowExploreBottomTip = null;
    	}

    	if (bNeedRedraw)
    		UpdateExplorePage(bActIndIsOn);
    }
    
    private void UpdateExplorePage(boolean nowQuerying)
    {
    	// Sets the empty-list text even when results exist, so the label is already correct if the
    	// list later empties.
    	_lblNoExplore.setText(nowQuerying ? "Reading..." : "No results");
		if (MyApplication.mArrExploreResults.size() > 0)
		{
			_lblNoExplore.setVisibility(View.GONE);
			_lstExplore.setVisibility(View.VISIBLE);
			_imgExploreShadow.setVisibility(View.VISIBLE);
			UpdateExploreList();
		}
		else
		{
			_lstExplore.setVisibility(View.GONE);
			_imgExploreShadow.setVisibility(View.GONE);
			_lblNoExplore.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.lblPeopleLikeYou1).setVisibility(View.GONE);
		findViewById(R.id.lblPeopleLikeYou2).setVisibility(View.GONE);
		findViewById(R.id.btnChooseOthers).setVisibility(View.GONE);

		findViewById(R.id.linTopDrawerControls).setVisibility(View.VISIBLE);
		findViewById(R.id._viewExploreNewBottomTitle).setVisibility(View.GONE);
		// Any criteria or component hides the top tip and clears its flag. Once cleared, the tip
		// shows again only if the flag is set elsewhere.
		if (MyApplication.mExplore_ProfileCriteriaVals.size() > 0 || MyApplication.mExplore_ComponentDict != null || !_mShowExploreTopTip)
		{
			_mShowExploreTopTip = false;
			findViewById(R.id._viewExploreNewTopTitle).setVisibility(View.GONE);
			findViewById(R.id.viewSpacerTop).setVisibility(View.VISIBLE);
		}
		else
		{	
			findViewById(R.id._viewExploreNewTopTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.viewSpacerTop).setVisibility(View.GONE);
		}
		
		UpdateExploreComponent();
		UpdateExploreProfileCriteria();

		String txtProfile = "";
		int tot = MyApplication.mExplore_ProfileCriteriaVals.size();
		// Only the first three criteria values go into the summary, e.g. four values A, B, C, D
		// give "A, B, C".
		for (int i = 0; i < tot && i < 3; i++)
		{
			String s = MyApplication.mExplore_ProfileCriteriaKeys.get(i);
			String AttributeVal = MyApplication.mExplore_ProfileCriteriaVals.get(i);
			if (txtProfile.length() == 0)
				txtProfile = AttributeVal;
			else
				txtProfile += ", " + AttributeVal;
		}

		String txtComponent = "";
		if (MyApplication.mExplore_ComponentDict != null)
			txtComponent = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
		
		// The component name takes the main label. Profile text uses the main label only when
		// there is no component, and the second label only when both exist.
		if (txtProfile.length() == 0 && txtComponent.length() == 0)
		{
			_lblComponent.setVisibility(View.VISIBLE);
			_lblComponent.setText(getString(R.string.all_groups));
			_lblProfile.setVisibility(View.GONE);
			_lblProfile.setText("");
		}
		else if (txtProfile.length() > 0 && txtComponent.length() == 0)
		{
			_lblComponent.setVisibility(View.VISIBLE);
			_lblComponent.setText(txtProfile);
			_lblProfile.setVisibility(View.GONE);
			_lblProfile.setText("");
		}
		else if (txtProfile.length() == 0 && txtComponent.length() > 0)
		{
			_lblComponent.setVisibility(View.VISIBLE);
			_lblComponent.setText(txtComponent);
			_lblProfile.setVisibility(View.GONE);
			_lblProfile.setText("");
		}
		else
		{
			_lblComponent.setVisibility(View.VISIBLE);
			_lblComponent.setText(txtComponent);

			_lblProfile.setVisibility(View.VISIBLE);
			_lblProfile.setText(txtProfile);
		}

		// The bottom tip needs both a pending tip text and at least one active filter.
		if ((MyApplication.mExplore_ProfileCriteriaVals.size() > 0 || MyApplication.mExplore_ComponentDict != null) && MyApplication.mShowExploreBottomTip != null)
		{
			((FontableTextView)findViewById(R.id._lblExploreNewBottomTitle)).setText(MyApplication.mShowExploreBottomTip);
			findViewById(R.id._viewExploreNewBottomTitle).setVisibility(View.VISIBLE);
		}
		else
		{
			if (MyApplication.mExplore_ProfileCriteriaVals.size() == 0 && MyApplication.mExplore_ComponentDict == null && findViewById(R.id._viewExploreNewBottomTitle).getVisibility() != View.GONE)
				MyApplication.mShowExploreBottomTip = null;
			
			findViewById(R.id._viewExploreNewBottomTitle).setVisibility(View.GONE);
		}
		
		// relSelectors reports its height in pixels. It is converted to dp and 12 is added, e.g.
		// 172 dp gives 184, the same as the initial value. Before layout the height is 0, so the
		// margin becomes 12.
		int h = findViewById(R.id.relSelectors).getHeight();
		h = Splash.CalcRealToDPI(this, h);
		mExploreDrawerBigMargin = (h + 12);
    }

    private void UpdateExploreList()
    {
    	if (_lstExplore != null)
    	{
    		// Posted to the UI thread because the adapter and the list may only be touched there.
    		runOnUiThread(new Runnable() {
    			
    			@Override
    			public void run() {
	            	// The adapter is created on the first call with results; later calls reload
	            	// its data and notify the list.
	            	if (mExploreListAdapter == null)
	            	{
		            	mExploreListAdapter = new ChatsListAdapter(Main.this, true);
						_lstExplore.setAdapter(mExploreListAdapter);
	            	}
	            	else
	            	{
	            		mExploreListAdapter.UpdateData();
	            		mExploreListAdapter.notifyDataSetChanged();
	            	}
    			}
    		});
    	}
    }
    
    /**
     * Returns the user's own rate for the group's target item, or -1 when the item code is not
     * positive or no match is found. The type picks the level searched: "Category" checks
     * categories, "SubCategory" checks subcategories, and "Page" checks pages.
     */
    private float GetMyMatchingRating(JSONObject groupRec)
    {
    	float TargetHapinessRateItemCode = Utils.GetFloatFromDict(groupRec, "TargetHapinessRateItemCode");
    	if (TargetHapinessRateItemCode > 0)
    	{
            String TargetHapinessRateType = Utils.GetStringFromDict(groupRec, "TargetHapinessRateType");
            float SubCategoryRate;
            int tot = MyApplication.mUserMolecule.size();
            for (int i = 0; i < tot; i++)
            {
                JSONObject category = MyApplication.mUserMolecule.get(i);
                
                if (!TargetHapinessRateType.equalsIgnoreCase("Category"))
                {
                    JSONArray SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
                    int joj = SubCategories.length();
                    for (int j = 0; j < joj; j++)
                    {
                    	// The try sits inside the subcategory loop, so a malformed entry skips
                    	// only that subcategory; a bad page stops the rest of that subcategory's
                    	// pages.
                    	try
                		{
                        	JSONObject SubCat = SubCategories.getJSONObject(j);
                        	if (!TargetHapinessRateType.equalsIgnoreCase("SubCategory"))
                            {
                                JSONArray Pages = Utils.GetArrayFromDict(SubCat, "Pages");
                                int kok = Pages.length();
                                for (int k = 0; k < kok; k++)
                                {
                                	JSONObject Page = Pages.getJSONObject(k);
                                    if (TargetHapinessRateType.equalsIgnoreCase("Page"))
                                    {
                                        int Code = Utils.GetIntFromDict(Page, "Code");
                                        // The code is read as a float and truncated before
                                        // comparing, so a stored 12.0 matches page 12.
                                        if (Code == (int)TargetHapinessRateItemCode)
                                        {
                                            float PageRate = Utils.GetFloatFromDict(Page, "PageRate");
                                            return PageRate;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                int Code = Utils.GetIntFromDict(SubCat, "Code");
                                if (Code == (int)TargetHapinessRateItemCode)
                                {
                                    SubCategoryRate = Utils.GetFloatFromDict(SubCat, "SubCategoryRate");
                                    return SubCategoryRate;
                                }
                            }
                		}
                		catch (JSONException e)
                		{
                		}
                    }
                }
                else
                {
                    int Code = Utils.GetIntFromDict(category, "Code");
                    if (Code == (int)TargetHapinessRateItemCode)
                    {
                        SubCategoryRate = Utils.GetFloatFromDict(category, "CategoryRate");
                        return SubCategoryRate;
                    }
                }
            }
    	}
    	
    	return -1;
    }
    
    /**
     * Builds the manager-versus-user happiness phrase. It returns "" when the group has no
     * GroupManager.
     */
    private String CalcHappierThanString(JSONObject groupRec, boolean bGenderAllowed)
    {
        JSONObject GroupManager = Utils.GetDictFromDict(groupRec, "GroupManager");
        
        if (GroupManager != null)
        {
            // Default to "his"
            boolean bIsFemale = false;
            JSONArray UserAttributes = Utils.GetArrayFromDict(GroupManager, "UserAttributes");
            int tot = UserAttributes.length();
            // If several Gender attributes appear, the last one decides. With none, the text uses
            // "his".
            for (int i = 0; i < tot; i++)
            {
            	try
        		{
	            	JSONObject attr = UserAttributes.getJSONObject(i);
	                String attrKey = Utils.GetStringFromDict(attr, "AttributeKey");
	                String attrVal = Utils.GetStringFromDict(attr, "AttributeValue");
	                if (attrKey.equalsIgnoreCase("Gender"))
	                {
	                    bIsFemale = attrVal.equalsIgnoreCase("Female") || attrVal.equalsIgnoreCase("female");
	                }
        		}
        		catch (JSONException e)
        		{
        		}
            }
            
            String HisOrHer;
            if (bIsFemale)
                HisOrHer = "her";
            else
                HisOrHer = "his";
            
            float myRating, managerRating;

            float HappinessRateForCurrentPostCategory = Utils.GetFloatFromDict(GroupManager, "HappinessRateForCurrentPostCategory");

            // A positive category rate compares the manager with the user's rate for the same
            // item. Otherwise both overall rates are used, and a missing rate becomes -1.
            if (HappinessRateForCurrentPostCategory > 0)
            {
                myRating = GetMyMatchingRating(groupRec);
                managerRating = HappinessRateForCurrentPostCategory;
            }
            else
            {
                // Overall rating:
                managerRating = Utils.GetFloatFromDict(GroupManager, "HappinessRate");
                // With the -1 floor, two missing ratings compare equal and produce the "as you
                // are" wording rather than a false ordering.
                if (managerRating <= 0)
                	managerRating = -1;
                myRating = Utils.GetFloatFromDict(MyApplication.mUserDict, "HappinessRate");
                if (myRating <= 0)
                	myRating = -1;
            }
            
            String TargetHapinessRateItemName = Utils.GetStringFromDict(groupRec, "TargetHapinessRateItemName");
            String HappierThanString;
            if (TargetHapinessRateItemName == null || TargetHapinessRateItemName.length() == 0)
            {
                // No specific component; example:   "Happier than you"
                if (bGenderAllowed)
                    HappierThanString = (managerRating > myRating ? "Happier than you" : (managerRating < myRating ? "Less happy than you" : "Happier as you are"));
                else
                    HappierThanString = (managerRating > myRating ? "Happier than you" : (managerRating < myRating ? "Less happy than you" : "Happier as you are"));
            }
            else
            {
                // There is a specific component; example:  "Less happy than you with his"
                    if (bGenderAllowed)
                        HappierThanString = managerRating > myRating ? String.format("Happier than you with %s", HisOrHer) : (managerRating < myRating ? String.format("Less happy than you with %s", HisOrHer) : String.format("Happy as you are with %s", HisOrHer));
                    else
                        HappierThanString = managerRating > myRating ? "Happier than you with" : (managerRating < myRating ? "Less happy than you with" : "Happy as you are with");
            }
            
            return HappierThanString;
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Lists the manager's attributes whose keys appear in the group's TargetAttributes, in the
     * manager's order, separated by ", ".
     */
    public static String CalcDisplayProfileForManagerOfGroup(JSONObject groupRec, boolean bOnlyIfNotLikeGroup, boolean bAddFromToCountry)
    {
        String trg = "";

        boolean bManagerAttributesDifferentThanGroup = false;
        
        ArrayList<String> targetKeys = new ArrayList<String>();
        ArrayList<String> targetVals = new ArrayList<String>();

        String TargetAttributes = Utils.GetStringFromDict(groupRec, "TargetAttributes");
        // TargetAttributes has the form "Key = Val || Key = Val". A part that does not split into
        // exactly two segments is ignored.
        ArrayList<String> parts = Utils.MySplit(TargetAttributes, " || ");
        int tot = parts.size();
        for (int i = 0; i < tot; i++)
        {
        	String part = parts.get(i);
        	ArrayList<String> segs = Utils.MySplit(part, " = ");
        	if (segs.size() == 2)
        	{
        		targetKeys.add(segs.get(0));
        		targetVals.add(segs.get(1));
        	}
        }

        JSONObject GroupManager = Utils.GetDictFromDict(groupRec, "GroupManager");
        if (GroupManager != null)
        {

            JSONArray UserAttributes = Utils.GetArrayFromDict(GroupManager, "UserAttributes");
            int tot1 = UserAttributes.length();
            for (int i = 0; i < tot1; i++)
            {
            	try
        		{
	                JSONObject attr = UserAttributes.getJSONObject(i);
	                String managerAttrKey = Utils.GetStringFromDict(attr,"AttributeKey");
	                String managerAttrVal = Utils.GetStringFromDict(attr,"AttributeValue");
	                
	                // Does this attribute match Group?
	                int joj = targetKeys.size();
	                for (int j = 0; j < joj; j++)
	                {
	                	String groupProfileKey = targetKeys.get(j);
	                	
		                if (groupProfileKey.equalsIgnoreCase(managerAttrKey))
		                {
		                	if (trg.length() > 0)
		                		trg += ", ";
		                	
		                	String add = Utils.GetShortNameExceptForCountryFor(managerAttrVal, managerAttrKey);
		                	if (bAddFromToCountry && managerAttrKey.equalsIgnoreCase("Country"))
		                		add = "from " + add;
		                	trg += add;
		                		
		                	if (bOnlyIfNotLikeGroup)
		                	{
		                		String groupProfileVal = targetVals.get(j);
		                		
		                		if (!doesUserAttributeValMatchProfileForKey(managerAttrVal, groupProfileVal, groupProfileKey))
		                		{
		                			bManagerAttributesDifferentThanGroup = true;
		                		}
		                	}
		                	
		                	// Stops at the first matching key, so a key repeated in the target
		                	// list is added only once per manager attribute.
		                	break;
		                }
	                }
        		}
        		catch (JSONException e)
        		{
        		}
            }
        }

        // In this mode the text is either empty or complete. If any matched attribute differs from
        // the group, every matched attribute is listed, including the ones that agree.
        if (bOnlyIfNotLikeGroup && !bManagerAttributesDifferentThanGroup)
        	trg = "";
        
        return trg;
    }

    /**
     * True only when some value entry has a filter equal to the group value (case-insensitive) and
     * a Value equal to the manager's value. Several values can share one filter, so one group
     * value can cover more than one manager value.
     */
    public static boolean doesUserAttributeValMatchProfileForKey(String managerAttrVal, String groupProfileVal, String groupProfileKey)
    {
    	int index = Utils.GetAttrIndex(groupProfileKey);
    	JSONArray Values = Utils.GetAttrValues(index);
    	if (Values != null)
    	{
            int tot = Values.length();
            for (int i = 0; i < tot; i++)
            {
            	try
        		{
	                JSONObject rec = Values.getJSONObject(i);
	                String Value = Utils.GetStringFromDict(rec, "Value");
	                String FilterValue = Utils.GetStringFromDict(rec, "FilterValue");
	                // An entry with an empty FilterValue filters on its own Value.
	                if (FilterValue.length() == 0)
	                	FilterValue = Utils.GetStringFromDict(rec, "Value"); 
	                if (FilterValue.equalsIgnoreCase(groupProfileVal))
	                {
	                	if (Value.equalsIgnoreCase(managerAttrVal))
	                		return true;
	                }
        		}
        		catch (JSONException e)
        		{
        		}
            }
    	}
    	
    	return false;
    }
}
