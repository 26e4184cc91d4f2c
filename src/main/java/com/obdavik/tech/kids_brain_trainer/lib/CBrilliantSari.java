/*
 * Runs the app's main menu and its section chooser. onCreate sets up the services, the ad provider
 * and the pop-up ad list, then calls loadMainMenu to draw the title screen with its play, rate,
 * purchase, settings and share icons. Pressing play calls loadSectionPages, which swaps the screen
 * for a header (back button and trophies), a paged horizontal scroll of section tiles and, in
 * unpaid builds, an animated more-apps button; it then calls startScrollToPage to pick the first
 * page. Section tiles start lesson activities for a result, and onActivityResult can open the
 * purchase popup. The m_keepMusicWhenStoppingActivity flag is shared by the lifecycle callbacks
 * and decides whether background music keeps playing while a lesson is in front.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.adsutils.AppAd;
import com.obdavik.tech.adsutils.AppAdsProvider;
import com.obdavik.tech.adsutils.ObdavikAppAddsPage;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FlurryLogger;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.ViewService;
import com.zensarix.lib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Full-screen portrait activity that owns the whole menu. It is passed to
 * CHorizontalPageScrollView as the page-scroll listener. Most layout sizes are fractions of the
 * display width taken from DisplayService, so drawings scale with the screen.
 */
public class CBrilliantSari extends Activity implements IPageScrollListener {
    
	/**
	 * Says how the purchase popup was reached. onActivityResult maps a lesson's result code to one
	 * of these values. Only PURCHASE opens the popup; every other value is only logged.
	 */
	public enum TSectionOpenMethod {
		FACEBOOK_SHARE, FACEBOOK_LIKE, GPLUS_SHARE, TWITTER_SHARE, PURCHASE, UNKOWN_METHOD 
	}
	
    Context context;
    TextView mDisplay;
    SharedPreferences prefs;
    String regid;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    
    
    /**
     * Number of pages in the section scroller, counted from 1. It is 5, or 4 in paid builds after
     * onCreate. In paid builds the build loop runs 1..4, so the ad page numbered
     * m_adsSectionNumber is never built.
     */
    private int m_sectionsNumber = 5;
    /**
     * Section id whose tile shows an app ad from AppAdsProvider instead of a lesson picture. Tiles
     * are stored at child index id-1, so updateNexAppAdIcon reads child 4.
     */
    private int m_adsSectionNumber = 5;
    private CExamAudioPlayer m_examAudioPlayer;
    private DisplayService m_displayService;
    private ObdavikAppAddsPage m_obdavikAdsPage;
    private RelativeLayout m_sectionIconsLayout;
    private RelativeLayout m_winIconslayout;
    /**
     * Currently selected page, counted from 1. addSectionIcon also overwrites it while the tiles
     * are built, so until startScrollToPage sets it, it holds the id of the last tile added.
     */
    private int m_activeSection;
    private AppAdsProvider m_appAdsProvider;
    private ImageView m_moreApps;
    private static CViewAnimationService m_animationService = new CViewAnimationService();
    private Dialog m_helpDialog;
    private FlurryLogger m_flurryLogger;
    private boolean m_handleSectionOpening;
    public CApplicationController m_configurationManager;
    private boolean m_deviceRunningGooglePlayService;
    private long m_gplusSharesCount;
    private long m_twitterSharesCount;
    private long m_facebookSharesCount;
    private long m_facebookLikes;
    private boolean m_helpIsNeeded;
    /**
     * Set to true just before a lesson activity starts, so onPause, onStop and onDestroy leave the
     * music running while the lesson is shown. onStart sets it back to false when this activity
     * returns.
     */
    private boolean m_keepMusicWhenStoppingActivity;
    private List<AppAd> m_appAds;
    /**
     * Header height, set by loadSectionPages to 10% of the display height. addWinIcons and
     * updateWinIcons take their sizes from it, so they give useful sizes only after a section page
     * has been built.
     */
    private int m_headerHeight;

    /**
     * Request code used when lesson activities are started. onActivityResult ignores results that
     * carry any other code.
     */
    static final int PURCHASE_REQUEST = 3479;
    
    private final String TAG = "BrilliantSari";
    private final String SKU_BRILLIANT_SARI = "full_4_years_version";
    private final String MATCH3 = "obdavik.tech.families1";
    private final String MATCH4 = "obdavik.tech.families2";
    private final String KIDS_UNIVERSITY = "obdavik.tech.iq_brain_trainer";
    private final String KIDS_GARDEN = "obdavik.tech.shadow";
    private final String KIDS_GARDEN_ADS = "obdavik.tech.shadow.ads";
    private final String KIDS_MATH = "com.obdavik.tech.mathschool";
    private final String PUZZLES99 = "com.obdavik.tech.A99puzzles";
    private final String PUZZLES99_FREE = "com.obdavik.tech.A99puzzles.free";
    private final String PUZZLES1 = "air.com.obdavik.tech.puzzles.free";
    private final String ANIMALS_MEMORY = "air.com.obdavik.tech.AnimalsMemory";
    private final String MBT = "com.obdavik.tech.memory";
    private final String PRE1 = "obdavik.tech.families1";
    private final String PRE1_ADS = "com.obdavik.tech.families1.ads";
    private final String MEMORY_MATH = "com.obdavik.tech.math_memory";
    private final String PRINCESS_PUZZLES = "com.obdavik.tech.PrincessPuzzles";
    private final String PRINCESS_PUZZLES_FREE = "com.obdavik.tech.PrincessPuzzles.free";
    private final String MEMORY_PRINCESS = "com.obdavik.tech.PrincessMemory";
    private final String MEMORY_CARS = "com.obdavik.tech.CarsMemory";
    private final String DINO_MEMORY = "com.obdavik.tech.DinoMemory";
    private final String KIDS_PUZZLES = "com.obdavik.tech.KidsPuzzles";
    private final String MEMORY_BACK_TO_SCHOOL = "com.obdavik.tech.BackToSchoolMemory";
    private final String MEMORY_FRUITS = "com.obdavik.tech.FruitsMemory";
    private final String DINO_PUZZLES = "com.obdavik.tech.DinoPuzzles";
    private final String PRINCESS_PRE_PUZZLES = "air.com.obdavik.tech.princesspreschoolpuzzles";
    private final String CARS_PUZZLES = "com.obdavik.tech.CarsPuzzles";
    private final String FOOTBALL_MEMORY = "com.obdavik.tech.FootballMemory";
    private final String CANDIES_MEMORY = "com.obdavik.tech.CandiesMemory";
    private final String JOBS = "com.obdavik.tech.Jobs";
    private final String OWISS_PUZZLES = "com.obdavik.tech.OwisPuzzles";
    private final String OWISS_PRE_PUZZLES = "com.obdavik.tech.OwisPuzzles";
    private final String OWISS_ADS = "com.obdavik.tech.OwisPuzzles.free";
    private final String KIDSUNI = "obdavik.tech.iq_brain_trainer";
    private final String KIDSUNI_ADS = "obdavik.tech.iq_brain_trainer_ads";
    private final String KBT = "brilliant.sari";
    private final String KBT_FULL = "brilliant.sari.full";
    private final String KBT_ADS = "brilliant.sari.ads";

    String SENDER_ID = "YOUR_SENDER_ID";
    AtomicInteger msgId = new AtomicInteger();

    /**
     * Order matters here. The controller must exist before isPaidVersion and onAppStart are
     * called, the ads page must exist before fillpopUpAds asks it for the kdg target, and the
     * display service must exist before getSectionIconWidth.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CApplicationController.reportMemoryUsage("MainActivity start");
        
        // Window features must be requested before setContentView; Android throws if the order is
        // reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.main_menu);
		
		m_displayService = new DisplayService(this);
		m_examAudioPlayer = new CExamAudioPlayer(this);
		
		m_configurationManager = CApplicationController.GetInstance(this);
		
		m_obdavikAdsPage = new ObdavikAppAddsPage(this, true);
		
		m_moreApps = null;
		
		m_configurationManager.onAppStart();
		
        m_flurryLogger = new FlurryLogger(this);
		
		m_handleSectionOpening = false;
		
		// Paid builds lose the last page, which is the ad page.
		if(m_configurationManager.isPaidVersion())
			m_sectionsNumber--;

        int sectionIconWidth = getSectionIconWidth();
        // Section tiles keep a 650:596 aspect ratio. For a 1080 px wide display the tile is 756 px
        // wide and 756*596/650 = 693 px high, so the ad views the provider builds fit the ad tile
        // exactly.
        int sectionIconHeight = sectionIconWidth*596/650;
		// The integer paired with each ad is handed to AppAdsProvider as given; this class never
		// reads it.
		ArrayList<Pair<AppAd,Integer>> appAds = new ArrayList<Pair<AppAd,Integer>>();
        appAds.add(Pair.create(new AppAd("math_school", R.drawable.sec_mts_example, "com.obdavik.tech.mathschool", this), 13));
		appAds.add(Pair.create(new AppAd("garden", R.drawable.sec_kdg_example, "obdavik.tech.shadow.ads", this), 62));
		appAds.add(Pair.create(new AppAd("animals_coloring", R.drawable.sec_coloring_animals_example, "com.obdavik.tech.AnimalsColoring", this), 11));
		appAds.add(Pair.create(new AppAd("dino_puzzles", R.drawable.sec_dino_puzzles_example, "com.obdavik.tech.DinoPuzzles", this), 10));
		appAds.add(Pair.create(new AppAd("jobs", R.drawable.sec_jobs_example, "com.obdavik.tech.Jobs", this), 12));
		appAds.add(Pair.create(new AppAd("ilearn_numbers", R.drawable.sec_ilearn_numbers_example, "com.obdavik.tech.iLearnNumbers", this), 16));
		appAds.add(Pair.create(new AppAd("princess_coloring_2", R.drawable.sec_coloring_princess_2_example, "com.obdavik.tech.PrincessColoring2", this), 10));
		m_appAdsProvider = new AppAdsProvider(appAds,sectionIconWidth,sectionIconHeight,R.drawable.google_play_badge,this, m_configurationManager.isProVersion());
		
		// Must run before loadMainMenu, because loadMainMenu can reach ShowPopUpAd, which reads
		// m_appAds.
		fillpopUpAds();
		loadMainMenu(true/*show animation*/, false /*forceShowPopUpAds*/);
	}	
	
	/**
	 * Builds the list that ShowPopUpAd chooses from. The kdg entry asks the ads page for its
	 * target package instead of using a fixed name. Each call replaces the list.
	 */
	void fillpopUpAds()
	{
		m_appAds = new ArrayList<AppAd>();		
		
		m_appAds.add(new AppAd("jobs", R.drawable.pop_up_jobs_1, "com.obdavik.tech.Jobs", this));
		m_appAds.add(new AppAd("kdg", R.drawable.pop_up_kdg, m_obdavikAdsPage.GetKdgAd() , this));
		m_appAds.add(new AppAd("princess_coloring", R.drawable.pop_up_coloring_princess, "com.obdavik.tech.PrincessColoring", this));
		m_appAds.add(new AppAd("animals_coloring", R.drawable.coloring_animals_pop_up, "com.obdavik.tech.AnimalsColoring", this));
	}
	
	void ShowPopUpAd(boolean forceShow)
	{
		// forceShow skips the controller's probability check, so a forced call shows an ad every
		// time.
		if(forceShow || m_configurationManager.shallShowObdavikPopupAd() /*probability of showing the ad*/)
		{
			// Collections.sort is stable. Shuffling first means that ads which compare equal under
			// AppAd's ordering end up in random order, so get(0) picks at random among the ads
			// that sort first. The list must not be empty; fillpopUpAds fills it with four ads.
			Collections.shuffle(m_appAds);
			Collections.sort(m_appAds);
			m_obdavikAdsPage.ShowPopUpAd(R.layout.main_menu, m_appAds.get(0));
		}
	}
	
	private String GetPre1PackageName()
	{
		return "com.obdavik.tech.families1.ads";
	}
	
	/**
	 * True for the ads build and for any of the four listed languages.
	 */
	private boolean shallShowGardenAdsApp()
	{
		return m_configurationManager.isAdsApk() ||
			m_configurationManager.isArabic() ||
			m_configurationManager.isPortoguese() || 
			m_configurationManager.isTurkish() || 
			m_configurationManager.isSpanish();
	}

	private String GetOwisPackageName()
	{
		return "com.obdavik.tech.OwisPuzzles.free";
	}

	private String GetKDUPackageName()
	{
		return "obdavik.tech.iq_brain_trainer_ads";
	}

    /**
     * Picks one background-music service for the build flavour. Pro is checked first, then ads,
     * then all-in-one, and lite is the fallback, so a build that matches several flags gets the
     * first match. The stored music setting is then applied at normal volume.
     */
    protected void onStart() {
        super.onStart();
        m_flurryLogger.startSession();
        Intent backgroundMusicService;
        if(m_configurationManager.isProVersion()) 
        	backgroundMusicService = new Intent(this, KBTBackgroundMusicServiceFull.class);
        else if(m_configurationManager.isAdsApk())
        	backgroundMusicService = new Intent(this, KBTBackgroundMusicServiceAds.class);
        else if(m_configurationManager.isAllInOneVersion())
        	backgroundMusicService = new Intent(this, KBTBackgroundMusicServiceAllInOne.class);
        else 
        	backgroundMusicService = new Intent(this, KBTBackgroundMusicServiceLite.class);
        
        startService(backgroundMusicService);
        if(isMusicOn())
        	turnMusicOn(false);
        else
        	turnMusicOff();
		// Clears the lesson flag, because a lesson started from here has now returned and this
		// activity is in front again.
		m_keepMusicWhenStoppingActivity = false;
    }

    /**
     * Music stops only when the activity is finishing and no lesson has just been started. A plain
     * move to the background leaves stopping to other callbacks.
     */
    protected void onStop() {
        super.onStop();
        m_flurryLogger.endSession();
        if (!m_keepMusicWhenStoppingActivity && isFinishing())
        	m_configurationManager.stopMusic();
    }
    
    /**
     * Ends the Flurry session directly, in addition to the FlurryLogger session closed in onStop.
     */
    protected void onDestroy() {
    	super.onDestroy();
        FlurryAgent.onEndSession(this);
        if (!m_keepMusicWhenStoppingActivity)
        	m_configurationManager.stopMusic();
    }

    /**
     * Runs again after each lesson returns. It hides the system bars, brings music back at high
     * volume, and rebuilds the trophies and the ad tile, since lessons can change the finished
     * count. Both refresh methods return early if the section page was never built.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ViewService.hideSystemUI(this);
        if (isMusicOn())
        	m_configurationManager.turnMusicOn(true);
    	updateWinIcons();
    	updateNexAppAdIcon();
    }
    
    /**
     * System bars can come back after a dialog or another window takes focus, so they are hidden
     * again whenever focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        
        if (hasFocus) {
        	ViewService.hideSystemUI(this);
        }
    }

  /**
   * In unpaid builds, when the controller allows it, Back opens the ads page and records that it
   * was shown instead of leaving. Otherwise the default Back behaviour runs.
   */
  @Override
  public void onBackPressed() {
	
	    if (!m_configurationManager.isPaidVersion()) {
	    	if (m_configurationManager.shallShowObdavikAdOnBack()) {
		   		m_flurryLogger.logEvent("on_back_more_apps");
				m_obdavikAdsPage.Load(R.layout.main_menu, this);
				m_configurationManager.obdavikAdWasShownOnBack();
				return;
	    	} else {
	   			m_flurryLogger.logEvent("on_back_no_more_apps");
	   		}
	    }
	    
	    super.onBackPressed();
  }
  
	/**
	 * Rebuilds main_layout from scratch as the title screen. isHelpAnimationNeeded is only stored
	 * in m_helpIsNeeded. forcePopupShow changes which ad path runs at the end.
	 */
	private void loadMainMenu(boolean isHelpAnimationNeeded, boolean forcePopupShow) {
		
		// The more-apps icon may still run its endless pump animation from the section page, so it
		// is stopped before the layout is cleared.
		if (m_moreApps != null)
			m_moreApps.clearAnimation();

    	m_helpIsNeeded = isHelpAnimationNeeded;

    	RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
    	MemoryManagement.clearView(layout);

    	layout.setBackgroundResource(R.drawable.first_bg);

    	int displayWidth = m_displayService.getWidth();
    	int displayHeight = m_displayService.getHeight();

    	CImageService.addImageWithWidthToLayout(R.drawable.app_title,
    			displayWidth, layout, 0, 0, 0, 0, RelativeLayout.CENTER_HORIZONTAL, null);

    	// The play button is 150/768 of the display width, for example 210 px on a 1080 px
    	// display.
    	int playWidth = 150*displayWidth/768;
    	ImageView playIcon = CImageService.addImageWithWidthToLayout(R.drawable.play, 
    			playWidth, layout, 0, 0, 0, 0, RelativeLayout.CENTER_IN_PARENT, null);

    	playIcon.setOnClickListener(new OnClickListener() {		
		@Override
		public void onClick(final View button) {		
			
			CViewAnimationService.fade(button, 1.0f, 0.5f, 150, 10, 0);
			
			m_examAudioPlayer.playSimpleClickSound();
			// The 600 ms delay lets the fade and the click sound finish before the section pages
			// replace the menu. The pages open scrolled to section 1.
			Handler startHandler = new Handler();
			startHandler.postDelayed(new Runnable() {
				public void run() {
					loadSectionPages(1);
				}
			}, 600);
		}
	});

	// Paid builds have no purchase icon. The icon count must match the icons added below, or the
	// spacing is wrong.
	int iconsNumber;
	if (m_configurationManager.isPaidVersion())
		iconsNumber = 3;
	else
		iconsNumber = 4;

	int iconDimension = 100*displayWidth/768;
	// Each icon gets iconSideMargin on both sides, so the row is about as wide as the screen. On a
	// 1080 px display with 4 icons: icon 140, margin (1080-560)/8 = 65, line height 140+32 = 172.
	int iconSideMargin = (displayWidth-(iconsNumber*iconDimension))/(2*iconsNumber);
	int lineHeight = iconDimension + iconSideMargin/2;

	LinearLayout iconsLine = new LinearLayout(this);
	RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
			displayWidth, lineHeight);

	lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	layout.addView(iconsLine, lineParams);
	
	int iconMarginTop = 0;

	ImageView rateUs =
    		CImageService.addImageToLinearLayout(
    	    		R.drawable.rate_us,iconDimension, iconDimension, 
    	    		iconSideMargin,iconMarginTop,iconSideMargin,iconSideMargin/2,iconsLine);
	
	ImageView purchase = null;
	if (!m_configurationManager.isPaidVersion()) {
		purchase = 
	    		CImageService.addImageToLinearLayout(
	    	    		R.drawable.purchase,iconDimension, iconDimension, 
	    	    		iconSideMargin,iconMarginTop,iconSideMargin,iconSideMargin/2,iconsLine);

	}

	
    ImageView settings = 
    		CImageService.addImageToLinearLayout(
    	    		R.drawable.settings,iconDimension, iconDimension, 
    	    		iconSideMargin,iconMarginTop,iconSideMargin,iconSideMargin/2,iconsLine);

	ImageView share = CImageService.addImageToLinearLayout(R.drawable.share, 
			iconDimension, iconDimension, iconSideMargin, iconMarginTop, iconSideMargin, iconSideMargin/2, iconsLine);
	
	settings.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			m_examAudioPlayer.playClickExit();
			loadSettingsPopup();
		}		
	});

	// The hints are 2.5 icons wide and sit just above the icon row. The share hint's left margin
	// of displayWidth - hintWidth*12/11 leaves a gap of hintWidth/11 on the right, which matches
	// the rate hint's left gap. With hintWidth 350: share from 699 to 1049, rate from 31.
	int hintWidth = 5*iconDimension/2;
	int hintHeight = CImageService.getScalledHeight(this, R.drawable.press_and_hold_2, hintWidth);
	int hintTopMargin = displayHeight - lineHeight - hintHeight;
	int shareHintSideMargin = displayWidth - hintWidth*12/11;
	int rateHintSideMargin = hintWidth/11;
	final ImageView shareHint = CImageService.addImageWithWidthToLayout(R.drawable.press_and_hold_2, hintWidth,
	    	    		layout, shareHintSideMargin, hintTopMargin, 0, 0, -1, null);
	// Both hints start hidden. A plain click on rate shows the rate hint for 1.5 s and hides the
	// share hint.
	shareHint.setVisibility(View.INVISIBLE);
	final ImageView rateHint = CImageService.addImageWithWidthToLayout(R.drawable.press_and_hold_2, hintWidth,
	    	    		layout, rateHintSideMargin, hintTopMargin, 0, 0, -1, null);
	rateHint.setVisibility(View.INVISIBLE);
	
	share.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			m_flurryLogger.logEvent("share_click");

			ShareAppDialog share = new ShareAppDialog(CBrilliantSari.this);
			share.Show();
		}		
	});

	// A long press opens the rate dialog; a plain click only shows the press-and-hold hint.
	rateUs.setOnLongClickListener(new OnLongClickListener() {

		@Override
		public boolean onLongClick(View arg0) {

			m_flurryLogger.logEvent("rates_us_long_click");
			ShowRateUs();
			return true;
		}
		
	});
	
	rateUs.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			m_flurryLogger.logEvent("rates_us_click");
			rateHint.setVisibility(View.VISIBLE);
			shareHint.setVisibility(View.INVISIBLE);
		    Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 rateHint.setVisibility(View.INVISIBLE);
		         } 
		    }, 1500); 
		}
	});
	
	// purchase is null in paid builds, because that icon was never added.
	if (purchase != null) {
		purchase.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View iconView) {
				
				m_examAudioPlayer.playClickExit();

				// Pro builds play the click sound but do not open the popup.
				if (!m_configurationManager.isProVersion()) {
					loadPurchasePopup(TSectionOpenMethod.PURCHASE);
				}
			}
		});
	}
	
	// The rate-us dialog comes first. If it is not due and forcePopupShow is false,
	// ShowPopUpAd(false) leaves the choice to the controller's probability. If forced, a draw of
	// rand(1, 100) at or below 20 shows a pop-up ad, and any other draw loads the ads page
	// instead.
	if (m_configurationManager.shallShowRateUs()) {
		ShowRateUs();
	}
	else
	if(!forcePopupShow || CRandomService.rand(1, 100)<=20)
	{
		ShowPopUpAd(forcePopupShow);
	}
	else
		m_obdavikAdsPage.Load(R.layout.main_menu, this);
	
	}
	
	/**
	 * Builds the rate dialog by hand. The transparent window shows only the rate_pop_up picture,
	 * with a rate button and an exit icon on it, and the layout flies in from the top.
	 */
	private void ShowRateUs()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setContentView(R.layout.main_menu);
		
        final int m_displayWidth = m_displayService.getWidth();
        
        // The dialog is 700/768 of the display width and keeps the picture's 768:900 ratio. On a
        // 1080 px display that is 984 by 1153.
        int width = m_displayWidth*700/768;
        int height = width*900/768;
        
    	RelativeLayout layout = new RelativeLayout(this);
    	ViewGroup.LayoutParams layoutParams = 
                new ViewGroup.LayoutParams(
                		width,
                		height);
    	
    	layout.setBackgroundResource(R.drawable.rate_pop_up);
    	
    	// The rate button is placed in the picture's 768x900 coordinate space. With a 984 by 1153
    	// dialog: button 385 wide, left margin 299, top margin 846.
    	int yesWidth = 301*width/768;
    	int yesLeftMargin = (width-yesWidth)/2;
    	int yesTopMargin = 661*height/900;
    	ImageView yes = ImageService.addImageWithWidthToLayout(R.drawable.rate_it,yesWidth,layout,yesLeftMargin,yesTopMargin,0,0,-1,null);
    	
    	yes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				m_flurryLogger.logEvent("rate-yes");
				// Opens this app's own store page through the controller.
				m_configurationManager.showAppAtMarket(CBrilliantSari.this, getPackageName());
			}
    	});
    	
        int exitWidth = 40*m_displayWidth/768;
        ImageView exit = ImageService.addImageWithWidthToLayout(R.drawable.exit, exitWidth, 
        		layout, 0, 0, 0, 0, RelativeLayout.ALIGN_PARENT_RIGHT, null);

        exit.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				
				dialog.dismiss();
			}
		});
    	
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        dialog.getWindow()
        	.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        dialog.addContentView(layout, layoutParams);
        
        // Touching outside does not close the dialog. The exit icon closes it, and so does the
        // Back key, since the dialog stays cancelable by default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
        m_configurationManager.registerRateUsShow();
        
    	Animation growAnimation = AnimationUtils.loadAnimation(this, R.anim.flyin_from_top_with_overshoot);
    	
        layout.startAnimation(growAnimation);
	}
	
	/**
	 * Shares a text store link to this package through the system chooser. app_icon must be a
	 * bitmap resource, otherwise the BitmapDrawable cast throws.
	 */
	private void shareAppLink() {
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
        Drawable iconDrawable = getResources().getDrawable(R.drawable.app_icon);
		BitmapDrawable bitDrawable = ((BitmapDrawable) iconDrawable);		
		shareIntent.putExtra(
				Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id=" + getPackageName()
						+ "&feature=search_result");
		shareIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
				bitDrawable.getBitmap());
		startActivity(Intent.createChooser(shareIntent,
				"Share Kids Brain Trainer"));
	}
	
	/**
	 * Sound state is kept statically in CExamAudioPlayer, while music and the question timer are
	 * kept by the controller. These wrappers hide that split from the settings buttons.
	 */
	private boolean isSoundOn() {
		
		return CExamAudioPlayer.isSoundOn();
	}

	private void turnSoundOn() {

		CExamAudioPlayer.turnSoundOn();
	}

	private void turnSoundOff() {

		CExamAudioPlayer.turnSoundOff();
	}
	
	private boolean isMusicOn() {

		return m_configurationManager.isMusicOn();
	}

	private void turnMusicOn(boolean setHighVolume) {

		m_configurationManager.turnMusicOn(setHighVolume);
	}
	
	private void turnMusicOff() {

		m_configurationManager.turnMusicOff();
	}

	private void enableQuestionTimer() {
		m_configurationManager.turnQuestionTimer(true);
	}

	private void disableQuestionTimer() {
		m_configurationManager.turnQuestionTimer(false);
	}

	private boolean isQuestionTimerEnabled() {

		return m_configurationManager.isQuestionTimerEnabled();
	
	}

	
	
	/**
	 * The settings board keeps a 600:700 ratio, and its buttons are placed in that 600x700 space.
	 * On a 1080 px display the board is 843 by 983.
	 */
	private void loadSettingsPopup() {
	    
		int displayWidth = m_displayService.getWidth();
		int imageWidth = 600*displayWidth/768;
		int imageHeight = imageWidth*700/600;
		Log.i("load settings ", "width=" + imageWidth + "; height=" + imageHeight);
		RelativeLayout optionsLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams optionLayoutParams =
				new ViewGroup.LayoutParams(imageWidth, imageHeight);

		optionsLayout.setBackgroundResource(R.drawable.settings_pop_up);
		optionsLayout.setLayoutParams(optionLayoutParams);

		addMusicSettingButton(optionsLayout,imageWidth,imageHeight);
		addSoundSettingButton(optionsLayout,imageWidth,imageHeight);
		addTimerSettingButton(optionsLayout,imageWidth,imageHeight);
		addResetSettingButton(optionsLayout,imageWidth,imageHeight);

    	final Dialog dialog = new Dialog(this);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    	dialog.addContentView(optionsLayout,optionLayoutParams);
    	
    	
    	// Touches that reach the board itself, outside the buttons, close the dialog. The buttons
    	// handle their own clicks first.
    	optionsLayout.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View arg0, MotionEvent arg1) {
		    	
		    	dialog.dismiss();
		    	return true;
		    }
		});
    	
    	dialog.setCanceledOnTouchOutside(true);
    	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    	lp.dimAmount = 0.6f;
    	dialog.getWindow().setAttributes(lp);
    	dialog.getWindow().setGravity(Gravity.CENTER);
    	dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	dialog.show();
	}
	
	/**
	 * The icon width comes from the display width, while the margins scale with the board. On a
	 * 1080 px display: icon 180, left 65*843/600 = 91, top 225*983/700 = 315. Music, sound and
	 * timer sit in one row at x = 65, 250 and 425.
	 */
	private void addMusicSettingButton(final RelativeLayout optionsLayout, int settingBoardWidth, int settingBoardHeight) {
		
		Integer thumbId = isMusicOn()?R.drawable.music_on:R.drawable.music_off;
		
		int displayWidth = m_displayService.getWidth();
		final int imageWidth = 100*displayWidth/600;
		final int leftMargin = 65*settingBoardWidth/600;
		final int topMargin = 225*settingBoardHeight/700;
		
		final ImageView musicImage = 
                CImageService.addImageWithWidthToLayout(
                		thumbId, imageWidth, optionsLayout, leftMargin, topMargin, 0, 0, -1, null);
        
        musicImage.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View view) {
				
                m_examAudioPlayer.forcedPlayClickExit();
			
				// Each click reads the stored state, then changes the icon background and the
				// setting together, so the picture follows the real setting.
				if (isMusicOn()) {
					musicImage.setBackgroundResource(R.drawable.music_off);
					turnMusicOff();
				}
				else {
					musicImage.setBackgroundResource(R.drawable.music_on);
					turnMusicOn(true);
				}
			}
		});
		
	}

	/**
	 * Right-hand toggle at board x 425. It switches the question timer in the controller.
	 */
	private void addTimerSettingButton
		(final RelativeLayout optionsLayout, int settingBoardWidth, int settingBoardHeight) {
			
			Integer thumbId = isQuestionTimerEnabled()?R.drawable.timer_on:R.drawable.timer_off;
			
			int displayWidth = m_displayService.getWidth();
			final int imageWidth = 100*displayWidth/600;
			final int leftMargin = 425*settingBoardWidth/600;
			final int topMargin = 225*settingBoardHeight/700;
			final ImageView timerImage = 
	                CImageService.addImageWithWidthToLayout(
	                		thumbId, imageWidth, optionsLayout, leftMargin, topMargin, 0, 0, -1, null);
	        
	        timerImage.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View view) {
					
					m_examAudioPlayer.forcedPlayClickExit();

					if (isQuestionTimerEnabled()) {
						timerImage.setBackgroundResource(R.drawable.timer_off);
						disableQuestionTimer();
					}
					else {
						timerImage.setBackgroundResource(R.drawable.timer_on);
						enableQuestionTimer();
					}
				}
			});
			
		}

	/**
	 * Middle toggle at board x 250. It switches the sound state that CExamAudioPlayer keeps
	 * statically.
	 */
	private void addSoundSettingButton
		(final RelativeLayout optionsLayout, int settingBoardWidth, int settingBoardHeight) {
			
			Integer thumbId = isSoundOn()?R.drawable.sound_on:R.drawable.sound_off;
			
			int displayWidth = m_displayService.getWidth();
			final int imageWidth = 100*displayWidth/600;
			final int leftMargin = 250*settingBoardWidth/600;
			final int topMargin = 225*settingBoardHeight/700;
			final ImageView soundImage = 
	                CImageService.addImageWithWidthToLayout(
	                		thumbId, imageWidth, optionsLayout, leftMargin, topMargin, 0, 0, -1, null);
	        
	        soundImage.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View view) {
					
					m_examAudioPlayer.forcedPlayClickExit();

					if (isSoundOn()) {
						soundImage.setBackgroundResource(R.drawable.sound_off);
						turnSoundOff();
					}
					else {
						soundImage.setBackgroundResource(R.drawable.sound_on);
						turnSoundOn();
					}
				}
			});
			
		}

	/**
	 * Confirmation dialog. The controller resets only on Yes. Because setCancelable(false) is set,
	 * Back does not close it; the user must choose a button.
	 */
	private void addResetGamePopUp() {       
		  
		   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				   this);
		 
		  // set title
		  alertDialogBuilder.setTitle("Game history reset");
		 
		 // set dialog message
		  alertDialogBuilder
		   .setMessage("Click yes to reset history!")
		   .setCancelable(false)
		   .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog,int id) {
		      // if this button is clicked, reset the game history
			   m_configurationManager.reset();
		    }
		  })
		  .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		      // if this button is clicked, just close
		      // the dialog box and do nothing
		    dialog.cancel();
		   }
		  });
		 
		  // create alert dialog
		  AlertDialog alertDialog = alertDialogBuilder.create();
		 
		  // show it
		  alertDialog.show();
	}
	
	/**
	 * Placed below the sound toggle at board y 385. It opens the confirmation instead of resetting
	 * at once.
	 */
	private void addResetSettingButton
		(final RelativeLayout optionsLayout, int settingBoardWidth, int settingBoardHeight) {
			
			Integer thumbId = R.drawable.reset_game;
			
			int displayWidth = m_displayService.getWidth();
			final int imageWidth = 100*displayWidth/600;
			final int leftMargin = 250*settingBoardWidth/600;
			final int topMargin = 385*settingBoardHeight/700;
			final ImageView resetImage = 
	                CImageService.addImageWithWidthToLayout(
	                		thumbId, imageWidth, optionsLayout, leftMargin, topMargin, 0, 0, -1, null);
	        
	        resetImage.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View view) {
					
					m_examAudioPlayer.forcedPlayClickExit();
										
					addResetGamePopUp();
				}
			});
			
		}

		private void addClickAnimation(int layoutSize, int iconSize) {

		}
	
	/**
	 * Maps sections 1-4 to their pictures. Any other id, including 5, gets the kdg picture, but
	 * the ad tile never uses it because it shows a provider view instead.
	 */
	private int getSectionBackgroundIcon(int section) {
		
		return 
				section==2?R.drawable.sec_puzzles_example:
				section==4?R.drawable.sec_diff_example:
				section==1?R.drawable.sec_match_example:
				section==3?R.drawable.sec_memory_example:
					R.drawable.sec_kdg_example;
	}
	
	/**
	 * Lesson activity for sections 1-4. Any other id gives null, and the tile click handler checks
	 * for null before starting anything.
	 */
	private Class<?> getSectionActivityClass(int section) {
		
		return 
				section==2?CShadowLesson.class:
				section==4?CDifferenceLesson.class:
				section==1?CMatchLesson.class:
				section==3?CMemoryLesson.class:
					null;
								
	}
	
	/**
	 * Analytics event names. Section 5 maps to the ad event; ids outside 1-5 give null.
	 */
	private String getSectionName(int section) {
		
		return 
				section==2?new String("shadow_section_start"):
				section==4?new String("diff_section_start"):
				section==1?new String("match_section_start"):
				section==3?new String("memory_section_start"):
				section==5?new String("next_app_ad"):
					null;
	}
	
	/**
	 * Makes a square arrow half as wide as the layout, centred horizontally. Its tag holds the
	 * neighbouring section id. loadSectionPages ignores ids outside 1..m_sectionsNumber, so "prev"
	 * on page 1 or "next" on the last page does nothing.
	 */
	private void addPrevNextIconImage(boolean isPrev, RelativeLayout layout, 
			int layoutWidth, int layoutHeight) {
		
		 ImageView imageView = new ImageView(this);
		 
		 if (isPrev) {
			 imageView.setBackgroundResource(R.drawable.lt);
			 imageView.setTag(m_activeSection-1);
		 }
		 else {
			 imageView.setBackgroundResource(R.drawable.rt);
			 imageView.setTag(m_activeSection+1);
		 }
		 
		 int imageWidth = layoutWidth/2;
		 int sideMargin = (layoutWidth-imageWidth)/2;
		 
		 RelativeLayout.LayoutParams imageParams =
				 new RelativeLayout.LayoutParams(imageWidth, imageWidth);
		 
		 imageParams.setMargins(sideMargin, 0, sideMargin, 0);
		 
			 Log.i("addPrevNextIconImage", "imageWidth = " + imageWidth + ", sideMargin = " 
		 + sideMargin + ", layoutWidth = " + layoutWidth);

		 imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View imageView) {			
				loadSectionPages((Integer)imageView.getTag());
			}
		});	
		 
		 layout.addView(imageView, imageParams);
	}

	/**
	 * Four trophy slots: medals for slots 1-3 and a cup for slot 4. Slots above the
	 * finished-lesson count show a placeholder. For example, with 2 lessons finished: mdls1,
	 * mdls2, mds, icup2. A slot number above 4 returns -1.
	 */
	private Integer getWinIconId(int iconNumber) {
		
		int winIconsNumber = 4;

		if (iconNumber > winIconsNumber)
			return -1;
		
		int finishedLessonsNumber =  
			m_configurationManager.getFinishedLessonsNumber();
		
		if (iconNumber > finishedLessonsNumber)
			return (iconNumber<winIconsNumber)?R.drawable.mds:R.drawable.icup2;

		return 
				iconNumber==1?R.drawable.mdls1:
				iconNumber==2?R.drawable.mdls2:
				iconNumber==3?R.drawable.mdls3:
				R.drawable.icup1;
	}
	
	/**
	 * Rebuilds the trophy row from the current finished count. It returns at once if the section
	 * page, which creates m_winIconslayout, has not been built.
	 */
	private void updateWinIcons() {
		
		if(m_winIconslayout != null) {
			
			MemoryManagement.unbindDrawables(m_winIconslayout);
		
			int layoutHeight = m_headerHeight;
			int iconSideMargin = m_displayService.getRegularSideMargin();
			int iconHeight = layoutHeight-iconSideMargin;
			int winIconsNumber = 4;
			ImageView prevIcon = null;

			// A 2 dp gap is added to the left of each trophy.
			int margin = m_displayService.dbToPixel(2);
		
			for (int i=1;i<=winIconsNumber;i++) {
			
				ImageView imageView = new ImageView(this);
				// Ids 51-54 give each trophy an id for the RIGHT_OF rule on the next one, which
				// makes a left-to-right chain.
				imageView.setId(i+50);
				Integer iconId = getWinIconId(i);
				imageView.setImageResource(iconId);
				// All trophies share one height, and each width keeps its own picture's aspect
				// ratio.
				int iconWidth = CImageService.getScalledWidth(this, iconId, iconHeight);
				RelativeLayout.LayoutParams imageParams =
					 new RelativeLayout.LayoutParams(iconWidth,iconHeight);
		
				if (prevIcon != null)
					imageParams.addRule(RelativeLayout.RIGHT_OF, prevIcon.getId());
			
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
				imageParams.setMargins(margin, 0, 0, 0);
			
				m_winIconslayout.addView(imageView, imageParams);
			
				prevIcon = imageView;
			}
		}
	}
					
	/**
	 * Creates the right-aligned trophy container in the header, sized to the header height minus
	 * the side margin, and fills it at once. m_headerHeight must already be set.
	 */
	private void addWinIcons(RelativeLayout header) {
		
		m_winIconslayout = new RelativeLayout(this);
		
		int margin = m_displayService.getRegularSideMargin();
		int height = m_headerHeight - margin;

		RelativeLayout.LayoutParams layoutParams =
				 new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,height);

		layoutParams.setMargins(0, margin, margin, 0);		
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		header.addView(m_winIconslayout, layoutParams);	
		
		updateWinIcons();
	}
		
	
	/**
	 * Replaces the menu with the section scroller and selects page sectionToScrollTo. An
	 * out-of-range page returns before anything changes, so the current screen stays.
	 */
	private void loadSectionPages(int sectionToScrollTo) {
    	
		if ((sectionToScrollTo < 1) || (sectionToScrollTo > m_sectionsNumber))
			return;

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
    	MemoryManagement.unbindDrawables(layout);
    	
        layout.setBackgroundResource(R.drawable.sections_bg);
        
        int displayWidth = m_displayService.getWidth();
        int displayHeight = m_displayService.getHeight();
        
        // The content takes 80% of the height and the header 10%. The footer takes what is left,
        // which absorbs rounding. For 1920 px: 1536, 192 and 192.
        int contentHeight = displayHeight*80/100;
        m_headerHeight = displayHeight*10/100;
        int footerHeight = displayHeight-contentHeight-m_headerHeight;
        
        RelativeLayout header = new RelativeLayout(this);
        RelativeLayout.LayoutParams headerParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_headerHeight);
        // Fixed ids let the content be placed BELOW the header and the footer BELOW the content.
        // Each id is set before the next rule reads it.
        header.setId(12);

        RelativeLayout content = new RelativeLayout(this);
        RelativeLayout.LayoutParams contentParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, contentHeight);
        contentParams.addRule(RelativeLayout.BELOW, header.getId());
        content.setId(13);

        RelativeLayout footer = new RelativeLayout(this);
        RelativeLayout.LayoutParams footerParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight);
        footerParams.addRule(RelativeLayout.BELOW, content.getId());
        footer.setId(14);
        
        layout.addView(header, headerParams);
        layout.addView(content, contentParams);
        layout.addView(footer, footerParams);
        
        footer.setPadding(0, displayWidth*5/100, 0, 0);
        
        ImageView mainMenuButtom = new ImageView(this);
        int exitSideMargin = m_displayService.getRegularSideMargin();
        // The back button fits the header: the smaller of 70% of the header or the header minus
        // one margin, with its height scaled from the picture.
        int exitDimention = Math.min(m_headerHeight*7/10, m_headerHeight-exitSideMargin);
        int exitHeight = CImageService.getScalledHeight(this, R.drawable.back, exitDimention);
        RelativeLayout.LayoutParams mainMenuButtonParams =
                        new RelativeLayout.LayoutParams(exitDimention, exitHeight);
        mainMenuButtonParams.setMargins(exitSideMargin, exitSideMargin, 0, 0);
        mainMenuButtom.setImageResource(R.drawable.back);
        mainMenuButtom.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(mainMenuButtom, mainMenuButtonParams);
    	
    	mainMenuButtom.setOnClickListener(new OnClickListener() {		

    		@Override
			public void onClick(final View view) {
    			
				CViewAnimationService.fade
						(view, 1.0f, 0.5f, 40, 4, 0);
				
				m_examAudioPlayer.playClickExit();
            
    			if(m_helpDialog != null && m_helpDialog.isShowing()) {
    			
    				m_helpDialog.dismiss();
                
    				m_helpDialog = null;
    			}

				// The 160 ms delay lets the fade play. Then the tiles and trophies are cleared and
				// the menu is rebuilt; unpaid builds use the forced pop-up path.
				Handler startHandler = new Handler();
				startHandler.postDelayed(new Runnable() {
					public void run() {
						MemoryManagement.clearView(m_sectionIconsLayout);
						MemoryManagement.clearView(m_winIconslayout);
			    		loadMainMenu(false, !m_configurationManager.isPaidVersion());
					}
				}, 160);
            }
        });
    	
    	addWinIcons(header);
    	
        // Each scroll page is one tile plus half a side margin. On a 1080 px display: tile 756,
        // margin 108, page 810, and the scroll width is 810*5 + 2.5*108 = 4320. That leaves 162 px
        // before the first tile and after the last, with 54 px between tiles.
        int sectionIconDimension = getSectionIconWidth();
        int sideMargin = displayWidth*10/100;
 
        final CHorizontalPageScrollView iconsScrollView =
        		new CHorizontalPageScrollView(this, this, m_sectionsNumber, sectionIconDimension+sideMargin/2);
        
        int iconsScollViewHeight = contentHeight;
    	
        int scrollViewWidth = (int)((sectionIconDimension+sideMargin/2)*m_sectionsNumber + 2.5*sideMargin);
        
        RelativeLayout.LayoutParams scrollViewParams =
                new RelativeLayout.LayoutParams(scrollViewWidth, iconsScollViewHeight);

        iconsScrollView.setHorizontalScrollBarEnabled(false);

        // The tile sits 90% of the way down the free vertical space. The free space is computed
        // from the tile width, not its height. With content 1536 and width 756, the top margin is
        // 702 and the bottom 78.
        int sectionIconTopMargin = (iconsScollViewHeight-sectionIconDimension)*9/10;

        int sectionIconBottomMargin = iconsScollViewHeight-sectionIconDimension-sectionIconTopMargin;
        
        m_sectionIconsLayout = new RelativeLayout(this);
        
        RelativeLayout.LayoutParams sectionIconsParams =
        		new RelativeLayout.LayoutParams(scrollViewWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        iconsScrollView.addView(m_sectionIconsLayout, sectionIconsParams);
    	
        // Each tile is placed RIGHT_OF the one returned by the previous call.
        RelativeLayout previousIcon = null;
        
        for (int section = 1; section <= m_sectionsNumber; section++) {
        	
        	previousIcon = addSectionIcon
        			(section, previousIcon, 
        					sectionIconDimension, sideMargin,
        					sectionIconTopMargin,sectionIconBottomMargin);	
        }
        
        content.addView(iconsScrollView, scrollViewParams);
        
        if (!m_configurationManager.isPaidVersion()) {
        	
            int moreAppsWidth = 120*displayWidth/768;
            int moreAppsHeight = moreAppsWidth;
            
            int leftMargin = sideMargin/4;
            int topMargin = displayHeight - moreAppsHeight - sideMargin/4;

            // more_apps_icon_animation must be an animation-list, because its background is cast
            // to AnimationDrawable and started.
            m_moreApps = ImageService.addImageWithWidthToLayout
            		(R.drawable.more_apps_icon_animation, moreAppsWidth, 
             				layout, leftMargin, topMargin, 0, 0, -1, null);
            
            ((AnimationDrawable)m_moreApps.getBackground()).start();
            
            // Pro builds get only a long-press that opens the ads page, with no pump or fly-in.
            // Other builds get a click handler, an endless pump starting after 1 s, and a fly-in
            // from the left.
            if(m_configurationManager.isProVersion())
            	m_moreApps.setOnLongClickListener(new OnLongClickListener() {
            		
            		public boolean onLongClick(View arg0) {
            			
        				m_flurryLogger.logEvent("more_apps_long_click");
        				m_obdavikAdsPage.Load(R.layout.main_menu, CBrilliantSari.this);
            			return true;
            		}
                });
            else {
            	
                m_moreApps.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
        				m_flurryLogger.logEvent("more_apps");
        				m_obdavikAdsPage.Load(R.layout.main_menu, CBrilliantSari.this);
					}
				});

                pump(m_moreApps,1.07f,1000,1000,Animation.INFINITE);
                
        		Animation flyinAnimation = AnimationUtils.loadAnimation(this, R.anim.obdavik_ad_flyin_from_left);
        		m_moreApps.startAnimation(flyinAnimation);
            }
        }

	    startScrollToPage(sectionToScrollTo);
	}

    /**
     * Pulses the view between its normal size and scaleUpTo around its centre. The pivot comes
     * from the layout params, so the view needs an explicit pixel size there. The animation starts
     * after a delay of `after` ms.
     */
    public void pump(View view, float scaleUpTo, long duration, long after, int repeats) {
    	
    	final View currentView = view;
    	int width = view.getLayoutParams().width;
    	int height = view.getLayoutParams().height;
    	
    	Interpolator interpolator = new Interpolator() {
    	    // maps the input so the sine rises in the first third and falls back over the rest
    	    private float phase(float t)
    	    {
    	    	// The sine reaches its peak at input 0.25 (phase 0.5), giving full scaleUpTo. At
    	    	// input 1/3 both branches give phase 2/3 (value 0.866), so the curve is
    	    	// continuous. At input 1 the phase is 1 and the value 0, so each repetition ends
    	    	// back at scale 1.0.
    	    	return t < 0.33333334f ? 2.0f * t : (t + 1.0f) / 2.0f;
    	    }
    	    @Override
    	    public float getInterpolation(float input)
    	    {
    	        return (float) Math.sin(phase(input) * Math.PI);
    	    }
    	};
    	
    	final ScaleAnimation anim = new ScaleAnimation(1.0f, scaleUpTo, 1.0f, scaleUpTo,
    						width/2, height/2);
    	anim.setDuration(duration);
    	anim.setInterpolator(interpolator);
    	anim.setRepeatCount(repeats);
    	
    	Handler startHandler = new Handler();
    	startHandler.postDelayed(new Runnable() {
    		public void run() {
    			currentView.startAnimation(anim);
    		}
    	}, after);
    }
    
    private int getSectionIconWidth() {
    	
        int displayWidth = m_displayService.getWidth();
        // Section tiles are 70% of the display width.
        return displayWidth*70/100;
    }
    
	/**
	 * Selects a page: it shakes that tile and plays a wave sound after 10 ms. pageNumber must be
	 * between 1 and the number of built tiles, or getChildAt returns null and starting the
	 * animation throws.
	 */
	public void startScrollToPage(int pageNumber) {
    	
    	int previousSection = m_activeSection;
    	m_activeSection = pageNumber;
		
		RelativeLayout currentIconLayout = 
				(RelativeLayout)m_sectionIconsLayout.getChildAt(m_activeSection-1);
		
        Animation flyinAnimation = AnimationUtils.loadAnimation(this, R.anim.shock);
		
		currentIconLayout.startAnimation(flyinAnimation);
		
    	
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				m_examAudioPlayer.playRawAudioFile(R.raw.waves);
			}
		}, 10);
		
		// When leaving the last page, the ad tile gets a fresh ad after 500 ms. In paid builds the
		// last page is 4, and updateNexAppAdIcon then returns because child 4 does not exist.
		if (previousSection == m_sectionsNumber) {
			
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() {
		        	 updateNexAppAdIcon(); 
		         } 
		    }, 500); 
		}
    }

	/**
	 * Adds one tile to m_sectionIconsLayout and returns it, so the next tile can be placed to its
	 * right. It must be called in order 1, 2, 3 and so on, because the child index is sectionId-1.
	 */
	private RelativeLayout addSectionIcon(int sectionId, RelativeLayout previousLayout, 
			int sectionIconWidth, 
			int inBetweenIconsMargin, int topMargin, int bottomMargin) {
    	
		m_activeSection = sectionId;
		
		Log.i("addSectionIcon", "iconId = " + m_activeSection 
				+ ", previousIconImage = " + (previousLayout==null?-1:previousLayout.getId()));
		
		final int sectionBackgroundIcon = getSectionBackgroundIcon(m_activeSection);

		final RelativeLayout sectionLayout = new RelativeLayout(this);
        int sectionIconHeight = sectionIconWidth*596/650;
        
        RelativeLayout.LayoutParams sectionLayoutParams =
                new RelativeLayout.LayoutParams(
                		sectionIconWidth, sectionIconHeight);
        sectionLayout.setId(sectionId);

        if (previousLayout != null) {
        	Log.i("addSectionIcon", "adding = " + sectionId + "; right of " + previousLayout.getId());
        	sectionLayoutParams.addRule(RelativeLayout.RIGHT_OF, previousLayout.getId());
        }
        
        int leftSideMargin;
        // The first tile gets a left margin of 1.5 margins to match the scroll view's leading
        // space; later tiles get half a margin.
        leftSideMargin = (int) (previousLayout==null?1.5*inBetweenIconsMargin:0.5*inBetweenIconsMargin);
        int rightSideMargin = 0;
        
        sectionLayoutParams
                .setMargins(leftSideMargin, topMargin, rightSideMargin, bottomMargin);
        m_sectionIconsLayout.addView(sectionLayout, m_activeSection-1, sectionLayoutParams);
        
        // The ad tile shows a provider view and has no click handler. Lesson tiles get their
        // picture and a handler that starts the lesson.
        if (sectionId != m_adsSectionNumber) {
        	sectionLayout.setBackgroundResource(sectionBackgroundIcon);
        	
        	sectionLayout.setOnClickListener(new OnClickListener() {	
        		@Override
        		public void onClick(final View sectionLayout) {

    				int sectionId = sectionLayout.getId();

    				m_flurryLogger.logEvent(getSectionName(sectionId) ,true);

    				if (getSectionActivityClass(sectionId)!=null) {

    					if(m_helpDialog != null && m_helpDialog.isShowing()) {

    						m_helpDialog.dismiss();

    						m_helpDialog = null;
    					}
    					
    					m_examAudioPlayer.playClickSectionIcon();

                        // Set before the lesson starts, so the following onPause and onStop keep
                        // the music playing.
                        m_keepMusicWhenStoppingActivity = true;
    					
                        CApplicationController.reportMemoryUsage("Before start section");
                        
    					Intent intent = new Intent(CBrilliantSari.this, getSectionActivityClass(sectionId));
                        // Started for a result with PURCHASE_REQUEST, so a lesson that returns a
                        // purchase code reopens the purchase popup here.
                        startActivityForResult(intent, PURCHASE_REQUEST);
                        
                        CApplicationController.reportMemoryUsage("After start section");
    				}
    			}
        	});
        }
        else {
       		View ad = m_appAdsProvider.getAppAd();
       		sectionLayout.addView(ad);
        }
        
        return sectionLayout;
	}

	/**
	 * Replaces the ad tile's view with a new one from the provider. It returns quietly if the
	 * scroller, the provider or the ad tile is missing.
	 */
	private void updateNexAppAdIcon() {
		
		if (m_sectionIconsLayout == null) {
			return;
		}
		
		if (m_appAdsProvider == null) {
			return;
		}
		
		RelativeLayout sectionIcon = (RelativeLayout)
				m_sectionIconsLayout.getChildAt(m_adsSectionNumber-1) ;

		if (sectionIcon == null) {
			return;
		}
		
	    MemoryManagement.clearView(sectionIcon);

	    View newAd = m_appAdsProvider.getAppAd();

		sectionIcon.addView(newAd);
	}
	
	/**
	 * Amazon installs get an Amazon store URI with no fallback. Other installs try the market URI
	 * first and, if no app can handle it, open the web store page.
	 */
	private void showAppAtMarket(String appId)
	{
		    if (atAmazonStroe()) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appId)));
		    }
		    else {
		    	try {
		    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
		    	} catch (android.content.ActivityNotFoundException anfe) {
		    		startActivity(new Intent(Intent.ACTION_VIEW, 
		    				Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
		    	}
		    }
	}

  /**
   * Runs the default Back handling without the ad check in onBackPressed.
   */
  protected void originalOnBackPressed()
  {
	  super.onBackPressed();
  }

  
  @Override
  public void onPause() {

	// Music pauses unless a lesson was just started; super.onPause runs afterwards.
	if (!m_keepMusicWhenStoppingActivity)
		m_configurationManager.pauseMusic();
    
    super.onPause();
  }

  /**
   * Logs the message as an error and also shows it to the user in a dialog.
   */
  private void complain(String message) {
      Log.e("CBrilliantSari", "**** TrivialDrive Error: " + message);
      alert("Error: " + message);
  }

  private void alert(String message) {
      AlertDialog.Builder bld = new AlertDialog.Builder(this);
      bld.setMessage(message);
      // A null listener means the OK button only closes the dialog.
      bld.setNeutralButton("OK", null);
      Log.d("CBrilliantSari", "Showing alert dialog: " + message);
      bld.create().show();
  }
  
  /**
   * Opens the full version's store page using the same store choice as showAppAtMarket. Pro builds
   * do nothing.
   */
  public void onBuyFullVersion(View arg0) {
      Log.i("CBrilliantSari", "Buy full-version button clicked.");
      if (!m_configurationManager.isProVersion()) {
    	  if (atAmazonStroe()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + "brilliant.sari.full")));
    	  } else {
    		    try {
    		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "brilliant.sari.full")));
    		    } catch (android.content.ActivityNotFoundException anfe) {
    		    	startActivity(new Intent(Intent.ACTION_VIEW, 
    		    		    		Uri.parse("http://play.google.com/store/apps/details?id=" + "brilliant.sari.full")));
    		    }    		  
    	  	}    		  
      }
  }	

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
      if (requestCode == PURCHASE_REQUEST) {
    	  TSectionOpenMethod sectionOpenMethod = TSectionOpenMethod.UNKOWN_METHOD;
    	  
    	  // Result codes other than the four known ones map to UNKOWN_METHOD. For example, a
    	  // lesson closed with RESULT_CANCELED (0) logs "unhandled_activity_result_UNKOWN_METHOD".
    	  if (resultCode == PURCHASE_RESULT_CODE_FACEBOOK)
    		  sectionOpenMethod = TSectionOpenMethod.FACEBOOK_SHARE;
    	  else if (resultCode == PURCHASE_RESULT_CODE_TWITTER)
    		  sectionOpenMethod = TSectionOpenMethod.TWITTER_SHARE;
    	  else if (resultCode == PURCHASE_RESULT_CODE_GPLUS)
    		  sectionOpenMethod = TSectionOpenMethod.GPLUS_SHARE;
    	  else if (resultCode == PURCHASE_RESULT_CODE)
    		  sectionOpenMethod = TSectionOpenMethod.PURCHASE;

    	  if (sectionOpenMethod == TSectionOpenMethod.PURCHASE)
    		  loadPurchasePopup(sectionOpenMethod);
    	  else 
    		  m_flurryLogger.logEvent("unhandled_activity_result_" + sectionOpenMethod);
      }
  }

 static final int RC_REQUEST = 10307;

 static final int PURCHASE_RESULT_CODE = 41488;
 static final int PURCHASE_RESULT_CODE_FACEBOOK = 43488;
 static final int PURCHASE_RESULT_CODE_TWITTER = 45488;
 static final int PURCHASE_RESULT_CODE_GPLUS = 47488;

 /**
  * The dialog is 90% of the display width at a 720:600 ratio; on a 1080 px display that is 972 by
  * 810. Only PURCHASE fills it. Other methods leave the layout empty, so only the dim and a
  * transparent window show.
  */
 public void loadPurchasePopup(TSectionOpenMethod sectionOpenMethod) {
	 	
	 int displayWidth = m_displayService.getWidth();
	 int dialogWidth = 9*displayWidth/10;
	 int dialogHeight= 600*dialogWidth/720;
	 
 	 final Dialog dialog = new Dialog(this);  
	 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 dialog.setCanceledOnTouchOutside(true);

	 dialog.setContentView(R.layout.main_menu);
		
 	 RelativeLayout layout = new RelativeLayout(this);
 	 ViewGroup.LayoutParams layoutParams = 
            new ViewGroup.LayoutParams(
            		dialogWidth, 
            		dialogHeight);
 	 
 	 if (sectionOpenMethod == TSectionOpenMethod.PURCHASE) {

 		 // The promo image is 90% of the dialog width and centred. The store badge is 35% wide,
 		 // centred horizontally and pushed to the bottom edge by a top margin of dialogHeight -
 		 // badgeHeight.
 		 int imagewidth = 90*dialogWidth/100;
 		 ImageView purchaseImage =
 	    		CImageService.addImageWithWidthToLayout(R.drawable.new_pop_up_kbt, imagewidth, layout, 
     				0, 0, 0, 0,	RelativeLayout.CENTER_IN_PARENT, null);

 		 purchaseImage.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View view) {
				// Opens the store page first, then closes the dialog.
				onBuyFullVersion(view);	
				dialog.dismiss();
				}		
		 	});

 		 int playBadgeWidth = dialogWidth*35/100;
 		 int playBadgeHeight = ImageService.getScalledHeight(this, R.drawable.google_play_badge, playBadgeWidth);
 		 int badgeLeftMargin = (dialogWidth-playBadgeWidth)/2;
 		 int badgeTopMargin = (dialogHeight-playBadgeHeight);
 		 ImageService.addImageWithWidthToLayout(R.drawable.google_play_badge,playBadgeWidth,layout,badgeLeftMargin,badgeTopMargin,
 		 0,0,-1,null);
 	 }	

 	 	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    	lp.dimAmount = 0.6f;
    	dialog.getWindow().setAttributes(lp);
   		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
   		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	 	 
 	 
 	 dialog.addContentView(layout, layoutParams);

	 // A touch on the dialog area outside the clickable image closes it. A tap on the image is
	 // handled by the image's own listener first.
	 layout.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View arg0, MotionEvent arg1) {
		    	
		    	dialog.dismiss();
		    	return true;
		    }
		});
	 	  
	 dialog.show();
}

  /**
   * Opens a fixed page URL in whatever app handles ACTION_VIEW for it.
   */
  protected void likeFaceBookPage() {
	  
	  String url = "https://www.facebook.com/SampleStudioPage?fref=ts";
	  Intent pageIntent = new Intent(Intent.ACTION_VIEW);
	  pageIntent.setData(Uri.parse(url));
	  startActivity(pageIntent);
  }
  
  /**
   * Checks the installer package name. It is null for apps that were side-loaded, and then the
   * result is false. Any installer name containing "com.amazon" counts as the Amazon store.
   */
  private boolean atAmazonStroe() {
	  
	  String packageName = getPackageName();
	  Log.i("packageName", packageName);
	  String installerPackageName = getPackageManager().getInstallerPackageName(packageName);
	  String AmazonInstallerPrefix = "com.amazon";
	  return installerPackageName != null && installerPackageName.contains(AmazonInstallerPrefix);
  }

  /**
   * Shares a store link that matches the installing store, through the system chooser. Like
   * shareAppLink, it needs app_icon to be a bitmap resource.
   */
  private void shareAppLinkOnFaceBook() {

	  Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
	  shareIntent.setType("text/plain");        
	  Drawable iconDrawable = getResources().getDrawable(R.drawable.app_icon);
	  BitmapDrawable bitDrawable = ((BitmapDrawable) iconDrawable);
	  	
      if (atAmazonStroe()) {
    	  shareIntent.putExtra(Intent.EXTRA_TEXT, 
    		  "http://www.amazon.com/gp/mas/dl/android?p=brilliant.sari.full");
      } else {
    	  shareIntent.putExtra(Intent.EXTRA_TEXT, 
    		  "https://play.google.com/store/apps/details?id=brilliant.sari&feature=search_result#?t=W251bGwsMSwyLDEsImJyaWxsaWFudC5zYXJpIl0.");
        }
	  
	  shareIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitDrawable.getBitmap());             
	  startActivity(Intent.createChooser(shareIntent, "Share Kids Brain Buddy"));
  }
  
}
