package com.talvara.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {

	private boolean mMenuOpen = false;
	private boolean _mDrawerAnimating = false;

	private RelativeLayout _relDrawer;
	private int mExploreDrawerBigMargin = 184;
	
	private ArrayList<JSONObject> mRandomRatedOptionsList = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> mRandomUnratedOptionsList = new ArrayList<JSONObject>();

	private JSONObject mSelectedRecord;

	private Animation CreateFadeInAnimation(final String name) {
		Animation anim = new AlphaAnimation((float)0.0, (float)1.0);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(200);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Only the two phase-three names, compared case-insensitively, trigger a follow-up
				// step. Any other name ends silently.
				if (name.equalsIgnoreCase("DrawerClosePhaseThree"))
					DrawerClosePhaseFinal();
				if (name.equalsIgnoreCase("DrawerOpenPhaseThree"))
					DrawerOpenPhaseFinal();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationStart(Animation arg0) {}

		});
		return anim;
	}

	private void AnimateDrawerOpen(boolean bFromButton) {

		// Only DrawerOpenPhaseFinal and DrawerClosePhaseFinal clear this flag, at the end of the
		// last fade-in.
		_mDrawerAnimating = true;
		RemoveTopAndOrBottomTip();
		Animation anim = CreateFadeOutAnimation("DrawerOpenPhaseOne");
		findViewById(R.id.relSelectors).startAnimation(anim);

	}

	private void DrawerOpenPhaseTwo() {

		findViewById(R.id.relSelectors).setVisibility(View.GONE);

		final int trgHeight = Splash.CalcDPIToReal(this, 90);
		final int srcHeight = Splash.CalcDPIToReal(this, mExploreDrawerBigMargin);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				// Worked example: with srcHeight 368 and trgHeight 180 px, t = 0.5 gives 368 -
				// (int)(188 * 0.5) = 274.
				int h = srcHeight - (int)((srcHeight-trgHeight)*interpolatedTime);
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// The last frame sets the exact target so the int cast cannot leave the margin a
				// pixel off.
				if (interpolatedTime == 1.0)
					llp.setMargins(0, trgHeight, 0, 0);
				else
					llp.setMargins(0, h, 0, 0);
				_relDrawer.setLayoutParams(llp);
	
				// The next phase starts from the final frame, since no listener is set on this
				// animation.
				if (interpolatedTime == 1.0)
					DrawerOpenPhaseThree();

			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(200);
		_relDrawer.startAnimation(a);

	}

	private void DrawerOpenPhaseThree() {

		((ImageView)findViewById(R.id.imgArrow)).setBackgroundResource(R.drawable.molecule_drawer_arrow_down);

		findViewById(R.id.relSelectedLabels).setVisibility(View.VISIBLE);

		Animation anim = CreateFadeInAnimation("DrawerOpenPhaseThree");
		findViewById(R.id.relSelectedLabels).startAnimation(anim);

	}

	private void DrawerOpenPhaseFinal() {

		MyLog('e', "dbg: ### phase 4 open ###");
		_mDrawerAnimating = false;

	}

	@SuppressLint("NewApi")
	private void AnimateDrawerClose(boolean bFromButton) {

		// Without the button the labels are hidden at once. The drawer margin, the arrow and
		// _mDrawerAnimating are left as they are.
		if (!bFromButton) {
			findViewById(R.id.relSelectedLabels).setVisibility(View.GONE);
		} else {
			_mDrawerAnimating = true;
			Animation anim = CreateFadeOutAnimation("DrawerClosePhaseOne");
			findViewById(R.id.relSelectedLabels).startAnimation(anim);
		}

	}

	private void DrawerClosePhaseTwo() {

		findViewById(R.id.relSelectedLabels).setVisibility(View.GONE);

		final int srcHeight = Splash.CalcDPIToReal(this, 90);
		final int trgHeight = Splash.CalcDPIToReal(this, mExploreDrawerBigMargin);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				
				// Here srcHeight is below trgHeight, so the product is negative and the margin
				// grows from 90 dp toward mExploreDrawerBigMargin. The cast truncates toward zero.
				int h = srcHeight - (int)((srcHeight-trgHeight)*interpolatedTime);
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// At the end the drawer is anchored below relSelectors with a 12 dp gap instead of
				// a fixed top margin, so its top follows the selectors' height.
				if (interpolatedTime == 1.0)
				{
					llp.addRule(RelativeLayout.BELOW, R.id.relSelectors);
					llp.setMargins(0, Splash.CalcDPIToReal(Main.this, 12), 0, 0);
				} else
				{
					llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					llp.setMargins(0, h, 0, 0);
				}
				_relDrawer.setLayoutParams(llp);
								
				if (interpolatedTime == 1.0)
					DrawerClosePhaseThree();
				
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(200);
		_relDrawer.startAnimation(a);

	}

	private void DrawerClosePhaseThree() {

		((ImageView)findViewById(R.id.imgArrow)).setBackgroundResource(R.drawable.molecule_drawer_arrow_up);

		findViewById(R.id.relSelectors).setVisibility(View.VISIBLE);

		Animation anim = CreateFadeInAnimation("DrawerClosePhaseThree");
		findViewById(R.id.relSelectors).startAnimation(anim);

	}

	private void DrawerClosePhaseFinal() {

		MyLog('e', "dbg: ### phase 4 close ###");
		_mDrawerAnimating = false;

	}

	private void btnRejectPressed() {
		// Only the first pending invitation is rejected. An empty list does nothing.
		if (MyApplication.mArrInvitations.size() > 0)
		{
			MyApplication.getInstance().SendAnalyticsEvent(this, "userPressedRejectInvitation", false, false, true, false);
			ServerRejectInvitation(MyApplication.mArrInvitations.get(0));
		}
	}
	
	/**
	 * Returns "NoNickName" when the user has no usable nickname, "NotRated" when the target item
	 * is not found or has no rate above zero, and null when joining may go ahead. On a match it
	 * also stores the item's code in exactly one of MyApplication.mRatingCatCode,
	 * mRatingSubCatCode and mRatingPageCode and zeroes the other two. HandleGetSliderResult later
	 * reads these.
	 */
	public static String CanJoinGroup(JSONObject rec) {

		String NickName = Utils.GetStringFromDict(MyApplication.mUserDict, "NickName");
		if (NickName == null || NickName.length() == 0 || NickName.equalsIgnoreCase("."))
			return "NoNickName";
			
		int TargetHapinessRateItemCode = Utils.GetIntFromDict(rec, "TargetHapinessRateItemCode");
		// A target code of 0 means the invitation asks for no rating, so only the nickname check
		// applies.
		if (TargetHapinessRateItemCode == 0)
			return null;
		
		boolean mbRated = false;
		JSONObject Page;
		String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++)
		{
			
			JSONObject category = MyApplication.mUserMolecule.get(i);
			if (TargetHapinessRateType.equalsIgnoreCase("Category"))
			{
				int Code = Utils.GetIntFromDict(category, "Code");
				if (Code == TargetHapinessRateItemCode)
				{
					MyApplication.mRatingCatCode = Code;
					MyApplication.mRatingSubCatCode = 0;
					MyApplication.mRatingPageCode = 0;
					float Rate = Utils.GetFloatFromDict(category, "CategoryRate");
					if (Rate > 0)
						mbRated = true;
					// Each break leaves only the loop of its own level. The outer loops keep
					// scanning the remaining categories.
					break;
				}
			}
			else
			{
				JSONArray SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
				int subCategoryCount = SubCategories.length();
				for (int j = 0; j < subCategoryCount; j++)
				{
					try
					{
						JSONObject SubCat = SubCategories.getJSONObject(j);
						if (TargetHapinessRateType.equalsIgnoreCase("SubCategory"))
						{
							int Code = Utils.GetIntFromDict(SubCat, "Code");
							if (Code == TargetHapinessRateItemCode)
							{
								MyApplication.mRatingCatCode = 0;
								MyApplication.mRatingSubCatCode = Code;
								MyApplication.mRatingPageCode = 0;
								float Rate = Utils.GetFloatFromDict(SubCat, "SubCategoryRate");
								if (Rate > 0)
									mbRated = true;
								break;
							}
						}
						else
						{
							JSONArray Pages = Utils.GetArrayFromDict(SubCat, "Pages");
							int pageCount = Pages.length();
							for (int k = 0; k < pageCount; k++)
							{
								Page = Pages.getJSONObject(k);
								if (TargetHapinessRateType.equalsIgnoreCase("Page"))
								{
									int Code = Utils.GetIntFromDict(Page, "Code");
									if (Code == TargetHapinessRateItemCode)
									{
										MyApplication.mRatingCatCode = 0;
										MyApplication.mRatingSubCatCode = 0;
										MyApplication.mRatingPageCode = Code;
										float Rate = Utils.GetFloatFromDict(Page, "PageRate");
										if (Rate > 0)
											mbRated = true;
										break;
									}
								}
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}

		// Also reached when the target type is none of "Category", "SubCategory" or "Page", since
		// nothing can match then.
		if (!mbRated)
			return "NotRated";

		return null;

	}

	/**
	 * Reports whether the user gave the item a rate above zero, and an ItemCode of -1 counts as
	 * rated. The type is matched by substring with "Page" tested first, so a type containing both
	 * words is treated as a page. Any other type falls back to a main category.
	 */
	public static boolean DidIRateMoleculeItem(String in_ItemType, int ItemCode)
	{
			
		if (ItemCode == -1)
			return true;
		
		String ItemType;
		if (in_ItemType.contains("Page"))
			ItemType = "Page";
		else if (in_ItemType.contains("SubCategory"))
			ItemType = "SubCategory";
		else
			ItemType = "MainCategory";
		
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++) {

			JSONArray Pages, SubCategories;
			JSONObject SubCat, Page;
			JSONObject category = MyApplication.mUserMolecule.get(i);
			if (ItemType.contains("MainCategory")) {
				int Code = Utils.GetIntFromDict(category, "Code");
				if (Code == ItemCode)
				{
					float Rate = Utils.GetFloatFromDict(category, "CategoryRate");
					return (Rate > 0);
				}
			} else {

				SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
				int subCategoryCount = SubCategories.length();
				for (int j = 0; j < subCategoryCount; j++) {
					try {

						SubCat = SubCategories.getJSONObject(j);
						if (ItemType.contains("SubCategory"))
						{
							int Code = Utils.GetIntFromDict(SubCat, "Code");
							if (Code == ItemCode)
							{
								float Rate = Utils.GetFloatFromDict(SubCat, "SubCategoryRate");
								if (Rate > 0)
									return true;
								break;
							}
						} else
						{

							Pages = Utils.GetArrayFromDict(SubCat, "Pages");
							int pageCount = Pages.length();
							for (int k = 0; k < pageCount; k++) {

								Page = Pages.getJSONObject(k);
								if (ItemType.contains("Page"))
								{
									int Code = Utils.GetIntFromDict(Page, "Code");
									if (Code == ItemCode)
									{
										float Rate = Utils.GetFloatFromDict(Page, "PageRate");
										if (Rate > 0)
											return true;
										break;
									}
								}

							}

						}

					} catch (JSONException e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds a JSON string pointing at the item's position in MyApplication.mUserMolecule, e.g.
	 * {"TargetHapinessRateItemName":"...","TargetHapinessRateType":"SubCategory","CatIndex":2,"SubCatIndex":0}.
	 * Returns null for ItemCode -1 or when nothing matches.
	 */
	public static String DefRecForMoleculeItem(String in_ItemType, int ItemCode, int ParentCode, String in_name)
			throws JSONException {
			
		if (ItemCode == -1)
			return null;
		
		JSONObject trg = new JSONObject();
		String ItemType;
		if (in_ItemType.contains("Page"))
			ItemType = "Page";
		else if (in_ItemType.contains("SubCategory"))
			ItemType = "SubCategory";
		else
			ItemType = "MainCategory";
		
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++) {

			String Name;
			JSONArray SubCategories;
			JSONObject SubCat;
			JSONObject category = MyApplication.mUserMolecule.get(i);
			if (ItemType.contains("MainCategory")) {
				int Code = Utils.GetIntFromDict(category, "Code");
				if (Code == ItemCode)
				{
					Name = Utils.GetStringFromDict(category, "Name");
					trg.put("TargetHapinessRateItemName", Name);
					trg.put("TargetHapinessRateType", "Category");
					trg.put("CatIndex", i);
					return trg.toString();
				}
			} else {
				
				SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
				int subCategoryCount = SubCategories.length();
				for (int j = 0; j < subCategoryCount; j++) {
					try {

						SubCat = SubCategories.getJSONObject(j);
						int Code = Utils.GetIntFromDict(SubCat, "Code");
						if (ItemType.contains("SubCategory"))
						{
							if (Code == ItemCode) {
								Name = Utils.GetStringFromDict(SubCat, "Name");
								trg.put("TargetHapinessRateItemName", Name);
								trg.put("TargetHapinessRateType", "SubCategory");
								trg.put("CatIndex", i);
								trg.put("SubCatIndex", j);
								return trg.toString();
							}
						} else
						{
							// For a page the pages themselves are not searched. ParentCode is
							// matched against sub-category codes, and the page is recorded by
							// in_name and by its code under PageCode.
							if (Code == ParentCode)
							{
								trg.put("TargetHapinessRateItemName", in_name);
								trg.put("TargetHapinessRateType", "Page");
								trg.put("CatIndex", i);
								trg.put("SubCatIndex", j);
								trg.put("PageCode", ItemCode);
								return trg.toString();
							}
						}

					} catch (JSONException e) {
					}
				}
			}
		}

		return null;
	}

	private void ShowEnterNicknameDialog() {
		// ask the user for an alias (max. 30 characters)
		Utils.ShowGetText(this, getString(R.string.name_your_alias), getString(R.string.please_enter_alias),
				getString(R.string.enter_name_here), "", 30, 97, 9893, 1);
	}

	private void HandleGetNickNameResult(int resultCode, Intent data) {
		// Cancelled dialogs, missing data and nicknames that fail validateNickname are dropped
		// without feedback.
		if (resultCode != RESULT_CANCELED && data != null) {
			String strEnteredText = data.getStringExtra("value");
			if (Utils.validateNickname(strEnteredText)) {
				ServerUpdateUserNickName(strEnteredText);
			}
		}
	}

	private void btnAcceptPressed(boolean bFromButton)
	{
		
		if (bFromButton) {
			if (MyApplication.mArrInvitations.size() > 0) {
				try {
					// Copies the first invitation through its string form so that later changes to
					// mSelectedRecord do not alter the entry in mArrInvitations. With no
					// invitations the previous mSelectedRecord is kept, and the analytics event is
					// still sent.
					mSelectedRecord = new JSONObject(MyApplication.mArrInvitations.get(0).toString());
				} catch (JSONException e) {
					return;
				}
			}
			MyApplication.getInstance().SendAnalyticsEvent(this, "userPressedAcceptInvitation", false, false, true,
					false);
		}
		
		// Must run before the slider is shown, because it sets the rating codes that
		// HandleGetSliderResult passes on.
		String szCanJoinGroup = CanJoinGroup(mSelectedRecord);
		
		if (szCanJoinGroup != null && szCanJoinGroup.equalsIgnoreCase("NoNickName")) {
			ShowEnterNicknameDialog();
		} else if (szCanJoinGroup != null && szCanJoinGroup.equalsIgnoreCase("NotRated")) {

			String TargetHapinessRateItemName = Utils.GetStringFromDict(mSelectedRecord, "TargetHapinessRateItemName");
			String TargetHapinessRateType = Utils.GetStringFromDict(mSelectedRecord, "TargetHapinessRateType");
			int TargetHapinessRateItemCode = Utils.GetIntFromDict(mSelectedRecord, "TargetHapinessRateItemCode");
			// Reset so that a slider closed without a choice reads back 0 and no rating is sent.
			Prefs.setIntPref(this, "SliderVal", 0);

			// determine name of manager
			String NickName = "";
			JSONObject GroupManager = Utils.GetDictFromDict(mSelectedRecord, "GroupManager");
			if (GroupManager != null)
				NickName = Utils.GetStringFromDict(GroupManager, "NickName");

			// A page target replaces the codes set by CanJoinGroup with the page code alone.
			if (TargetHapinessRateType.equalsIgnoreCase("Page")) {
				MyApplication.mRatingCatCode = 0;
				MyApplication.mRatingSubCatCode = 0;
				MyApplication.mRatingPageCode = TargetHapinessRateItemCode;
			}

			Utils.ShowSlider(this, getString(R.string.popup_slider_title),
					String.format(getString(R.string.popup_slider_title1_fmt), NickName, TargetHapinessRateItemName),
					String.format(getString(R.string.popup_slider_title11_fmt), TargetHapinessRateItemName),
					getString(R.string.done), TargetHapinessRateItemName, TargetHapinessRateItemCode,
					2);

		} else {

			ServerAcceptInvitation(mSelectedRecord);

		}

	}

	private void HandleGetSliderResult(int resultCode, Intent data, boolean bForAccept) {
		if (resultCode != RESULT_CANCELED) {
			int rating = Prefs.getIntPref(this, "SliderVal", 0);
			// A rating of 0 means no value was chosen on the slider, so nothing is updated.
			if (rating > 0) {
				UpdateUserWithNewPageWithCategoryCode(MyApplication.mRatingCatCode, MyApplication.mRatingSubCatCode,
						MyApplication.mRatingPageCode, rating, bForAccept);
			}
		}
	}

	private void btnMenuPressed() {
		if (mMenuOpen)
			CloseMenu(true);
		else
			OpenMenu();
	}

	/**
	 * The close button is hidden at once, but mMenuOpen stays true until the last frame. If the
	 * menu is already closed, nothing else happens.
	 */
	private void CloseMenu(boolean bAnimating) {
		findViewById(R.id.btnCloseMenu).setVisibility(View.GONE);
		if (mMenuOpen) {
			if (bAnimating) {
				final RelativeLayout rel = (RelativeLayout) findViewById(R.id.relScreens);
				Animation a = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						if (interpolatedTime == 1.0) {
							mMenuOpen = false;
							SetMenuOffset(0);
						} else
							SetMenuOffset((float) (1 - interpolatedTime));
					}

					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};

				a.setDuration(200);
				rel.startAnimation(a);
			} else {
				mMenuOpen = false;
				SetMenuOffset(0);
			}
		}
	}

	private void OpenMenu() {
		final RelativeLayout rel = (RelativeLayout) findViewById(R.id.relScreens);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// mMenuOpen and the close button change only on the last frame, so a press during
				// the opening animation calls OpenMenu again.
				if (interpolatedTime == 1.0) {
					SetMenuOffset((float) 1);
					mMenuOpen = true;
					findViewById(R.id.btnCloseMenu).setVisibility(View.VISIBLE);
				} else
					SetMenuOffset(interpolatedTime);
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(200);
		rel.startAnimation(a);
	}
	
	private boolean ValidForTeaser(String name) {
		// Names are compared case-insensitively. These four are never offered in the teaser.
		return !name.equalsIgnoreCase("Fun") && !name.equalsIgnoreCase("Enjoyment") && !name.equalsIgnoreCase("Conditions") && !name.equalsIgnoreCase("Peaceful");
	}

	private void FillRandomOptionsList(String calledFrom) throws JSONException {
		JSONArray SubCategories;
		JSONObject SubCategory;
		int Code;
		// Both lists are rebuilt from scratch on every call.
		mRandomRatedOptionsList.clear();
		mRandomUnratedOptionsList.clear();

		// build the lists of rated and unrated categories/sub-categories
		// that were not yet shown in the teaser
		MyLog('e', "dbg: ### RANDOM: called from " + calledFrom);
		int tot = MyApplication.mUserMolecule.size();
		for (int i = 0; i < tot; i++) {
			JSONObject category = MyApplication.mUserMolecule.get(i);
			// A missing rate defaults to -1, so the item goes to the unrated list.
			int Rate = Utils.GetIntFromDictWithDef(category, "CategoryRate", -1);
			String Name = Utils.GetStringFromDict(category, "Name");
			String Type = Utils.GetStringFromDict(category, "Type");
			Code = Utils.GetIntFromDictWithDef(category, "Code", -1);
			String szTargetAttributes = GetAttributesForTeaserAtCategoryIndex(i);
			MyLog('e', "dbg: ### RANDOM: szTargetAttributes " + szTargetAttributes);
			//add the category if it can be shown in the teaser
			if (ValidForTeaser(Name))
			{ 
				JSONObject newRec = new JSONObject();
				newRec.put("TargetHapinessRateItemName", Name);
				newRec.put("TargetHapinessRateItemCode", Code);
				// Drops the first seven characters of Type. A Type shorter than seven characters
				// throws StringIndexOutOfBoundsException and aborts the fill.
				newRec.put("TargetHapinessRateType", Type.substring(7));
				newRec.put("TargetAttributes", szTargetAttributes);
				newRec.put("Rate", Rate);
				newRec.put("CatIndex", i);
				if (Rate > 0) {
					// category rated...
					String prefKey = String.format("rated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
					if (!Prefs.getBooleanPref(this, prefKey, false))
					{
						// category is valid for display in teaser
						newRec.put("PrefKey", prefKey);
						mRandomRatedOptionsList.add(newRec);
					}
				} else {
					// category not rated...
					String prefKey = String.format("unrated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
					if (!Prefs.getBooleanPref(this, prefKey, false))
					{
						// category is valid for display in teaser
						newRec.put("PrefKey", prefKey);
						mRandomUnratedOptionsList.add(newRec);
					}
				}
			}

			// add the sub-categories of this category
			SubCategories = Utils.GetArrayFromDict(category, "SubCategories");
			// A category without a SubCategories array contributes only itself.
			if (SubCategories != null) {
				int subCategoryCount = SubCategories.length();
				for (int j = 0; j < subCategoryCount; j++) {
					SubCategory = SubCategories.getJSONObject(j);
					Rate = Utils.GetIntFromDictWithDef(SubCategory, "SubCategoryRate", -1);
					Name = Utils.GetStringFromDict(SubCategory, "Name");
					Type = Utils.GetStringFromDict(SubCategory, "Type");
					Code = Utils.GetIntFromDictWithDef(SubCategory, "Code", -1);
					//add the sub-category if it can be shown in the teaser
					if (ValidForTeaser(Name))
					{
						JSONObject newRec = new JSONObject();
						newRec.put("TargetHapinessRateItemName", Name);
						newRec.put("TargetHapinessRateItemCode", Code);
						newRec.put("TargetHapinessRateType", Type.substring(7));
						// Sub-categories carry their parent category's attributes.
						newRec.put("TargetAttributes", szTargetAttributes);
						newRec.put("Rate", Rate);
						newRec.put("CatIndex", i);
						newRec.put("SubCatIndex", j);
						if (Rate > 0)
						{
							// sub-category rated...
							String prefKey = String.format("rated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
							if (!Prefs.getBooleanPref(this, prefKey, false))
							{
								// sub-category is valid for display in teaser
								newRec.put("PrefKey", prefKey);
								mRandomRatedOptionsList.add(newRec);
							}
						} else {
							// sub-category is valid for display in teaser
							String prefKey = String.format("unrated_%s_%s_%d", Type, Name, Code) + Prefs.UserSuffix(this);
							if (!Prefs.getBooleanPref(this, prefKey, false))
							{
								newRec.put("PrefKey", prefKey);
								mRandomUnratedOptionsList.add(newRec);
							}
						}
					}
				}
			}
		}
	}
}
