package com.talvara.android;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {
	
	private JSONObject _mRightRatingDict;

	/**
	 * The one teaser merged into the chats list; null means none is shown.
	 */
	private	JSONObject mChatsListTeaser = null;

	/**
	 * View holders cache row subviews so recycled convertViews skip repeated findViewById calls.
	 */
	static class ChatsGroupCellHolder {
		ImageView imgPageIcon;
		iOSCircleView imgIcon;
		ImageView imgNewPosts;
		FontableTextView lblCategory;
		FontableTextView lblAttributes;
		FontableTextView lblTime;
		FontableTextView lblPoster;
		FontableTextView lblPost;
		FontableTextView lblNewPosts;
		FontableTextView lblLikes;
		FontableTextView lblComments;
		FontableTextView lblTalkingAbout;
		ImageView imgBlueLike;
		RelativeLayout relBlueLike;
		RelativeLayout relOrangeShare;
		RelativeLayout relDetails;
		View lblSep;
		View viewSepTop;
		int index;
	}


	static class StartGroupTeaserCellHolder {
		RelativeLayout relAll;
		ImageView imgIcon;
		FontableTextView lbl1;
		FontableTextView lbl2;
		Button btnClose;
		FontableButton btnStartConversation;
	}

	static class RateItemTeaserCellHolder {
		FontableTextView lbl1;
		Button btnClose;
		FontableButton btnRateItNow;
	}


	private class ChatsListAdapter extends BaseAdapter {
	    private Main mCtx;

    	private void HandleTeaserJoinNowCell(View convertView) {
    		HandleRealTeaser50LinesCell(convertView, "Join discussions that fit your profile", "Join now...", R.drawable.bottonbar_icon_02_blue, 43, "JoinNow");
    	}	

    	private void HandleTeaser50LinesCell(View convertView, String text) {
    		HandleRealTeaser50LinesCell(convertView, text, "Try it", R.drawable.logo, 30, "50Lines");
    	}	

    	private void HandleTeaserFacebookCell(View convertView) {
    		HandleRealTeaser50LinesCell(convertView, "See how happy are your\nFacebook friends...", "    See your friends' happiness", R.drawable.facebook_logo, 36, "Facebook");
    	}	

    	/**
    	 * Shared builder for the three promo cells. calledFor must match "JoinNow", "50Lines" or
    	 * "Facebook", ignoring case. Otherwise the button click only plays the sound.
    	 */
    	private void HandleRealTeaser50LinesCell(View convertView, String lblText, String btnText, int imgResId, int imgWidth, final String calledFor) {
    		FontableTextView _lbl50Lines = (FontableTextView) convertView.findViewById(R.id.lbl50Lines);
    		FontableButton _btn50Lines = (FontableButton) convertView.findViewById(R.id.btn50Lines);
    		ImageView _img50 = (ImageView) convertView.findViewById(R.id.img50);
    		
    		_img50.setBackgroundResource(imgResId);

    		// Image width is given in dp per teaser and converted to pixels. Height is always
    		// 35dp.
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(Main.this, imgWidth), Splash.CalcDPIToReal(Main.this, 35));
        	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		_img50.setLayoutParams(lp);
    		
    		_lbl50Lines.setText(lblText);
    		_btn50Lines.setText(btnText);
    		
    		if (calledFor.equalsIgnoreCase("JoinNow")) {
    			_lbl50Lines.setGravity(Gravity.CENTER);
    		}

    		// The Facebook teaser also gets a fixed 252x33dp button with its own background.
    		if (calledFor.equalsIgnoreCase("Facebook")) {
    			_lbl50Lines.setGravity(Gravity.CENTER);
    			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(Splash.CalcDPIToReal(Main.this, 252), Splash.CalcDPIToReal(Main.this, 33));
        		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
    			_btn50Lines.setLayoutParams(lp1);
    			_btn50Lines.setBackgroundResource(R.drawable.btn_facebook_252);
    		}

    		_btn50Lines.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PlayButtonClick(Main.this);
					
					if (calledFor.equalsIgnoreCase("JoinNow")) {
						btnJoinNowPressed();
					}
					if (calledFor.equalsIgnoreCase("50Lines")) {
						btnAddProfileCriteriaPressed();
					}
					if (calledFor.equalsIgnoreCase("Facebook")) {
						btnFacebookPressed();
					}
					
				}
    		});
    	}	

    	private void HandleTeaser72Cell(View convertView) {
    		FontableTextView _lbl72Percent = (FontableTextView) convertView.findViewById(R.id.lbl72Percent);
    		FontableTextView _lbl72Subtitle = (FontableTextView) convertView.findViewById(R.id.lbl72Subtitle);
    		FontableTextView _lbl72Subtitle2 = (FontableTextView) convertView.findViewById(R.id.lbl72Subtitle2);
    		FontableButton _btn72Share = (FontableButton) convertView.findViewById(R.id.btn72Share);
    		int nPercent = -1;
    		
    		_btn72Share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PlayButtonClick(Main.this);
					btn72SharePressed();
				}
    		});
    		
    		if (MyApplication.mExplore_ComponentDict != null) {
    			String ItemName = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Name");
    			String ItemType = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "Type");
    			int ItemCode = Utils.GetIntFromDictWithDef(MyApplication.mExplore_ComponentDict, "Code", -1);
    			// An unrated explore item turns the cell into a "Rate it" prompt. The early return
    			// skips all percentage text.
    			if (!Main.DidIRateMoleculeItem(ItemType, ItemCode)) {
    				_lbl72Percent.setVisibility(View.GONE);
    				String parentName = Utils.GetStringFromDict(MyApplication.mExplore_ComponentDict, "ParentName");
    				// An item with no parent name is described as part of the user's life.
    				if (parentName.length() == 0) {
    					parentName = "life";
    				}
    				_lbl72Subtitle.setText(String.format("You have not rated %s yet.", ItemName));
    				_lbl72Subtitle2.setText(String.format("Is it part of your %s?", parentName));
    				_btn72Share.setText("Rate it");
    				return;
    			}
    		}
    		
    		
    		_lbl72Percent.setVisibility(View.VISIBLE);
			_lbl72Subtitle2.setText("Talk with them and learn why");
			_btn72Share.setText("Start conversation");
    	
    		if (Main.this._mRightRatingDict != null) {
    			// A precomputed percent from the server wins. Only when it is -1 (absent) is the
    			// percent rebuilt from the per-level array.
    			int UsersHappierThanMe_Percent = Utils.GetIntFromDictWithDef(_mRightRatingDict, "UsersHappierThanMe_Percent", -1);
    			if (UsersHappierThanMe_Percent != -1) {
    				nPercent = UsersHappierThanMe_Percent;
    			}
    			else {
	    			JSONArray UsersHappinessLevels = Utils.GetArrayFromDict(_mRightRatingDict, "UsersHappinessLevels");
	    			// With no level data the method returns early. The percent label and first
	    			// subtitle keep whatever text they already had.
	    			if (UsersHappinessLevels == null || UsersHappinessLevels.length() <= 0) {
	    				return;
	    			}
	    			
	    			int HappinessRate = Utils.GetIntFromDictWithDef(MyApplication.mUserDict, "HappinessRate", -1);
	    			if (HappinessRate != -1) {
	    				nPercent = 0;
	    				int myLevel = HappinessRate;
	    				// Sums the share of users at the user's own level and every level above
	    				// it, up to level 9. For example, HappinessRate 7 with level percents 5, 3
	    				// and 2 gives 10%. An index past the end of the array throws
	    				// JSONException, which is caught, so that level adds nothing.
	    				for (int i = myLevel; i < 10; i++) {
	    					try {
	    						JSONObject rec = UsersHappinessLevels.getJSONObject(i);
	    						int recPercent = Utils.GetIntFromDictWithDef(rec, "UsersPercentForLevel", -1);
	    						if (recPercent != -1) {
	    							nPercent += recPercent;
	    						}
	    					}
	    					catch (JSONException e) {
	    						
	    					}
	    				}
	    			}
    			}
				// A user with no HappinessRate leaves nPercent at -1, so the label shows 0%.
				if (nPercent < 0)
					nPercent = 0;

				if (nPercent >= 0) {
	    		
					String szText;
	    			if (GroupBIsWorld()) {
	    				szText = "of the people are happier than you" + CalcWithTheir();
	    			}
	    			else {
	    				szText = String.format("of %s are happier than you%s", GetRightGroupDisplayName(), CalcWithTheir());
	    			}

		    		// Summed per-level percents can come out above 100, so the label is capped at
		    		// "100%".
		    		if (nPercent >= 100)
		    			_lbl72Percent.setText("100%");
		    		else
		    			_lbl72Percent.setText(String.format("%d%%", nPercent));
		    		_lbl72Subtitle.setText(szText);
	    		}
    		}
    		
    	}
    	private void HandleTeaserStartGroup(View convertView, final StartGroupTeaserCellHolder holder1) {
    		holder1.relAll = (RelativeLayout) convertView.findViewById(R.id.relAll);
    		holder1.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
    		holder1.lbl1 = (FontableTextView) convertView.findViewById(R.id.lbl1);
    		holder1.lbl2 = (FontableTextView) convertView.findViewById(R.id.lbl2);
    		holder1.btnClose = (Button) convertView.findViewById(R.id.btnClose);
    		holder1.btnStartConversation = (FontableButton) convertView.findViewById(R.id.btnStartConversation);
    		
    		String Text1 = Utils.GetStringFromDict(mChatsListTeaser, "Text1");
    		String Text2 = Utils.GetStringFromDict(mChatsListTeaser, "Text2");
    		holder1.lbl1.setText(Text1);
    		holder1.lbl2.setText(Text2);

    		int CatIndex = Utils.GetIntFromDict(mChatsListTeaser, "CatIndex");
    		holder1.relAll.setBackgroundColor(Utils.ColorForCategory(CatIndex));
    		holder1.imgIcon.setBackgroundResource(Utils.ResIdFromInex(CatIndex));
    		holder1.btnStartConversation.setTextColor(Utils.ColorForCategory(CatIndex));
    		
    		// Closing drops the single teaser, rebuilds the merged list and refreshes the page so
    		// the row disappears.
    		holder1.btnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PlayButtonClick(mCtx);
					//remove
					mChatsListTeaser = null;
					MergeChatsArrayWithTeasers();
					UpdateChatPage(true);
				}
    		});
    		
        	// The start button only gets a listener when a teaser record exists.
        	if (mChatsListTeaser != null) {
        		// The teaser record travels in the button tag as a string because mChatsListTeaser
        		// is set to null before the new screen starts.
        		holder1.btnStartConversation.setTag(mChatsListTeaser.toString());
	    		holder1.btnStartConversation.setOnClickListener(new OnClickListener() {
	
	    			@Override
	    			public void onClick(View v) {
	    				PlayButtonClick(mCtx);
						Intent myIntent = new Intent(mCtx, NewPostScreen.class);
						myIntent.putExtra("defaultRecForNewPost", (String) v.getTag());
		        		//remove
		        		mChatsListTeaser = null;
		        		MergeChatsArrayWithTeasers();
		        		UpdateChatPage(true);
						MyStartActivityForResult(myIntent, 8);
	    			}
	    		});
        	}
    	}

    	private void HandleTeaserRateCategory(View convertView, final RateItemTeaserCellHolder holder1) {
    		holder1.lbl1 = (FontableTextView) convertView.findViewById(R.id.lbl1);
    		holder1.btnClose = (Button) convertView.findViewById(R.id.btnClose);
    		holder1.btnRateItNow = (FontableButton) convertView.findViewById(R.id.btnRateItNow);
    		
    		String Text1 = Utils.GetStringFromDict(mChatsListTeaser, "Text1");

    		int CatIndex = Utils.GetIntFromDict(mChatsListTeaser, "CatIndex");
    		holder1.lbl1.setText(Text1);
    		holder1.lbl1.setTextColor(Utils.ColorForCategory(CatIndex));
    		holder1.btnRateItNow.setBackgroundColor(Utils.ColorForCategory(CatIndex));
    		
    		holder1.btnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
	        		PlayButtonClick(mCtx);
					//remove
					mChatsListTeaser = null;
					MergeChatsArrayWithTeasers();
					UpdateChatPage(true);
				}
    		});
    		
    		holder1.btnRateItNow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
	        		PlayButtonClick(mCtx);

	        		// The teaser may already have been dismissed. The record is serialized into
	        		// the intent before the field is nulled, and that order must be kept.
	        		if (mChatsListTeaser != null) {

	    			Intent myIntent = new Intent(mCtx, EditMolecule.class);
	    			myIntent.putExtra("defaultRecForEditMolecule", mChatsListTeaser.toString());

	        		//remove
	        		mChatsListTeaser = null;
					MergeChatsArrayWithTeasers();
					UpdateChatPage(true);
					
					MyStartActivityForResult(myIntent, 12);
					
	        		}
				}
    		});
    		
		} 

    	private void InitChatsListCell(ChatsGroupCellHolder holder, JSONObject rec, boolean isExploreList, int index, boolean isOneOnOne, boolean isFollower) {
			/////TalkingAbout
			if (!isOneOnOne) {
				
				if (!isExploreList) {
					String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
					if (TargetHapinessRateType != null && TargetHapinessRateType.length() > 0) {
						int newImageId;
						if (TargetHapinessRateType.equalsIgnoreCase("Category")) {
							// The page bitmap is cleared so a recycled row does not keep a
							// previous page image behind the circle.
							holder.imgPageIcon.setImageBitmap(null);
							int CatCode = Utils.GetIntFromDictWithDef(rec, "TargetHapinessRateItemCode", -1);
		    				int color = Utils.ColorForCategoryByCode(CatCode);
		    				newImageId = Utils.ResIdFromCatCode(CatCode);
		    				holder.imgIcon.SetCircleWithColor(color, color, newImageId);
		    				holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
						}
		    			if (TargetHapinessRateType.equalsIgnoreCase("SubCategory")) {
		    				holder.imgPageIcon.setImageBitmap(null);
							int SubCatCode = Utils.GetIntFromDictWithDef(rec, "TargetHapinessRateItemCode", -1);
		    				int color = Utils.ColorForSubCategoryByCode(SubCatCode);
		    				newImageId = Utils.ResIdFromSubCatCode(SubCatCode);
		    				holder.imgIcon.SetCircleWithColor(color, color, newImageId);
		    				holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
						}
		    			if (TargetHapinessRateType.equalsIgnoreCase("Page")) {
		    				holder.imgPageIcon.setImageBitmap(null);
		    				int SubCatCode = Utils.GetIntFromDictWithDef(rec, "TargetSubCategoryCode", -1);
		    				// A Page with a subcategory code is drawn as that subcategory's
		    				// circle. Otherwise the page image is fetched by its code into
		    				// imgPageIcon, and load failures are ignored.
		    				if (SubCatCode != -1) {
		    					int color = Utils.ColorForSubCategoryByCode(SubCatCode);
			    				newImageId = Utils.ResIdFromSubCatCode(SubCatCode);
			    				holder.imgIcon.SetCircleWithColor(color, color, newImageId);
			    				holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
		    				}
		    				else {
		        				int PageCode = Utils.GetIntFromDictWithDef(rec, "TargetHapinessRateItemCode", -1);
		        				String imgPath = "http://content.pages-host.example/images/pages/page_" + PageCode + ".png";
		        				try {
									ShShBitmapUtils.readImageFromUrl(mCtx, imgPath, holder.imgPageIcon, 96, 96, R.drawable.generic_logo_colored_88);
								} catch (IOException e) {
								}
		    				}
		    			}
					}
					else {
						// Groups with no target type show the generic logo and hide the circle
						// icon.
						holder.imgPageIcon.setImageResource(R.drawable.generic_logo_colored_88);
						holder.imgIcon.setVisibility(View.GONE);
					}
				}
				
				
				holder.lblTalkingAbout.setVisibility(View.VISIBLE);
				String TargetHapinessRateItemName = Utils.GetStringFromDict(rec, "TargetHapinessRateItemName");
				if (TargetHapinessRateItemName == null || TargetHapinessRateItemName.length() <= 0) {
					//default
					holder.lblTalkingAbout.setText(mCtx.getString(R.string.talking_about_their));
					holder.lblCategory.setText(getString(R.string.general_discussion));
				}
				else {
					String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
					// Outside the explore list the label always reads "talking about". In the
					// explore list only Page targets do; the rest read "talking about their".
					if (!isExploreList || (TargetHapinessRateType != null && TargetHapinessRateType.length() > 0 && TargetHapinessRateType.equalsIgnoreCase("Page"))) {
						holder.lblTalkingAbout.setText(mCtx.getString(R.string.talking_about));
					}	
					else {
						holder.lblTalkingAbout.setText(mCtx.getString(R.string.talking_about_their));
					}
					
					holder.lblCategory.setText(TargetHapinessRateItemName);
				}

				
				String trg = "";
				String TargetAttributes = Utils.GetStringFromDict(rec, "TargetAttributes");

				// TargetAttributes has the form "key = value || key = value". Each value's short
				// name is joined with ", ". For example, two pairs give "A, B". Parts that do not
				// split into exactly two pieces are skipped.
				ArrayList<String> parts = Utils.MySplit(TargetAttributes, " || ");
				
				int tot = parts.size();
				for (int i = 0; i < tot; i++) {
					String part = parts.get(i);
					ArrayList<String> segs = Utils.MySplit(part, " = ");
					if (segs.size() == 2) {
						String attrKey = segs.get(0);
						String attrVal = segs.get(1);
						if (trg.length() > 0)
							trg += ", ";
						trg += Utils.GetShortNameExceptForCountryFor(attrVal, attrKey);
					}
				}	
				
				
				// In the chats list a group's own Name, when non-empty, replaces the attribute
				// summary.
				if (!isExploreList && !isOneOnOne) {
					String Name = Utils.GetStringFromDict(rec, "Name");
					if (Name.length() > 0)
						trg = Name;
				}
				
				holder.lblAttributes.setText(trg);
				
				
			}
			else {
				if (!isExploreList) {
					holder.imgPageIcon.setImageResource(R.drawable.generic_logo_88);
					holder.imgIcon.setVisibility(View.GONE);
				}
			}
			
			String PostText = Utils.GetStringFromDict(rec, "Messages_LastMessageText");
			String SenderName;
			String PostTime;
			
			// Chat rows with a last message show that message's sender, time and text. Explore
			// rows and empty chats fall back to the original post's fields.
			if (!isExploreList && PostText.length() > 0) {
				SenderName = Utils.TrimNickname(Utils.GetStringFromDict(rec, "Messages_LastMessageSender"));
				PostTime = Utils.GetStringFromDict(rec, "Messages_LastMessageDateAsString");
				Utils.GetIntFromDict(rec, "Messages_LastMessageType");
				PostText = Utils.FixMessageText(rec, "Messages_LastMessageText", "Messages_LastMessageType", "Messages_LastMessageSender"); // in case of friend joined, image...
			}
			else {
				PostText = Utils.GetStringFromDict(rec, "PostText");
				SenderName = Utils.TrimNickname(Utils.GetStringFromDict(rec, "UserNickName"));
				PostTime = Utils.GetStringFromDict(rec, "CreatedOnAsString");
			}
			
			int myCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
			int Messages_LastMessageSenderCode = Utils.GetIntFromDict(rec, "Messages_LastMessageSenderCode");
			// A last-message sender code of zero or below means no such sender, so the post
			// author's UserCode is used instead.
			int UserCode = Messages_LastMessageSenderCode <= 0 ? Utils.GetIntFromDict(rec, "UserCode") : Messages_LastMessageSenderCode;

			
			if (!isExploreList) {
				String dateCreatedOn = Utils.textFromDateString(PostTime, true, true);
				holder.lblTime.setText(dateCreatedOn);
			}
			String PosterText;
			if (UserCode == myCode) {
				PosterText = "Me:";
			}
			else if (SenderName.length() == 0 || SenderName.equalsIgnoreCase(".")) {
				PosterText = "Anonymous:";
			}
			else {
				PosterText = SenderName + ":";
			}

			
			if (isOneOnOne) {
				String Name = Utils.GetStringFromDict(rec, "Name");
				holder.lblPoster.setText(Name);
				// A one-on-one chat whose post text equals its name is treated as having no
				// messages.
				if (Name.equalsIgnoreCase(PostText))
					holder.lblPost.setText("(no messages yet)");
				else
					holder.lblPost.setText(PosterText + " " + PostText);
			}
			else {
				if (isExploreList) {
					// [b] tags mark the post text for bold styling by SetTextWithUbuntu.
					String theText = PosterText + " [b]" + PostText + "[/b]";
					Utils.SetTextWithUbuntu(holder.lblPost, theText);
				}
				else {
					holder.lblPoster.setText(PosterText);
					holder.lblPost.setText(PostText);
				}
			}

			int Messages_UnreadMessagesNumber = Utils.GetIntFromDict(rec, "Messages_UnreadMessagesNumber");
			
			// a pending admin teaser counts as one more unread message
			if (!isExploreList && !isOneOnOne) {
				int adminTeaserType = CalcAdminTeaserType(mCtx, rec, true);
				if (adminTeaserType != 0) {
					Messages_UnreadMessagesNumber++;
				}
			}
			
			
			// A count of zero or below hides both the badge number and its image.
			if (Messages_UnreadMessagesNumber <= 0) {
				holder.lblNewPosts.setVisibility(View.GONE);
				holder.imgNewPosts.setVisibility(View.GONE);
			}
			else {
				holder.lblNewPosts.setText(String.valueOf(Messages_UnreadMessagesNumber));   
				holder.lblNewPosts.setVisibility(View.VISIBLE);
				holder.imgNewPosts.setVisibility(View.VISIBLE);
			}

		} 

	}
}
