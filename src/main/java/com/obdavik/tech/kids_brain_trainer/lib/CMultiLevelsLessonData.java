/*
 * Builds and drives the screens of a multi-level lesson: the scrollable levels page of question
 * icons, the feedback page after each question, the prizes popup, the balloon and rocket
 * celebrations, and the per-question countdown clock. An ILesson supplies the Activity context and
 * question icons, and receives navigation calls such as loadQuestion, loadLevelsPage, exit and
 * handleTimeOut. finishQuestion is the hub after each answer: it records stars with
 * CApplicationController, stops the timer, bumps the solved counter, then finishes the lesson or
 * shows a feedback page, a gift or the next question. Full-page ads go through AdsMediator, with
 * small listener classes that continue navigation when the ad opens or closes. The countdown runs
 * on a java.util.Timer thread and posts to m_handler, and it only advances while resumeLesson has
 * set m_applicationIsActive and pauseLesson has not cleared it.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FlurryLogger;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.gifts.StickersPage;
import com.obdavik.tech.gifts.StickersPageData;
import com.obdavik.tech.monetization.AdsMediator;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zensarix.lib.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IPageScrollListener so the CHorizontalPageScrollView built in loadLevelsPage can
 * report page changes back to this object; startScrollToPage below takes no action.
 */
public class CMultiLevelsLessonData implements IPageScrollListener
{

    // ================================== lesson data ==================================

    public DisplayService m_displayService;
    /**
     * Id allocator shared by the lesson's views; clearWindow resets it whenever a page's views are
     * torn down, so ids are only unique within one page build.
     */
    public CViewIdManager m_idManager = new CViewIdManager();

    /**
     * Singleton controller obtained with GetInstance; it holds all persistent progress (stars,
     * open and purchasable questions, next surprise index, finished lessons) plus the settings
     * read here (timer enabled, music, ads and pro version).
     */
    public CApplicationController m_configurationManager;

    private ILesson m_lesson;
    public CApplicationController.TLessonType m_lessonType;
    /**
     * Defaults to 4 in the constructor, and loadLevelsPage overwrites it with its levelsNumber;
     * isLastLevel, areAllQuetionsFinished and the right margin of the last grid all read it.
     */
    public int m_levelsNum;
    /**
     * Questions per level, 12 by default; areAllQuetionsFinished scans questions 1 to this value
     * and isQuestionNumberExceedingLevelQuestionsNumber compares against it.
     */
    public int m_levelQuestionsNum;
    public int m_freeLevelQuestionsNum;

    public CRandomService m_randomService;
    private Dialog m_helpDialog;
    /**
     * Set from loadLevelsPage's helpIsNeeded argument and cleared as soon as a free question icon
     * is tapped, at which point any showing help dialog is dismissed as well.
     */
    private boolean m_helpIsNeeded;
	/**
	 * Copied from isAdsVersion in the constructor; when false the ads mediator is told to disable
	 * ads before anything requests an ad.
	 */
	public boolean m_isAdsEngineActive;


    private AdView m_adMobView;

    public Date m_levelStartTime;
    /**
     * Set by startLevel; -1 after construction. The feedback page buttons, the gift dismiss
     * handlers and the ad listeners pair it with m_currentQuestionNumber to decide which question
     * or levels page to load.
     */
    public int m_currentLevel;
    /**
     * Reset to 0 by startLevel; the reload and next buttons load this question or the one after
     * it, and the gift dismiss handlers load the one after it.
     */
    public int m_currentQuestionNumber;

    /**
     * Cell size of the most recently built level grid; addLevelGrid overwrites both values for
     * every level it builds and then uses them for spacing and grid size.
     */
    private int m_iconWidth;
    private int m_iconHeight;

    public CTimeService m_timeServices;

    /**
     * Read by questionWasStartedAtLeastBefore; while it is null that check returns false.
     */
    public Date m_currentQuestionStartTime;

    public AdsMediator m_adsMediator;
    public static MemoryManagement m_memoryManagement = new MemoryManagement();
    public static CViewAnimationService m_animationService = new CViewAnimationService();
    /**
     * Horizontal row that holds one GridView per level inside the scroll view; recreated on each
     * loadLevelsPage and unbound by LevelsPageExitAdListener when leaving the levels page.
     */
    LinearLayout m_questionIconsLayout;

    /**
     * Grey prize images; slot i here pairs with s_prisesOn[i] and m_surprises[i], so the three
     * arrays must keep the same order and length. With 16 entries and 4 per line the board has 4
     * lines.
     */
    private static Integer[] s_prisesOff =  new Integer[] 
			 { 
			  R.drawable.gift1,
			  R.drawable.gift2,
			  R.drawable.gift3,
			  R.drawable.gift4,
			  R.drawable.gift5,
			  R.drawable.gift6,
			  R.drawable.gift7,
			  R.drawable.gift8,
			  R.drawable.gift9,
			  R.drawable.gift10,
			  R.drawable.gift11,
			  R.drawable.gift12,
			  R.drawable.gift13,
			  R.drawable.gift14,
			  R.drawable.gift15,
			  R.drawable.gift16,
			 } ;
    private static int s_prisesPerLine = 4;
    private static Integer[] s_prisesOn =  new Integer[] 
			 { 
			  R.drawable.gift1_color,
			  R.drawable.gift2_color,
			  R.drawable.gift3_color,
			  R.drawable.gift4_color,
			  R.drawable.gift5_color,
			  R.drawable.gift6_color,
			  R.drawable.gift7_color,
			  R.drawable.gift8_color,
			  R.drawable.gift9_color,
			  R.drawable.gift10_color,
			  R.drawable.gift11_color,
			  R.drawable.gift12_color,
			  R.drawable.gift13_color,
			  R.drawable.gift14_color,
			  R.drawable.gift15_color,
			  R.drawable.gift16_color,
			 } ;
    /**
     * Prize count derived from the grey array (16); surprise indexes at or above it mean every
     * prize is already won.
     */
    private static int s_prisesNumber = s_prisesOff.length;
    /**
     * Seconds for a full turn of the countdown clock; the timer splits it into 12 steps, so the
     * default 30 gives one step every 2500 ms.
     */
    public int m_timeOut;
    public ImageView m_currentQuestionTimerImage;
    /**
     * The prize slot that the next surprise will fill; addPrises points it at the view whose index
     * equals the next surprise index, and popping the surprise balloon repaints it.
     */
    ImageView m_prisePlaceHolder = null;
    public FlurryLogger m_flurryLogger;
    public CExamAudioPlayer m_examAudioPlayer;


	/**
	 * Parallel arrays for showAppAdvertize: the image at index i is advertised together with the
	 * app id at the same index.
	 */
	private static Integer[] s_appAds = new Integer[0];
	private static String[] s_appIds = new String[0];
	
	
	/**
	 * Maps each balloon drawable to its matching top-layer image, used by surprise balloons so the
	 * gift appears between the balloon body and its top. The raw HashMap means values are cast
	 * back to Integer when read; every drawable in m_balloons has a key here.
	 */
	public static final HashMap m_balloonsUp = new HashMap();
	
	static
	{
		m_balloonsUp .put(R.drawable.bal1, R.drawable.bal1_up);
		m_balloonsUp .put(R.drawable.bal2, R.drawable.bal2_up);
		m_balloonsUp .put(R.drawable.bal3, R.drawable.bal3_up);
		m_balloonsUp .put(R.drawable.bal4, R.drawable.bal4_up);
		m_balloonsUp .put(R.drawable.bal5, R.drawable.bal5_up);
		m_balloonsUp .put(R.drawable.bal6, R.drawable.bal6_up);
		m_balloonsUp .put(R.drawable.bal7, R.drawable.bal7_up);
		m_balloonsUp .put(R.drawable.bal8, R.drawable.bal8_up);
		m_balloonsUp .put(R.drawable.bal9, R.drawable.bal9_up);
		m_balloonsUp .put(R.drawable.bal10, R.drawable.bal10_up);
		m_balloonsUp .put(R.drawable.bal11, R.drawable.bal11_up);
		m_balloonsUp .put(R.drawable.bal12, R.drawable.bal12_up);
		m_balloonsUp .put(R.drawable.bal13, R.drawable.bal13_up);
		m_balloonsUp .put(R.drawable.bal14, R.drawable.bal14_up);
		m_balloonsUp .put(R.drawable.bal15, R.drawable.bal15_up);
		m_balloonsUp .put(R.drawable.bal16, R.drawable.bal16_up);
		m_balloonsUp .put(R.drawable.bal17, R.drawable.bal17_up);
		 
	}
	
	
    /**
     * Creates the per-lesson services, sets defaults (4 levels, 12 questions, 30 second timeout),
     * configures ads from the version flag and the capping resource, and finally calls
     * startLevel(-1) so no level is current and the question number is 0.
     */
    public CMultiLevelsLessonData(ILesson lesson, CApplicationController.TLessonType lessonName)
    {
        Activity context = lesson.getContext();
        m_examAudioPlayer = new CExamAudioPlayer(context);
        m_configurationManager = CApplicationController.GetInstance(context);
        m_displayService = new DisplayService(context);
        m_lesson = lesson;
        m_currentQuestionNumber = 0;
        m_levelsNum = 4;
        m_levelQuestionsNum = 12;
        m_freeLevelQuestionsNum = 6;
        m_lessonType = lessonName;
        m_randomService = new CRandomService();
        m_timeOut = 30;
        m_isAdsEngineActive = m_configurationManager.isAdsVersion();
        m_flurryLogger = new FlurryLogger(context);
        
      	// The mediator is a shared instance, so disabling it here applies to every later ad call
      	// made through it.
      	m_adsMediator = AdsMediator.getInstance(context);
      	if (!m_isAdsEngineActive)
      	{
      		m_adsMediator.disableAds();
      	}
      	
      	// The capping interval is read as a float dimension resource; any positive value switches
      	// both ad decisions to the capped path, where the mediator alone decides, while 0 keeps
      	// the percentage and interval rules.
      	TypedValue val= new TypedValue();
      	context.getResources().getValue(R.dimen.full_page_frequency_capping_seconds, val, true);
      	m_hasFullPageAdsCapping = (val.getFloat() > 0);
        startLevel(-1);
    }


    private boolean m_hasFullPageAdsCapping;

    /**
     * Forwards to the mediator; forceNew false lets an already loaded full-page ad be kept.
     */
    private void requestNewInterstitial(boolean forceNew) {
    	m_adsMediator.requestNewFullPageAd(forceNew);
    }

    /**
     * Called at question start to preload a full-page ad without forcing a new one, so one can be
     * ready by the next navigation point.
     */
    public void startNewQuestion() {
    	requestNewInterstitial(false);
    }

    // ================================== levels page ==================================
 
    private class CLevelMatrix extends BaseAdapter
    {
        /**
         * One options object is reused for every icon decode; inScaled is set to false before each
         * decode so bitmaps keep their pixel size instead of being scaled for screen density.
         */
        private BitmapFactory.Options m_BMOptions = new BitmapFactory.Options();
        private int m_rows;
        private int m_columns;
        private ILesson m_lesson;
        private int m_level;
        private CApplicationController m_levelManager;
        private int m_cellWidth;
        private int m_cellHeight;
        private DisplayService m_displayService;
        private CViewAnimationService m_animationService;

 
        /**
         * Builds the adapter for one level's grid. As a side effect it replaces the outer object's
         * m_timeServices with a new CTimeService on every construction.
         */
        public CLevelMatrix(ILesson lesson, int level,  CApplicationController levelManager, int matrixRows,  int matrixColumns, int cellWidth, int cellHeight)
        {
            m_rows = matrixRows;
            m_columns = matrixColumns;
            m_lesson = lesson;
            m_level = level;
            m_levelManager = levelManager;
            m_cellWidth = cellWidth;
            m_cellHeight = cellHeight;
            m_displayService = new DisplayService(m_lesson.getContext());
            m_animationService = new CViewAnimationService();
            m_timeServices = new CTimeService();
        }

        /**
         * One cell per matrix position, e.g. 3 rows by 4 columns gives 12 cells, which map to
         * question numbers 1 to 12.
         */
        @Override
        public int getCount()
        {
            return m_rows * m_columns;
        }

        /**
         * Cells carry no data objects; getView builds each cell directly from its position.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Hands purchase handling to the caller: except in the memory lesson, the Activity result
         * is set to the purchase code, then the lesson exits. The cast requires the lesson to be
         * an Activity.
         */
        private void loadPurchasePopup()
        {
        	Intent intend = new Intent();
        	
        	if (m_lessonType != CApplicationController.TLessonType.MEMORY)
        		((Activity) m_lesson).setResult(CBrilliantSari.PURCHASE_RESULT_CODE, intend);
            m_lesson.exit();
        }


        /**
         * Builds one cell: a cell-sized frame whose background shows the star or lock state, an
         * inner layout, and a bottom-aligned square image button with the question icon. The click
         * listener decides between purchase and loading the question.
         */
        private View addQuestionIcon(Integer imageThumbId, final int questionNumber, boolean addLock, boolean isQuestionClosed)
        {

            Context context = m_lesson.getContext();

            FrameLayout frame = new FrameLayout(context);
            AbsListView.LayoutParams frameParams = new AbsListView.LayoutParams(m_cellWidth, m_cellHeight);
            frame.setLayoutParams(frameParams);

            RelativeLayout innerLayout = new RelativeLayout(context);
            innerLayout.setLayoutParams(new  FrameLayout.LayoutParams(m_cellWidth, m_cellHeight));

            // Padding is 1/20 of the cell width; e.g. a 152 px cell gets 7 px padding, a 138 px
            // square image and a 2 px bottom margin.
            int padding = m_cellWidth * 1 / 20;
            int imageimensions = m_cellWidth - padding * 2;

            m_BMOptions.inScaled = false;

            @SuppressWarnings("deprecation")
			ImageButton imageView = new ImageButton(context);
            // The id encodes level and question as level*100+question, e.g. level 2 question 7
            // becomes 207; onClick decodes it, which stays unambiguous while questions per level
            // stay below 100.
            imageView.setId(m_level * 100 + questionNumber);
            imageView.setBackgroundColor(0);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Integer thumbId  =  m_lesson.getQuestionIcon(m_level, questionNumber)  ;
            Bitmap bm1 = BitmapFactory.decodeResource(context.getResources(), thumbId, m_BMOptions );
            imageView.setImageBitmap(bm1);

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageimensions, imageimensions);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageParams.setMargins(padding, 0, padding, padding / 3);
            innerLayout.addView(imageView, imageParams);

            frame.addView(innerLayout);
            
            Integer backgroundThumbid =  getQuestionIconBackground(questionNumber);

    		Bitmap bm2 = BitmapFactory.decodeResource(context.getResources(), backgroundThumbid, m_BMOptions);
    		BitmapDrawable background2 = new BitmapDrawable(context.getResources(), bm2);
        	
    		// setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
    		// setBackgroundDrawable.
    		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN)
        		frame.setBackground(background2);
        	else
        		frame.setBackgroundDrawable(background2);

            final View onClickView = imageView; 
            final View iconView = frame; 

            onClickView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Decodes the id set above, e.g. 207 - 2*100 = 7.
                    int questionNumber = view.getId() - 	m_level * 100 ;
                    // Purchasable questions only beep and leave through loadPurchasePopup; they
                    // never load.
                    if (m_levelManager.isQuestionForPurchase(m_lessonType, m_level,questionNumber))
                    {
                    	m_examAudioPlayer.playBeep();
                        loadPurchasePopup();
                    }
                    else
                    {
                        // Help is turned off and its dialog closed before the question loads, so
                        // it does not stay over the new screen.
                        m_helpIsNeeded = false;
                        if (m_helpDialog != null && m_helpDialog.isShowing())
                        {
                            m_helpDialog.dismiss();
                        }
                        m_examAudioPlayer.playClickQuestionIcon();
                    	// The fade gives tap feedback, and the 200 ms delay below lets it play
                    	// before the question screen replaces the grid.
                    	CViewAnimationService.fade(view, 1.0f,  0.5f, 30, 6, 0);
                        Handler startHandler = new Handler();
                        startHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            	// When an ad is due, loading moves to
                            	// QuestionIconClickListener.onOpen so the question loads behind
                            	// the ad; otherwise it loads at once.
                            	if (!shallShowFullPageAd()) {
                            		m_lesson.loadQuestion(m_level, questionNumber) ;
                            	}
                            	else
                            	{
                            		m_adsMediator.loadFullPageAd(new QuestionIconClickListener(m_level, questionNumber));
                            	}
                            }
                        }, 200);
                    }
                }
            });


            return iconView;
        }
        
        /**
         * Locked questions get the lock background; others index the four star backgrounds with
         * stars % 4, e.g. 3 stars picks deff_3_stars and 5 would wrap to index 1, keeping the
         * index within 0..3.
         */
        private Integer getQuestionIconBackground(int questionNumber)
        {
        	Integer m_questionIconLockBackground2;
            if (m_configurationManager.isQuestionForPurchase(m_lessonType,  m_level, questionNumber))
            {
            	m_questionIconLockBackground2 = m_questionIconLockBackground;
            }
            else 
            {
            	int stars =  m_configurationManager.getQuestionStars(m_lessonType,  m_level,  questionNumber);
            	stars = stars % 4;
            	m_questionIconLockBackground2 = m_questionIconBackgrounds [stars] ;
            }
            
            return m_questionIconLockBackground2;
        }

        /**
         * Builds a new cell only when no view is passed for reuse; a passed view is returned
         * unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Adapter positions start at 0 while question numbers start at 1.
                int questionNumber = position + 1;
                boolean isQuestionLocked = m_levelManager.isQuestionForPurchase(m_lessonType,  m_level, questionNumber);
                // A question is closed when it is neither purchasable nor open yet.
                boolean isQuestionClosed = (!isQuestionLocked && !m_levelManager.isOpenQuestion(m_lessonType,  m_level, questionNumber) );
            	if (m_level == 4 && questionNumber == 1)
            	{
            		Log.i("", "m_lessonType = " + m_lessonType + "; level = " + m_level + "; questionNumber = " + questionNumber + "; isQuestionClosed = " + isQuestionClosed + "; islocked = " + isQuestionLocked + "; isOpen = " + m_levelManager.isOpenQuestion(m_lessonType,  m_level, questionNumber));
            	}
                Integer thumbId = m_lesson.getQuestionIcon(m_level, questionNumber)  ;
                View view  = addQuestionIcon(thumbId, questionNumber, isQuestionLocked, isQuestionClosed);
                convertView = view;
            }
            return convertView;
        }

    }


    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built this object; it turns timer-thread ticks into UI changes. The alarm sound starts
     * on the alarm image, and reaching timer0 again ends the question through handleTimeOut.
     */
    public Handler m_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Resource ids are compared with equals because both fields are Integer objects; e.g.
            // with a 30 second timeout the alarm starts when timer11 is shown.
            if (m_currentQuestionTimerImageResource.equals(m_timeToStartTimeOutAlarm))
            {
                Log.i("handleMessage: ", "start play timeOut alarm");
            	m_examAudioPlayer.playTimeOutAlarm();
            }
        	m_currentQuestionTimerImage.setBackgroundResource(m_currentQuestionTimerImageResource);
        	// The clock wraps from timer12 back to timer0, which is the timeout: with 30 s, ticks
        	// at 0, 2500, ... 27500 ms show timer1 to timer12 and the tick at 30000 ms shows
        	// timer0.
        	if (m_currentQuestionTimerImageResource == R.drawable.timer0)
        	{
                 m_lesson.handleTimeOut();
        	}
        }
    };

    /**
     * Sizes the prizes icon from the header: with a 1280 px display the header is 128 px and the
     * width is the smaller of 102 px and 128 minus the side margin. It sits at the right edge, or
     * centred in the memory lesson.
     */
    public void addPrisesButton(RelativeLayout layout)
    {
        int headerHeight = getHeaderHeight();
        int sideMargin = m_displayService.getRegularSideMargin() * 7 / 10;
        int width = Math.min(headerHeight * 8 / 10, headerHeight - sideMargin);
        int leftMargin = (m_lessonType != CApplicationController.TLessonType.MEMORY) ? m_displayService.getWidth() - width - sideMargin : (m_displayService.getWidth() - width) / 2;
        @SuppressWarnings("deprecation")
        ImageView image = ImageService.addImageWithWidthToLayout(R.drawable.awd_icn_2, width, layout, leftMargin, sideMargin, sideMargin, 0, -1, null);
        image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_examAudioPlayer.playClickExit();
                ShowPrizes();
            }
        });
    }

    /**
     * Only locked prizes react to taps: the slot flashes between its coloured and grey images,
     * three frames each at 600 ms (3.6 s), as a one-shot animation that ends on the last frame,
     * the image passed in as iconId.
     */
    private View.OnClickListener PriseClickListener(final int priseIndex, final Integer iconId,  final ImageView prise, final boolean isPriseLocked)
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isPriseLocked)
                {
                    m_examAudioPlayer.playClickExit();
                    Integer openIcon = s_prisesOn[priseIndex];
                    AnimationDrawable animation = new AnimationDrawable();
                    animation.setOneShot(true);
                    Resources res = m_lesson.getContext().getResources();
                    final int delay = 600;
                    animation.addFrame(res.getDrawable(openIcon), delay);
                    animation.addFrame(res.getDrawable(iconId), delay);
                    animation.addFrame(res.getDrawable(openIcon), delay);
                    animation.addFrame(res.getDrawable(iconId), delay);
                    animation.addFrame(res.getDrawable(openIcon), delay);
                    animation.addFrame(res.getDrawable(iconId), delay);
                    
                    prise.setImageDrawable(animation);
                    animation.start();
                    
                }
            }

        };
        return listener;
    }


    // ================================== prises popups ==================================

    private void ShowPrizes()
    {
        // Shows the prize board in a dialog: the section layout is the content view, and a
        // full-screen overlay holds a template at 90% of display width with the board inset inside
        // it. Tapping the overlay or outside closes it.
        Context context = m_lesson.getContext();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog's base content is the current section's layout; the overlay is added on top
        // with addContentView further down.
        Integer sectionLayoutId = getSectionLayoutId();
        dialog.setContentView(sectionLayoutId);


        RelativeLayout layout = new RelativeLayout(context);

        int displayWidth = m_displayService.getWidth();
        int displayHeight = m_displayService.getHeight();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(displayWidth, displayHeight);
        int width = displayWidth * 90 / 100;
        // Height keeps the template's aspect ratio unless that exceeds 90% of the display, e.g. a
        // 720 px display gives a 648 px wide template.
        int height = Math.min(CImageService.getScalledHeight(context, R.drawable.feedback_template_2, width), m_displayService.getHeight() * 90 / 100);

        RelativeLayout mainLayout = new RelativeLayout(context);
        mainLayout.setBackgroundResource(R.drawable.feedback_template_2);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(width, height);
        int mainLeftMargin = (displayWidth - width) / 2;
        // A small negative top margin, 1/50 of display height, lifts the template slightly above
        // the top.
        int mainTopMargin = -displayHeight/50;

        mainLayoutParams.setMargins(mainLeftMargin, mainTopMargin, 0, 0);

        layout.addView(mainLayout, mainLayoutParams);

        // =============================================


        LinearLayout prisesLayout = new LinearLayout(context);
        // The board is the template width minus 59 px of a 768 px design on each side, i.e.
        // 650/768 of it; e.g. 648 px becomes 548 px. Its top sits at 460/1280 of the template
        // height.
        int prisesWidth = width * (768 - 2 * 59) / 768;
        int prisesHeight = CImageService.getScalledHeight(context, R.drawable.feedback_example_2, prisesWidth);

        RelativeLayout.LayoutParams prisesParams = new RelativeLayout.LayoutParams(prisesWidth, prisesHeight);
        prisesLayout.setOrientation(LinearLayout.VERTICAL);
        int topMargin = height * 460 / 1280;
        int leftMargin = (width - prisesWidth) / 2;
        prisesParams.setMargins(leftMargin, topMargin, 0, 0);
        prisesLayout.setBackgroundResource(R.drawable.feedback_example_2);
        mainLayout.addView(prisesLayout, prisesParams);

        // Passing true attaches the flashing listener to locked prizes; the feedback page passes
        // false, so its board is display-only.
        addPrises(prisesLayout, prisesWidth, prisesHeight, true);
        
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.addContentView(layout, layoutParams);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        
        Animation flyin = AnimationUtils.loadAnimation(context, R.anim.flyin_from_top_with_overshoot);
        layout.startAnimation(flyin);
    }
    
    /**
     * Replaces the section's layout with the feedback page: a card, a prize board, and home,
     * reload and next buttons. Half a second after the fly-in starts it shows balloons or plays
     * applause. The layoutId must name a RelativeLayout in the current Activity.
     */
    public void loadFeedbackPage(Integer layoutId)
    {
        Context context = m_lesson.getContext();
        RelativeLayout layout = (RelativeLayout) m_lesson.getContext().findViewById(layoutId);
        layout.setBackgroundResource(R.drawable.play_bg);
        // clearWindow unbinds the previous page's drawables and resets view ids before new views
        // are added.
        clearWindow(layout);

        int displayWidth = m_displayService.getWidth();
        int displayHeight = m_displayService.getHeight();

        RelativeLayout feedbackLayout = new RelativeLayout(context);

        int feedbackWidth = displayWidth * 9 / 10;
        // Height follows the 768x1280 design ratio but is capped at 90% of display height, e.g.
        // 720x1280 gives a 648 px width and min(1080, 1152) = 1080 px height.
        int feedbackHeight = Math.min(feedbackWidth * 1280 / 768, displayHeight * 90 / 100);

        RelativeLayout.LayoutParams feedbackParams = new RelativeLayout.LayoutParams(feedbackWidth, feedbackHeight);
        feedbackParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        feedbackLayout.setBackgroundResource(R.drawable.feedback_template_2);
        layout.addView(feedbackLayout, feedbackParams);

        // =============================================

        int buttonsLayoutHeight = feedbackHeight * 200/1280;
        int topMargin = feedbackHeight * 400/1280 ;

        LinearLayout prisesLayout = new LinearLayout(context);
        int bg_feedback_example_template2Height = 600;
        int bg_feedback_example_template2Width = 650;
        prisesLayout.setOrientation(LinearLayout.VERTICAL);
        // The board width is the smaller of 550/768 of the display and the height left between the
        // top margin and the button bar, converted to width with the 600/650 ratio. E.g. 1080 -
        // 337 - 168 = 575 gives 530, against 515, so 515 wins.
        int prisesWidth =  Math.min(displayWidth * 550 / 768, (feedbackHeight - topMargin - buttonsLayoutHeight) * bg_feedback_example_template2Height/bg_feedback_example_template2Width);
        int prisesHeight = CImageService.getScalledHeight(context, R.drawable.feedback_example_2, prisesWidth);
        RelativeLayout.LayoutParams prisesParams = new RelativeLayout.LayoutParams(prisesWidth, prisesHeight);
        prisesParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        prisesParams.setMargins(0, topMargin, 0, 0);
        prisesLayout.setBackgroundResource(R.drawable.feedback_example_2);
        feedbackLayout.addView(prisesLayout, prisesParams);

        addPrises(prisesLayout, prisesWidth, prisesHeight, false);


        LinearLayout buttonsArea = new LinearLayout(context);
        RelativeLayout.LayoutParams buttonsLayoutParams = new RelativeLayout.LayoutParams(displayWidth, buttonsLayoutHeight);
        buttonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        feedbackLayout.addView(buttonsArea, buttonsLayoutParams);


        // Buttons are square at min(card width / 4, 80% of bar height), and the leftover width is
        // split into six gaps, two per button. E.g. 648 and 168 give 134 px buttons, 41 px side
        // margins and a 17 px top margin.
        int buttonDimensions = Math.min(feedbackWidth / 4 , buttonsLayoutHeight * 8/10);
        int buttonSideMargin= (feedbackWidth - buttonDimensions * 3) / 6;
        int buttonTopMargin= (buttonsLayoutHeight - buttonDimensions) / 2;
        ImageView exit = CImageService.addImageToLinearLayout(R.drawable.home, buttonDimensions, buttonDimensions, buttonSideMargin, buttonTopMargin, buttonSideMargin, 0, buttonsArea);
    	exit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	m_examAudioPlayer.playClickQuestionIcon();
            	// Home goes through a possible ad (60%); LoadLevelsPageAfterAdOpenListener loads
            	// the levels page when the ad opens.
            	LoadLevelsPageAfterAdOpenListener listener = new LoadLevelsPageAfterAdOpenListener();
            	showFullPageAdIfNeeded(listener, 60);
            }
        });
        
   
        ImageView reload = CImageService.addImageToLinearLayout(R.drawable.reply, buttonDimensions, buttonDimensions, buttonSideMargin, buttonTopMargin, buttonSideMargin, 0, buttonsArea);
    	reload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_examAudioPlayer.playClickQuestionIcon();
                // Reload replays the same question directly when no ad is due, possibly followed
                // by the share popup; otherwise the load is deferred to the ad's onOpen.
                boolean adShown = shallShowFullPageAd();
            	if (!adShown) {
                    m_lesson.loadQuestion(m_currentLevel, m_currentQuestionNumber  );
                    if (m_configurationManager.showSharePopUp())
                    {
                        ShareAppDialog share = new ShareAppDialog(m_lesson.getContext());
                        share.Show();
                    }
                }
                else
                {
                	showFullPageAdIfNeeded(new QuestionIconClickListener(m_currentLevel,
                    		m_currentQuestionNumber), 100);
                }
            }
        });
   
        ImageView next= CImageService.addImageToLinearLayout(R.drawable.fwd, buttonDimensions, buttonDimensions, buttonSideMargin, buttonTopMargin, buttonSideMargin, 0, buttonsArea);
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	m_examAudioPlayer.playClickQuestionIcon();
                boolean adShown = shallShowFullPageAd();
            	if (!adShown) {
                    // Same as reload but targets the next question number.
                    m_lesson.loadQuestion(m_currentLevel, m_currentQuestionNumber + 1 );
                    if (m_configurationManager.showSharePopUp())
                    {
                        ShareAppDialog share = new ShareAppDialog(m_lesson.getContext());
                        share.Show();
                    }
                }
                else
                {
                	showFullPageAdIfNeeded(new QuestionIconClickListener(m_currentLevel,
                    		m_currentQuestionNumber + 1), 100);
                }
            }
        });
      
        // === animations ===
        Animation flyinAnimation = AnimationUtils.loadAnimation(context, R.anim.flyin_from_top_with_overshoot);
        feedbackLayout.startAnimation(flyinAnimation);

        Handler loadHandler = new Handler();
        // Runs 500 ms after the fly-in starts. While m_numberOfQuestionsToShowGiftAfter is 1,
        // every count is a multiple, so balloons are shown (without loading a question afterwards)
        // instead of the applause.
        loadHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (needToShowBalloonGift())
                {
                	showBalloonsGift(false);
                }
                else
                {
                	m_examAudioPlayer.playFinishSectionApplause();
                }
            }
        }, 500);

    }

    /**
     * Gift count and prefix are passed to StickersPageData by loadStickersPage to configure the
     * stickers page.
     */
    private int getGiftsNumber()
    {
    	return 30;
    }
    
    private String getGiftPrefix()
    {
    	return "pre_sfx_";
    }
    
    /**
     * Places the stickers icon at the top right at top-menu button size and returns its left
     * margin, so callers can lay out other items to its left.
     */
    public int addStickersIcon(RelativeLayout layout, final OnActivityFinishListener activityFinishListener)
    {
        int sideMargin = getTopMenuButtonSideMargin();
        int width = getTopMenuButtonHeight();
        int leftMargin = m_displayService.getWidth() - width - sideMargin;
        @SuppressWarnings("deprecation")
		ImageView icon = ImageService.addImageWithWidthToLayout(R.drawable.stk_icn_4, width, layout, leftMargin, sideMargin / 2, 0, 0, -1, null);
        icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadStickersPage(true, activityFinishListener);
            }
        });
        return leftMargin;
    }
   
    /**
     * Logs whether the page was opened to view stickers or to receive one, then opens the stickers
     * page with the given finish listener.
     */
    public void loadStickersPage(final boolean isViewOnly, final OnActivityFinishListener activityFinishListener) {
    	if (isViewOnly)
    	{
    		m_flurryLogger.logEvent("gifts_icon", "view", "T");
    	}
    	else
    	{
    		m_flurryLogger.logEvent("gifts_icon", "received", "T");
    	}
        m_examAudioPlayer.playClickExit();
        StickersPageData data = new StickersPageData(R.drawable.bg22,
                                                        R.drawable.back,  getGiftPrefix(), getGiftsNumber(), true, isViewOnly );
        
        StickersPage stickers = new StickersPage(m_lesson.getContext(), data, activityFinishListener, null);
        stickers.Show();
    }

   

    /**
     * Prize size is the smaller of 85% of a column width and 85% of a line height. E.g. a 548x500
     * board with 4 columns and 4 lines gives min(116, 106) = 106 px.
     */
    private int getPriseDimensions(int priseslayoutWidth, int priseslayoutHeight)
    {
        int priseLines = s_prisesNumber / s_prisesPerLine;

        int priseWidth = priseslayoutWidth / s_prisesPerLine;
        priseWidth = priseWidth * 85 / 100;
        int priseHeight = priseslayoutHeight / priseLines;
        priseHeight = priseHeight * 85 / 100;

        int priseDimensions = Math.min(priseWidth, priseHeight);
        return priseDimensions;
    }

    private int getPriseLeftMargin(int priseslayoutWidth, int priseslayoutHeight)
    {
        int priseDimensions = getPriseDimensions(priseslayoutWidth, priseslayoutHeight);
        // Spreads the unused width into one gap more than the number of prizes, e.g. (548 - 4*106)
        // / 5 = 24 px.
        int priseLeftMargin = (priseslayoutWidth - s_prisesPerLine * priseDimensions) / (s_prisesPerLine + 1);
        return priseLeftMargin;
    }

    private int getPrisesLineTopMargin(int priseslayoutWidth, int priseslayoutHeight)
    {
        int priseDimensions = getPriseDimensions(priseslayoutWidth, priseslayoutHeight);
        int priseLines = s_prisesNumber / s_prisesPerLine;
        // Same split vertically, e.g. (500 - 4*106) / 5 = 15 px above each line.
        int prisesLineTopMargin = (priseslayoutHeight - priseDimensions * priseLines) / (priseLines + 1);
        return prisesLineTopMargin;
    }

    /**
     * Fills the board with 4 lines of 4 prizes, indexed 4*line + i. Slots below the next surprise
     * index show the coloured image, the rest grey, and the slot equal to that index becomes
     * m_prisePlaceHolder. Once the index reaches 16 every slot is coloured and none becomes the
     * placeholder.
     */
    private void addPrises(LinearLayout priseslayout, int priseslayoutWidth, int priseslayoutHeight, boolean addLockedPrizeClickListsner)
    {
        int priseLines = s_prisesNumber / s_prisesPerLine;
        int priseDimensions = getPriseDimensions(priseslayoutWidth, priseslayoutHeight);

        Integer iconId;

        // Stays 0 because vertical spacing comes from each line's top margin.
        int priseTopMargin = 0;

        Context context = m_lesson.getContext();
        int prisesLineTopMargin = getPrisesLineTopMargin(priseslayoutWidth, priseslayoutHeight);
        int priseLeftMargin = getPriseLeftMargin(priseslayoutWidth, priseslayoutHeight);

        int nextOpenSurpriseIndex = m_configurationManager.getNextSurpriseIndex(m_lessonType);
        for (int line = 0; line < priseLines; line++)
        {
            final LinearLayout linearLayout1 = new LinearLayout(context);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(priseslayoutWidth, priseDimensions);
            lineParams.setMargins(0, prisesLineTopMargin, 0, 0);
            priseslayout.addView(linearLayout1, lineParams);

            for (int i = 0; i < s_prisesPerLine; i++)
            {
            	int priseIndex = s_prisesPerLine * line + i ;
            	boolean isPriseLocked = priseIndex >= nextOpenSurpriseIndex;
                if (isPriseLocked)
                	iconId = s_prisesOff[priseIndex];
            	else
            		iconId = 	s_prisesOn[priseIndex];
            	
                // Each prize has the gap only on its left, so the final gap to the right is
                // whatever width remains.
                ImageView prise = CImageService.addImageToLinearLayout(iconId, priseDimensions, priseDimensions, priseLeftMargin, priseTopMargin, 0, 0, linearLayout1);
                if (addLockedPrizeClickListsner)
                	prise.setOnClickListener(PriseClickListener(priseIndex, iconId, prise, isPriseLocked));

                // if this is the current surprize view to show total sticker winning
                if (priseIndex == nextOpenSurpriseIndex)
                {
                	m_prisePlaceHolder = prise;
                }

            }
        }
    }

    // ================================== feedback functions ==================================

    Integer GetStarsFeedbackThumbId(int stars)
	{
		// 1 and 2 stars map to their images; any other value, including 0 or more than 3, shows
		// the three-star image.
		Integer thumbId;
		if (stars == 1)
			thumbId = R.drawable.one_star;
		else if (stars == 2)
			thumbId = R.drawable.two_star;
		else
			thumbId = R.drawable.three_star;

		return thumbId;
	}
	 
    /**
     * position[0] and position[1] are used as left and top margins in the layout. The star then
     * rises by its own width while fading to nothing over 1200 ms.
     */
    public void AddStarsFeedback(int[] position,  int width, int currentQuestionStars, RelativeLayout layout)
    {
    	int posX = position[0] ;
    	int posY = position[1] ;
    	
       	Log.i("", "add stars to view at: posX = " + posX + "; posY = " + posY); 

    	Integer thumbId = GetStarsFeedbackThumbId(currentQuestionStars);
        @SuppressWarnings("deprecation")
		ImageView star = CImageService.addImageWithWidthToLayout(thumbId, width, layout, posX, posY, 0, 0, -1, null);
        CViewAnimationService.move(star,  0, 0, 0, -width, 1200, null);
        CViewAnimationService.fade(star, 1f, 0f, 1200, 0, 0);

    }

	
	String levelIdNumberDiffecultyString(int level)
	{
		// Levels 1 and 2 get their own label; every other level number gets the third label.
		String result;
		if (level == 1) result = "Collection 1";
		else if (level == 2) result = "Collection 2";
		else result = "Collection 3";
		return result;
	}

    /**
     * Shows three stacked choices sized from display width; each sets complexity 1, 2 or 3 on the
     * lesson and closes the dialog. E.g. a 720 px display gives 36 px padding and 324 px wide
     * options.
     */
    private void loadComplexityPopUp()
    {
        final int displayWidth = m_displayService.getWidth();
        Context context = m_lesson.getContext();

        final Dialog dialog = new Dialog(context);
        int optionsPadding = displayWidth / 20;

        int levelSettingsWidth =(displayWidth * 4 / 10  )+ optionsPadding;
        int levelSettingsHeight = CImageService.getScalledHeight(context, R.drawable.easy, levelSettingsWidth);

        RelativeLayout layout = new RelativeLayout(context);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(levelSettingsWidth + optionsPadding, levelSettingsHeight * 3 + optionsPadding * 3 / 2);
        layout.setBackgroundColor(Color.BLACK);
        layout.setLayoutParams(layoutParams);


        RelativeLayout optionsLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams optionsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        optionsLayout.setPadding(optionsPadding / 2, optionsPadding / 2, optionsPadding / 2, optionsPadding / 2);
        final int selectedColor = Color.rgb(229, 229, 229);

        final ImageView easyButton = new ImageView(context);
        final ImageView mediumButton = new ImageView(context);
        final ImageView hardButton = new ImageView(context);

        // Fixed ids are needed because the medium and hard options are placed with BELOW rules
        // that refer to them.
        easyButton.setId(201);
        easyButton.setImageResource(R.drawable.easy);
        RelativeLayout.LayoutParams easyButtonLayout = new RelativeLayout.LayoutParams(levelSettingsWidth, levelSettingsHeight);
        optionsLayout.addView(easyButton, easyButtonLayout);
        easyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_examAudioPlayer.playClickExit();
                m_lesson.setComplexityLevel(1);
                dialog.dismiss();
                // The highlight colours update the option buttons after the choice, marking the
                // selected one grey and the others white.
                easyButton.setBackgroundColor(selectedColor);
                mediumButton.setBackgroundColor(Color.WHITE);
                hardButton.setBackgroundColor(Color.WHITE);
            }
        });

        mediumButton.setId(202);
        mediumButton.setImageResource(R.drawable.medium);
        RelativeLayout.LayoutParams mediumButtonLayout = new RelativeLayout.LayoutParams(levelSettingsWidth, levelSettingsHeight);
        mediumButtonLayout.setMargins(0, optionsPadding / 2, 0, optionsPadding / 2);
        mediumButtonLayout.addRule(RelativeLayout.BELOW, easyButton.getId());

        optionsLayout.addView(mediumButton, mediumButtonLayout);
        mediumButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_examAudioPlayer.playClickExit();
                m_lesson.setComplexityLevel(2);
                dialog.dismiss();

                easyButton.setBackgroundColor(Color.WHITE);
                mediumButton.setBackgroundColor(selectedColor);
                hardButton.setBackgroundColor(Color.WHITE);
            }
        });

        hardButton.setId(203);
        hardButton.setImageResource(R.drawable.hard);
        RelativeLayout.LayoutParams hardButtonLayout = new RelativeLayout.LayoutParams(levelSettingsWidth, levelSettingsHeight);
        hardButtonLayout.addRule(RelativeLayout.BELOW, mediumButton.getId());

        optionsLayout.addView(hardButton, hardButtonLayout);
        hardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_examAudioPlayer.playClickExit();
                m_lesson.setComplexityLevel(3);
                dialog.dismiss();
                easyButton.setBackgroundColor(Color.WHITE);
                mediumButton.setBackgroundColor(Color.WHITE);
                hardButton.setBackgroundColor(selectedColor);
            }
        });


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(optionsLayout, optionsLayoutParams);
        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                dialog.dismiss();
                return true;
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        // Dims the screen behind the dialog to 60%.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.6f;

        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }

    /**
     * Rebuilds the levels page when levelsNumber is positive, and does nothing otherwise. It adds
     * a header with a back arrow and optional prizes and complexity buttons, then a horizontal
     * paging scroll view with one grid per level, then a footer. Finally it scrolls to
     * levelToPutOnFocus.
     */
    public void loadLevelsPage(final RelativeLayout layout, Integer backgroundThumbId, int levelsNumber, int levelsMatrixRows, int levelsMatrixColumns, int levelToPutOnFocus, boolean helpIsNeeded, boolean addComplexityConfiguration, boolean addAwards)
    {
        if (levelsNumber > 0)
        {
            m_helpIsNeeded = helpIsNeeded;
            // Overwrites the level count used by isLastLevel, areAllQuetionsFinished and
            // addLevelGrid's last-level margin.
            m_levelsNum = levelsNumber;
            // ======== prepare window ========
            MemoryManagement.clearView(layout);
            layout.setBackgroundResource(backgroundThumbId);
            
            final Context context = m_lesson.getContext();
            // ======== sizes ========

            int displayWidth = m_displayService.getWidth();
            int displayHeight = m_displayService.getHeight();

            int wideSideMargin = m_displayService.getRegularSideMargin();

            // E.g. 720x1280 with a 20 px side margin gives a 640 px matrix width; the height
            // subtracts the 128 px header and 64 px footer, giving 1088 px.
            int matrixWidth = displayWidth - wideSideMargin * 4;
            int footerHeight = displayHeight * 5 / 100;
            int matrixTopMargin = 0;
            int matrixBottomMargin = 0;

            final int backArrowLineHeight = getHeaderHeight();
            int matrixHeight = displayHeight - backArrowLineHeight - footerHeight - matrixTopMargin - matrixBottomMargin;
            // ======== levels up-line layout - back arrow ========

           
            RelativeLayout backArrowLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams backArrowParams = new RelativeLayout.LayoutParams(backArrowLineHeight * 6/5, backArrowLineHeight);
            // The id lets the scroll view be placed BELOW the header row.
            backArrowLayout.setId(25);

            backArrowLayout.setPadding(wideSideMargin, wideSideMargin, wideSideMargin, 0);

            ImageView exitButton = new ImageView(context);
            // The arrow is 70% of the header height unless the side margin leaves less room.
            int exitWidth = Math.min(backArrowLineHeight * 7/10, backArrowLineHeight - wideSideMargin);
            int exitHeight = CImageService.getScalledHeight(context, R.drawable.back, exitWidth);
            RelativeLayout.LayoutParams exitButtonParams = new RelativeLayout.LayoutParams(exitWidth, exitHeight);

            
            if (addAwards)
                addPrisesButton(layout);
            

            exitButton.setImageResource(R.drawable.back);
            exitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            backArrowLayout.addView(exitButton, exitButtonParams);

            // The back arrow fades, then after 160 ms may show an ad (40%).
            // LevelsPageExitAdListener unbinds the page and exits the lesson in onClose, so
            // leaving waits for the ad to close.
            backArrowLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    m_examAudioPlayer.playClickExit();
                    CViewAnimationService.fade(view, 1.0f, 0.5f, 40, 4, 0);
                    Handler startHandler = new Handler();
                    startHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        	showFullPageAdIfNeeded(new LevelsPageExitAdListener(layout), 40);
                        	
                        }
                    }, 160);
                }
            });
            // ============

            if (addComplexityConfiguration)
            {
                RelativeLayout complexitySettingsLayout = new RelativeLayout(context);

                RelativeLayout.LayoutParams complexityParams = new RelativeLayout.LayoutParams(backArrowLineHeight, backArrowLineHeight);
                complexityParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                complexitySettingsLayout.setPadding(wideSideMargin, wideSideMargin, wideSideMargin, 0);
                ImageView complexityButton = new ImageView(context);
                complexityButton.setImageResource(R.drawable.levels);

                // Sized with exitHeight so the complexity button matches the back arrow's height.
                RelativeLayout.LayoutParams complexityButtonParams = new RelativeLayout.LayoutParams(exitHeight, exitHeight);
                complexitySettingsLayout.addView(complexityButton, complexityButtonParams);
                layout.addView(complexitySettingsLayout, complexityParams);

                complexityButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        m_examAudioPlayer.playClickExit();
                        loadComplexityPopUp();
                    }
                });
            }
            // ======== level layout ========

			int gridWidth = getGridWidth(matrixWidth, matrixHeight,  levelsMatrixColumns,  levelsMatrixRows);
			// Half the free width on each side of one grid; e.g. a 638 px grid on 720 px leaves 41
			// px.
			int regularDiff = (displayWidth - gridWidth ) / 2;
			
            
            // Page width is regularDiff/2 + gridWidth because addLevelGrid gives every grid after
            // the first a left margin of a quarter of the free width. E.g. 20 + 638 = 658 px is
            // the stride from one grid to the next.
            CHorizontalPageScrollView scrollView = new CHorizontalPageScrollView(context, this, m_levelsNum, regularDiff/2 + gridWidth);
            scrollView.setHorizontalScrollBarEnabled(false);

            RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollViewParams.addRule(RelativeLayout.BELOW, backArrowLayout.getId());

            // ======== levels layout ========

            RelativeLayout levelsLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams sectionIconsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollView.addView(levelsLayout, sectionIconsParams);
            m_questionIconsLayout = new LinearLayout(m_lesson.getContext());

            RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            m_questionIconsLayout.setId(26);

            // ======== levels grids ========

            for (int currLevel = 1; currLevel <= levelsNumber; currLevel++)
            {
                // Levels are numbered from 1; each call appends one grid to the horizontal row.
                addLevelGrid(currLevel, m_questionIconsLayout, levelsMatrixRows, levelsMatrixColumns, matrixWidth, matrixHeight);
            }


            // ---------- finishing input to different layouts ----------

           
            levelsLayout.addView(m_questionIconsLayout, gridParams);
            layout.addView(backArrowLayout, backArrowParams);
            layout.addView(scrollView, scrollViewParams);

            // === animations ===

            Animation flyinAnimation = AnimationUtils.loadAnimation(m_lesson.getContext(), R.anim.flyin_from_right);
            scrollView.startAnimation(flyinAnimation);

            // ===

            scrollView.scrollToPage(levelToPutOnFocus);

            // ===

            Handler loadHandler = new Handler();
            // Effectively final copy so the delayed runnable can read the margin.
            final int _wideSideMargin = wideSideMargin;
            loadHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    addClickAnimation(layout, _wideSideMargin * 2, backArrowLineHeight + _wideSideMargin * 3 /2);
                }
            }, 2000);

            // =====================

            RelativeLayout footer = new RelativeLayout(context);
            RelativeLayout.LayoutParams footerParams  = new RelativeLayout.LayoutParams(displayWidth, footerHeight);
            footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addView(footer, footerParams);

            boolean noAdsStickerNeeded = false;

            if (noAdsStickerNeeded)
            {
                int width = 170 * displayWidth / 768;
                width = width * 4 / 10;
                ImageView noAdsSticker;
                if (addComplexityConfiguration)
                {
                    noAdsSticker = CImageService.addImageWithWidthToLayout(R.drawable.no_adds_stick, width, layout, 0, 0, 0, 0, RelativeLayout.CENTER_HORIZONTAL, null);
                }
                else
                {
                    noAdsSticker = CImageService.addImageWithWidthToLayout(R.drawable.no_adds_stick, width, layout, 0, 0, wideSideMargin, 0, RelativeLayout.ALIGN_PARENT_RIGHT, null);
                }
                noAdsSticker.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        m_examAudioPlayer.playSimpleClickSound();
                        FlurryAgent.logEvent("no_ads_sticker");
                        m_configurationManager.showAppAtMarket(context, KBTPRO);
                    }
                });
            }


            // =====================
        }
    }

    
    /**
     * Total grid width is the cells plus the gaps between them, e.g. 4*152 + 3*10 = 638 px.
     */
    int getGridWidth(int matrixWidth, int matrixHeight, int levelsMatrixColumns, int levelsMatrixRows)
    {
        int cellWidth = getCellWidth(matrixWidth, matrixHeight, levelsMatrixColumns, levelsMatrixRows);
        
        int  wSpacing=  getWidthSpacing(matrixWidth, matrixHeight, levelsMatrixColumns, levelsMatrixRows);
        
        return cellWidth * levelsMatrixColumns + (levelsMatrixColumns - 1) * wSpacing ;
     }


	int getWidthSpacing(int matrixWidth, int matrixHeight, int levelsMatrixColumns,
			int levelsMatrixRows) {
		// The gap is the smaller of one fifth of a cell and the leftover width shared between
		// column gaps, e.g. min(30, (640 - 608) / 3) = 10. At least two columns are required,
		// since the divisor is columns - 1.
		int cellWidth = getCellWidth(matrixWidth, matrixHeight, levelsMatrixColumns, levelsMatrixRows);
        
    	return Math.min(cellWidth / 5, (matrixWidth - (cellWidth * levelsMatrixColumns)) / (levelsMatrixColumns - 1) );
	}

	// cell width limited by both matrix dimensions; cell height is 250/200 of its width
	int getCellWidth(int matrixWidth, int matrixHeight, int levelsMatrixColumns,
			int levelsMatrixRows) {
		// Width bound, e.g. 640*95/100/4 = 152 px.
		int  cellWidth =  matrixWidth * 95 / 100 / levelsMatrixColumns;
		// Height bound derived from the 250:200 cell ratio, e.g. 1088*95/100 = 1033, then
		// 1033*200/(3*250) = 275; min(152, 275) gives 152.
		int  cellWidth2 =  matrixHeight * 95 / 100 * 200 / (levelsMatrixRows * 250);
		
		cellWidth  = Math.min(cellWidth, cellWidth2);
		return cellWidth;
	}
    

    /**
     * Builds one level's GridView backed by a CLevelMatrix adapter and sizes it explicitly,
     * because a GridView inside a horizontal scroll view cannot wrap its own width. It then
     * centres it vertically in the matrix area and appends it to the row.
     */
    private GridView addLevelGrid(final int level, LinearLayout levelsLayout, int levelsMatrixRows, int levelsMatrixColumns, int matrixWidth, int matrixHeight)
    {
        Context context = m_lesson.getContext();

        int cellWidth = getCellWidth(matrixWidth, matrixHeight,  levelsMatrixColumns,  levelsMatrixRows);
        
        
        // Cells are 1.25 times taller than wide, e.g. 152 px wide gives 190 px tall.
        int cellHeight = (250 * cellWidth) / 200;
        m_iconWidth = cellWidth;
        m_iconHeight = cellHeight;
        
        int  wSpacing=  getWidthSpacing( matrixWidth,  matrixHeight,  levelsMatrixColumns,  levelsMatrixRows);
        
        // Vertical gap works like the horizontal one, e.g. min(30, (1088 - 570) / 2) = 30; at
        // least two rows are required.
        int  hSpacing = Math.min(m_iconWidth / 5, (matrixHeight - (cellHeight * levelsMatrixRows)) / (levelsMatrixRows  - 1) ) ;
        
        CLevelMatrix questionsAdapter = new CLevelMatrix(m_lesson, level, m_configurationManager, levelsMatrixRows, levelsMatrixColumns, cellWidth, cellHeight);

        GridView levelGrid = new GridView(context);

        levelGrid.setPadding(0, 0, 0, 0);
        levelGrid.setNumColumns(levelsMatrixColumns);
      
        levelGrid.setHorizontalSpacing(wSpacing);
        levelGrid.setVerticalSpacing(hSpacing );
        levelGrid.setGravity(Gravity.LEFT);
        // A transparent selector keeps taps from drawing the default highlight over the icons.
        levelGrid.setSelector(new ColorDrawable(0));
        // Ids 21 and up per level keep grids distinct from the header (25) only while there are
        // fewer than 4 levels; ids are not looked up here.
        levelGrid.setId(level + 20);

        levelGrid.setBackgroundColor(Color.argb(0, 255, 255, 255));
        levelGrid.setAdapter(questionsAdapter);

        LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // E.g. 4*152 + 3*10 = 638 px wide and 3*190 + 2*30 = 630 px tall, centred with a top
        // margin of (1088 - 630) / 2 = 229.
        levelParams.width = m_iconWidth * levelsMatrixColumns + (levelsMatrixColumns - 1) * wSpacing;
        levelParams.height = m_iconHeight * levelsMatrixRows + (levelsMatrixRows - 1) * hSpacing;
        

        int horizontalSpaceDif = m_displayService.getWidth() - levelParams.width;


        // The first grid gets half the free width on the left so it is centred; later grids get a
        // quarter, and the last also gets half on the right. E.g. with 82 px free that is 41, 20
        // and 41 px.
        int lefMargin = (level == 1) ? horizontalSpaceDif / 2 : horizontalSpaceDif / 4;
        int rightMargin = (level == m_levelsNum) ? horizontalSpaceDif / 2 : 0;
        
        int topMargin= (matrixHeight - levelParams.height) /2;
        int bottomMargin= 0;
        levelParams.setMargins(lefMargin, topMargin , rightMargin, bottomMargin);

        Log.i("", "levelParams.width=" + matrixWidth + "; levelParams.height=" + levelParams.height +  "; widthSpacing=" + wSpacing+  "; heightSpacing=" + hSpacing+  "; m_iconWidth=" + m_iconWidth+  "; m_iconHeight=" + m_iconHeight); 
        levelsLayout.addView(levelGrid, levelParams);

        return levelGrid;
    }

    /**
     * Finds the index of the frame the view's AnimationDrawable background is currently showing by
     * comparing frame identity; returns -1 if none matches. The background must be an
     * AnimationDrawable or the cast fails.
     */
    private int getAnimationFrameNumber(View viewWithAnimation)
    {
        AnimationDrawable animation = (AnimationDrawable) viewWithAnimation.getBackground();
        Drawable currentFrame = animation.getCurrent();
        int frameNumber = -1;
        for (int i = 0; i < animation.getNumberOfFrames(); i++)
        {
            Drawable checkFrame = animation.getFrame(i);
            if (checkFrame == currentFrame)
            {
                frameNumber = i;
                break;
            }
        }
        return frameNumber;
    }

    /**
     * Only when the app is not the pro version, opens the full version's store page: the Amazon
     * store scheme when atAmazonStroe reports it, otherwise the market scheme. If no app can
     * handle that, it falls back to the store's web page.
     */
    public void onBuyFullVersion()
    {
        Log.i("CBrilliantSari", "Buy full-version button clicked.");
        Context context = m_lesson.getContext();
        if (!m_configurationManager.isProVersion())
        {
            if (m_configurationManager.atAmazonStroe())
            {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=brilliant.sari.full")));
            }
            else
            {
                try
                {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=brilliant.sari.full")));
                }
                catch (ActivityNotFoundException e)
                {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=brilliant.sari.full")));
                }
            }
        }
    }

    private Integer getSectionId()
    {
        // Maps the lesson type to its root layout id; types without a section, such as COMBINE,
        // get -1.
        if (m_lessonType == CApplicationController.TLessonType.DIFF)
            return R.id.diff_layout;
        else if (m_lessonType == CApplicationController.TLessonType.MATCH)
            return R.id.match_layout;
        else if (m_lessonType == CApplicationController.TLessonType.SHADOW)
            return R.id.shadow_layout;
        else if (m_lessonType == CApplicationController.TLessonType.MEMORY)
            return R.id.memory_layout;
        else
            return -1;
    }

    private Integer getSectionLayoutId()
    {
        // Same mapping to the layout resource used as the base content of every dialog here; -1
        // for other types, which showFinishLessonWindow checks before building its dialog.
        if (m_lessonType == CApplicationController.TLessonType.DIFF)
            return R.layout.difference_question;
        else if (m_lessonType == CApplicationController.TLessonType.MATCH)
            return R.layout.match;
        else if (m_lessonType == CApplicationController.TLessonType.SHADOW)
            return R.layout.shadow;
        else if (m_lessonType == CApplicationController.TLessonType.MEMORY)
            return R.layout.memory;
        else
            return -1;
    }

    private void addClickAnimation(RelativeLayout contentView, int leftPosition, int topPosition)
    {
        if (m_helpIsNeeded)
        {

        }
    }
 
    // ================================

    public void startLevel(int level)
    {
        // Clears the question counter and stamps the level start time; the constructor uses level
        // -1 for no level.
        m_currentQuestionNumber = 0;
        m_currentLevel = level;
        m_levelStartTime = new Date();
    }

    public int getCurrentLevel()
    {
        return m_currentLevel;
    }

    public int getCurrentQuestion()
    {
        return m_currentQuestionNumber;
    }

    public Date getCurrentLevelStartTime()
    {
        return m_levelStartTime;
    }

    // ========================== aid popup ==========================
    
    public Dialog loadPopup(Integer thumbId, int dialogWidth, int dialogHeight)
    {
    	// Builds a popup anchored at the bottom left without dimming, showing the image at the
    	// given size with 5 dp padding. It is shown only if the lesson is not finishing, but the
    	// dialog is returned either way so the caller can dismiss it.
    	Context context = m_lesson.getContext();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout layout = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);
        dialog.setCanceledOnTouchOutside(true);
        ImageView imageView = new ImageView(context);

        int imagePadding = m_displayService.dbToPixel(5);
        imageView.setBackgroundResource(thumbId);
        imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

        RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
        int margin = m_displayService.getWideSideMargin();
        vParams.setMargins(margin, 0, 0, margin);

        layout.addView(imageView, vParams);
        Integer sectionLayoutId = getSectionLayoutId(); 
        dialog.setContentView(sectionLayoutId);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.dimAmount = 0;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.addContentView(layout, layoutParams);
        if (!m_lesson.isFinishing())
        {
            dialog.show();
        }
        return dialog;
    }

    // ================================== banner ads helper functions ==================================
    
    public int getAdMobBannerHeight()
    {
        // Height in pixels of a smart banner on this device, so layouts can reserve room for it.
        return AdSize.SMART_BANNER.getHeightInPixels(m_lesson.getContext());
    }



    // ==================== exam functions ====================

    protected boolean questionWasStartedAtLeastBefore(int melliSeconds)
    {
    	// True only when a start time exists and at least the given milliseconds have passed, e.g.
    	// started at 10000, now 12500, 2000 ms required: 10500 >= 10000 gives true.
    	boolean wasStarted = false;
    	Date questionStartTime = getLastQuestionStartTime();
    	if (questionStartTime != null)
    	{
        	Date now = new Date();
        	if (now.getTime() - melliSeconds >= questionStartTime.getTime())
        		wasStarted = true;
    	}
    	return wasStarted;
    }

    public Date getLastQuestionStartTime()
    {
        return m_currentQuestionStartTime;
    }

	private String getSectionTypeName() {
		String typeName;
		// Name used in the Flurry event id, e.g. finished_lesson_diff; types not listed give
		// unkown.
		switch(m_lessonType)
		{
		case DIFF:
			typeName =  "diff";
			break;
		case SHADOW:
			typeName =  "shadow";
			break;
		case COMBINE:
			typeName =  "combine";
			break;
		case MEMORY:
			typeName =  "memory";
			break;
		case MATCH:
			typeName =  "match";
			break;
			default:
				typeName =  "unkown";
				break;
		}
		return typeName;
	}

    public void finishQuestion(int level, int questionNumber, int resultStars, OnActivityFinishListener activityFinishListener)
    {
    	// Skips the feedback page (sectionLayoutId -1 is unused when the flag is false) and passes
    	// the listener on to the stickers page.
    	finishQuestion(level, questionNumber, resultStars, false, -1, activityFinishListener);
    }
    
    public void finishQuestion(int level, int questionNumber, int resultStars, boolean loadFeedbackPage, Integer sectionLayoutId)
    {
    	// Passes no finish listener, so a sticker gift opened from here gets null.
    	finishQuestion(level, questionNumber, resultStars, loadFeedbackPage, sectionLayoutId, null);
    }
    
    /**
     * Records the result, stops the timer and counts the solve before choosing what comes next, so
     * the gift and ad interval checks see the updated count. The lesson-finished window appears
     * once, on the first call after every question is open, because isLessonFinished blocks
     * repeats.
     */
    public void finishQuestion(int level, int questionNumber, int resultStars, boolean loadFeedbackPage, Integer sectionLayoutId, OnActivityFinishListener activityFinishListener)
    {
        Log.i("finish question", "finished question m_lessonType = " + m_lessonType + "; level = " + level + "; questionNumber = " + questionNumber);

        m_configurationManager.finishQuestion(m_lessonType, level, questionNumber, resultStars);

        endTimer();
        
        m_numberOfSolvedQuestions++;
        
        if (areAllQuetionsFinished() && !m_configurationManager.isLessonFinished(m_lessonType))
        {
        	FlurryAgent.logEvent("finished_lesson_" + getSectionTypeName());
        	m_configurationManager.finishLesson(m_lessonType);
        	showFinishLessonWindow();
        }
        else
        {
        	// The feedback page handles the following step itself through its buttons; otherwise a
        	// gift or the next question follows.
        	if (loadFeedbackPage)
            	loadFeedbackPage(sectionLayoutId);
        	else
        	{
	        	TGiftType type = getQuestionFinishGiftType();
	        	if (type == TGiftType.STICKERS)
	        	{
	            	loadStickersPage(false, activityFinishListener);
	        	}
	        	else if (type == TGiftType.BALLOONS)
	        	{
	            	showBalloonsGift(true);
	        	}
	        	else if (type == TGiftType.ROCKETS)
	        	{
	            	showRocketsGift(true);
	        	}
	            else
	            {
	                // With no gift the next question loads directly; the sticker, balloon and
	                // rocket paths instead load it when their screens close.
	                m_lesson.loadQuestion(level, questionNumber + 1);
	            }
        	}
        }
    }

	private enum TGiftType
	{
		STICKERS,
		BALLOONS,
		ROCKETS,
		NO_GIFT
	}
	
	private TGiftType getQuestionFinishGiftType()
	{
		TGiftType type;
		// Gifts come only on multiples of the gift interval; then a draw from 1 to 100 picks the
		// type, e.g. 40 gives stickers, 41 balloons, 76 rockets.
		if (m_numberOfSolvedQuestions % m_numberOfQuestionsToShowGiftAfter == 0) {
	    	int rand = CRandomService.rand(1, 100);
	    	if (rand <= 40)
	    		type = TGiftType.STICKERS;
	    	else if (rand <= 75)
	    		type = TGiftType.BALLOONS;
	    	else
	    		type = TGiftType.ROCKETS;
		}
		else
			type = TGiftType.NO_GIFT;
		return type;
	}

	
    private boolean needToShowRocketGift()
    {
    	// Same interval rule as the balloon check, plus a draw of 25 or less out of 1 to 100.
    	boolean showRockets = CRandomService.rand(1, 100) <= 25;
	    return (m_numberOfSolvedQuestions % m_numberOfQuestionsToShowGiftAfter == 0 && showRockets);
    }

    private boolean needToShowBalloonGift()
    {
	    return (m_numberOfSolvedQuestions % m_numberOfQuestionsToShowGiftAfter == 0);
    }
    
    private boolean shallLoadObdavikAds()
    {
    	int percentage = 0; 
    	return CRandomService.rand(1, 100) <= percentage;
    }

    /**
     * Modulus for the gift checks; 1 means every solved question qualifies, and it must stay
     * positive or the modulus divides by zero.
     */
    public int m_numberOfQuestionsToShowGiftAfter = 1; 
    
    /**
     * Number of solved questions that must pass since the last closed ad before
     * shallShowFullPageAd asks the mediator again.
     */
    public int m_numberOfQuestionsToLoadAdAfter = 1; 
    /**
     * Updated by QuestionIconClickListener.onClose to the solved count at the time the ad closed.
     */
    private int m_numberOfSolvedQuestionsOnLastAdLoad = 0 ; 
    /**
     * With capping, the mediator is asked to load an ad every time and enforces the interval
     * itself; without it, the mediator shows one with the given percentage chance. Either way,
     * navigation continues in the listener's callbacks.
     */
    private void  showFullPageAdIfNeeded(FullPageAdListener listener, int showPercentage)
    {
    	if (m_hasFullPageAdsCapping)
    	{
    		m_adsMediator.loadFullPageAd(listener);
    	}
    	else
    	{
    		m_adsMediator.randomlyLoadFullPageAd(listener, showPercentage);
    	}
    }
    
    private boolean shallShowFullPageAd()
    {
    	// With capping, the answer is whether the mediator has an ad ready. Without it, an ad is
    	// due only after at least one solve and once the interval has passed, e.g. 3 solved, last
    	// ad at 1, interval 1 gives 2 >= 1, so the mediator is asked.
    	return m_hasFullPageAdsCapping ? 
    			m_adsMediator.hasFullPageAdToShow() : (m_numberOfSolvedQuestions != 0  &&
    			 m_numberOfSolvedQuestions - m_numberOfSolvedQuestionsOnLastAdLoad >=
 	    		 m_numberOfQuestionsToLoadAdAfter) ? m_adsMediator.hasFullPageAdToShow() :
    				 false;
     }
    
 
    public boolean isOpennedQuestion(int level, int questionNumber)
    {
        return m_configurationManager.isOpenQuestion(m_lessonType,  level,  questionNumber);
    }

    private boolean isLastLevel(int level)
    {
        // Compares against m_levelsNum, which loadLevelsPage may have changed.
        return level == m_levelsNum;
    }

    
    private Integer getFinishLessonBackgroundImage(int finishedLessonNumber)
    {
    	Integer backgroundId;
    	 // 0 and 1 finished lessons share the first image; 2 and 3 get their own, and any other
    	 // count, including negatives, gets the fourth.
    	 switch (finishedLessonNumber)
         {
       		case 0:
       		case 1:
       		{
       		    backgroundId = R.drawable.win1;
       		    break;
       		}
       		case 2:
       		{
       		    backgroundId = R.drawable.win2;
       		    break;
       		}
       		case 3:
       		{
       		    backgroundId = R.drawable.win3;
       		    break;
       		}
       		default:
       		{
       		    backgroundId = R.drawable.win4;
       		    break;
       		}
         }
    	 return backgroundId;
    }
    
    /**
     * Only for lessons with a section layout: plays applause and congrats after 1 s and shows a
     * full-screen win image chosen by the finished-lesson count. A touch dismisses and exits;
     * otherwise, after 5.5 s it closes and exits if the Activity is not finishing and the dialog
     * is still showing.
     */
    private void showFinishLessonWindow()
    {
      	 Integer sectionLayoutId = getSectionLayoutId();
     	 if (sectionLayoutId != -1)
     	 {
             Handler loadHandler = new Handler();
             loadHandler.postDelayed(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     m_examAudioPlayer.playFinishSectionApplause();
                     m_examAudioPlayer.playCongrats();
                 }
             }, 1000);

             int finishedLessonNumber = m_configurationManager.getFinishedLessonsNumber();
             Integer currentImageThumbId = getFinishLessonBackgroundImage(finishedLessonNumber);
     	         
             
             final Context context = m_lesson.getContext();
             final Dialog dialog = new Dialog(context);
             dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

             int width = m_displayService.getWidth();
             int height = m_displayService.getHeight();

             RelativeLayout layout = new RelativeLayout(context);
              	 
             ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);

             layout.setBackgroundResource(currentImageThumbId);
             // Base content is the section layout, with the win overlay added over it at full
             // display size.
             dialog.setContentView(sectionLayoutId);
             WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
             lp.dimAmount = 0.6f;
             dialog.getWindow().setAttributes(lp);

             dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
             dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
             dialog.addContentView(layout, layoutParams);

             layout.setOnTouchListener(new View.OnTouchListener()
             {
                 @Override
                 public boolean onTouch(View view, MotionEvent motionEvent)
                 {
                     dialog.dismiss();
                     m_lesson.exit();
                     
                     return true;
                 }
             });


             dialog.show();

            loadHandler.postDelayed(new Runnable() {
          	  @Override
          	  public void run() {
          	      if (!((Activity) context).isFinishing())
          	      {
          	          if (dialog.isShowing())
          	          {
          	              dialog.dismiss();
          	              m_lesson.exit();
          	          }
          	      }
          	  }}, 5500);
     	 }
    }

	public void playStartSection() {
		m_examAudioPlayer.playFirstQuestionStart();
	}

    public void finishLevel(int level)
    {
        // After a level the levels page focuses on the next level, or stays on the last one.
        if (!isLastLevel(level))
        {
            m_lesson.loadLevelsPage(level + 1, true);
        }
        else
        {
            m_lesson.loadLevelsPage( level, true);
        }
        
    }
    
    public boolean areAllQuetionsFinished()
    {
    	// The lesson counts as finished when every question 1..m_levelQuestionsNum of every level
    	// 1..m_levelsNum is open, e.g. 4*12 = 48 checks. The first closed one returns false at
    	// once.
    	for (int level =1; level <= m_levelsNum; level ++)
    	{
    		for (int i =1; i <= m_levelQuestionsNum; i ++)
    		{
                if (!m_configurationManager.isOpenQuestion(m_lessonType,  level,  i))
                {
                	return false;
                }
    		}
    	}
    	return true;
    }

    public boolean isQuestionNumberExceedingLevelQuestionsNumber(int level,  int questionNumber)
    {
        // The level is not consulted; e.g. question 13 exceeds 12 on any level.
        return questionNumber > m_levelQuestionsNum;
    }

	@Override
	public void startScrollToPage(int pageNumber) {
	}


    // ======================== timers ========================


    private Integer m_currentQuestionTimerImageResource;
    /**
     * Clock image on which the alarm starts; computed again by startTimer for each question.
     */
    private Integer m_timeToStartTimeOutAlarm;
    /**
     * Defaults to false; resumeLesson sets it and pauseLesson clears it. Timer ticks and gift
     * dialogs check it before doing anything.
     */
    public boolean m_applicationIsActive;
    private Timer m_currentQuestionTimer = null;


    private Integer getClockImageToStartTimeOutAlarm()
    {
        // Finds the clock step where 3 seconds remain. With 30 s, each image covers 2.5 s, so
        // ceil(27 / 2.5) = 11 gives timer11. With 60 s the result ceil(11.4) = 12 is clamped to
        // 11, since timer12 is the last step before the timeout.
        float timePerClockImage = m_timeOut / 12f;
        int clockImageToStartTimeOut = (int)Math.ceil((m_timeOut - 3.0) / timePerClockImage) ;
        if (clockImageToStartTimeOut == 12) clockImageToStartTimeOut = 11;
 
        String name = "timer" + clockImageToStartTimeOut ;
        
        Context context = m_lesson.getContext();
        // Looks the drawable up by name; getIdentifier returns 0 when no such drawable exists.
        Integer resId = context.getResources().getIdentifier (name,"drawable", context.getPackageName());
        return resId;
    }

    private Integer getNextTimerImageResource()
    {
        // Advances the clock one image, timer0 to timer1 up to timer12 to timer0; any value not in
        // the chain also yields timer0.
        return (m_currentQuestionTimerImageResource == R.drawable.timer0) ? R.drawable.timer1 :
        (m_currentQuestionTimerImageResource == R.drawable.timer1) ? R.drawable.timer2 :
           (m_currentQuestionTimerImageResource == R.drawable.timer2) ? R.drawable.timer3 :
                    (m_currentQuestionTimerImageResource == R.drawable.timer3) ? R.drawable.timer4 :
                            (m_currentQuestionTimerImageResource == R.drawable.timer4) ? R.drawable.timer5 :
                                    (m_currentQuestionTimerImageResource == R.drawable.timer5) ? R.drawable.timer6 :
                                            (m_currentQuestionTimerImageResource == R.drawable.timer6) ? R.drawable.timer7 :
                                                    (m_currentQuestionTimerImageResource == R.drawable.timer7) ? R.drawable.timer8 :
                                                            (m_currentQuestionTimerImageResource == R.drawable.timer8) ? R.drawable.timer9 :
                                                                    (m_currentQuestionTimerImageResource == R.drawable.timer9) ? R.drawable.timer10 :
                                                                            (m_currentQuestionTimerImageResource == R.drawable.timer10) ? R.drawable.timer11 :
                                                                                    (m_currentQuestionTimerImageResource == R.drawable.timer11) ? R.drawable.timer12 :
                                                                                            R.drawable.timer0;
    }


    /**
     * Runs only when the timer setting is on. endTimer first cancels any previous timer so only
     * one runs, then the clock restarts at timer0. Ticks begin immediately and repeat every
     * m_timeOut*1000/12 ms, e.g. 2500 ms for 30 s.
     */
    protected void startTimer()
    {
        if (m_configurationManager.isQuestionTimerEnabled())
        {
            endTimer();
            m_currentQuestionTimer =  new Timer();
            m_currentQuestionTimerImageResource = R.drawable.timer0;
            m_timeToStartTimeOutAlarm = getClockImageToStartTimeOutAlarm();
            m_currentQuestionTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the Timer thread. While the lesson is inactive the tick is skipped,
                    // so the clock holds its image but the schedule keeps running.
                    if (m_applicationIsActive)
                    {
                        m_currentQuestionTimerImageResource = getNextTimerImageResource();
                        // The UI is changed through m_handler because this code is not on the main
                        // thread.
                        m_handler.obtainMessage(1).sendToTarget();
                    }
                }
            }, 0, (m_timeOut * 1000) / 12);
        }
    }


    private boolean m_exitQuestionAfterAdShown = false;
    private boolean loadLevelsPageOnAdOpenned = false;
    /**
     * Cancels and drops the timer so a later startTimer can create a fresh one; it does nothing
     * when the timer setting is off.
     */
    public void endTimer()
    {
        if (m_configurationManager.isQuestionTimerEnabled())
        {
	        if (m_currentQuestionTimer != null)
	        {
	            m_currentQuestionTimer.cancel();
	            m_currentQuestionTimer.purge();
	            m_currentQuestionTimer = null;
	        }
        }
    }
    
    public void turnOnLessonMusic()
    {
    	if (m_configurationManager.isMusicOn())
    	{
    		m_configurationManager.turnMusicOn(false);
    	}
    }
 
    /**
     * resumeLesson and pauseLesson flip m_applicationIsActive, which gates timer ticks and gift
     * dialogs, and switch the music along with it.
     */
    public void resumeLesson()
    {
    	turnOnLessonMusic();
    	m_applicationIsActive = true;
    }
    
    public void pauseLesson()
    {
        m_configurationManager.pauseMusic();
        m_applicationIsActive = false;
    }

    /**
     * Releases the drawables under the given view and resets the id manager before a page is
     * rebuilt.
     */
    public void clearWindow(View layout)
    {
        MemoryManagement.unbindDrawables(layout);
        m_idManager.reset();
    }

    // ===========================================
    // ======================== AdsMediator listeners ========================
    
    private class LoadLevelsPageAfterAdOpenListener implements FullPageAdListener
    {

		/**
		 * Loads the levels page as soon as the ad opens, so it is already behind the ad when it
		 * closes.
		 */
		@Override
		public void onOpen() {
			
			m_lesson.loadLevelsPage(m_currentLevel, false);
	    	 
		}

		@Override
		public void onClose() {
	       
		}

	}
    
    private class ExitQuestionAfterAdOpenListener implements FullPageAdListener
    {

		@Override
		public void onOpen() {
			
		}

		@Override
		public void onClose() {
	       // Leaves the question only after the ad closes, so the exit happens when the user
	       // returns from the ad.
	       m_lesson.handleExitQuestion(m_currentLevel);
		}

	}
    
    private class LevelsPageExitAdListener implements FullPageAdListener
    {
    	
    	/**
    	 * Keeps the levels page layout so onClose can unbind it together with the question icons
    	 * before exiting the lesson.
    	 */
    	public LevelsPageExitAdListener(RelativeLayout layout)
    	{
    		m_levelsPageLayout = layout;
    	}

    	private RelativeLayout m_levelsPageLayout;
		@Override
		public void onOpen() {
		}

		@Override
		public void onClose() {
	        MemoryManagement.unbindDrawables(m_questionIconsLayout);
	        MemoryManagement.unbindDrawables(m_levelsPageLayout);
            m_lesson.exit();
		}

	}
    
    private class QuestionIconClickListener implements FullPageAdListener
    {

		@Override
		public void onOpen() {
			// Loads the chosen question 200 ms after the ad opens so it is ready behind the ad.
			Handler handler = new Handler();
	         handler.postDelayed(new Runnable()
	              {
	                  @Override
	                  public void run()
	                  {
	                	  m_lesson.loadQuestion(m_questionLevel, m_questionNumber);
	                  }
	              }, 200);
		}

		@Override
		public void onClose() {
			// Restarts the ad interval, e.g. an ad closing at 5 solved with interval 1 makes the
			// next one eligible at 6 solved.
			m_numberOfSolvedQuestionsOnLastAdLoad = m_numberOfSolvedQuestions;
		}

		public QuestionIconClickListener(int questionLevel, int questionNumber)
		{
			m_questionNumber = questionNumber;
			m_questionLevel = questionLevel;
		}
		
		private int m_questionNumber; 
		private int m_questionLevel; 
	}
 
    // ====================

    public Integer[] m_questionIconBackgrounds =  new Integer[] 
   			 { 
   					R.drawable.deff_0_stars,
   					R.drawable.deff_1_stars,
   					R.drawable.deff_2_stars,
   					R.drawable.deff_3_stars,
   			 	
   			 } ;
    
    /**
     * Cell background for purchasable questions, used by getQuestionIconBackground.
     */
    public Integer m_questionIconLockBackground = R.drawable.deff_locked;

	
    // ======================== UI common functions ========================
    
    private int getTopMenuHeight()
    {
        // Top menu is 10% of display height, e.g. 128 px on 1280 px; buttons take that minus the
        // regular side margin, e.g. 108 px with a 20 px margin.
        int displayHeight = m_displayService.getHeight();
        int height = displayHeight * 10 / 100;
        return height;
    }


    private int getTopMenuButtonHeight()
    {
        return getTopMenuHeight() - getTopMenuButtonSideMargin();
    }
    
    private int getTopMenuButtonSideMargin()
    {
        return m_displayService.getRegularSideMargin();
    }
    

    
    private int getHeaderHeight()
    {
        // Same 10% rule as the top menu; the levels page header, the prizes button and the
        // complexity button size from it.
        int displayHeight = m_displayService.getHeight();
        int height = displayHeight * 10 / 100;
        return height;
    }


    /**
     * Adds the back arrow at top-menu button height, with its width scaled from the image to keep
     * its aspect ratio, offset by the side margin from the top left.
     */
    private ImageView addHeaderBackImage(RelativeLayout header)
    {
        Context context = header.getContext();
        // ======== main menu arrow ========
        ImageView backButton = new ImageView(context);
        backButton.setImageResource(R.drawable.back);
        
        int sideMargin = m_displayService.getRegularSideMargin();

        int backHeight =  getTopMenuButtonHeight();
        int backWidth = ImageService.getScalledWidth(context, R.drawable.back, backHeight);
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(backWidth, backHeight);
        backButtonParams.setMargins(sideMargin, sideMargin, 0, 0);

        header.addView(backButton, backButtonParams);
        return backButton;
    }

    /**
     * Adds the question's back arrow. A tap fades it and, 120 ms later, may show an ad (50%); the
     * lesson's handleExitQuestion runs when the ad closes.
     */
    public void addExitQuestionButton(RelativeLayout exitLayout)
    {
        ImageView exitQuestion = addHeaderBackImage(exitLayout);

        Date now = new Date();
        // The tap time is compared with this creation time, so taps made before it are ignored.
        final long startQuestionTime = now.getTime();
        exitQuestion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Date now = new Date();
                if (now.getTime() >= startQuestionTime)
                {
                    m_examAudioPlayer.playClickExit();
                	
                	CViewAnimationService.fade(view, 1.0f,  0.5f, 30, 4, 0);
                    Handler startHandler = new Handler();
                    startHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        	 showFullPageAdIfNeeded(new ExitQuestionAfterAdOpenListener(), 50);
                        }
                    }, 120);
                }
            }
        });
    }

    
    /**
     * Position in the shuffled balloon order that carries the surprise; chosen anew by
     * showBalloonsGift and -1 before the first show.
     */
    private int m_surprizeBalloonIndex = -1;
	boolean isSprintballoon()
    {
       	// A draw below 15 out of 1 to 100 makes a faster balloon.
       	return CRandomService.rand(1, 100) < 15;
    }
    
	boolean isBalloonWithSurprise(int balloonIndex)
    {
       	// Only the chosen balloon carries a surprise, and only while prizes remain, i.e. the next
       	// surprise index is below 16.
       	boolean result = false;
       	if (m_surprizeBalloonIndex == balloonIndex)
       	{
           	int currentSurprizeNumber = m_configurationManager.getNextSurpriseIndex(m_lessonType);
           	if (currentSurprizeNumber < s_prisesNumber)
           		result = true;
       	}
       	return result;
    }
     
     Integer getSurprise()
     {
    	 // Picks the surprise image from up to three recent prizes, e.g. next index 5 picks from 3
    	 // to 5 and index 0 always picks 0. Only picking the newest one sets
    	 // m_needToMoveToNextSurprise, so only it advances progress when popped. Indexes of 16 or
    	 // more are clamped to 15.
    	 int currentSurprizeIndex = m_configurationManager.getNextSurpriseIndex(m_lessonType);
    	 if (currentSurprizeIndex >= s_prisesNumber)
    	     currentSurprizeIndex = s_prisesNumber - 1;
         int minSurpriseIndex = 0;
         int maxSurprizeIndex = currentSurprizeIndex;
         int selectedIndex = CRandomService.rand(Math.max(minSurpriseIndex, maxSurprizeIndex - 2), maxSurprizeIndex);
         this.m_needToMoveToNextSurprise = (currentSurprizeIndex == selectedIndex);
       
    	 return m_surprises[selectedIndex];
     }

	 
     private void showAppAdvertize()
     {

         int displayWidth = m_displayService.getWidth();

         final Context context = m_lesson.getContext();
         // Picks one entry at random and uses the same position in both parallel arrays; the ad
         // image is scaled to 700/768 of display width.
         int rand = CRandomService.rand(1, s_appAds.length);
         Integer appAdImage = s_appAds[rand - 1];
         final String appId = s_appIds[rand - 1];
         
         // ------ adHeight and ad icon position ------
         
         int width = displayWidth *  700 / 768;
         int height =  CImageService.getScalledHeight(context, appAdImage, width);

         // ------ ad layout ------

         final Dialog dialog = new Dialog(context);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setCanceledOnTouchOutside(true);
             dialog.setContentView(R.layout.main_menu);

         RelativeLayout adLayout = new RelativeLayout(context);
         ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);

         // ------ add purchase-ad ad image ------

         ImageView purchaseImageView = new ImageView(context);
         purchaseImageView.setBackgroundResource(appAdImage);
         RelativeLayout.LayoutParams purchaseParams = new RelativeLayout.LayoutParams(width, height);
         adLayout.addView(purchaseImageView , purchaseParams);

         // Tapping the image opens the app's store page and closes the dialog; tapping elsewhere
         // on the layout just closes it.
         purchaseImageView.setOnClickListener(new View.OnClickListener()
         {
             @Override
             public void onClick(View view)
             {
            
            	 m_configurationManager.showAppAtMarket(context, appId);            
            	 dialog.dismiss();
             }
         });

         // ------ adding the general ad layout to the dialog ------

         WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
         lp.dimAmount = 0.6f;
         dialog.getWindow().setAttributes(lp);

         dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

         dialog.addContentView(adLayout, layoutParams);


         adLayout.setOnTouchListener(new View.OnTouchListener()
         {
             @Override
             public boolean onTouch(View view, MotionEvent motionEvent)
             {
               
            	 dialog.dismiss();
                 return true;
             }
         });


         dialog.show();
     }

	
	Integer[] m_rocketSounds = new Integer[]{
		R.raw.rocket_2,
		R.raw.rocket_3
	};
	private Integer getRocketSound()
	{
	   	// The modulus keeps the index in range however many sounds there are; with two sounds,
	   	// even draws pick the first.
	   	return m_rocketSounds[CRandomService.rand(0, 1000) % m_rocketSounds.length];
	}
	
	/**
	 * Launch positions as percentages of display width, shuffled on each show so rockets leave in
	 * a different order; one rocket per entry.
	 */
	private Integer[] m_rocketLeftMarginFactor = new Integer[]
	{
		20,
		30,
		40,
		50,
		60,
		70,
		80
	};

	/**
	 * Hides the banner, starts applause at 300 ms and launches 7 rockets 700 ms apart, from 500 to
	 * 4700 ms. The dialog closes at 500 + 7*700 + 4000 = 9400 ms; with loadQuestionAfterballoons
	 * the next question then loads and the banner returns.
	 */
	public void showRocketsGift(boolean loadQuestionAfterballoons)
	{
		m_adsMediator.hideBanner();
		Handler loadHandler00 = new Handler();
        loadHandler00.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                m_examAudioPlayer.playFinishSectionApplause();
            }
        }, 300);
        
        // ======= context & sizes ========

        final Context context = m_lesson.getContext();
        
		final int displayWidth = m_displayService.getWidth();
		final int displayHeight = m_displayService.getHeight();

        

        // ======= dialogs & layouts ========

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final RelativeLayout layout = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(displayWidth, displayHeight);

		long timeToShow  = 500;
		int rand = CRandomService.rand(1, 100);
        // One draw chooses both the still image and the animation, so the pair always matches.
        final Integer rocketImage  = rand <=50 ? R.drawable.saro51_200000 : R.drawable.saro5_00000;
        final Integer rocketAnimationResource  = rand <=50 ? R.drawable.rocket2_animation : R.drawable.rocket_animation;
		m_randomService.shuffle(m_rocketLeftMarginFactor);
		
		// Rocket width is 150/768 of the display, e.g. 140 px on a 720 px display.
		final int rocketWidth = displayWidth * 150/768;
		for (int balIndex = 0; balIndex < m_rocketLeftMarginFactor.length; balIndex++)
		{
			// E.g. factor 50 on a 720 px display places the rocket 360 px from the left.
			final int leftMargin = m_rocketLeftMarginFactor[balIndex] * displayWidth / 100;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	        		final ImageView rocket = CImageService.addImageWithWidthToLayout(rocketImage, rocketWidth, layout, leftMargin, 0, 0, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, null);
	        		rocket.setBackgroundResource(rocketAnimationResource);
	        		AnimationDrawable anim = (AnimationDrawable) rocket.getBackground();    
	        		anim.start();

	        		// Each rocket climbs from half the display height below its bottom-aligned
	        		// spot to 110% above. The flight takes 80% to 100% of 6 s, e.g. a draw of 90
	        		// gives 5400 ms.
	        		int fromY = displayHeight * 5/10;
	        		final int toY = - displayHeight * 11 / 10;
	        		
	        		final long delay = 6000L * CRandomService.rand(80, 100) / 100L;
	                
	        		final ObjectAnimator move =  ObjectAnimator.ofFloat(rocket, "translationY", fromY, toY);
	        		move.setDuration(delay);

		        	final Date playTime = new Date();
		        	final AnimatorSet rocketMoveAnimation =  new AnimatorSet();
	        		rocketMoveAnimation.play(move);
	        		rocketMoveAnimation.start();
	        		
	        		
	        		rocket.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View view)
	                    {
	                    	// A tap stops the climb and restarts it from the rocket's current
	                    	// screen position at four times the speed. E.g. 5400 ms total with
	                    	// 1400 ms passed leaves 4000 ms, so the new flight lasts 1000 ms.
	                    	rocketMoveAnimation.cancel();
	                        m_examAudioPlayer.playRawAudioFile(getRocketSound());

	                        
			        		Date clickTime = new Date();
			                long passedTime = clickTime.getTime() - playTime.getTime() ;
			     
	                        long newDelay = (delay - passedTime) /4;
	                        int[] pos = new int[2];
	                        view.getLocationOnScreen(pos);
	                        // Converts the on-screen top into a translation from the
	                        // bottom-aligned position, so the new animation starts where the
	                        // rocket is drawn.
	                        int newFromY = -(displayHeight - pos[1] - view.getHeight());
	                        
			        		final ObjectAnimator move =  ObjectAnimator.ofFloat(view, "translationY", newFromY, toY);
			        		move.setDuration(newDelay);
	                        
		        			AnimatorSet newAnimation =  new AnimatorSet();
			        		newAnimation.play(move);
			        		newAnimation.start();
	                    }
	                });
	            }
            }
	        , timeToShow);
			timeToShow +=  (700);
		}
		
		timeToShow += 4000;
        

        // ======= dialogs & layouts ========

        dialog.setContentView(getSectionLayoutId());

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        lp.dimAmount = 0.1f;
        dialog.getWindow().setAttributes(lp);

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.addContentView(layout, layoutParams);
       
        // The dialog appears only while the Activity is alive and the lesson is active.
        if (!((Activity) context).isFinishing() && isActive())
        {
        	dialog.show();
        }
    	Handler loadHandler = new Handler();
        loadHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
          	  // Automatic close at the end of the show; it also clears the overlay's views.
          	  if (!((Activity) context).isFinishing() && dialog.isShowing() && isActive())
          	  {
                    dialog.dismiss();
                    MemoryManagement.clearView(layout);
          	  }
            }}, timeToShow);
        
        if (loadQuestionAfterballoons)
        {
        	// Runs on any dismissal, automatic or by the user: it clears the overlay, restores the
        	// banner and loads the question after the current one.
        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			    @Override
			    public void onDismiss(DialogInterface dialog) {
			    	
			        MemoryManagement.clearView(layout);
			        m_adsMediator.showBanner();
                    m_lesson.loadQuestion(m_currentLevel, m_currentQuestionNumber + 1) ;
			    }
			});
        }
		
	}

    /**
     * Static and shuffled in place by each show, so the order carries over between calls; 13
     * balloons per show.
     */
    private static Integer[] m_balloons =  new Integer[] 
			 { 
					R.drawable.bal1,
			  		R.drawable.bal2,
			  		R.drawable.bal3,
			  		R.drawable.bal4,
			  		R.drawable.bal5,
			  		R.drawable.bal6,
			  		R.drawable.bal9, 
			  		R.drawable.bal10, 
			  		R.drawable.bal11, 
			  		R.drawable.bal13, 
			   		R.drawable.bal15, 
			  		R.drawable.bal16, 
			  		R.drawable.bal17, 
			  		
			 } ;
    /**
     * Coloured prize images in the same order as s_prisesOn; getSurprise and the pop handler index
     * them with the surprise index.
     */
    Integer[] m_surprises =  new Integer[] 
   			 { 
   					R.drawable.gift1_color, 
   					R.drawable.gift2_color, 
   					R.drawable.gift3_color, 
   					R.drawable.gift4_color, 
   					R.drawable.gift5_color, 
   					R.drawable.gift6_color, 
   					R.drawable.gift7_color, 
   					R.drawable.gift8_color, 
   					R.drawable.gift9_color, 
   					R.drawable.gift10_color, 
   					R.drawable.gift11_color, 
   					R.drawable.gift12_color, 
   					R.drawable.gift13_color, 
   					R.drawable.gift14_color, 
   			  		R.drawable.gift15_color, 
   			  		R.drawable.gift16_color, 
   			 } ;
 
	/**
	 * Set by getSurprise when the newest prize was drawn; the pop handler advances progress only
	 * when it is set.
	 */
	boolean m_needToMoveToNextSurprise = false;
	/**
	 * Hides the banner and releases 13 balloons from random horizontal spots, each scaling up
	 * while it rises. One chosen position may carry a surprise gift; popping it can unlock the
	 * next prize. The dialog closes 4 s after the last release, and with loadQuestionAfterballoons
	 * its dismissal restores the banner and loads the next question.
	 */
	public void showBalloonsGift(boolean loadQuestionAfterballoons)
	{
		m_adsMediator.hideBanner();
		Handler loadHandler00 = new Handler();
        loadHandler00.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                m_examAudioPlayer.playFinishSectionApplause();
            }
        }, 300);
        
        long balloonsDuration = 4000;

        // ======= context & sizes ========

        final Context context = m_lesson.getContext();
        
		final int displayWidth = m_displayService.getWidth();
		final int displayHeight = m_displayService.getHeight();

        // ======= dialogs & layouts ========

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final RelativeLayout layout = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(displayWidth, displayHeight);

		long timeToShow  = 300;
        // Per-balloon flag telling the delayed cleanup whether a pop already released that
        // balloon.
        final boolean[] balloonCleared = new boolean[m_balloons .length];
		// Chosen before the shuffle, so it names a position in the release order rather than a
		// particular drawable.
		m_surprizeBalloonIndex = CRandomService.rand(0, m_balloons.length - 1);
		// Only a surprise drawn for this gift may unlock the next prize.
		m_needToMoveToNextSurprise = false;
		m_randomService.shuffle(m_balloons);
		for (int balIndex = 0; balIndex < m_balloons.length; balIndex++)
		{
			// Balloon width is 10/35 of display width, e.g. 205 px on 720 px, so the left margin
			// is drawn between 0 and 515 px to keep it on screen.
			final int balWidth = displayWidth * 10/35;
			int maxWidth = (displayWidth - balWidth );
			final int leftMargin = CRandomService.rand(0, maxWidth );
			
			final Integer balThumbId = m_balloons[balIndex];
			// After the first balloon at 300 ms, each one follows 150, 300, 450 or 600 ms after
			// the previous.
			if (balIndex != 0)
				timeToShow += CRandomService.rand(1,  4) *150;
			
			final int balNumber = balIndex;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	final View balloonView ;
	            	// Checked when the balloon appears, so the surprise index is read at that
	            	// moment.
	            	if (isBalloonWithSurprise(balNumber))
	            	{
	            		// add balloon with gift
	            		balloonView = new RelativeLayout(context);
	            		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(balWidth, balWidth);
	                    params.setMargins(leftMargin, 0, 0, 0);
	            		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	                    layout.addView(balloonView, params );
	                    
	                    ((RelativeLayout) balloonView).setBackgroundResource(balThumbId);
	                    
	                    // getSurprise runs once per surprise balloon and sets
	                    // m_needToMoveToNextSurprise for this show.
	                    @SuppressWarnings("deprecation")
						final ImageView surpriseView = CImageService.addImageWithWidthToLayout(getSurprise(), 2*balWidth/3, (RelativeLayout) balloonView, 0, 0, 0, 0, RelativeLayout.CENTER_IN_PARENT, null);
	                   
	                    @SuppressWarnings("deprecation")
						final ImageView balloonTopView = CImageService.addImageWithWidthToLayout((Integer)m_balloonsUp.get(balThumbId), 
	                    		balWidth, 
	                    		(RelativeLayout) balloonView, 0, 0, 0, 0, RelativeLayout.CENTER_HORIZONTAL, null);

	            	}
	            	else
	            	{
	            		// add balloon
	            		@SuppressWarnings("deprecation")
						final ImageView balloonTopView = CImageService.addImageWithWidthToLayout(balThumbId, 
	                                    balWidth, 
	                                    layout, 
	                                    leftMargin, 
	                                    0, 
	                                    0, 
	                                    0, 
	                                    RelativeLayout.ALIGN_PARENT_BOTTOM, 
	                                    null);
	            		// Plain balloons are a single image, and that image view is both animated
	            		// and tapped.
	            		balloonView = balloonTopView;
	            	}
	            	balloonCleared[balNumber] = false;
	            	
	            	for (int i = balNumber - 1; i >=0 ; i--)
	            	{
	            	}
	        		int fromY = displayHeight * 2/10;
	        		final int toY = - displayHeight * 11 / 10;
	        		
	        		// Sprint balloons scale up in 100 ms instead of 200 ms and fly for 60% to 80%
	        		// of the normal time.
	        		boolean sprintballoon = isSprintballoon();
	        		
	        		final ObjectAnimator scaleUp =  ObjectAnimator.ofPropertyValuesHolder(
	        				balloonView,
	        				PropertyValuesHolder.ofFloat("scaleX", 0.1f, 1f),
	        				PropertyValuesHolder.ofFloat("scaleY", 0.1f, 1f));
	        		scaleUp.setDuration(sprintballoon?100 :200);
	        		
	        		// E.g. a draw of 90 gives 5400 ms; for a sprint balloon a draw of 7 then
	        		// shortens it to 3780 ms.
	        		long delay = 6000L * CRandomService.rand(80, 100) / 100L;
	        		if (sprintballoon)
	        			delay = delay * CRandomService.rand(6, 8)/10;
	                
	        		final ObjectAnimator move =  ObjectAnimator.ofFloat(balloonView, "translationY", fromY, toY);
	        		move.setDuration(delay);

	        		final AnimatorSet balloonAnimation =  new AnimatorSet();
	        		// Rising and scaling run together as one set, so a pop cancels both.
	        		balloonAnimation.play(move).with(scaleUp);
	        		balloonAnimation.start();
	        		
	        		balloonView.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View bal)
	                    {
	                    	m_examAudioPlayer.playRawAudioFile(R.raw.balloon_pop);
	                        bal.setVisibility(View.INVISIBLE);
	                        
	                        balloonAnimation.cancel();
	                        // Compares the position in release order with the chosen surprise
	                        // position.
	                        if (m_surprizeBalloonIndex == balNumber)
	                        {
	                            m_examAudioPlayer.playRawAudioFile(R.raw.success_playful_13);
	                            
	                            if (m_needToMoveToNextSurprise)
	                            {
		                            // The index is read before advancing, so it names the prize
		                            // just won; the log reports it counted from 1.
		                            int index = m_configurationManager.getNextSurpriseIndex(m_lessonType);

		                        	m_configurationManager.moveToNextSurprise(m_lessonType);
    	 	                        m_flurryLogger.logEvent("bal_surprise", "new_record",  Integer.toString(index + 1));

	                            // The placeholder is repainted only when it exists, i.e. a prize
	                            // board was built earlier by the prizes popup or the feedback
	                            // page.
	                            if (index < m_surprises.length)
	                            {
                            		if (m_prisePlaceHolder != null)
                            		{
		                                m_prisePlaceHolder.setBackgroundResource( m_surprises[index]);
		                                CViewAnimationService.fade(m_prisePlaceHolder, 1.0f, 0.5f, 500, 3, 0);
		                            }
		                        }
	                            }
	                        }
	                        
	                        // Marks the balloon so the delayed cleanup skips it, since it is
	                        // cleared right here.
	                        balloonCleared[balNumber] = true;
	                        
	                   		MemoryManagement.clearView(bal);
	                    }
	                });
	        		
	            	final View bal =balloonView;
	     	      Handler clearHandler = new Handler();
	     	      // Cleanup runs 100 ms after the planned flight end for balloons that were never
	     	      // popped.
	     	      clearHandler.postDelayed(new Runnable()
	              {
	                  @Override
	                  public void run()
	                  {
	 	                  if (!balloonCleared[balNumber])
	 	                  {
		               		MemoryManagement.clearView(bal);
	 	                  }
	                  }
	              }, 100 + delay);
	            }
            }
	        , timeToShow);
			
		}
		// The dialog stays up 4 s past the last scheduled release.
		timeToShow += balloonsDuration;

        

        // ======= dialogs & layouts ========

        dialog.setContentView(getSectionLayoutId());

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        lp.dimAmount = 0.1f;
        dialog.getWindow().setAttributes(lp);

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.addContentView(layout, layoutParams);
 
        // As with rockets, the dialog appears only while the Activity is alive and the lesson is
        // active.
        if (!((Activity) context).isFinishing() && isActive())
        {
        	
        	dialog.show();
        }
    	Handler loadHandler = new Handler();
        loadHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
          	  if (!((Activity) context).isFinishing() && dialog.isShowing() &&  isActive())
          	  {
              	  dialog.dismiss();
          	  }
            }}, timeToShow);
        
        if (loadQuestionAfterballoons)
        {
        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			    @Override
			    public void onDismiss(DialogInterface dialog) {
			    	
			    	m_adsMediator.showBanner();
			        m_lesson.loadQuestion(m_currentLevel, m_currentQuestionNumber + 1) ;
			    }
			});
        }
		
	}
	
	
    public boolean isActive()
	{
		return m_applicationIsActive;
	}

    /**
     * Counts finishQuestion calls on this object; the gift and ad interval checks read it.
     */
    private int m_numberOfSolvedQuestions = 0;
    
	/**
	 * Store id of the full version, passed to showAppAtMarket by the no-ads sticker handler.
	 */
	private final static String KBTPRO = "brilliant.sari.full";

	/**
	 * Adds the correct-answer tick animation; the one-argument overload centres it in the layout.
	 */
	public long addV(RelativeLayout layout, int verbInLayout, int leftMargin, int topMargin)
	{
		boolean isCorrectAnswer = true;
		return addVX(R.drawable.v_animation, layout, verbInLayout, leftMargin, topMargin, isCorrectAnswer);
	}

	public long addV(RelativeLayout layout)
	{
		return addV(layout, RelativeLayout.CENTER_IN_PARENT, 0, 0);
	}

	/**
	 * Tick and cross are square at 450/1280 of display height, e.g. 450 px on a 1280 px display.
	 */
	public int getXVWidth()
	{

        int displayHeight = m_displayService.getHeight();
		return displayHeight * 450/1280;
	}

	/**
	 * Adds the wrong-answer cross animation, placed like addV.
	 */
	public long addX(RelativeLayout layout, int verbInLayout, int leftMargin, int topMargin) {
		boolean isCorrectAnswer = false;
		return addVX(R.drawable.x_animation, layout, verbInLayout, leftMargin, topMargin, isCorrectAnswer);
	}

	public long addX(RelativeLayout layout) {
		return addX(layout, RelativeLayout.CENTER_IN_PARENT, 0, 0);
		
	}
	
	/**
	 * Adds a square view of getXVWidth size, with an optional layout rule (skipped when -1) and
	 * margins. After 500 ms it starts the frame animation with the matching sound, and at 2500 ms
	 * it hides and clears the view. The background must be an AnimationDrawable.
	 */
	public long addVX(Integer animResId, RelativeLayout layout, int verbInLayout, int leftMargin, int topMargin, final boolean isCorrectAnswer) {

		int width = getXVWidth();
		final ImageView animView = new ImageView(m_lesson.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        if (verbInLayout != -1)
        	params.addRule(verbInLayout);
   		params.setMargins(leftMargin, topMargin, 0, 0);
		layout.addView(animView, params);
		animView.setBackgroundResource(animResId );
		
		Handler handle = new Handler();
		handle.postDelayed(new Runnable()
        {
			@Override
            public void run()
            {

                AnimationDrawable anim = (AnimationDrawable) animView.getBackground();
                anim.start();
                if (isCorrectAnswer)
                	m_examAudioPlayer.playVSoundEffect();
                else
                	m_examAudioPlayer.playXSoundEffect();
                
            }
        }
        , 500);

		handle.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
            	animView.setVisibility(View.INVISIBLE);
            	MemoryManagement.clearView(animView);
           }
        }, 2500);
		
		// Returns 2700 ms, 200 ms after the view is cleared, so callers can wait until the effect
		// is over.
		return 2700;
	}
	
}
