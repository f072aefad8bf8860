package com.talvara.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import org.json.JSONObject;

/**
 * Main screen activity hosting the invitations, chats, new post, explore and compare tabs plus the
 * side menu. The GotoTab calls below use tab 0 for invitations, 1 for chats, 2 for explore and 3
 * for compare.
 */
public class Main extends MyActivity {

    private FontableButton _btnAddComponent;
    private FontableButton _btnAddProfileCriteria0;
    private FontableButton _btnAddProfileCriteria1;
    private FontableButton _btnComponent;
    private FontableButton _btnProfileCriteria1;
    private FontableButton _btnProfileCriteria2;
    private FontableButton _btnProfileCriteria3;
    private ImageView _imgExploreShadow;
    iOSCircleView _imgIconExplore;
    ImageView _imgPageIconExplore;
    private FontableTextView _lblComponent;
    private FontableTextView _lblNoChats;
    private FontableTextView _lblNoExplore;
    private FontableTextView _lblProfile;
    private ListView _lstChats;
    private ListView _lstExplore;
    private int _mCompareDrawersState;
    private float _mLeftRating;
    private float _mRightRating;
    private JSONObject _mRightRatingDict;
    private RelativeLayout _relDrawer;
    private GestureDetector gestureDetector;
    private String mPushObjId;
    private String mPushType;
    private boolean _mDrawerOpen = false;
    private boolean _mDrawerAnimating = false;
    private boolean _mScrollingAffectsDrawer = true;
    private boolean _mShowExploreTopTip = false;

	/**
	 * Builds the whole main screen. Intent extras are read only on a fresh start; after a recreate
	 * they are ignored and RestoreSavedInstanceData supplies the state instead.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_screen);
	   
		MyLog('i', "dbg: ###");
		MyLog('i', "dbg: ####### Main onCreate #######");
	    MyLog('i', "dbg: ###");	
		
	    gestureDetector = new GestureDetector(new SwipeDetector());
	    
		// **********************************************************
	    // Restore SavedInstance
	    // **********************************************************
	
	    RestoreSavedInstanceData(savedInstanceState);
	    // **********************************************************
	
	    MyApplication.getInstance().SetNowInScreen(this, "InvitationScreen");
	
	    // Set on every creation, including recreation after a configuration change.
	    Prefs.setBooleanPref(this,"kPref_InMain", true);
	
	    mPushType = "";
	    mPushObjId = "";
	    boolean bFromSplash = false;
	    boolean bFromRegistration = false;
	    int initTab = -1;
	    
	    // On recreation the flags stay false and initTab stays -1, so neither branch below writes
	    // kPref_LastTab from them.
	    if (savedInstanceState == null)  {
	        // new creation
	        // see where we came from
	    	
	        // try to get the values that was passed to us
		    Bundle extras = getIntent().getExtras();
		    if (extras != null) {
		        bFromSplash = extras.getBoolean("fromSplash");
		        bFromRegistration = extras.getBoolean("fromRegistration");
		        initTab = extras.getInt("initTab", -1);

		        // getString returns null when the key is absent, so both values may be null from
		        // here on. The checks below test for null before calling length().
		        mPushType = extras.getString("jumpToType");
		        mPushObjId = extras.getString("jumpToObjectId");

		        if ((mPushType != null) && (mPushType.length() > 0) && (mPushObjId != null) && (mPushObjId.length() > 0))  {
		        	MyLog('e',"dbg: $$$$$$$$$$$$$$$ Main...1 $$$$$$$$$$$$$");
		        }
		    }
	    }

	    // The explore top tip is shown only when this screen was opened straight from
	    // registration.
	    _mShowExploreTopTip = bFromRegistration;
	    
	    // Filters and compare state are reset only on arrival from splash. Any other launch keeps
	    // the values set before this point by RestoreSavedInstanceData.
	    if (bFromSplash) {
	        // load filters
	        Utils.LoadExploreFilters(this);
	        Utils.LoadCompareFilters(this);
	        Utils.LoadNewPostFilters(this);
	        Prefs.setIntPref(this, "kPref_LastTab", 2);
	        
	        _mCompareDrawersState = 0;
	        
	        _mLeftRating = -2.0f;
	        _mRightRatingDict = null;
	        _mRightRating = -2.0f;
	        
	    } else if (initTab != -1)  {
	        Prefs.setIntPref(this, "kPref_LastTab", initTab);
	    }
	
	    // This runs after the splash and initTab branches, so a push target overrides both. For
	    // example, fromSplash with jumpToType "comment" ends with kPref_LastTab set to 1. Any push
	    // type other than Invitation or Comment leaves the tab as already set.
	    if ((mPushType != null) && (mPushType.length() > 0) && (mPushObjId != null) && (mPushObjId.length() > 0))  {
	        if (mPushType.equalsIgnoreCase("Invitation")) {  
	            Prefs.setIntPref(this, "kPref_LastTab", 0);
	        }
		        
	        if (mPushType.equalsIgnoreCase("Comment"))  {
	            Prefs.setIntPref(this, "kPref_LastTab", 1);
	        }
	    }
		
	    
	    SetMenuOffset(0);
	
		// disable scrolling with finger on screen
		final HorizontalScrollView myScroll = (HorizontalScrollView) findViewById(R.id.scrollScreen); 
		// Returning true consumes every touch, so the user can never drag this horizontal
		// scroller. It does not move in response to a swipe.
		myScroll.setOnTouchListener(new View.OnTouchListener()  {
			
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				// this is just to make sure we capture the events and they don't go through to the scrolling view
	            return true;
	        }
	    });
		

	    InitComparePages();
	
	    InitTabScreens();

	    // ChatsPage
	    //*****************
	    
	    InitChatsPage();
	
	    // InvitationsPage
	    //*****************
	    RelativeLayout rel = (RelativeLayout)findViewById(R.id.relInvitations);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	btnInvitationsPressed(true);
        	}	        
	    });
	    
	    rel = (RelativeLayout)findViewById(R.id.relChats);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);
	        	
	        	RemoveTopAndOrBottomTip();
	        	GotoTab(1, false, true, true);
        	}
	    });	        
	    
	    // NewPostPage
	    //*****************
	    rel = (RelativeLayout)findViewById(R.id.relNewPost);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);
	        	btnNewPostPressed();
		
        	}	        
	    });	        

	    
	    // Explore Page
	    //*******************
	    rel = (RelativeLayout)findViewById(R.id.relExplore);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);

	        	RemoveTopAndOrBottomTip();
	        	GotoTab(2, false, true, true);
	        }	        
	    });	        
	    
	    // Compare Page
	    //****************
	    rel = (RelativeLayout)findViewById(R.id.relCompare);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);
	        	
	        	RemoveTopAndOrBottomTip();
	        	GotoTab(3, false, true, true);
	        } 
	    });
	
	
	    // Menu Screen
	    //*************
	
	    Button btn = (Button)findViewById(R.id.btnCloseMenu);
	    btn.setVisibility(View.GONE);
	    
	    btn.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	CloseMenu(true);
	        }
	    });   
	    
	    ImageButton ib = (ImageButton)findViewById(R.id.btnBack);
	    ib.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(true);
	        }
	    });
	    
	    FontableButton fbtn = (FontableButton)findViewById(R.id.btnDone);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(true);
	        }
	    });
	    
	    ib = (ImageButton)findViewById(R.id.btnMenu);
	    ib.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	LeaveComparePage(false);
	        	PlayButtonClick(Main.this);
	        	
	        	btnMenuPressed();
	        }
	    });
	
	    btn = (Button)findViewById(R.id.menuMyMolecule);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	CloseMenu(false);
	        	GotoMyMolecule();
	        }
	    });
	    
	    findViewById(R.id.relMyCompanions).setVisibility(View.GONE);
	    findViewById(R.id.menuMyCompanions).setVisibility(View.GONE);
	    
	    btn = (Button)findViewById(R.id.menuMyGroups);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(true);
	        	RemoveTopAndOrBottomTip();
	        	GotoTab(1, false, true, true);
	        }
	    });
	    
	    btn = (Button)findViewById(R.id.menuMyProfile);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(false);
	        	GotoMyProfile();
	        }
	    });
	    
	    btn = (Button)findViewById(R.id.menuBlog);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(false);
	        	GotoBlog();
	        }
	    });
	    
	    btn = (Button)findViewById(R.id.menuSignUp);
	    btn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		PlayButtonClick(Main.this);
  
	    		CloseMenu(false);
	    		GotoSignUp();
	    	}
	    });
	    
	    btn = (Button)findViewById(R.id.menuSettings);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(false);
	        	GotoSettings();
	        }
	    });
	
	    btn = (Button)findViewById(R.id.menuFeedback);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	CloseMenu(false);
	        	GotoFeedback();
	        }
	    });
	
	    
	    // Tutorial
	    //*************
	    
	    // go to explore
	    fbtn = (FontableButton)findViewById(R.id.btnGotoExplore);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	// reset explore filters
	        	MyApplication.mExplore_ProfileCriteriaKeys.clear();
	    	    MyApplication.mExplore_ProfileCriteriaVals.clear();
	    	    MyApplication.mExplore_ComponentDict = null;

	    	    // save filters
		        Utils.SaveExploreFilters(Main.this);

		        // refresh explore
		        RefreshExploreList();
		        
		        // got to explore tab
		        GotoTab(2, false, true, true);
	        }
	    });
	    
	    // go to my profile
	    fbtn = (FontableButton)findViewById(R.id.btnGotoEditProfile);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	GotoMyProfile();
	        }
	    });
	    
	    // Invitations Page
	    //******************
	   
	    // btnReject..
	    btn = (Button)findViewById(R.id.btnReject1);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);
	        	
	        	btnRejectPressed();
	        }
	    });
	    
	    // btnAccept..
	    btn = (Button)findViewById(R.id.btnAccept1);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAcceptPressed(true);
	        }
	    });
	    
	    // btnInvitationLeft1
	    btn = (Button)findViewById(R.id.btnInvitationLeft1);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnSwipeLeftPressed();
	        }
	    });
	    
	    // btnInvitationRight1
	    btn = (Button)findViewById(R.id.btnInvitationRight1);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnSwipeRightPressed();
	        }
	    });
	

	    // Join Group Mask
	    fbtn = (FontableButton)findViewById(R.id.btnJoinGroup);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	// With no invitations, Join Group falls back to explore with cleared filters.
	        	// Otherwise it opens the invitations tab.
	        	if (MyApplication.mArrInvitations.size() == 0) {
	        		// no invititions. 
	        		// reset explore filters
		        	MyApplication.mExplore_ProfileCriteriaKeys.clear();
		    	    MyApplication.mExplore_ProfileCriteriaVals.clear();
		    	    MyApplication.mExplore_ComponentDict = null;

		    	    // save filters
			        Utils.SaveExploreFilters(Main.this);

			        // refresh explore
			        RefreshExploreList();
		        	
	        		GotoTab(2, false, true, true);
	        	} else  {
	        		GotoTab(0, false, true, true);
	        	}
	        }
	    });
	    
	    
	    // ChatsPage implementation and control
	    
	    final Main thisPage = this;
	    _lstChats = (ListView)findViewById(R.id.lstChats);
	
	    
	    // Tracks pulls past the top or bottom edge of the chats list. Returning false below leaves
	    // normal list scrolling untouched.
	    _lstChats.setOnTouchListener(new View.OnTouchListener() {
	    	// Measured in raw pixels, not dp, so the pull distance needed differs between screen
	    	// densities.
	    	private static final float OVERSCROLL_THRESHOLD_IN_PIXELS = 100f;
	        private float downY;
	        private boolean bTriggerTop = false;
	        private boolean bTriggerBottom = false;
	        
	        @Override   
	        public boolean onTouch(View v, MotionEvent event) {
	        	
	            
		        int firstVisibleItem = thisPage._lstChats.getFirstVisiblePosition();
		        int totalItemCount = thisPage._lstChats.getCount();
		        int visibleItemCount = thisPage._lstChats.getChildCount();
		
		        boolean onTop;
		        // The null check covers an empty list. The top counts as reached only when the
		        // first row sits exactly at y = 0, not when it is partly scrolled off.
		        if ((firstVisibleItem == 0) && (thisPage._lstChats.getChildAt(0) != null) && (thisPage._lstChats.getChildAt(0).getTop() == 0)) {
		            onTop = true;
		        } else {
		            onTop = false;
		        }
		        
		        boolean onBottom;
		        // visibleItemCount > 0 guards getChildAt(visibleItemCount - 1) against index -1 on
		        // an empty list.
		        if ((visibleItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount) && (thisPage._lstChats.getChildAt(visibleItemCount - 1).getBottom() == thisPage._lstChats.getHeight())) {
		            onBottom = true;
		        } else {
		            onBottom = false;
		        }
		        
		        // downY is refreshed only if the list is already at an edge when the finger goes
		        // down.
		        if (onTop || onBottom)  {		
			        switch (event.getAction())  {
				        case MotionEvent.ACTION_DOWN:
				            downY = event.getY();
				            
				            bTriggerTop = false;
				            bTriggerBottom = false;
				            break;
				            
				        case MotionEvent.ACTION_MOVE:
				        	// Example: the finger goes down at y = 50 and moves to y = 170. deltaY
				        	// is 120, which is over 100, so a top pull is flagged.
				        	float deltaY = event.getY() - downY;
				        	
				            if (onTop)  {
				                if (deltaY > OVERSCROLL_THRESHOLD_IN_PIXELS) {
				                    bTriggerTop = true;
				                }
				            }
				            
				            
				            if (onBottom)  {
				            	// At the bottom the pull is upward, so the sign is flipped. A move
				            	// from y = 300 to y = 180 gives -120, which becomes 120.
				            	deltaY = -deltaY;
				                if (deltaY > OVERSCROLL_THRESHOLD_IN_PIXELS) {
				                    bTriggerBottom = true;
				                }
				            } 
				            
				            break;
				            
				        case MotionEvent.ACTION_UP:
				        	
				            bTriggerTop = false;
				            bTriggerBottom = false;
				            
				            break;
				        default:
				        	break;
			        }
		        }

		        return false;
	        }
	    });
	    
	    //ExplorePage
	    //*******************
	    
	    _relDrawer = (RelativeLayout)findViewById(R.id.relDrawer);  
	
	    btn = (Button)findViewById(R.id.btnArrow);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnArrowPressed();
	        }
	    });
	    
	    rel = (RelativeLayout)findViewById(R.id.relSelectedLabels);
	    rel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Tapping the selected labels only toggles the drawer while it is open.
	        	if (thisPage._mDrawerOpen) {
		        	PlayButtonClick(Main.this);
		        	btnArrowPressed();
	        	}
	        }
	    });
	    
	    
	    _lstExplore = (ListView)findViewById(R.id.lstExplore);
	    _imgExploreShadow = (ImageView)findViewById(R.id.imgExploreShadow);
	
	    
	    // Same edge detection as the chats list. Here, a top pull released with the drawer closed
	    // refreshes the explore list.
	    _lstExplore.setOnTouchListener(new View.OnTouchListener() {
	        private static final float OVERSCROLL_THRESHOLD_IN_PIXELS = 100f;
	        private float downY;
	        private boolean bTriggerTop = false;
	        private boolean bTriggerBottom = false;
	        
	        @Override   
	        public boolean onTouch(View v, MotionEvent event) {
	            
	                int firstVisibleItem = thisPage._lstExplore.getFirstVisiblePosition();
	                int totalItemCount = thisPage._lstExplore.getCount();
	                int visibleItemCount = thisPage._lstExplore.getChildCount();
	
	                boolean onTop;
	                if ((firstVisibleItem == 0) && (thisPage._lstExplore.getChildAt(0) != null) && (thisPage._lstExplore.getChildAt(0).getTop() == 0)) {
	                    onTop = true;
	                } else {
	                    onTop = false;
	                }
	                
	                boolean onBottom;
	                if ((visibleItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount) && (thisPage._lstExplore.getChildAt(visibleItemCount - 1).getBottom() == thisPage._lstExplore.getHeight())) {
	                    onBottom = true;
	                } else {
	                    onBottom = false;
	                }
	                
	                if (onTop || onBottom)  {
		                switch (event.getAction())  {
			                case MotionEvent.ACTION_DOWN:
			                    downY = event.getY();
			                    
			                    bTriggerTop = false;
			                    bTriggerBottom = false;
			                    break;
			                    
			                case MotionEvent.ACTION_MOVE:
			                	float deltaY = event.getY() - downY;
			                	
			                    if (onTop)  {
			                        if (deltaY > OVERSCROLL_THRESHOLD_IN_PIXELS) {
			                            bTriggerTop = true;
			                        }
			                    }
			                    
			                    if (onBottom) {
			                    	deltaY = -deltaY;
			                        if (deltaY > OVERSCROLL_THRESHOLD_IN_PIXELS) {
			                            bTriggerBottom = true;
			                        }
			                    }
			                    
			                    break;
			                    
			                case MotionEvent.ACTION_UP:
			                    // A refresh is skipped while the drawer is open, so a pull meant
			                    // to close the drawer does not also reload the list.
			                    if (bTriggerTop)  {
			                    	if (thisPage._mDrawerOpen == false)  {
			                            thisPage.RefreshExploreList();
			                    	}
			                    }
			                    
			                    bTriggerTop = false;
			                    bTriggerBottom = false;
			                    break;
			                default:
			                	break;
		                }
	                }
	
	            return false;
	        }
	    });
	    
	    // Opens the filter drawer when the list scrolls down and closes it when the list returns
	    // to the first row. The check runs only on scroll state changes, not on every onScroll.
	    _lstExplore.setOnScrollListener(new AbsListView.OnScrollListener() {
	        // Starts below any real position. The first state change at row 0 therefore counts as
	        // moving down (0 > -1) and opens a closed drawer.
	        private int mLastFirstVisibleItem = -1;
	
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            int currentFirstVisibleItem = thisPage._lstExplore.getFirstVisiblePosition();
	
	            // While the drawer is animating, no open or close is started. The position is
	            // still recorded below, so movement during the animation is not acted on
	            // afterwards.
	            if (thisPage._mDrawerAnimating == false) {
		            if (currentFirstVisibleItem > mLastFirstVisibleItem)  {
		            	if ((thisPage._mScrollingAffectsDrawer == true) && (thisPage._mDrawerOpen == false))  {
		            		// The flag is set before the animation call, so scroll events arriving
		            		// meanwhile already see the new state.
		            		thisPage._mDrawerOpen = true;
		                	
		            		thisPage.AnimateDrawerOpen(true);
		            	}
		            }
		            
		            if (currentFirstVisibleItem == 0) {
		            	// Closes only on a real return to the top from a later row, not when the
		            	// list was already at row 0.
		            	if (mLastFirstVisibleItem > 0)  {
		            		if ((thisPage._mScrollingAffectsDrawer == true) && (thisPage._mDrawerOpen == true))  {
		            			thisPage._mDrawerOpen = false;
		            			
		            			thisPage.AnimateDrawerClose(true);
		            		}
		            	}
		            }
	            }
	
	            mLastFirstVisibleItem = currentFirstVisibleItem;
	        }
	    });
	    
	    // Both rating bars start at 0. The left bar is drawn with true and the right with false.
	    UpdateProgressBar(R.id.barLeftGroup, R.id.lblLeftRating, R.id.lblLeftTitle, 0, true);
	    UpdateProgressBar(R.id.barRightGroup, R.id.lblRightRating, R.id.lblRightTitle, 0, false);
	
	    _btnAddProfileCriteria0 = (FontableButton)findViewById(R.id.btnAddProfileCriteria);
	    _btnAddProfileCriteria0.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddProfileCriteriaPressed();
	        }
	    });
	
	    // Both add-criteria buttons share one handler.
	    _btnAddProfileCriteria1 = (FontableButton)findViewById(R.id.btnAddProfileCriteria1);
	    _btnAddProfileCriteria1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddProfileCriteriaPressed();
	        }
	    });
	    
	    _btnProfileCriteria1 = (FontableButton)findViewById(R.id.btnProfileCriteria1);
	    _btnProfileCriteria1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnProfileCriteria1DeletePressed();
	        }
	    });
	    
	    _btnProfileCriteria2 = (FontableButton)findViewById(R.id.btnProfileCriteria2);
	    _btnProfileCriteria2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnProfileCriteria2DeletePressed();
	        }
	    });
	    
	    _btnProfileCriteria3 = (FontableButton)findViewById(R.id.btnProfileCriteria3);
	    _btnProfileCriteria3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnProfileCriteria3DeletePressed();
	        }
	    });
	    
	    _btnAddComponent = (FontableButton)findViewById(R.id.btnAddComponent);
	    _btnAddComponent.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddComponentPressed();
	        }
	    });
	    
	    _imgPageIconExplore = (ImageView)findViewById(R.id.imgPageIconExplore);
	    _imgIconExplore = (iOSCircleView)findViewById(R.id.imgIconExplore);
	    
	    _btnComponent = (FontableButton)findViewById(R.id.btnComponent);
	    _btnComponent.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnComponentDeletePressed();
	        }
	    });
	        
	    // Choose Others and the right compare group reuse the add-criteria handler too.
	    fbtn = (FontableButton)findViewById(R.id.btnChooseOthers);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddProfileCriteriaPressed();
	        }
	    });
	    
	    // ComparePage implementation and control
	    //********************************************
	
	    btn = (Button)findViewById(R.id.btnLeftGroup);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnRateMoleculeItemPressed();
	        }
	    });
	        
	    btn = (Button)findViewById(R.id.btnRightGroup);
	    btn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	        	btnAddProfileCriteriaPressed();
	        }
	    });
	    
	    _lblNoChats = (FontableTextView)findViewById(R.id.lblNoChats);
	    _lblNoExplore = (FontableTextView)findViewById(R.id.lblNoExplore);
	        
	    _lblComponent = (FontableTextView)findViewById(R.id.lblComponent);
	    _lblProfile = (FontableTextView)findViewById(R.id.lblProfile);
	      
	        
	    // ****************************
	    _mDrawerOpen = false;
	    _mScrollingAffectsDrawer = true;
	
	    // drawer starts closed
	    AnimateDrawerClose(false);
	    // ****************************

	    fbtn = (FontableButton)findViewById(R.id.btnWhatIf);
	    fbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PlayButtonClick(Main.this);

	            Intent myIntent = new Intent(Main.this, WhatIfSelectionPage.class);
	            // Request code 0 identifies the What If selection result.
	            startActivityForResult(myIntent, 0);
	        }
	    });

	    // get the version
		String   versionNo = getVersionNumber(this);
		FontableTextView tv = (FontableTextView)findViewById(R.id.lblVersion);
	    
	    tv.setText(String.format(getString(R.string.help_version_fmt_normal), versionNo));

	    
	    UpdateMenuAndBackButtonsWithMenuOn(true);
	    
	    if (savedInstanceState != null) {
	        UpdateComparePage(true, true);
	    } else  {
	        UpdateComparePage(true, true);
	    }
		

	    // Chats, invitations and explore are loaded with the same delay argument.
	    TriggerChatsAndInvitationsQuery(100);
	    TriggerExploreQuery(100, "onCreate");

	    
	    // welcome screen
	    //*****************
	    if (!Prefs.getBooleanPref(this, "kPref_ShowedWelcome", false)) {  
			// The welcome screen is scheduled with a longer delay than the queries and only until
			// kPref_ShowedWelcome is set.
			TriggerWelcome(1100);
	    }
	    
	    // network calls
	    //***************
	    if (Utils.ReadArray(this, MyApplication.mArrMoleculeCrowdRatings,"mArrMoleculeCrowdRatings") == false) {
	    	SendCompareCategoriesRatings();
	    }
	
	} 
	
}
