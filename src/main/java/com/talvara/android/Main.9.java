package com.talvara.android;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {
	
	private HorizontalPager mComparePagesContainer, mTabScreensContainer;
	private String _mSeeHowXAffects;
	private ArrayList<String> _mCompareYourselfTo_Keys = new ArrayList<String>(), _mCompareYourselfTo_Vals = new ArrayList<String>();
	private int _mSelectedTab = 0;
	private String _CompareYourselfText = "", _CompareSeeHowAgeText = "";
	private int _CompareSeeHowAgeImageName = 0;
	private int _mPercent31 = -1;
	
	/**
	 * Scans the left-group criteria in order against the explore criteria and returns the icon for
	 * the first key present in both with a different value (case ignored). isLeft picks whose
	 * value supplies the icon. Returns 0 when no key is shared with a differing value, including
	 * when either list is empty. Keys and values are read by the same index, so each pair of lists
	 * must stay the same length.
	 */
	private int GetSingleDeltaBetweenGroups(boolean isLeft) {
		
		int tot = MyApplication.mCompareLeft_ProfileCriteriaKeys.size(), cnt = 0, totB = MyApplication.mExplore_ProfileCriteriaKeys.size();
		for (int i=0; i<tot; i++) {
			
			String leftKey = MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i).toLowerCase();
			String leftVal = MyApplication.mCompareLeft_ProfileCriteriaVals.get(i).toLowerCase();
			
			if (leftKey != null) {
				
				for (int j=0; j<totB; j++) {
					
					String rightKey = MyApplication.mExplore_ProfileCriteriaKeys.get(j).toLowerCase();
					String rightVal = MyApplication.mExplore_ProfileCriteriaVals.get(j).toLowerCase();
					
					if (rightKey == null) {
						continue;
					}
					
					// The first criterion with the same key but a different value decides the icon
					if (leftKey.equalsIgnoreCase(rightKey) && !leftVal.equalsIgnoreCase(rightVal)) {
						cnt++;
						if (isLeft) {
							return Utils.GetIconForKeyAndVal(leftKey, leftVal);
						}
						return Utils.GetIconForKeyAndVal(rightKey, rightVal);
					}
				}
			}
		}
		
		return 0;
	}
	
	private int GetTwoDeltasBetweenGroups(boolean isLeft) {
		int progressDice = 0;
		progressDice = GetSingleDeltaBetweenGroups(isLeft);
		return progressDice;
	}
	
	/**
	 * Returns UsersPercentForLevel from the entry at iIndex. A missing field, an out-of-range
	 * index or a non-object entry all give 0, so 0 also means no data and -1 is never returned.
	 */
	private int GetHappyPercentFrom(JSONArray Data, int iIndex) {
	
		try {
			JSONObject Obj = Data.getJSONObject(iIndex);
			
			int i = Utils.GetIntFromDictWithDef(Obj, "UsersPercentForLevel", -1);
			if (i != -1) {
				return i;
			}
		} catch (JSONException e) {
		}
		return 0;
	}
	
	/**
	 * True only for exactly one value equal to "Me" (case ignored). Keys are not checked.
	 */
	private boolean GroupAIsMe() {
		
		if (MyApplication.mCompareLeft_ProfileCriteriaVals.size() == 1) {
			
			if (MyApplication.mCompareLeft_ProfileCriteriaVals.get(0).equalsIgnoreCase("Me")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty explore value list is treated as the whole world.
	 */
	private boolean GroupBIsWorld() {

		if (MyApplication.mExplore_ProfileCriteriaVals.size() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a phrase to append to a sentence, or "" when there is no component or its Name is
	 * empty. A Type containing "Page" drops "their", for example Name "Work" gives " with 'Work'".
	 */
	private String CalcWithTheir() {
		
		String res = "";
		if (MyApplication.mExplore_ComponentDict != null) {
		
			String Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
			String szRelationship = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
			if (szRelationship.length() > 0) {
				
				if (Type.contains("Page")) {
					res = " with '" + szRelationship + "'";
				}
				else {
					res = " with their '" + szRelationship + "'";
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Replaces both comparison lists with new ones on every call and sets _CompareYourselfText.
	 * Keys and values are appended in pairs, so the lists stay the same length.
	 */
	private void UpdateCompareYourselfStuff(boolean bLeftGroupIsMe) {
		
		String szRelationship = null, Type = "";
		if (MyApplication.mExplore_ComponentDict != null) {
			
			Type = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
			szRelationship = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
		}
		
		_mCompareYourselfTo_Keys = new ArrayList<String>();
		_mCompareYourselfTo_Vals = new ArrayList<String>();
		
		if (!bLeftGroupIsMe) {
			
			// Randomly compare against either the left group or the explore group
			int sel = Utils.arc4random_uniform(2);
			if (sel == 0) {
				int tot = MyApplication.mCompareLeft_ProfileCriteriaKeys.size();
				for (int i=0; i<tot; i++) {
					_mCompareYourselfTo_Keys.add(MyApplication.mCompareLeft_ProfileCriteriaKeys.get(i));
					_mCompareYourselfTo_Vals.add(MyApplication.mCompareLeft_ProfileCriteriaVals.get(i));
				}
			}
			else {
				int tot = MyApplication.mExplore_ProfileCriteriaKeys.size();
				for (int i=0; i<tot; i++) {
					_mCompareYourselfTo_Keys.add(MyApplication.mExplore_ProfileCriteriaKeys.get(i));
					_mCompareYourselfTo_Vals.add(MyApplication.mExplore_ProfileCriteriaVals.get(i));
				}
			}
			
			// Joins the short names with ", " in list order, for example "Compare yourself to A,
			// B". Marital Status values are shown unshortened.
			String trg = "";
			int tot = _mCompareYourselfTo_Vals.size();
			for (int i=0; i<tot; i++) {
				String key = _mCompareYourselfTo_Keys.get(i);
				String val = _mCompareYourselfTo_Vals.get(i);
				
				String t = "";
				if (key.equalsIgnoreCase("Marital Status")) {
					t = val;
				}
				else {
					t = Utils.GetShortNameExceptForCountryAndAgeFor(val, key);
				}

				if (trg.length() > 0) {
					t = trg + ", " + t;
					trg = t;
				}
				else {
					trg = t;
				}
			}
			_CompareYourselfText = "Compare yourself to " + trg;
			return;
		}
	
		// In "me" mode the lists start empty and collect only the user's Gender, Country and next
		// age group.
		if (MyApplication.mExplore_ComponentDict != null) {
			
			if (Type.contains("Page")) {
				_CompareYourselfText = String.format("See how happy you will be with '%s' in the next 5 years...", szRelationship);
			}
			else {
				_CompareYourselfText = String.format("See how happy you will be with your '%s' in the next 5 years...", szRelationship);
			}
		}
		else {
			_CompareYourselfText = "See how happy you will be in the next 5 years...";
		}
		
		JSONArray UserAttributes = Utils.GetArrayFromDict(MyApplication.mUserDict, "UserAttributes");
		if (UserAttributes != null) {
			
			int tot = UserAttributes.length();
			for (int i=0; i<tot; i++) {
				try {
					JSONObject rec = UserAttributes.getJSONObject(i);
					
					String AttributeKey = Utils.GetStringFromDict(rec, "AttributeKey");
					String AttributeVal = Utils.GetStringFromDict(rec, "AttributeValue");
					
					if (AttributeKey.equalsIgnoreCase("Gender") || AttributeKey.equalsIgnoreCase("Country")) {
						
						_mCompareYourselfTo_Keys.add(AttributeKey);
						_mCompareYourselfTo_Vals.add(AttributeVal);
					}
					
					if (AttributeKey.equalsIgnoreCase("Age")) {
						
						// "80+" has no older bucket, so that age is left out. Any other value must
						// parse as an integer, and a NumberFormatException is not caught by the
						// JSONException handler below.
						if (!AttributeVal.equalsIgnoreCase("80+")) {
							int age = Integer.valueOf(AttributeVal);
							_mCompareYourselfTo_Keys.add(AttributeKey);
							// The age is shifted forward five years to match the "next 5 years"
							// text. For example, a stored "30" looks up the bucket whose Value is
							// 35. If no bucket matches, an empty string is added.
							_mCompareYourselfTo_Vals.add(CalcNextAgeGroup(AttributeKey, age + 5));
						}
					}
					
				} catch (JSONException e) {
				}
			}
		}
	}
	
	/**
	 * Only the first attribute whose Key matches is searched, and an empty string is returned once
	 * it is done. Values must equal newAge exactly, so an age between bucket values finds nothing.
	 * "80+" is skipped because it is not numeric.
	 */
	private String CalcNextAgeGroup(String key, int newAge) {
		
		int tot = MyApplication.mArrAttributes.size();
		for (int i=0; i<tot; i++) {
			
			JSONObject rec = MyApplication.mArrAttributes.get(i);
			String thisKey = Utils.GetStringFromDict(rec, "Key");
			if (!thisKey.equalsIgnoreCase(key)) {
				continue;
			}
			
			JSONArray Values = Utils.GetArrayFromDict(rec, "Values");
			if (Values == null) {
				break;
			}
			
			int joj = Values.length();
			for (int j=0; j<joj; j++) {
				try {
					JSONObject val = Values.getJSONObject(j);
					String Value = Utils.GetStringFromDict(val, "Value");
					if (Value.equalsIgnoreCase("80+")) {
						continue;
					}
					
					int age = Integer.valueOf(Value);
					if (age == newAge) {
						return Utils.GetStringFromDict(val, "FilterValue");
					}
				} catch (JSONException e) {
				}
			}
			return "";
		}
		
		return "";
	}
	
	/**
	 * Chooses the attribute named in "See how X affects". It first uses the comma-separated Value
	 * of the category record whose integer Key equals key, without Gender, Country and Profession.
	 * It returns "" when neither source yields a name.
	 */
	private String RandomSelectAgeOrOthers(int key) {
		
		if (MyApplication.mArrCategoriesAvailableProfiles != null && key != -1) {
			
			int tot = MyApplication.mArrCategoriesAvailableProfiles.size();
			for (int i=0; i<tot; i++) {
				
				JSONObject rec = MyApplication.mArrCategoriesAvailableProfiles.get(i);
				
				int recKey = Utils.GetIntFromDictWithDef(rec, "Key", -1);
				if (recKey != -1 && recKey == key) {
			
					String Value = Utils.GetStringFromDict(rec, "Value");
					if (Value.length() > 0) {
						
						MyLog('i', "dbg: ### CategoriesAvailableProfiles: " + Value);
						ArrayList<String> parts = Utils.MySplit(Value, ",");
						ArrayList<String> filteredParts = new ArrayList<String>();
						
						int joj = parts.size();
						for (int j=0; j<joj; j++) {
							String tmp = parts.get(j);
							
							if (tmp.equalsIgnoreCase("Gender") || tmp.equalsIgnoreCase("Country") || tmp.equalsIgnoreCase("Profession")) {
								continue;
							}
							
							filteredParts.add(tmp);
						}
						
						// With exactly one entry left it is returned as is. With none left, the
						// search moves on to later records and then to the fallback.
						if (filteredParts.size() > 1) {
							
							int sel = Utils.arc4random_uniform(filteredParts.size());
							return filteredParts.get(sel);
						}
						else if (filteredParts.size() == 1) {
							
							return filteredParts.get(0);
						}
					}
				}
			}
		}
		
		// Also reached when key is -1, or when no category record gives a usable entry. Every
		// attribute Name except Gender, Country and Profession is a candidate, and one is picked
		// at random.
		if (MyApplication.mArrAttributes != null && MyApplication.mArrAttributes.size() > 0) {
			
			ArrayList<String> filteredParts = new ArrayList<String>();
			
			int joj = MyApplication.mArrAttributes.size();
			for (int j=0; j<joj; j++) {
				String tmp = Utils.GetStringFromDict(MyApplication.mArrAttributes.get(j), "Name");
				
				if (tmp.equalsIgnoreCase("Gender") || tmp.equalsIgnoreCase("Country") || tmp.equalsIgnoreCase("Profession")) {
					continue;
				}
				
				filteredParts.add(tmp);
			}
			
			int sel = Utils.arc4random_uniform(filteredParts.size());
			return filteredParts.get(sel);
		}
		
		return "";
	}
	
	/**
	 * Builds a sentence such as "See how Age affects 'Work'". Without a component it reads "...
	 * affects happiness" without quotes. The icon follows the chosen attribute name.
	 */
	private void UpdateSeeHowYourAgeStuff() {
		
		String szRelationship = "happiness", szAge;
		
		if (MyApplication.mExplore_ComponentDict != null) {
			szRelationship = "'" + Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name") + "'";
			
			int key = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);

			_mSeeHowXAffects = RandomSelectAgeOrOthers(key);
			
			szAge = _mSeeHowXAffects;
		}
		else {
			_mSeeHowXAffects = RandomSelectAgeOrOthers(-1);
			
			szAge = _mSeeHowXAffects;
		}
		
		_CompareSeeHowAgeText = String.format("See how %s affects %s", szAge, szRelationship);
		
		int attrIndex = Utils.GetAttrIndexFromName(_mSeeHowXAffects);
		_CompareSeeHowAgeImageName = Utils.GetAttrIcon(attrIndex, true);
	}
	
	/**
	 * Values of -2 or less are drawn and labelled as 0. A lbl2Id of 0 means there is no second
	 * label. The blue style uses one colour for both bar and fill with white text. Otherwise the
	 * bar is dark teal on a light grey fill with teal text.
	 */
	private void UpdateProgressBar(int barId, int lbl1Id, int lbl2Id, float in_val, boolean asBlue) {
		
		iOSCircleProgressBar bar1 = (iOSCircleProgressBar)findViewById(barId);
		FontableTextView lbl1 = (FontableTextView)findViewById(lbl1Id);

		float val = in_val;
		
		if (val <= -2) {
			val = 0;
		}

		if (asBlue) {
			bar1.SetCircleWithValueAndBarColorAndFillColor(val, Utils.ColorWithRGB(53, 189, 218), Utils.ColorWithRGB(53, 189, 218));

			lbl1.setTextColor(Color.WHITE);
			if (lbl2Id != 0) {
				FontableTextView lbl2 = (FontableTextView)findViewById(lbl2Id);
				lbl2.setTextColor(Color.WHITE);
			}
		}
		else {
			bar1.SetCircleWithValueAndBarColorAndFillColor(val, Utils.ColorWithRGB(29, 111, 123), Utils.ColorWithRGB(238, 238, 238));

			lbl1.setTextColor(Utils.ColorWithRGB(29, 111, 123));
			if (lbl2Id != 0) {
				FontableTextView lbl2 = (FontableTextView)findViewById(lbl2Id);
				lbl2.setTextColor(Utils.ColorWithRGB(29, 111, 123));
			}
		}
		lbl1.setText(NumToText(val));
	}
	
	private void ResetComparePageVisibility(boolean bFromRestoreInstance) {
		
		// Puts _mPercent31 back to -1, its starting value.
		_mPercent31 = -1;
	}
	
	/**
	 * Category i gets icon i+1, with the same colour for both circle arguments and an image width
	 * of 24 dp converted to pixels.
	 */
	private void InitChatsPage() {
		
		iOSCircleView imgIcon1 = (iOSCircleView) findViewById(R.id.imgIcon1);
		imgIcon1.SetCircleWithColor(Utils.ColorForCategory(0), Utils.ColorForCategory(0), R.drawable.molecule_icon_01);
		imgIcon1.setImageWidth(Splash.CalcDPIToReal(this, 24));
		
		iOSCircleView imgIcon2 = (iOSCircleView)findViewById(R.id.imgIcon2);
		imgIcon2.SetCircleWithColor(Utils.ColorForCategory(1), Utils.ColorForCategory(1), R.drawable.molecule_icon_02);
		imgIcon2.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon3 = (iOSCircleView)findViewById(R.id.imgIcon3);
		imgIcon3.SetCircleWithColor(Utils.ColorForCategory(2), Utils.ColorForCategory(2), R.drawable.molecule_icon_03);
		imgIcon3.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon4 = (iOSCircleView)findViewById(R.id.imgIcon4);
		imgIcon4.SetCircleWithColor(Utils.ColorForCategory(3), Utils.ColorForCategory(3), R.drawable.molecule_icon_04);
		imgIcon4.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon5 = (iOSCircleView)findViewById(R.id.imgIcon5);
		imgIcon5.SetCircleWithColor(Utils.ColorForCategory(4), Utils.ColorForCategory(4), R.drawable.molecule_icon_05);
		imgIcon5.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon6 = (iOSCircleView)findViewById(R.id.imgIcon6);
		imgIcon6.SetCircleWithColor(Utils.ColorForCategory(5), Utils.ColorForCategory(5), R.drawable.molecule_icon_06);
		imgIcon6.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon7 = (iOSCircleView)findViewById(R.id.imgIcon7);
		imgIcon7.SetCircleWithColor(Utils.ColorForCategory(6), Utils.ColorForCategory(6), R.drawable.molecule_icon_07);
		imgIcon7.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon8 = (iOSCircleView)findViewById(R.id.imgIcon8);
		imgIcon8.SetCircleWithColor(Utils.ColorForCategory(7), Utils.ColorForCategory(7), R.drawable.molecule_icon_08);
		imgIcon8.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon9 = (iOSCircleView)findViewById(R.id.imgIcon9);
		imgIcon9.SetCircleWithColor(Utils.ColorForCategory(8), Utils.ColorForCategory(8), R.drawable.molecule_icon_09);
		imgIcon9.setImageWidth(Splash.CalcDPIToReal(this, 24));

		iOSCircleView imgIcon10 = (iOSCircleView)findViewById(R.id.imgIcon10);
		imgIcon10.SetCircleWithColor(Utils.ColorForCategory(9), Utils.ColorForCategory(9), R.drawable.molecule_icon_10);
		imgIcon10.setImageWidth(Splash.CalcDPIToReal(this, 24));
	}
	
	/**
	 * Dragging is off, so the page changes only from code. Pages are added left, middle, right as
	 * indices 0, 1, 2, and the pager starts on the middle page.
	 */
	private void InitComparePages() {
		
		mComparePagesContainer = (HorizontalPager)findViewById(R.id.comparePagesContainer);
		mComparePagesContainer.setAllowDragging(false);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View myView = inflater.inflate(R.layout.compare_page_left, null);
		mComparePagesContainer.addView(myView);

		myView = inflater.inflate(R.layout.compare_page_middle, null);
		mComparePagesContainer.addView(myView);

		myView = inflater.inflate(R.layout.compare_page_right, null);
		mComparePagesContainer.addView(myView);
		
		mComparePagesContainer.addOnScrollListener(new HorizontalPager.OnScrollListener() {
            @Override
            public void onScroll(int scrollX) {
            }

            @Override
            public void onViewScrollFinished(int currentPage) {
            }
		});
		mComparePagesContainer.setCurrentPage(1);
	}
	
	/**
	 * The order in which pages are added fixes the tab indices used by GotoTab and UpdateTabs: 0
	 * invitations, 1 chats, 2 explore, 3 compare. The last tab is restored from kPref_LastTab
	 * (default 0) without animation.
	 */
	private void InitTabScreens() {
		
		mTabScreensContainer = (HorizontalPager)findViewById(R.id.tabScreensContainer);
		mTabScreensContainer.setAllowDragging(true);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View myView = inflater.inflate(R.layout.main_page_invitations, null);
		mTabScreensContainer.addView(myView);

		myView = inflater.inflate(R.layout.main_page_chats, null);
		mTabScreensContainer.addView(myView);

		myView = inflater.inflate(R.layout.main_page_explore, null);
		mTabScreensContainer.addView(myView);

		myView = inflater.inflate(R.layout.main_page_compare, null);
		mTabScreensContainer.addView(myView);
		
		mTabScreensContainer.addOnScrollListener(new HorizontalPager.OnScrollListener() {
            @Override
            public void onScroll(int scrollX) {
            }

            @Override
            public void onViewScrollFinished(int currentPage) {
            }
		});

		int tab = Prefs.getIntPref(this, "kPref_LastTab", 0);
		GotoTab(tab, true, false, false);
	}
	
	/**
	 * A tab outside 0..3 sends no event and sets no tab name, but the pager still moves and the
	 * page is still stored. Both lists are refreshed before the page changes.
	 */
	private void GotoTab(int tab, boolean bFromOnCreate, boolean bIncreaseShareCounter, boolean bAnimate) {
		
		switch (tab) {
			
			case 0:

				MyApplication.getInstance().SendAnalyticsEvent(this, "userViewedInvitationsTab", false, false, true, true);
				
				MyApplication.getInstance().SetNowInTab(this, "InvitationsTab");
				break;
			case 1:
				
				MyApplication.getInstance().SendAnalyticsEvent(this, "userViewedChatsTab", false, false, true, true);
				
				MyApplication.getInstance().SetNowInTab(this, "ChatsTab");
				break;
			case 2:

				MyApplication.getInstance().SendAnalyticsEvent(this, "userViewedExploreTab", false, false, true, true);

				MyApplication.getInstance().SetNowInTab(this, "ExploreTab");
				break;
			case 3:
				
				MyApplication.getInstance().SendAnalyticsEvent(this, "userViewedCompareTab", false, false, true, true);
				
				MyApplication.getInstance().SetNowInTab(this, "CompareTab");
				break;
			
			default:
				break;
		}

		ResetSlidedCells(true);
		ResetSlidedCells(false);
		
		MyApplication.UpdatePushwooshWithTab(tab);
		
		if (bAnimate) {
			mTabScreensContainer.setCurrentPageAnimated(tab);
		}
		else {
			mTabScreensContainer.setCurrentPage(tab);
		}
		
		UpdateTabs(tab, bFromOnCreate);
		
		if (bIncreaseShareCounter) {
			Utils.IncreaseActionsCounterForFacebookShare(this, 0);
		}
	}
	
	private void ResetSlidedCells(boolean bMyChats) {
		
		if (bMyChats) {
			UpdateChatsList();
		}
		else {
			UpdateExploreList();
		}
	}
	
	/**
	 * When the menu is on, Done and Back are hidden and Menu is shown; otherwise the reverse.
	 */
	private void UpdateMenuAndBackButtonsWithMenuOn(boolean bMenuOn) {
		
		findViewById(R.id.btnDone).setVisibility( bMenuOn ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnBack).setVisibility( bMenuOn ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnMenu).setVisibility( bMenuOn ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Stores the page every time so the next launch reopens it. The chats teaser runs only on a
	 * real switch into chats outside creation, so the comparison must come before _mSelectedTab is
	 * updated.
	 */
	private void UpdateTabs(int page, boolean bFromOnCreate) {
		
		FontableTextView btn = (FontableTextView)findViewById(R.id.lblTitle);

		Prefs.setIntPref(this, "kPref_LastTab", page);
		
		if (_mSelectedTab != page) {
			
			if (page == 1 && !bFromOnCreate) {
				
				HandleChatsListTeaser("UpdateTabs", false);
			}
		}
		_mSelectedTab = page;
		
		switch (page) {
			
			case 0:
				btn.setText(getString(R.string.title_invitations));
				break;
				
			case 1:
				btn.setText(getString(R.string.title_chats));
				break;
				
			case 2:
				btn.setText(getString(R.string.title_explore));
				break;

			case 3:
				btn.setText(getString(R.string.title_compare));
				break;

			default:
				break;
		}
		
		ImageView btn1 = (ImageView)findViewById(R.id.btnInvitations);
		// The current tab's button is disabled, so tapping it again does nothing.
		btn1.setBackgroundResource( page == 0 ? R.drawable.bottonbar_icon_01_blue : R.drawable.bottonbar_icon_01_gray );
		RelativeLayout btn1Rel = (RelativeLayout)findViewById(R.id.relInvitations);
		btn1Rel.setEnabled( page == 0 ? false : true);
		
		ImageView btn2 = (ImageView)findViewById(R.id.btnChats);
		btn2.setBackgroundResource( page == 1 ? R.drawable.bottonbar_icon_02_blue : R.drawable.bottonbar_icon_02_gray );
		RelativeLayout btn2Rel = (RelativeLayout)findViewById(R.id.relChats);
		btn2Rel.setEnabled( page == 1 ? false : true);

		ImageView btn3 = (ImageView)findViewById(R.id.btnExplore);
		btn3.setBackgroundResource( page == 2 ? R.drawable.bottonbar_icon_03_blue : R.drawable.bottonbar_icon_03_gray );
		RelativeLayout btn3Rel = (RelativeLayout)findViewById(R.id.relExplore);
		btn3Rel.setEnabled( page == 2 ? false : true);

		ImageView btn4 = (ImageView)findViewById(R.id.btnCompare);
		btn4.setBackgroundResource( page == 3 ? R.drawable.bottonbar_icon_06_blue : R.drawable.bottonbar_icon_06_gray );
		RelativeLayout btn4Rel = (RelativeLayout)findViewById(R.id.relCompare);
		btn4Rel.setEnabled( page == 3 ? false : true);
	}
}
