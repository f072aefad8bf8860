package com.talvara.android;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity showing chat and explore lists; list adapters and helpers read and write the shared
 * arrays on MyApplication.
 */
public class Main extends MyActivity {

	private ListView _lstExplore;
				
	/**
	 * Holds one chat or group row's views. Fields that a layout lacks stay null, so later null
	 * checks skip that part of the wiring.
	 */
	static class ChatsGroupCellHolder {
		iOSCircleView imgIcon = null;
		ImageView imgPageIcon, imgNewPosts, imgBlueLike;
		FontableTextView lblPoster, lblPost, lblTime, lblNewPosts, lblLikes, lblComments, lblCategory, lblAttributes, lblTalkingAbout;
		View lblSep, viewSepTop;
		RelativeLayout relDetails, relOrangeShare, relBlueLike;
		int index;
	}

	private String _CompareYourselfText = "";
	private String _CompareSeeHowAgeText = "";
	private int _CompareSeeHowAgeImageName = 0;
	/**
	 * Set from the last "Did you know" cell that was drawn; -1 until one is drawn.
	 */
	private int _mPercent31 = -1;
	private String mStr31Prefix, mStr31Suffix, mStr31Percent;
	private JSONObject _mRightRatingDict;

	/**
	 * Adapter used both for the chats list and for the explore list, chosen by mIsExploreList.
	 */
	private class ChatsListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    private Main mCtx;
	    private boolean mIsExploreList = false;
	    
	    public ChatsListAdapter(Context context, boolean bIsExploreList) {
	        mInflater = LayoutInflater.from(context);
	        // The context must be a Main: its methods are called from row click handlers.
	        mCtx = (Main)context;
	        mIsExploreList = bIsExploreList;
	        
	        UpdateData();
	    }
	    
	    public void UpdateData() {
	    }
	    
	    @Override
	    public int getCount() {
	    	if (mIsExploreList) {
				// When explore codes are still pending, one extra row past the results is counted.
				// It becomes the loading spinner row in getView.
				return (MyApplication.mArrExploreCodes.size() > 0) ? (MyApplication.mArrExploreResults.size() + 1) : MyApplication.mArrExploreResults.size();
			}
	    	
	        return MyApplication.mArrChats.size();
	    }

	    @Override
		public Object getItem(int position) {
	        // Returns the position itself; callers get no record from this.
	        return position;
	    }

	    @Override
		public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
		public View getView(int inPosition, View convertView, ViewGroup parent) {
	    	
	    	int position = inPosition;
	        ChatsGroupCellHolder holder;
	        JSONObject rec = null; 
	        
	        if (mIsExploreList) {
				// rec stays null for a chats position past mArrChats. No click handlers or
				// InitChatsListCell run for such a row.
				if (position < MyApplication.mArrExploreResults.size()) {
					rec = MyApplication.mArrExploreResults.get(position);
				}
				else if (MyApplication.mArrExploreCodes.size() > 0) {
					convertView = mInflater.inflate(R.layout.list_item_act_ind, null);
		    		ActIndCellHolder holder2 = new ActIndCellHolder();
		    		holder2.actInd =(ImageView) convertView.findViewById(R.id.actInd);
		    		convertView.setTag(holder2);
		    		
		    		holder2.actInd.setImageResource(R.anim.xml_rotate_white);
		    		holder2.actInd.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.xml_rotate_white));

		    		QueryPostsByCodes();
					
		    		return convertView;
				}
			}
			else if (position < MyApplication.mArrChats.size())
				rec = MyApplication.mArrChats.get(position);
	        
	        String PostType = Utils.GetStringFromDict(rec, "PostType");
	        
	        holder = new ChatsGroupCellHolder();
	        
	        if (PostType.equalsIgnoreCase("TeaserRateCategory")) {
	    		convertView = mInflater.inflate(R.layout.list_item_rate_molecule_teaser, null);
	    		RateItemTeaserCellHolder holder1 = new RateItemTeaserCellHolder();
	    		HandleTeaserRateCategory(convertView, holder1);
	    		convertView.setTag(holder1);
	    	}
	        else if (PostType.equalsIgnoreCase("TeaserStartGroup")) {
	    		convertView = mInflater.inflate(R.layout.list_item_start_conversation_teaser, null);
	    		StartGroupTeaserCellHolder holder1 = new StartGroupTeaserCellHolder();
	    		HandleTeaserStartGroup(convertView, holder1);
	    		convertView.setTag(holder1);
	    	}
	        else if (PostType.equalsIgnoreCase("Teaser72Cell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_72, null);
	    		HandleTeaser72Cell(convertView);
	    	}
	    	else if (PostType.equalsIgnoreCase("TeaserJoinNowCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_50_lines, null);
	    		HandleTeaserJoinNowCell(convertView);
	    	}
	    	else if (PostType.equalsIgnoreCase("Teaser50LinesCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_50_lines, null);
	    		String text = Utils.GetStringFromDict(rec, "PostText"); 
	    		HandleTeaser50LinesCell(convertView, text);
	    	}
	    	else if (PostType.equalsIgnoreCase("TeaserFacebookCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_50_lines, null);
	    		HandleTeaserFacebookCell(convertView);
	    	}
	    	else if (PostType.equalsIgnoreCase("TeaserDidYouKnowCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_did_you_know, null);
	    		HandleTeaserDidYouKnowCell(convertView, rec);
	    	}
	        else if (PostType.startsWith("TeaserBlueCell")) {
	    		convertView = mInflater.inflate(R.layout.list_item_teaser_blue, null);
	     		HandleTeaserBlueCell(convertView, PostType);
	     	}
	        else {
	        		        	
				if (PostType.equalsIgnoreCase("Chat"))
					convertView = mInflater.inflate(R.layout.list_item_chats_one_on_one, null);
				else {
					if (mIsExploreList) {
						convertView = mInflater.inflate(R.layout.list_item_chats_group_in_explore, null);
						holder.viewSepTop = (View)convertView.findViewById(R.id.sepExploreTop);
					}
					else
						convertView = mInflater.inflate(R.layout.list_item_chats_group, null);

					holder.lblAttributes = (FontableTextView)convertView.findViewById(R.id.lblAttributes);
					holder.lblCategory = (FontableTextView)convertView.findViewById(R.id.lblCategory);
					holder.lblTalkingAbout = (FontableTextView)convertView.findViewById(R.id.lblTalkingAbout);
				}

				holder.relDetails = (RelativeLayout)convertView.findViewById(R.id.relDetails);
				// Cleared first so the null checks below wire share and like only for explore
				// rows.
				holder.relOrangeShare = null;
				holder.relBlueLike = null;
				holder.imgBlueLike = null;
				holder.lblLikes = null;
				holder.lblComments = null;
				
				if (mIsExploreList) {
					holder.relOrangeShare = (RelativeLayout)convertView.findViewById(R.id.relOrangeShare);
					holder.relBlueLike = (RelativeLayout)convertView.findViewById(R.id.relBlueLike);
					holder.imgBlueLike = (ImageView)convertView.findViewById(R.id.imgBlueLike);
					
					holder.lblLikes = (FontableTextView)convertView.findViewById(R.id.lblLikes);
					holder.lblComments = (FontableTextView)convertView.findViewById(R.id.lblComments);
					
					int LikesNumber = Utils.GetIntFromDict(rec, "LikesNumber");
					holder.lblLikes.setText(String.format("%d likes", LikesNumber));
					
					int CommentsNumber = Utils.GetIntFromDict(rec, "Messages_TotalMessagesNumber");
					holder.lblComments.setText(String.format("%d comments", CommentsNumber));
					
					// -1 when the record has no Code.
					int Code = Utils.GetIntFromDictWithDef(rec, "Code", -1); 
					boolean I_Liked = Utils.AlreadyLikedThisPost(Code);
					
					holder.imgBlueLike.setBackgroundResource(I_Liked ? R.drawable.icon_like_on : R.drawable.icon_like_off);
				}
				
				if (!mIsExploreList) {
					holder.imgIcon =(iOSCircleView)convertView.findViewById(R.id.imgIcon);
					holder.imgPageIcon =(ImageView)convertView.findViewById(R.id.imgPageIcon);
				}

				holder.imgNewPosts = (ImageView)convertView.findViewById(R.id.imgNewPosts);
				holder.lblNewPosts = (FontableTextView)convertView.findViewById(R.id.lblNewPosts);
	
				holder.lblPoster = (FontableTextView)convertView.findViewById(R.id.lblPoster);
				holder.lblPost = (FontableTextView)convertView.findViewById(R.id.lblPost);

				holder.lblTime = (FontableTextView)convertView.findViewById(R.id.lblTime);
				holder.lblSep = (View)convertView.findViewById(R.id.lblSep);
				
				// Only the explore group layout has this separator. It shows only above the first
				// row.
				if (holder.viewSepTop != null)
					holder.viewSepTop.setVisibility((inPosition == 0) ? View.VISIBLE : View.GONE);
				
				holder.index = position;
				
				convertView.setTag(holder);
				
				if (rec != null) {
					// The record goes in the view tag, so each handler reads the record of the
					// view it was called on.
					holder.relDetails.setTag(rec);
					
					holder.relDetails.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MyLog('e', "dbg: ### TAP ###");
							JSONObject myRec = (JSONObject)v.getTag();
							
							PlayButtonClick(mCtx);
							MyApplication.getInstance().SendAnalyticsEvent(Main.this, "userPressedChat", false, false, true, false);
							mCtx.GotoChatPage(myRec, mIsExploreList);
						}
					});
					
					holder.relDetails.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							MyLog('e', "dbg: ### LONG TAP ###");
							JSONObject myRec = (JSONObject)v.getTag();
							PlayButtonClick(mCtx);
							
							longPressOnGroup(myRec, mIsExploreList);
							
							return true;
						}
					});
					
					if (holder.relOrangeShare != null) {
						holder.relOrangeShare.setTag(rec);
						
						holder.relOrangeShare.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MyLog('e', "dbg: ### TAP on SHARE ###");
								JSONObject myRec = (JSONObject)v.getTag();
								
								PlayButtonClick(mCtx);
								mCtx.ShareGroup(myRec);
							}
						});
					}
					
					if (holder.relBlueLike != null) {
						holder.relBlueLike.setTag(rec);
						
						holder.relBlueLike.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MyLog('e', "dbg: ### TAP on LIKE ###");
								JSONObject myRec = (JSONObject)v.getTag();
								
								PlayButtonClick(mCtx);
								mCtx.LikeOrUnlikeGroup(myRec);
							}
						});
					}
				}
	        
				if (rec != null) {
					InitChatsListCell(holder, rec, mIsExploreList, position, mCtx.GroupIsOneOnOne(rec), mCtx.UserIsFollower(rec));
				}
	        }
				
			return convertView;
	    }
	    
	    private void ScrollExploreListToTop() {
	    	// Scrolls after a 10 ms delay on the current thread's looper. Any exception from the
	    	// scroll is discarded.
	    	Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						final int POSITION_TO_SET = 0;
						_lstExplore.smoothScrollToPosition(POSITION_TO_SET); 
					}
					catch (Exception e) {}
				}
			}, 10);
		}
	    
	    private void HandleTeaserBlueCell(View convertView, String PostType) {
	    	ImageView _imgBlue = (ImageView)convertView.findViewById(R.id.imgBlue);
	    	FontableButton _lblBlue = (FontableButton)convertView.findViewById(R.id.lblBlue);
	    	
			// A digit other than 1, 2 or 3 leaves the layout's default image, text and click
			// behaviour.
			if (PostType.endsWith("1")) {
				_imgBlue.setBackgroundResource(R.drawable.btn_02_icon);
				_lblBlue.setText(_CompareYourselfText);
				
				_lblBlue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PlayButtonClick(Main.this);
						
						ScrollExploreListToTop();
						btnCompareCompareYourselfPressed();
					}
				});
			}
			
			if (PostType.endsWith("2")) {
				_imgBlue.setBackgroundResource(_CompareSeeHowAgeImageName);
				_lblBlue.setText(_CompareSeeHowAgeText);
				
				_lblBlue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PlayButtonClick(Main.this);
						
						ScrollExploreListToTop();
						btnCompareSeeHowAgePressed();
					}
				});
			}
			
			if (PostType.endsWith("3")) {
				_imgBlue.setBackgroundResource(R.drawable.btn_03_icon);
				_lblBlue.setText("Compare yourself to people you wish to be. See if they are happier...");
				
				_lblBlue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PlayButtonClick(Main.this);
						
						ScrollExploreListToTop();
						btnCompareSeeHowHappyPressed();
					}
				});
			}
		}
	    
		/**
		 * Builds the percentage sentence. As a side effect it stores the percent and sentence
		 * parts in activity fields, so the last cell drawn sets them.
		 */
		private void HandleTeaserDidYouKnowCell(View convertView, JSONObject rec) {

	    	ImageView _img31Percent = (ImageView)convertView.findViewById(R.id.img31Percent);
			FontableButton _btn31Share = (FontableButton)convertView.findViewById(R.id.btn31Share);
			FontableTextView _lbl31Percent = (FontableTextView)convertView.findViewById(R.id.lbl31Percent);

			_btn31Share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PlayButtonClick(Main.this);
					
					btn31SharePressed();
				}
			});
		
			// With no rating dict or an empty level array, the cell is blanked and its share
			// button hidden.
			if (_mRightRatingDict != null) {
				
				JSONArray UsersHappinessLevels = Utils.GetArrayFromDict(_mRightRatingDict, "UsersHappinessLevels");
				if (UsersHappinessLevels != null && UsersHappinessLevels.length() > 0) {
					String szHappyLevel = "", szGroup = "";
					
					int nPercent = 0;
					
					szGroup = GetRightGroupDisplayName();
					
					_img31Percent.setImageResource(0);
	
					// "Random" 0..4 picks adjacent level pairs (2k, 2k+1) with descriptor 2k+1.
					// For example, 2 sums levels 4 and 5 and uses descriptor 5. Any other value
					// leaves the level text empty and the percent 0.
					int sel = Utils.GetIntFromDict(rec, "Random");
					
					switch (sel) {
						case 0: szHappyLevel = Utils.GetHappyDescriptor(1); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 0) + GetHappyPercentFrom(UsersHappinessLevels, 1); break;
						case 1: szHappyLevel = Utils.GetHappyDescriptor(3); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 2) + GetHappyPercentFrom(UsersHappinessLevels, 3); break;
						case 2: szHappyLevel = Utils.GetHappyDescriptor(5); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 4) + GetHappyPercentFrom(UsersHappinessLevels, 5); break;
						case 3: szHappyLevel = Utils.GetHappyDescriptor(7); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 6) + GetHappyPercentFrom(UsersHappinessLevels, 7); break;
						case 4: szHappyLevel = Utils.GetHappyDescriptor(9); nPercent = GetHappyPercentFrom(UsersHappinessLevels, 8) + GetHappyPercentFrom(UsersHappinessLevels, 9); break;
					}
					
					_mPercent31 = nPercent;
					
					_img31Percent.setImageResource(GetImageForGroupB());
					
					// 1..19 gets "Only ", above 50 gets "Wow! ". Exactly 0 and 20..50 get no
					// prefix.
					if (nPercent < 20 && nPercent > 0)
						mStr31Prefix = "Only ";
					else if (nPercent > 50)
						mStr31Prefix = "Wow! ";
					else
						mStr31Prefix = "";
	
					if (GroupBIsWorld())
						mStr31Suffix = String.format(" of the people are %s%s", szHappyLevel, CalcWithTheir());
					else
						mStr31Suffix = String.format(" of people profiled as: '%s' are %s%s", szGroup, szHappyLevel, CalcWithTheir());
	
					// A summed value of 100 or more is shown as 100. "%%" prints a literal percent
					// sign. For example, 12 gives "Only 12% of the people are …".
					if (nPercent >= 100) {
						mStr31Percent = String.format("%s100%%%s", mStr31Prefix, mStr31Suffix);
					}
					else {
						mStr31Percent = String.format("%s%d%%%s", mStr31Prefix, nPercent, mStr31Suffix);
					}
					
					MyLog('v', "mytodo: ### txt=" + mStr31Percent);
	
					_lbl31Percent.setText(mStr31Percent);
										
					return;
				}
			}
			
			_img31Percent.setImageResource(0);
			_lbl31Percent.setText(" ");
			_btn31Share.setVisibility(View.GONE);
	    }
	}
	
	static class RateItemTeaserCellHolder {
		FontableTextView lbl1;
		Button btnClose;
		FontableButton btnRateItNow;
	}
	
	static class StartGroupTeaserCellHolder {
		Button btnClose;
		FontableButton btnStartConversation;
		ImageView imgIcon;
		FontableTextView lbl1, lbl2;
		RelativeLayout relAll;
	}
	
	/**
	 * Shares the post text, or the last message text if the post text is empty. Nothing is shared
	 * when both are empty.
	 */
	private void ShareGroup(JSONObject rec) {

		String MessageText = "";
		
		MessageText = Utils.GetStringFromDict(rec, "PostText");
		if (MessageText.length() == 0)
			MessageText = Utils.FixMessageText(rec, "Messages_LastMessageText", "Messages_LastMessageType", "Messages_LastMessageSender");
		
		if (MessageText.length() > 0) {
			Utils.HandleShareTwoTexts(this, CalcShareLineOne(rec), MessageText);
		}
	}

	/**
	 * Builds the first share line from "key = value" pairs joined by " || ". For example, "A = x
	 * || B = y" gives the two short names joined by ", ". It always ends with ":".
	 */
	private String CalcShareLineOne(JSONObject rec) {
		String trg = "";

		// TargetAttributes
		ArrayList<String> parts = Utils.MySplit(Utils.GetStringFromDict(rec, "TargetAttributes"), " || ");
		int tot = parts.size();

		for (int i = 0; i < tot; i++) {
			ArrayList<String> segs = Utils.MySplit(parts.get(i), " = ");
			// A part that does not split into exactly two segments is skipped.
			if (segs.size() == 2) {
				String attrKey = segs.get(0);
				String attrVal = segs.get(1);

				if (trg.length() > 0)
					trg += ", ";
				
				trg += Utils.GetShortNameExceptForCountryFor(attrVal, attrKey);
			}
		}

		String TargetHapinessRateItemName = Utils.GetStringFromDict(rec, "TargetHapinessRateItemName");
		if (TargetHapinessRateItemName != null && TargetHapinessRateItemName.length() > 0) {
			String TargetHapinessRateType = Utils.GetStringFromDict(rec, "TargetHapinessRateType");
			if (TargetHapinessRateType != null && TargetHapinessRateType.length() > 0 && TargetHapinessRateType.equalsIgnoreCase("Page"))
				trg += " talking about " + TargetHapinessRateItemName;
			else
				trg += " talking about their " + TargetHapinessRateItemName;
		}
		else
			trg += " talking about " + TargetHapinessRateItemName;

		trg += ":";

		return trg;
	}
	
	static class ActIndCellHolder {
		ImageView actInd = null;
	}
	
	/**
	 * Returns 9999 when the current user manages the group, no admin popup was recorded for it,
	 * and the last message is at least two days old. Otherwise it returns 0.
	 */
	public static int CalcAdminTeaserType(Context ctx, JSONObject groupRec, boolean bFromMainScreen) {
		int res = 0;
		
		long now = System.currentTimeMillis();

		boolean bIsAdmin = false;
		JSONObject admin = Utils.GetDictFromDict(groupRec, "GroupManager");
		// Without a GroupManager entry the user is never treated as admin.
		if (admin != null) {
			int myCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");
			int adminCode = Utils.GetIntFromDict(admin, "Code");
			
			if (myCode == adminCode)
				bIsAdmin = true;
			else
				bIsAdmin = false;
		}
		
		if (!bIsAdmin) {
			res = 0;
		}
		else {
			int Code = Utils.GetIntFromDictWithDef(groupRec, "Code", -1);
			if (MyApplication.mArrAdminPopupShownForGroup.contains(Code))
				res = 0;
			else {
				JSONArray GroupMembers = Utils.GetArrayFromDict(groupRec, "GroupMembers");
				// Checks the member count only when no member list is present. A missing count
				// defaults to -1, so it returns 0.
				if (GroupMembers == null || GroupMembers.length() == 0) {
					int CurrentMembersNumber = Utils.GetIntFromDictWithDef(groupRec, "CurrentMembersNumber", -1);
					if (CurrentMembersNumber < 2)
						return 0;
				}
				
				// If there is no last message, the creation time is used. If that is missing too,
				// it is 0, so the age check passes.
				long lDateCreated = Utils.GetLongDateFrom(groupRec, "CreatedOnAsString", 0L);
				
				long timeToCheckAgainst = Utils.GetLongDateFrom(groupRec, "Messages_LastMessageDateAsString", lDateCreated);
				// two days in milliseconds without a message
				if (now - timeToCheckAgainst >= 172800000L) {
					MyLog('e', "dbg: ### Need admin teaser - no messages for more than 2 days ###");
					res = 9999;
				}
				
				// Only calls not made from the main screen record the group as shown and persist
				// the list, so main-screen checks can repeat.
				if (res != 0 && !bFromMainScreen) {
					MyApplication.mArrAdminPopupShownForGroup.add(Integer.valueOf(Code));
					Utils.SaveIntegerArray(ctx, MyApplication.mArrAdminPopupShownForGroup, "mArrAdminPopupShownForGroup");
				}
			}
		}
		
		return res;
	}
	
	/**
	 * False for a null record or an empty PostType. Otherwise true only for "Chat",
	 * case-insensitive.
	 */
	private boolean GroupIsOneOnOne(JSONObject groupRec) {
	
		if (groupRec != null) {
			String PostType = Utils.GetStringFromDict(groupRec, "PostType");
			if (PostType != null && PostType.length() > 0) {
				return PostType.equalsIgnoreCase("Chat");
			}
		}

		return false;
	}

	/**
	 * False for a null record or an empty member type. Otherwise true only for "Follower",
	 * case-insensitive.
	 */
	private boolean UserIsFollower(JSONObject groupRec) {
	
		if (groupRec != null) {
			String CurrentUser_MemberType = Utils.GetStringFromDict(groupRec, "CurrentUser_MemberType");
			if (CurrentUser_MemberType != null && CurrentUser_MemberType.length() > 0) {
				return CurrentUser_MemberType.equalsIgnoreCase("Follower");
			}
		}

		return false;
	}

}
