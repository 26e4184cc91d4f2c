/*
 * Runs a portrait, full-screen matching game. For each question, a stack of shuffled picture cards
 * sits above a three-column grid of target pictures, and the player places the top card on its
 * partner by dragging it or by tapping a cell. onCreate links the drag controller and drag layer,
 * fills the per-question picture sets and the drag-to-drop id tables, then shows the levels page.
 * loadQuestion lays out the header, card stack, grid and optional banner, and m_data holds the
 * shared timer, sound and scoring state. finishQuestion reports a result after a delay, unless the
 * player has exited or a newer question has loaded meanwhile.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.ViewService;
import com.google.android.gms.ads.AdSize;
import com.zensarix.lib.R;

import java.util.Date;
import java.util.HashMap;

public class CMatchLesson extends Activity implements ILesson, View.OnTouchListener, View.OnLongClickListener, View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Holds one question's candidate card pictures and the icon that getQuestionIcon returns for
	 * it. The constructor replaces the field initializer's nine-slot array, so m_shapes can hold
	 * more than nine ids, and loadQuestion then picks nine of them at random.
	 */
	private class CMatchShapes
	{
		public CMatchShapes(Integer[] shapes, Integer icon)
		{
			m_shapes = shapes;
			m_icon = icon;			
		}
		public Integer[] m_shapes = new Integer[s_numberOfShapesInQuestion];
		public Integer m_icon;
	}
	
	
	/**
	 * Number of cards and grid cells per question. loadQuestion copies exactly this many ids out
	 * of a shuffled set, so each set in fillQuestions must hold at least nine ids or
	 * System.arraycopy throws. With three grid columns, nine cells fill a 3 x 3 grid.
	 */
	private static int s_numberOfShapesInQuestion = 9;
	
	private CMultiLevelsLessonData m_data;
	boolean m_playStartLevelSound = true;
	/**
	 * Maps a drag picture id to the grid picture it must be dropped on. matchDragDropIds fills it
	 * and onCreate hands it to the drag controller. Ids without an entry are their own target in
	 * getDropImage.
	 */
	private HashMap<Integer, Integer> m_imageIdToDropId;
	/**
	 * Reverse table, from grid picture to drag picture, read by getDragImage. When several drag
	 * pictures share one target, as the placeholder pairs do, each later put replaces the earlier
	 * one, so only the last registered drag id is kept.
	 */
	private HashMap<Integer, Integer> m_imageIdToDragId;
	/**
	 * Picture sets indexed [level - 1][question - 1], filled by fillQuestions. Only cells 0 to 11
	 * of the first two levels are assigned; any other cell stays null.
	 */
	private CMatchShapes[][] m_matchShapes;
	private CDragController m_dragController;
	private CDragLayer m_dragLayer;
	/**
	 * Set while a tap in the grid is being answered. startSelection refuses new taps until
	 * endSelection clears it, which after a wrong answer waits for the error sound to finish.
	 */
	private boolean m_clickIsStillHandled;
	/**
	 * Frame holding the current question's card stack. Its last child is the visible top card that
	 * onItemClick tries to place, and a frame with no children means there is nothing left to
	 * place.
	 */
	private FrameLayout m_currentQuestionDragLayout;
	/**
	 * Wrong attempts on the current question. loadQuestion resets it, addIncorrectTry raises it
	 * and getCurrentQuestionStars turns it into stars.
	 */
	int m_incorrectTries;
	/**
	 * Start time of the question on screen, or null after handleExitQuestion. The delayed runnable
	 * in finishQuestion compares against it to drop stale results.
	 */
	private Date m_currentQuestionStartTime;	
	/**
	 * Chooses between the spoken-name and plain variants of several pairs and sets. onCreate sets
	 * it before fillQuestions and matchDragDropIds, which both read it.
	 */
	private boolean m_languageSoundsExist = false;
	
	/**
	 * Builds the stack of draggable cards inside a white card frame, centred horizontally in
	 * container, and returns that frame. The ids are shuffled on a copy, so the caller's array
	 * keeps its order, and each card view uses its picture id as its view id. Every card gets the
	 * shared drag controller and this activity as its touch, click and long-click listener.
	 */
	private FrameLayout addDragImages(RelativeLayout container, Integer[] imagesToAdd, int imageWidth, int imageHeight)
	{
		Log.i("addDragImages", " imageWidth = " + imageWidth + ", imageHeight = " + imageHeight + ", imagesToAdd = " + imagesToAdd.length);
		
		Integer[] imagesToAddShuffled = imagesToAdd.clone();		
		m_data.m_randomService.shuffle(imagesToAddShuffled);
		
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setBackgroundResource(R.drawable.card_white_4);
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		int screenWidth = m_data.m_displayService.getWidth();
		int widthSpaceAfterAddingImage = screenWidth - imageWidth;
		// Equal left and right margins centre the frame; for a 1080-pixel screen and 340-pixel
		// cards each side gets (1080 - 340) / 2 = 370.
		layoutParams1.setMargins(widthSpaceAfterAddingImage/2, 0, widthSpaceAfterAddingImage/2, 0);
		
		// Padding is 5% of the card width with integer division, e.g. 340 * 5 / 100 = 17 pixels on
		// each side.
		int padding = (imageWidth * 5)/100;
		
		int imageCount = 0;
		// Walks the shuffled copy backwards, so the card added last, which ends up on top, is the
		// shuffled array's first entry.
		for (int i = imagesToAddShuffled.length -1 ; i >= 0; i--)
		{
			Integer imageId = imagesToAddShuffled[i];
			
			CDragableImageView imageView = new CDragableImageView(this);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setBackgroundResource(imageId);
			imageView.m_enableDrag = true;
			
			imageView.setId(imageId);
			
			// Only the card added last, at index length - 1, is opaque; the cards beneath start
			// fully transparent, so just one card is seen at a time.
			imageView.setAlpha(0.0f);
			if (imageCount == imagesToAddShuffled.length - 1)
				imageView.setAlpha(1.0f);
			
			imageView.setDragController(m_dragController);
			imageView.setOnTouchListener(this);
			imageView.setOnClickListener(this);
			imageView.setOnLongClickListener(this);
			
			int maxWidth = imageWidth - padding * 2;
			int maxHeight = imageHeight - padding * 2;			
		
			// Fits the picture inside the padded box: first the width CImageService reports at the
			// full inner height is tried, and if that exceeds the inner width, the height is taken
			// at the inner width instead. With a 306 x 306 box, a reported width of 612 is too
			// wide, so the width stays 306 and getScalledHeight supplies the height.
			int scaledWidth = CImageService.getScalledWidth(this, imageId, maxHeight);
			if (scaledWidth <= maxWidth)
			{	
				maxWidth = scaledWidth;
			}
			else
			{				
				maxHeight = CImageService.getScalledHeight(this, imageId, maxWidth);
			}
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(maxWidth, maxHeight);
			
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			layoutParams.gravity = Gravity.CENTER;
			
			// children are added with increasing index, so the last one added is drawn on top of the others
			frameLayout.addView(imageView, imageCount++, layoutParams);
		}
		
		// The frame joins container only after all cards are inside it.
		container.addView(frameLayout, layoutParams1);
		
		return frameLayout;		
	}
	
	//space available for the shapes
	int getInbetweenImagesOverallSpacing()
	{
		// Half the regular side margin; a margin of 40 gives 20, and loadQuestion halves it again
		// for the grid gaps.
		return m_data.m_displayService.getRegularSideMargin()/2;
	}
	
	//space available for the thin margin
	int getGridMargin()
	{
		// Same half side margin, used on each side of the grid and twice in getImageWidth.
		return m_data.m_displayService.getRegularSideMargin()/2;
	}
	
	/**
	 * Returns a square card size that fits both areas. It takes the smaller of a third of the
	 * width left after the spacing and two grid margins, and a quarter of the height below the
	 * header after the same deductions. On a 1080 x 1920 screen with side margin 40 and a
	 * 288-pixel header, the width gives (1080 - 20 - 40) / 3 = 340 and the height gives (1920 -
	 * 288 - 20 - 40) / 4 = 393, so the result is 340.
	 */
	int getImageWidth(int headerHeight)
	{
		int screenWidth = m_data.m_displayService.getWidth();
		int screenHeight = m_data.m_displayService.getHeight();
		int inbetweenImagesOverallSpacing = getInbetweenImagesOverallSpacing();
		int gridMargin = getGridMargin();
		int dragDropImageWidth = (screenWidth - inbetweenImagesOverallSpacing - (gridMargin * 2)) / 3;
		int dropImageWidth = (screenHeight - headerHeight - inbetweenImagesOverallSpacing - (gridMargin * 2))/4;
				
		return Math.min(dragDropImageWidth, dropImageWidth);
	}	
	
	// height reserved for the banner
	private int getFooterHeight()
	{
		// Zero when ads are off, so the footer row collapses to nothing.
		return (m_data.m_isAdsEngineActive?AdSize.SMART_BANNER.getHeightInPixels(this):0);
	}
	
	// top of the drag images
	private int getDragTopMargin()
	{
		// With ads on, the stack starts below a banner-height gap; with ads off, at 10% of screen
		// height, e.g. 192 pixels on a 1920-pixel screen. The stack row is placed only by this top
		// margin, not by a rule relative to the header.
		return (m_data.m_isAdsEngineActive?AdSize.SMART_BANNER.getHeightInPixels(this):
											(m_data.m_displayService.getHeight()*10)/100);
	}
	
	/**
	 * Shows the requested question, or leaves when it cannot. A question held for purchase sends
	 * the player back to the levels page on its level. A question number past the level's count
	 * rolls over to question 1 of the next level, or finishes the level when there is no next one,
	 * and both exits end the timer first. Otherwise it records the level, question and start time,
	 * rebuilds the layout, picks nine cards and their targets, wires up the grid and drag layer,
	 * and starts the timer.
	 */
	public void loadQuestion(int level, int question)
	{
		m_data.startNewQuestion();
		
		CApplicationController.reportMemoryUsage("Match section; start load question");
		// Checked with the requested level and question, before the rollover below.
		if (m_data.m_configurationManager.isQuestionForPurchase(getType(),level,question))
		{
			m_data.endTimer();
			loadLevelsPage(level, false);
			return;
		}

		// Rollover example: with 12 questions per level and m_levelsNum of 2, level 1 question 13
		// becomes level 2 question 1, while level 2 question 13 ends with finishLevel(2).
		if (m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, question))
		{
			if (level + 1 <= m_data.m_levelsNum)
			{
				question = 1;
				level++;
			}
			else
			{
				m_data.endTimer();
				finishLevel(level);
				return;
			}
		}
		
		// The start sound plays only for level 1 question 1 and only while m_playStartLevelSound
		// is true; handleTimeOut clears that flag and nothing here sets it back.
		if (level == 1 && question == 1 && m_playStartLevelSound == true)
			m_data.playStartSection();
	
		m_data.m_currentQuestionStartTime = new Date();
		m_data.m_currentLevel = level;
		m_data.m_currentQuestionNumber = question;
		m_incorrectTries = 0;
		m_currentQuestionStartTime = new Date();
		
		RelativeLayout matchLayout = (RelativeLayout)findViewById(R.id.match_layout);
		RelativeLayout drawerLayout;
		// The match layout is rebuilt from a cleared window on every load.
		m_data.clearWindow(matchLayout);
		
		matchLayout.setBackgroundResource(R.drawable.bg22);
		
		int screenHeight = m_data.m_displayService.getHeight();
		// Row heights: the header gets 15% of the screen height, the card row gets the card size
		// or a fifth of the height below the header, whichever is larger, and the grid row takes
		// the rest. With 1920 pixels, a 288 header and 340 cards, the card row is max(340, 1632 /
		// 5 = 326) = 340, leaving 1920 - 288 - 340 = 1292 for the grid.
		int headerHeight = (screenHeight * 15)/100;
		int footerHeight = getFooterHeight();
		int imageWidth = getImageWidth(headerHeight);
		int dragLayoutHeight = Math.max(imageWidth, ((screenHeight - headerHeight) * 1)/5);
		int dropLayoutHeight = screenHeight - headerHeight - dragLayoutHeight;
		int sideMargin = m_data.m_displayService.getRegularSideMargin();
		RelativeLayout headerLayout = new RelativeLayout(this);
		// Fixed view ids 31 to 34 let the RelativeLayout rules refer to the rows: the grid row
		// sits below the card row (id 32) and the footer below the grid row (id 33).
		headerLayout.setId(31);
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		drawerLayout = new RelativeLayout(this);
		drawerLayout.setId(32);
		RelativeLayout.LayoutParams drawerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dragLayoutHeight);
		drawerLayoutParams.setMargins(0, getDragTopMargin(), 0, 0);
		RelativeLayout dropLayout = new RelativeLayout(this);
		dropLayout.setId(33);
		RelativeLayout.LayoutParams dropLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dropLayoutHeight);
		dropLayoutParams.addRule(RelativeLayout.BELOW, drawerLayout.getId());
		
		RelativeLayout footerLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams footerLayoutParams;
		footerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, footerHeight);
		footerLayoutParams.addRule(RelativeLayout.BELOW, dropLayout.getId());
		
		matchLayout.addView(headerLayout, headerLayoutParams);
		matchLayout.addView(drawerLayout, drawerLayoutParams);
		matchLayout.addView(dropLayout, dropLayoutParams);
		matchLayout.addView(footerLayout, footerLayoutParams);
		
		headerLayout.setPadding(sideMargin, sideMargin, sideMargin, 0);

		// Header icon size. The timer branch replaces both values with a square of min(70% of the
		// header, header - side margin), e.g. min(201, 248) = 201 for a 288 header and margin 40.
		int iconWidth = (headerHeight * 2)/3;
		int iconHeight = Math.min((iconWidth* 7)/10,
				iconWidth - sideMargin);
		// The exit button is added to the match layout itself, not to the header row.
		m_data.addExitQuestionButton(matchLayout);
		
		if (m_data.m_configurationManager.isQuestionTimerEnabled())
		{
			// The timer image is kept in m_data, where the shared lesson data can reach it, and is
			// pinned to the header's right edge.
			m_data.m_currentQuestionTimerImage = new ImageView(this);
			iconHeight = Math.min((headerHeight * 7)/10, headerHeight - sideMargin);
			iconWidth = iconHeight;
			
			m_data.m_currentQuestionTimerImage.setBackgroundResource(R.drawable.timer0);
			RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
			timerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			headerLayout.addView(m_data.m_currentQuestionTimerImage, timerParams);
		}
		
		// Shuffles a copy of the question's set and keeps its first nine ids, so a set longer than
		// nine, such as the 12 sports pictures, shows a different nine on each load while the
		// stored set keeps its order.
		Integer[] allDragImages = 	m_matchShapes[level -1][question - 1].m_shapes.clone();
		m_data.m_randomService.shuffle(allDragImages);
		Integer[] dragImages = new Integer[s_numberOfShapesInQuestion];		
		System.arraycopy(allDragImages, 0, dragImages, 0, dragImages.length);
		
		// Each grid cell shows the target of one chosen card, in dragImages' order, and an
		// unmapped id targets itself. addDragImages reshuffles the stack on its own, so the card
		// order differs from the grid order.
		Integer[] dropImages = new Integer[dragImages.length];
		for (int i = 0; i < dragImages.length; i++)		
			dropImages[i] = getDropImage(dragImages[i]);
		
		m_currentQuestionDragLayout = addDragImages(drawerLayout,
                dragImages,
                imageWidth,
                imageWidth);

		// The adapter gets the target pictures and the card size; the grid's own size below uses
		// the cell size the adapter reports back.
		CMatchQuestion matchQuestion = new CMatchQuestion(this, dropImages, imageWidth, imageWidth);
		
		// Grid gaps are a quarter of the side margin; with a margin of 40, innerSpace = 20 / 2 =
		// 10.
		int innerSpace = getInbetweenImagesOverallSpacing()/2;
		
		int gridSide = getGridMargin();
		
		GridView dropGridView = new GridView(this);
		
		
		dropGridView.setNumColumns(3);
		dropGridView.setGravity(Gravity.CENTER);
		dropGridView.setAdapter(matchQuestion);
		dropGridView.setHorizontalSpacing(innerSpace);
		dropGridView.setVerticalSpacing(innerSpace);
		
		RelativeLayout.LayoutParams dropGridLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// The grid is sized to exactly three cells plus two gaps each way, e.g. 3 * 340 + 2 * 10 =
		// 1040 pixels when the adapter reports 340, and it is centred in its row.
		dropGridLayoutParams.width = matchQuestion.getImageWidth() * 3 + innerSpace * 2;
		dropGridLayoutParams.height = matchQuestion.getImageHeight() * 3 + innerSpace * 2;
		dropGridLayoutParams.setMargins(gridSide, 0, gridSide, 0);
		dropGridLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A transparent selector keeps the grid from drawing its default highlight over tapped
		// cells.
		dropGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		dropGridView.setId(34);
		// Cell taps go to onItemClick, the tap alternative to dragging.
		dropGridView.setOnItemClickListener(this);
		
		// The drag layer is given this question's card stack, grid and numbers; these calls come
		// after both views exist.
		m_dragLayer.setDragLayout(m_currentQuestionDragLayout);
		m_dragLayer.setDropGridView(dropGridView);
		m_dragLayer.setCurrentQuestion(level, question);
				
		dropLayout.addView(dropGridView, dropGridLayoutParams);
		
		// A banner is requested only when ads are active, which matches the nonzero footer height
		// above.
		if (m_data.m_isAdsEngineActive)
		{
			Log.i("", "mk: yes banner ads");
			m_data.m_adsMediator.createBanner(matchLayout, true);
		}
		else			
		{
			Log.i("", "mk: no banner ads");
		}
		
		// The question timer starts only after the whole layout is built.
		m_data.startTimer();
		
		CApplicationController.reportMemoryUsage("Match section; end load question");
	}

	/**
	 * Returns the activity itself for the shared lesson code.
	 */
	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public void finishQuestion(final int level, final int questionNumber, int resultStars) {
		
		Integer audioId = m_data.m_examAudioPlayer.playCorrectAnswer();
		long sleepTime =	Math.max(1000L, m_data.m_examAudioPlayer.getRawFileLength(audioId));
		final Date finishTime = new Date();
		
		Handler handler = new Handler();
		final int finalResultStars = resultStars;
		handler.postDelayed(new Runnable() {
			public void run() {
		    	Date lastStartTime = CMatchLesson.this.getLastQuestionStartTime();
		    	if (lastStartTime != null && lastStartTime.before(finishTime))
		    	{
		    		CMatchLesson.this.m_data.finishQuestion(level, questionNumber, finalResultStars, true, R.id.match_layout);
		    	}
			}
		}, sleepTime);		
	}

	@Override
	public void finishLevel(int level) {
		// Level completion is handled entirely by the shared lesson data.
		m_data.finishLevel(level);
	}

	/**
	 * Read from the shared lesson data, where loadQuestion stores it.
	 */
	public int getCurrentLevel() {
		return m_data.m_currentLevel;
	}

	public Date getCurrentLevelStartTime() {
		return m_data.m_levelStartTime;
	}
	
	/**
	 * Starts a move-type drag of the view through the drag controller. The view must implement
	 * IDragSource or the cast throws ClassCastException. Returns true so that onTouch consumes the
	 * touch.
	 */
	private boolean startDrag(View viewToStartDrag)
	{			
		IDragSource dragSource = (IDragSource) viewToStartDrag;
		m_dragController.startDrag (viewToStartDrag, dragSource, dragSource, CDragController.DRAG_ACTION_MOVE);
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean result = false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) 
		{
			result = startDrag(view);
		}
		return result;
	}

	@Override
	public boolean onLongClick(View arg0) {		
		return false;
	}

	@Override
	public void onClick(View arg0) {	}

	@Override
	public CApplicationController.TLessonType getType() {
		// Set to MATCH when onCreate builds m_data.
		return m_data.m_lessonType;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		CApplicationController.reportMemoryUsage("Begin Match section create ");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.match);

        m_data = new CMultiLevelsLessonData(this, CApplicationController.TLessonType.MATCH);
        // Levels-page backgrounds indexed by star count, 0 to 3.
        m_data.m_questionIconBackgrounds = new Integer[] {R.drawable.match_0_stars, R.drawable.match_1_stars, R.drawable.match_2_stars, R.drawable.match_3_stars};
        m_data.m_questionIconLockBackground = R.drawable.match_locked;            
        m_data.m_timeOut = 90;
        
        m_dragController = new CDragController(this);
        m_dragLayer = (CDragLayer) findViewById(R.id.match_drag_layer);
        m_dragLayer.setLesson(this);
        m_dragLayer.setDragController(m_dragController);
        m_dragController.setDragListener(m_dragLayer);
        // onItemClick restores this background on a filled cell once a wrong-tap flash ends.
        m_dragController.setDropBackgroundImageId(R.drawable.card_red_4);
        
        m_data.m_numberOfQuestionsToLoadAdAfter = CRandomService.rand(1, 2);
        
        m_languageSoundsExist = true;
        
        fillQuestions();
        matchDragDropIds();
        
        m_dragController.setDropMap(m_imageIdToDropId);
        
		CApplicationController.reportMemoryUsage("Match section; before load levels page");
        loadLevelsPage(1, true);
        m_data.turnOnLessonMusic();
		CApplicationController.reportMemoryUsage("Match section; after load levels page");
    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Starts the logger session held by the shared lesson data; onStop ends it.
	    m_data.m_flurryLogger.startSession();
	}	
	
	@Override
    protected void onStop() {
		super.onStop();
		// Stop the Flurry session.
		m_data.m_flurryLogger.endSession();
	}

	@Override
    public void onResume() {
		// System UI is hidden on every resume and again whenever the window regains focus, since
		// the platform can show it in between.
		ViewService.hideSystemUI(this);
        super.onResume();
        m_data.resumeLesson();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus) {
	    	ViewService.hideSystemUI(this);
	    }
	}
	
	@Override
    public void onPause() {
		// The lesson is paused before the activity itself, and in onResume it is resumed after the
		// activity.
		m_data.pauseLesson();
		super.onPause();
    }
	
	/**
	 * Releases the lookup table, picture sets and match layout. m_data is cleared last because
	 * clearWindow is reached through it.
	 */
	public void onDistroy() {
		super.onDestroy();
		m_imageIdToDragId.clear();
		m_imageIdToDragId = null;
		m_matchShapes = null;
		m_data.clearWindow(findViewById(R.id.match_layout));
		m_data = null;
	}
	
	/**
	 * Records the pair in both directions: the drag id keys m_imageIdToDropId and the drop id keys
	 * m_imageIdToDragId. A repeated key replaces its earlier value.
	 */
	private void addDragDropPair(Integer dragId, Integer dropId)
	{
		m_imageIdToDropId.put(dragId, dropId);
		m_imageIdToDragId.put(dropId,dragId);
	}
	
	/**
	 * Same as addDragDropPair with the drop id first; the method names only tell the argument
	 * order.
	 */
	private void addDropDragPair(Integer dropId, Integer dragId)
	{
		addDragDropPair(dragId, dropId);	
	}
	
	/**
	 * The WithSound overloads all end in addDropDragPairWithSound with an Integer array. They wrap
	 * single ids into an array, swap to drop-first order and pass 300 when no delay is given, and
	 * the sounds are registered on the drag controller under the drag id.
	 */
	private void addDragDropPairWithSound(int dragId, int dropId, int soundId)
	{
		Integer[] sounds = {soundId};
		addDragDropPairWithSound(dragId, dropId, sounds);
	}
	
	private void addDropDragPairWithSound(int dropId, int dragId, int soundId)
	{
		Integer[] sounds = {soundId};
		addDropDragPairWithSound(dropId, dragId, sounds);
	}
	
	private void addDropDragPairWithSound(int dropId, int dragId, Integer[] soundsIds)
	{		
		addDragDropPairWithSound(dragId, dropId, soundsIds, (long)300);
	}

	private void addDragDropPairWithSound(int dragId, int dropId, Integer[] soundsIds)
	{
		addDragDropPairWithSound(dragId, dropId, soundsIds, (long)300);
	}
	
	private void addDragDropPairWithSound(int dragId, int dropId, Integer[] soundsIds, Long delayBeforeSound)
	{
		addDropDragPairWithSound(dropId, dragId, soundsIds, delayBeforeSound);
	}
	
	/**
	 * Registers the pair, then its sounds under the drag id. Two-sound lists keep their order,
	 * e.g. the spoken name before the animal sound.
	 */
	private void addDropDragPairWithSound(int dropId, int dragId, Integer[] soundsIds, Long delayBeforeSound)
	{
		addDropDragPair(dropId, dragId);
		m_dragController.setRawResource(dragId, soundsIds);
	}
	
	private void addDropDragPairWithSound(int dropId, int dragId, Integer soundId, Long delayBeforeSound)
	{
		Integer[] soundsIds = {soundId};
		addDropDragPairWithSound(dropId, dragId,soundsIds, delayBeforeSound);
	}

	private void addDropDragPairWithSound(int dropId, int dragId, Integer soundId1, Integer soundId2, Long delayBeforeSound)
	{
		Integer[] soundsIds = {soundId1, soundId2};
		addDropDragPairWithSound(dropId, dragId,soundsIds, delayBeforeSound);
	}

	/**
	 * Registers the pair and, under the drag id, the result picture the drag controller uses for
	 * that drop.
	 */
	private void addDropDragPairWithResult(int dropId, int dragId, int idDropResult)
	{
		addDropDragPair(dropId, dragId);
		m_dragController.setDropResultTumbId(dragId, idDropResult);
	}

	private void addDragDropPairWithResult(int dragId, int dropId, int idDropResult) 
	{
		addDragDropPair(dragId, dropId);
		m_dragController.setDropResultTumbId(dragId, idDropResult);	
	}
	
	/**
	 * Pair, result picture and sounds together, all keyed by the drag id.
	 */
	private void addDropDragPairWithResultAndSound(int dropId, int dragId, int idDropResult, Integer[] soundResourceId)
	{
		addDropDragPairWithResult(dropId, dragId, idDropResult);
		m_dragController.setRawResource(dragId, soundResourceId);
	}

	private void addDropDragPairWithResultAndSound(int dropId, int dragId, int idDropResult, int resourceId)
	{
		Integer[] resourceIds = new Integer[] {resourceId};
		addDropDragPairWithResultAndSound(dropId, dragId, idDropResult, resourceIds);
	}
	
	/**
	 * Rebuilds both lookup tables and registers the pairs behind fillQuestions' sets, with sounds
	 * and result pictures where given. Sound and result registrations go to m_dragController, so
	 * it must exist first. Some groups choose their variant from m_languageSoundsExist or from the
	 * language setting in m_data.
	 */
	public void matchDragDropIds()
	{
		m_imageIdToDropId = new HashMap<Integer, Integer>();
		m_imageIdToDragId = new HashMap<Integer, Integer>();
		
		//animal_404:
		addDropDragPairWithResultAndSound(R.drawable.nnm_1, R.drawable.nnm_2,R.drawable.nnm_3, R.raw.lion_sound);
		addDropDragPairWithResult(R.drawable.nnm_4, R.drawable.nnm_5,R.drawable.nnm_6);
		addDropDragPairWithResultAndSound(R.drawable.nnm_7, R.drawable.nnm_8, R.drawable.nnm_9,R.raw.cow_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_10, R.drawable.nnm_11,R.drawable.nnm_12,R.raw.alligator_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_13, R.drawable.nnm_14, R.drawable.nnm_15, R.raw.frog_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_16, R.drawable.nnm_17, R.drawable.nnm_18,R.raw.dog_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_19, R.drawable.nnm_20, R.drawable.nnm_21,R.raw.bear_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_22, R.drawable.nnm_23, R.drawable.nnm_24,R.raw.goat_sound);
		addDropDragPairWithResultAndSound(R.drawable.nnm_25, R.drawable.nnm_26, R.drawable.nnm_27,R.raw.rabbit_sound);		

		// black_and_white_203:
		addDragDropPair(R.drawable.bty_1, R.drawable.bty_2);
		addDragDropPair(R.drawable.bty_3, R.drawable.bty_4);
		addDragDropPair(R.drawable.bty_5, R.drawable.bty_6);
		addDragDropPair(R.drawable.bty_7, R.drawable.bty_8);
		addDragDropPair(R.drawable.bty_9, R.drawable.bty_10);
		addDragDropPair(R.drawable.bty_11, R.drawable.bty_12);
		addDragDropPair(R.drawable.bty_13, R.drawable.bty_14);
		addDragDropPair(R.drawable.bty_15, R.drawable.bty_16);
		addDragDropPair(R.drawable.bty_17, R.drawable.bty_18);

		// rose_coloring_202:
		addDropDragPair(R.drawable.rs_1, R.drawable.rs_2);
		addDropDragPair(R.drawable.rs_3, R.drawable.rs_4);
		addDropDragPair(R.drawable.rs_5, R.drawable.rs_6);
		addDropDragPair(R.drawable.rs_7, R.drawable.rs_8);
		addDropDragPair(R.drawable.rs_9, R.drawable.rs_10);
		addDropDragPair(R.drawable.rs_11, R.drawable.rs_12);
		addDropDragPair(R.drawable.rs_13, R.drawable.rs_14);
		addDropDragPair(R.drawable.rs_15, R.drawable.rs_16);
		addDropDragPair(R.drawable.rs_17, R.drawable.rs_18);
		addDropDragPair(R.drawable.rs_19, R.drawable.rs_20);
		addDropDragPair(R.drawable.rs_21, R.drawable.rs_22);
		addDropDragPair(R.drawable.rs_23, R.drawable.rs_24);
		addDropDragPair(R.drawable.rs_25, R.drawable.rs_26);
		
		// babies_with_similarities_1_65:
		addDragDropPair(R.drawable.bby_1, R.drawable.bby_2);
		addDragDropPairWithSound(R.drawable.bby_3, R.drawable.bby_4,R.raw.emn_1_sound);
		addDragDropPair(R.drawable.bby_5, R.drawable.bby_6);
		addDragDropPairWithSound(R.drawable.bby_7, R.drawable.bby_8,R.raw.emn_11_sound);
		addDragDropPair(R.drawable.bby_9, R.drawable.bby_10);
		addDragDropPairWithSound(R.drawable.bby_11, R.drawable.bby_12,R.raw.emn_8_sound);
		addDragDropPairWithSound(R.drawable.bby_13, R.drawable.bby_14,R.raw.emn_3_sound);
		addDragDropPairWithSound(R.drawable.bby_15, R.drawable.bby_16,R.raw.emn_15_sound);
		addDragDropPairWithSound(R.drawable.bby_17, R.drawable.bby_18,R.raw.emn_13_sound);
		
		// shadow_43:
		addDragDropPair(R.drawable.src_1, R.drawable.src_2);
		addDragDropPair(R.drawable.src_3, R.drawable.src_4);
		addDragDropPair(R.drawable.src_5, R.drawable.src_6);
		addDragDropPair(R.drawable.src_7, R.drawable.src_8);
		addDragDropPair(R.drawable.src_9, R.drawable.src_10);
		addDragDropPair(R.drawable.src_11, R.drawable.src_12);
		addDragDropPair(R.drawable.src_13, R.drawable.src_14);
		addDragDropPair(R.drawable.src_15, R.drawable.src_16);
		addDragDropPair(R.drawable.src_17, R.drawable.src_18);
		addDragDropPair(R.drawable.src_19, R.drawable.src_20);
		addDragDropPair(R.drawable.src_21, R.drawable.src_22);

		// fabrics_and_paint_1_91:
		addDragDropPair(R.drawable.um_1, R.drawable.um_2);
		addDragDropPair(R.drawable.um_3, R.drawable.um_4);
		addDragDropPair(R.drawable.um_5, R.drawable.um_6);
		addDragDropPair(R.drawable.um_7, R.drawable.um_8);
		addDragDropPair(R.drawable.um_9, R.drawable.um_10);
		addDragDropPair(R.drawable.um_11, R.drawable.um_12);
		addDragDropPair(R.drawable.um_13, R.drawable.um_14);
		addDragDropPair(R.drawable.um_15, R.drawable.um_16);
		addDragDropPair(R.drawable.um_17, R.drawable.um_18);
		addDragDropPair(R.drawable.um_19, R.drawable.um_20);
		addDragDropPair(R.drawable.um_21, R.drawable.um_22);
		addDragDropPair(R.drawable.um_23, R.drawable.um_24);
		addDragDropPair(R.drawable.um_25, R.drawable.um_26);
		addDragDropPair(R.drawable.um_27, R.drawable.um_28);
		
		addDragDropPair(R.drawable.sh1, R.drawable.sh1_1);
		addDragDropPair(R.drawable.sh2, R.drawable.sh2_1);
		addDragDropPair(R.drawable.sh3, R.drawable.sh3_1);
		addDragDropPair(R.drawable.sh4, R.drawable.sh4_1);
		addDragDropPair(R.drawable.sh5, R.drawable.sh5_1);
		addDragDropPair(R.drawable.sh6, R.drawable.sh6_1);
		addDragDropPair(R.drawable.sh7, R.drawable.sh7_1);
		addDragDropPair(R.drawable.sh8, R.drawable.sh8_1);
		addDragDropPair(R.drawable.sh9, R.drawable.sh9_1);
		
		//colors
		addDropDragPair(R.drawable.lt2_cl1, R.drawable.lt2_cl2);
		addDropDragPair(R.drawable.lt2_cl3, R.drawable.lt2_cl4);
		addDropDragPair(R.drawable.lt2_cl5, R.drawable.lt2_cl6);
		addDropDragPair(R.drawable.lt2_cl7, R.drawable.lt2_cl8);
		addDropDragPair(R.drawable.lt2_cl9, R.drawable.lt2_cl10);
		addDropDragPair(R.drawable.lt2_cl11, R.drawable.lt2_cl12);
		addDropDragPair(R.drawable.lt2_cl13, R.drawable.lt2_cl14);
		addDropDragPair(R.drawable.lt2_cl15, R.drawable.lt2_cl16);
		addDropDragPair(R.drawable.lt2_cl17, R.drawable.lt2_cl18);
		
		
		//number to number

		if (m_languageSoundsExist)
		{
			addDropDragPairWithSound(R.drawable.lt2_nm1, R.drawable.lt2_nm2, R.raw.one);
			addDropDragPairWithSound(R.drawable.lt2_nm3, R.drawable.lt2_nm4, R.raw.two);
			addDropDragPairWithSound(R.drawable.lt2_nm5, R.drawable.lt2_nm6, R.raw.three);
			addDropDragPairWithSound(R.drawable.lt2_nm7, R.drawable.lt2_nm8, R.raw.four);
			addDropDragPairWithSound(R.drawable.lt2_nm9, R.drawable.lt2_nm10, R.raw.five);
			addDropDragPairWithSound(R.drawable.lt2_nm11, R.drawable.lt2_nm12, R.raw.six);
			addDropDragPairWithSound(R.drawable.lt2_nm13, R.drawable.lt2_nm14, R.raw.seven);
			addDropDragPairWithSound(R.drawable.lt2_nm15, R.drawable.lt2_nm16, R.raw.eight);
			addDropDragPairWithSound(R.drawable.lt2_nm17, R.drawable.lt2_nm18, R.raw.nine);
		}
		else
		{
			addDropDragPair(R.drawable.lt2_nm1, R.drawable.lt2_nm2);
			addDropDragPair(R.drawable.lt2_nm3, R.drawable.lt2_nm4);
			addDropDragPair(R.drawable.lt2_nm5, R.drawable.lt2_nm6);
			addDropDragPair(R.drawable.lt2_nm7, R.drawable.lt2_nm8);
			addDropDragPair(R.drawable.lt2_nm9, R.drawable.lt2_nm10);
			addDropDragPair(R.drawable.lt2_nm11, R.drawable.lt2_nm12);
			addDropDragPair(R.drawable.lt2_nm13, R.drawable.lt2_nm14);
			addDropDragPair(R.drawable.lt2_nm15, R.drawable.lt2_nm16);
			addDropDragPair(R.drawable.lt2_nm17, R.drawable.lt2_nm18);
		}
		
		if (m_languageSoundsExist)
		{
			addDropDragPairWithSound(R.drawable.cr_1, R.drawable.cr_2, R.raw.blue);
			addDropDragPairWithSound(R.drawable.cr_3, R.drawable.cr_4, R.raw.pink);
			addDropDragPairWithSound(R.drawable.cr_5, R.drawable.cr_6, R.raw.yellow);
			addDropDragPairWithSound(R.drawable.cr_7, R.drawable.cr_8, R.raw.gray);
			addDropDragPairWithSound(R.drawable.cr_9, R.drawable.cr_10, R.raw.red);
			addDropDragPairWithSound(R.drawable.cr_11, R.drawable.cr_12, R.raw.green);
			addDropDragPairWithSound(R.drawable.cr_13, R.drawable.cr_14, R.raw.orange);
			addDropDragPairWithSound(R.drawable.cr_15, R.drawable.cr_16, R.raw.black);
			addDropDragPairWithSound(R.drawable.cr_17, R.drawable.cr_18, R.raw.purple);
		}
		else
		{
			addDropDragPair(R.drawable.cr_1, R.drawable.cr_2);
			addDropDragPair(R.drawable.cr_3, R.drawable.cr_4);
			addDropDragPair(R.drawable.cr_5, R.drawable.cr_6);
			addDropDragPair(R.drawable.cr_7, R.drawable.cr_8);
			addDropDragPair(R.drawable.cr_9, R.drawable.cr_10);
			addDropDragPair(R.drawable.cr_11, R.drawable.cr_12);
			addDropDragPair(R.drawable.cr_13, R.drawable.cr_14);
			addDropDragPairWithSound(R.drawable.cr_15, R.drawable.cr_16, R.raw.police_car_02);
			addDropDragPair(R.drawable.cr_17, R.drawable.cr_18);
		}
		
		if (m_languageSoundsExist)
		{
			// Each size picture is its own target; these pairs exist to attach the R.raw.big,
			// medium or small sound to a card whose target is itself.
			addDragDropPairWithSound(R.drawable.bms_4, R.drawable.bms_4, R.raw.big);
			addDragDropPairWithSound(R.drawable.bms_5, R.drawable.bms_5, R.raw.medium);
			addDragDropPairWithSound(R.drawable.bms_6, R.drawable.bms_6, R.raw.small);
			
			addDragDropPairWithSound(R.drawable.bms_19, R.drawable.bms_19, R.raw.big);
			addDragDropPairWithSound(R.drawable.bms_20, R.drawable.bms_20, R.raw.medium);
			addDragDropPairWithSound(R.drawable.bms_21, R.drawable.bms_21, R.raw.small);
			
			addDragDropPairWithSound(R.drawable.bms_22, R.drawable.bms_22, R.raw.big);
			addDragDropPairWithSound(R.drawable.bms_23, R.drawable.bms_23, R.raw.medium);
			addDragDropPairWithSound(R.drawable.bms_24, R.drawable.bms_24, R.raw.small);
		}
		
		addDropDragPairWithSound(R.drawable.lt2_hnd1, R.drawable.lt2_hnd2, R.raw.one);
		addDropDragPairWithSound(R.drawable.lt2_hnd3, R.drawable.lt2_hnd4, R.raw.two);
		addDropDragPairWithSound(R.drawable.lt2_hnd5, R.drawable.lt2_hnd6, R.raw.three);
		addDropDragPairWithSound(R.drawable.lt2_hnd7, R.drawable.lt2_hnd8, R.raw.four);
		addDropDragPairWithSound(R.drawable.lt2_hnd9, R.drawable.lt2_hnd10, R.raw.five);
		addDropDragPairWithSound(R.drawable.lt2_hnd11, R.drawable.lt2_hnd12, R.raw.six);
		addDropDragPairWithSound(R.drawable.lt2_hnd13, R.drawable.lt2_hnd14, R.raw.seven);
		addDropDragPairWithSound(R.drawable.lt2_hnd15, R.drawable.lt2_hnd16, R.raw.eight);
		addDropDragPairWithSound(R.drawable.lt2_hnd17, R.drawable.lt2_hnd18, R.raw.nine);
		
		addDropDragPair(R.drawable.lt2_hm1, R.drawable.lt2_hm2);
		addDropDragPair(R.drawable.lt2_hm3, R.drawable.lt2_hm4);
		addDropDragPair(R.drawable.lt2_hm5, R.drawable.lt2_hm6);
		addDropDragPair(R.drawable.lt2_hm7, R.drawable.lt2_hm8);
		addDropDragPair(R.drawable.lt2_hm9, R.drawable.lt2_hm10);
		addDropDragPair(R.drawable.lt2_hm11, R.drawable.lt2_hm12);
		addDropDragPair(R.drawable.lt2_hm13, R.drawable.lt2_hm14);
		addDropDragPair(R.drawable.lt2_hm15, R.drawable.lt2_hm16);
		addDropDragPair(R.drawable.lt2_hm17, R.drawable.lt2_hm18);
		
		addDropDragPair(R.drawable.lt2_tl1, R.drawable.lt2_tl2);
		addDropDragPair(R.drawable.lt2_tl3, R.drawable.lt2_tl4);
		addDropDragPair(R.drawable.lt2_tl5, R.drawable.lt2_tl6);
		addDropDragPairWithSound(R.drawable.lt2_tl7, R.drawable.lt2_tl8, R.raw.hammering_02);
		addDropDragPair(R.drawable.lt2_tl9, R.drawable.lt2_tl10);
		addDropDragPair(R.drawable.lt2_tl11, R.drawable.lt2_tl12);
		addDropDragPair(R.drawable.lt2_tl13, R.drawable.lt2_tl14);
		addDropDragPair(R.drawable.lt2_tl15, R.drawable.lt2_tl16);
		addDropDragPair(R.drawable.lt2_tl17, R.drawable.lt2_tl18);
		
		if (m_languageSoundsExist)
		{
			addDragDropPairWithSound(R.drawable.an_1,R.drawable.an_2, new Integer[] {R.raw.lion, R.raw.lion_sound});
			addDragDropPairWithSound(R.drawable.an_3,R.drawable.an_4, new Integer[] {R.raw.rabbit, R.raw.rabbit_sound});
			addDragDropPairWithSound(R.drawable.an_7,R.drawable.an_8, new Integer[] {R.raw.zebra, R.raw.zebra_sound});
			addDragDropPairWithSound(R.drawable.an_13,R.drawable.an_14, new Integer[] {R.raw.bear, R.raw.bear_sound});
			
			addDragDropPairWithSound(R.drawable.an_9, R.drawable.an_10, new Integer[] {R.raw.dog, R.raw.dog_sound});
			addDragDropPairWithSound(R.drawable.an_19, R.drawable.an_20, new Integer[] {R.raw.sheep, R.raw.goat_sound});
			addDragDropPairWithSound(R.drawable.an_21, R.drawable.an_22, new Integer[] {R.raw.hippopotamus, R.raw.hippopotamus_sound});
			addDragDropPairWithSound(R.drawable.an_23, R.drawable.an_24, new Integer[] {R.raw.cow, R.raw.cow_sound});
			addDragDropPairWithSound(R.drawable.an_27, R.drawable.an_28, new Integer[] {R.raw.pig, R.raw.pig_sound});
			
			addDragDropPairWithSound(R.drawable.an_29, R.drawable.an_30, new Integer[] {R.raw.elephant, R.raw.elephant_sound});
			addDragDropPairWithSound(R.drawable.an_31, R.drawable.an_32, new Integer[] {R.raw.rhinoceros, R.raw.rhinoceros_sound});
		}
		else
		{
			addDragDropPairWithSound(R.drawable.an_1, R.drawable.an_2, R.raw.lion_sound);
			addDragDropPairWithSound(R.drawable.an_3,R.drawable.an_4, R.raw.rabbit_sound);
			addDragDropPairWithSound(R.drawable.an_7,R.drawable.an_8, R.raw.zebra_sound);
			addDragDropPairWithSound(R.drawable.an_9, R.drawable.an_10, R.raw.dog_sound);
			
			addDragDropPairWithSound(R.drawable.an_13,R.drawable.an_14, R.raw.bear_sound);
			addDragDropPairWithSound(R.drawable.an_17,R.drawable.an_18, R.raw.tiger_sound);
			addDragDropPairWithSound(R.drawable.an_19, R.drawable.an_20, R.raw.goat_sound);
			addDragDropPairWithSound(R.drawable.an_21, R.drawable.an_22, R.raw.hippopotamus_sound);
			
			addDragDropPairWithSound(R.drawable.an_23, R.drawable.an_24, R.raw.cow_sound);
			addDragDropPairWithSound(R.drawable.an_27, R.drawable.an_28, R.raw.pig_sound);
			addDragDropPairWithSound(R.drawable.an_29, R.drawable.an_30, R.raw.elephant_sound);
			addDragDropPairWithSound(R.drawable.an_31, R.drawable.an_32, R.raw.rhinoceros_sound);			
		}
		
		addDragDropPair(R.drawable.prt_1, R.drawable.prt_2);
		addDragDropPairWithSound(R.drawable.prt_3, R.drawable.prt_4, R.raw.golf_ball_hit);
		
		addDragDropPair(R.drawable.prt_7,R.drawable.prt_8);
		
		addDragDropPairWithSound(R.drawable.prt_9, R.drawable.prt_10, R.raw.arrow_hit);
		
		addDragDropPair(R.drawable.prt_11, R.drawable.prt_12);
		addDragDropPairWithSound(R.drawable.prt_13,R.drawable.prt_14, R.raw.gunshot_03);
		
		addDragDropPair(R.drawable.prt_15, R.drawable.prt_16);
		addDragDropPair(R.drawable.prt_17, R.drawable.prt_18);
		
		addDragDropPair(R.drawable.prt_19, R.drawable.prt_20);
		addDragDropPair(R.drawable.prt_21, R.drawable.prt_22);
		addDragDropPair(R.drawable.prt_23, R.drawable.prt_24);
		addDragDropPair(R.drawable.prt_25, R.drawable.prt_26);
		addDragDropPair(R.drawable.prt_27, R.drawable.prt_28);
		addDragDropPair(R.drawable.prt_29, R.drawable.prt_30);
		
		// Non-English settings hear only the shape sound. English settings hear R.raw.red, blue or
		// green followed by the shape sound, both passed with delay 0.
		if (!m_data.m_configurationManager.isEnglish())
		{
			addDropDragPairWithSound(R.drawable.cc1, R.drawable.cc2, Integer.valueOf(R.raw.triangle), (long)0);
			addDropDragPairWithSound(R.drawable.cc3,R.drawable.cc4, Integer.valueOf(R.raw.triangle), (long)0);
			addDropDragPairWithSound(R.drawable.cc5, R.drawable.cc6, Integer.valueOf(R.raw.triangle), (long)0);
			addDropDragPairWithSound(R.drawable.cc7, R.drawable.cc8, Integer.valueOf(R.raw.circle), (long)0);
			addDropDragPairWithSound(R.drawable.cc9,R.drawable.cc10, Integer.valueOf(R.raw.circle), (long)0);
			addDropDragPairWithSound(R.drawable.cc11, R.drawable.cc12, Integer.valueOf(R.raw.circle), (long)0);
			addDropDragPairWithSound(R.drawable.cc13,R.drawable.cc14, Integer.valueOf(R.raw.square), (long)0);
			addDropDragPairWithSound(R.drawable.cc15, R.drawable.cc16, Integer.valueOf(R.raw.square), (long)0);
			addDropDragPairWithSound(R.drawable.cc17,R.drawable.cc18, Integer.valueOf(R.raw.square), (long)0);
		}
		else
		{
			addDropDragPairWithSound(R.drawable.cc1, R.drawable.cc2, Integer.valueOf(R.raw.red), Integer.valueOf(R.raw.triangle), (long)0);
			addDropDragPairWithSound(R.drawable.cc3,R.drawable.cc4, Integer.valueOf(R.raw.blue), Integer.valueOf(R.raw.triangle), (long)0);
			addDropDragPairWithSound(R.drawable.cc5, R.drawable.cc6, Integer.valueOf(R.raw.green), Integer.valueOf(R.raw.triangle), (long)0);
			addDropDragPairWithSound(R.drawable.cc7, R.drawable.cc8, Integer.valueOf(R.raw.red), Integer.valueOf(R.raw.circle), (long)0);
			addDropDragPairWithSound(R.drawable.cc9,R.drawable.cc10, Integer.valueOf(R.raw.blue), Integer.valueOf(R.raw.circle), (long)0);
			addDropDragPairWithSound(R.drawable.cc11, R.drawable.cc12, Integer.valueOf(R.raw.green), Integer.valueOf(R.raw.circle), (long)0);
			addDropDragPairWithSound(R.drawable.cc13,R.drawable.cc14, Integer.valueOf(R.raw.red), Integer.valueOf(R.raw.square), (long)0);
			addDropDragPairWithSound(R.drawable.cc15, R.drawable.cc16, Integer.valueOf(R.raw.blue), Integer.valueOf(R.raw.square), (long)0);
			addDropDragPairWithSound(R.drawable.cc17,R.drawable.cc18, Integer.valueOf(R.raw.green), Integer.valueOf(R.raw.square), (long)0);
		}
		
		addDragDropPair(R.drawable.lt2_occ1, R.drawable.lt2_occ2);
		addDragDropPairWithSound(R.drawable.lt2_occ3, R.drawable.lt2_occ4, R.raw.police_whistle_short); // lt2_occ4 = start a running man
		addDragDropPair(R.drawable.lt2_occ5, R.drawable.lt2_occ6);
		addDragDropPair(R.drawable.lt2_occ7, R.drawable.lt2_occ8);
		addDragDropPair(R.drawable.lt2_occ9, R.drawable.lt2_occ10);		
		addDragDropPair(R.drawable.lt2_occ11, R.drawable.lt2_occ12);
		addDragDropPair(R.drawable.lt2_occ13, R.drawable.lt2_occ14);
		addDragDropPair(R.drawable.lt2_occ15, R.drawable.lt2_occ16);
		addDragDropPair(R.drawable.lt2_occ17, R.drawable.lt2_occ18);
		
		addDropDragPairWithSound(R.drawable.lt1_anm1, R.drawable.lt1_anm2,R.raw.bird);
		addDropDragPairWithSound(R.drawable.lt1_anm3, R.drawable.lt1_anm4,R.raw.cow);
		addDropDragPairWithSound(R.drawable.lt1_anm5, R.drawable.lt1_anm6,R.raw.pig);
		addDropDragPairWithSound(R.drawable.lt1_anm7, R.drawable.lt1_anm8,R.raw.camel);
		addDropDragPairWithSound(R.drawable.lt1_anm9, R.drawable.lt1_anm10,R.raw.turtle);
		addDropDragPairWithSound(R.drawable.lt1_anm11, R.drawable.lt1_anm12,R.raw.monkey);
		addDropDragPairWithSound(R.drawable.lt1_anm13, R.drawable.lt1_anm14,R.raw.snail);
		addDropDragPairWithSound(R.drawable.lt1_anm15, R.drawable.lt1_anm16,R.raw.alligator);
		addDropDragPairWithSound(R.drawable.lt1_anm17, R.drawable.lt1_anm18,R.raw.fish);	
		addDropDragPairWithSound(R.drawable.lt1_anm21, R.drawable.lt1_anm22,R.raw.snake);
		addDropDragPairWithSound(R.drawable.lt1_anm31, R.drawable.lt1_anm32,R.raw.lion);
		addDropDragPairWithSound(R.drawable.lt1_anm33, R.drawable.lt1_anm34,R.raw.zebra);
		
		addDropDragPairWithSound(R.drawable.lt3_dr1, R.drawable.lt3_dr2,R.raw.bus_sound_3);
		addDropDragPairWithSound(R.drawable.lt3_dr3, R.drawable.lt3_dr4,R.raw.car_honk_02);
		addDropDragPairWithSound(R.drawable.lt3_dr5, R.drawable.lt3_dr6,R.raw.car_speeds_up);
		addDropDragPairWithSound(R.drawable.lt3_dr7, R.drawable.lt3_dr8,R.raw.car_start_1);
		addDropDragPairWithSound(R.drawable.lt3_dr9, R.drawable.lt3_dr10,R.raw.car_honk);
		addDropDragPairWithSound(R.drawable.lt3_dr11, R.drawable.lt3_dr12,R.raw.truck_sound);
		addDropDragPairWithSound(R.drawable.lt3_dr13, R.drawable.lt3_dr14,R.raw.truck_pass);
		addDropDragPairWithSound(R.drawable.lt3_dr15, R.drawable.lt3_dr16,R.raw.car_start_2);
		addDropDragPairWithSound(R.drawable.lt3_dr17, R.drawable.lt3_dr18,R.raw.cable_car_2);
		
		//anm
		addDragDropPair(R.drawable.anm1, R.drawable.anm2);		
		addDragDropPair(R.drawable.anm3, R.drawable.anm4);		
		addDragDropPair(R.drawable.anm5, R.drawable.anm6);		
		addDragDropPairWithSound(R.drawable.anm7, R.drawable.anm8, R.raw.rooster_sound);
		addDragDropPairWithSound(R.drawable.anm9, R.drawable.anm10, R.raw.frog_sound);
		addDragDropPairWithSound(R.drawable.anm11, R.drawable.anm12, R.raw.tropical_bird_sound);
		addDragDropPairWithSound(R.drawable.anm13, R.drawable.anm14, R.raw.penguin_sound);
		addDragDropPairWithSound(R.drawable.anm15, R.drawable.anm16, R.raw.cow_sound);
		addDragDropPairWithSound(R.drawable.anm17, R.drawable.anm18, R.raw.cat_sound);
		
		
		//anm - placeholders
		addDragDropPair(R.drawable.pg1,R.drawable.pg);
		addDragDropPair(R.drawable.pg2,R.drawable.pg);
		addDragDropPair(R.drawable.pg3,R.drawable.pg);
		addDragDropPair(R.drawable.pg4,R.drawable.pg);
		
		addDragDropPair(R.drawable.sch1,R.drawable.sch);
		addDragDropPair(R.drawable.sch4,R.drawable.sch);

		addDragDropPair(R.drawable.se3,R.drawable.se);
		addDragDropPair(R.drawable.se4,R.drawable.se);
		
		addDragDropPair(R.drawable.sp1,R.drawable.sp);
		
		addDragDropPair(R.drawable.tr1,R.drawable.tr);
		addDragDropPair(R.drawable.tr4,R.drawable.tr);
		
		addDragDropPair(R.drawable.wt2,R.drawable.wt);
		addDragDropPair(R.drawable.wt4,R.drawable.wt);

		addDragDropPair(R.drawable.abc1,R.drawable.abc);
		addDragDropPair(R.drawable.abc2,R.drawable.abc);
		addDragDropPair(R.drawable.abc3,R.drawable.abc);
		addDragDropPair(R.drawable.abc4,R.drawable.abc);
		
		addDragDropPair(R.drawable.cl1,R.drawable.cl);
		addDragDropPair(R.drawable.cl2,R.drawable.cl);
		addDragDropPair(R.drawable.cl3,R.drawable.cl);
		addDragDropPair(R.drawable.cl4,R.drawable.cl);
		
		addDragDropPair(R.drawable.el1,R.drawable.el);
		addDragDropPair(R.drawable.el2,R.drawable.el);
		addDragDropPair(R.drawable.el3,R.drawable.el);
		addDragDropPair(R.drawable.el4,R.drawable.el);

		addDragDropPair(R.drawable.fd1,R.drawable.fd);
		addDragDropPair(R.drawable.fd2,R.drawable.fd);
		addDragDropPair(R.drawable.fd3,R.drawable.fd);
		addDragDropPair(R.drawable.fd4,R.drawable.fd);

		addDragDropPair(R.drawable.jn2,R.drawable.jn);
		addDragDropPair(R.drawable.jn3,R.drawable.jn);

		addDragDropPair(R.drawable.bl1,R.drawable.bl);
		addDragDropPair(R.drawable.bl2,R.drawable.bl);
		addDragDropPair(R.drawable.bl3,R.drawable.bl);
		addDragDropPair(R.drawable.bl4,R.drawable.bl);

		addDragDropPair(R.drawable.frm1,R.drawable.frm);
		addDragDropPair(R.drawable.frm3,R.drawable.frm);

		addDragDropPair(R.drawable.fr1,R.drawable.fr);
		addDragDropPair(R.drawable.fr2,R.drawable.fr);
		addDragDropPair(R.drawable.fr3,R.drawable.fr);
		addDragDropPair(R.drawable.fr4,R.drawable.fr);
		
		addDragDropPair(R.drawable.ic2,R.drawable.ic);
		
		addDragDropPair(R.drawable.ins1,R.drawable.ins);
		addDragDropPair(R.drawable.ins3,R.drawable.ins);
		
		addDragDropPair(R.drawable.by2,R.drawable.by);
		
		addDragDropPair(R.drawable.kt1,R.drawable.kt);
		addDragDropPair(R.drawable.kt3,R.drawable.kt);
		
		addDragDropPair(R.drawable.md2,R.drawable.md);		

		addDragDropPair(R.drawable.mu2,R.drawable.mu);
		addDragDropPair(R.drawable.mu3,R.drawable.mu);
		
		addDragDropPair(R.drawable.nm1,R.drawable.nm);
		addDragDropPair(R.drawable.nm2,R.drawable.nm);
		addDragDropPair(R.drawable.nm3,R.drawable.nm);
		addDragDropPair(R.drawable.nm4,R.drawable.nm);
	}

	/**
	 * Target picture for a card id, or the id itself when no pair is registered, so an unpaired
	 * card matches a cell showing the same picture.
	 */
	Integer getDropImage(Integer t)
	{
		if (m_imageIdToDropId.containsKey(t))
		{
			return m_imageIdToDropId.get(t);
		}
		
		return t;
	}
	
	/**
	 * Card picture for a target id, or the id itself when none is registered. For shared targets
	 * it gives the last card registered.
	 */
	Integer getDragImage(Integer t)
	{
		if (m_imageIdToDragId.containsKey(t))
		{
			return m_imageIdToDragId.get(t);
		}
		
		return t;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// ignore orientation change because we don't have horizontal layout
    }	
	
	/**
	 * Builds the levels x questions grid of picture sets. It writes cells up to [1][11], so it
	 * needs m_data.m_levelsNum of at least 2 and m_levelQuestionsNum of at least 12, and any cell
	 * beyond those stays null and cannot be loaded. Each set lists card ids whose targets come
	 * from matchDragDropIds. Its icon is either a named picture or the set's first entry.
	 */
	void fillQuestions()
	{
		int[] indexes = {m_data.m_levelsNum, m_data.m_levelQuestionsNum}; 
		m_matchShapes = new CMatchShapes[indexes[0]][indexes[1]];
		
		Integer sh00[] = {R.drawable.pg4, R.drawable.nm3, R.drawable.jn2, R.drawable.ic2, R.drawable.frm3,
						  R.drawable.mu3, R.drawable.by2, R.drawable.bl4, R.drawable.fr2}; 
		Integer sh20[] = {R.drawable.lt2_nm6, R.drawable.lt2_nm4, R.drawable.lt2_nm2, R.drawable.lt2_nm14, R.drawable.lt2_nm16,
						  R.drawable.lt2_nm10, R.drawable.lt2_nm8, R.drawable.lt2_nm12, R.drawable.lt2_nm18}; 
		Integer sh22[] = {R.drawable.lt2_cl2, R.drawable.lt2_cl4, R.drawable.lt2_cl6, R.drawable.lt2_cl8, R.drawable.lt2_cl10, 
						  R.drawable.lt2_cl12, R.drawable.lt2_cl14, R.drawable.lt2_cl16, R.drawable.lt2_cl18}; 
		Integer sh24[] = {R.drawable.lt2_hm2, R.drawable.lt2_hm4, R.drawable.lt2_hm6, R.drawable.lt2_hm8, R.drawable.lt2_hm10,
						  R.drawable.lt2_hm12, R.drawable.lt2_hm14, R.drawable.lt2_hm16, R.drawable.lt2_hm18}; 
		Integer sh30[] = {R.drawable.ins1, R.drawable.pg3, R.drawable.tr4, R.drawable.jn3, R.drawable.se4, R.drawable.cl4, R.drawable.el1, R.drawable.fd2, R.drawable.md2}; 
		Integer sh31[] = {R.drawable.se3, R.drawable.abc3, R.drawable.wt4, R.drawable.ins3, R.drawable.sch1, R.drawable.tr1, R.drawable.nm1, R.drawable.kt1, R.drawable.el2}; 
		Integer sh36[] = {R.drawable.cc6, R.drawable.cc2, R.drawable.cc4, R.drawable.cc8, R.drawable.cc10, R.drawable.cc12,
				R.drawable.cc14, R.drawable.cc16, R.drawable.cc18}; 
		Integer sh37[] = {R.drawable.lt2_hnd16, R.drawable.lt2_hnd2, R.drawable.lt2_hnd4, R.drawable.lt2_hnd6, R.drawable.lt2_hnd10,
				R.drawable.lt2_hnd12, R.drawable.lt2_hnd14, R.drawable.lt2_hnd8, R.drawable.lt2_hnd18}; 
		Integer sh38[] = {R.drawable.lt2_occ15, R.drawable.lt2_occ3, R.drawable.lt2_occ1, R.drawable.lt2_occ7, R.drawable.lt2_occ13,
				R.drawable.lt2_occ17, R.drawable.lt2_occ9, R.drawable.lt2_occ5, R.drawable.lt2_occ11}; 
		Integer sh39[] = {R.drawable.anm1, R.drawable.anm3, R.drawable.anm15, R.drawable.anm7, R.drawable.anm13, R.drawable.anm17,
						  R.drawable.anm9, R.drawable.anm5, R.drawable.anm11}; 
		Integer sh40[] = {R.drawable.lt3_dr10, R.drawable.lt3_dr2, R.drawable.lt3_dr16, R.drawable.lt3_dr8, R.drawable.lt3_dr14,
						  R.drawable.lt3_dr18, R.drawable.lt3_dr4, R.drawable.lt3_dr6, R.drawable.lt3_dr12}; 

		// With noPig() this set leaves out lt1_anm6 and has 11 entries instead of 12; either way
		// loadQuestion shows a random nine.
		Integer sh41[] = null;
		if (noPig())
		{
			sh41 = new Integer[] { R.drawable.lt1_anm16, R.drawable.lt1_anm4, R.drawable.lt1_anm2, R.drawable.lt1_anm8, R.drawable.lt1_anm14,
							  R.drawable.lt1_anm18, R.drawable.lt1_anm10, R.drawable.lt1_anm12,
							  R.drawable.lt1_anm22, R.drawable.lt1_anm32, R.drawable.lt1_anm34};
		}
		else
		{
			sh41 = new Integer[] { R.drawable.lt1_anm16, R.drawable.lt1_anm4, R.drawable.lt1_anm2, R.drawable.lt1_anm8, R.drawable.lt1_anm14,
					  R.drawable.lt1_anm18, R.drawable.lt1_anm10, R.drawable.lt1_anm6, R.drawable.lt1_anm12,
					  R.drawable.lt1_anm22, R.drawable.lt1_anm32, R.drawable.lt1_anm34};
		}
		
		//sizes shapes
		Integer sizes[] = {R.drawable.bms_4, R.drawable.bms_5 , R.drawable.bms_6 , R.drawable.bms_19, R.drawable.bms_20, R.drawable.bms_21, R.drawable.bms_22, R.drawable.bms_23, R.drawable.bms_24};
		
		Integer cars[] = {R.drawable.cr_16, R.drawable.cr_2 , R.drawable.cr_4 , R.drawable.cr_6, R.drawable.cr_8, R.drawable.cr_10, R.drawable.cr_12, R.drawable.cr_14, R.drawable.cr_18};
		
		Integer tools[] = {R.drawable.lt2_tl2, R.drawable.lt2_tl4, R.drawable.lt2_tl6, R.drawable.lt2_tl8, R.drawable.lt2_tl10, R.drawable.lt2_tl12, R.drawable.lt2_tl14, R.drawable.lt2_tl16, R.drawable.lt2_tl18};
		
		Integer allAnimalFaces[] = {R.drawable.an_17 , R.drawable.an_3,  R.drawable.an_29,  R.drawable.an_31,  R.drawable.an_9 ,
				R.drawable.an_1,  R.drawable.an_19,  R.drawable.an_21,  R.drawable.an_23,  R.drawable.an_7, R.drawable.an_27};
		Integer animalFacesWithNames[] = null;
		
		// Same rule for the named animal faces: 10 entries without an_27, 11 with it.
		if (noPig())
		{
			animalFacesWithNames = new Integer[] {R.drawable.an_9,  R.drawable.an_3,   R.drawable.an_29,  R.drawable.an_31,  
				R.drawable.an_1,   R.drawable.an_19,  R.drawable.an_21,  R.drawable.an_7, R.drawable.an_23, R.drawable.an_13};
		}
		else
		{
			animalFacesWithNames = new Integer[] {R.drawable.an_9,  R.drawable.an_3,   R.drawable.an_29,  R.drawable.an_31,  
					R.drawable.an_1,   R.drawable.an_19,  R.drawable.an_21,  R.drawable.an_23, R.drawable.an_7, R.drawable.an_27, R.drawable.an_13};		
		}
		
		// The named-face set is used when language sounds exist; otherwise allAnimalFaces is used,
		// which also holds an_17.
		Integer[] animalFaces = m_languageSoundsExist?animalFacesWithNames:allAnimalFaces;		 
		
		Integer sports[] = {R.drawable.prt_13, R.drawable.prt_1,  R.drawable.prt_3,  R.drawable.prt_7,  R.drawable.prt_9 , R.drawable.prt_11,  R.drawable.prt_15, R.drawable.prt_19,R.drawable.prt_21, R.drawable.prt_23,R.drawable.prt_25, R.drawable.prt_27};
		
		Integer babySimilarity[] = {R.drawable.bby_1 , R.drawable.bby_3, R.drawable.bby_5, R.drawable.bby_7, R.drawable.bby_9,
						   R.drawable.bby_11, R.drawable.bby_13, R.drawable.bby_15, R.drawable.bby_17}; 
		Integer upperSide[] = {R.drawable.bty_1, R.drawable.bty_3, R.drawable.bty_5, R.drawable.bty_7, R.drawable.bty_9, 
						   R.drawable.bty_11, R.drawable.bty_13, R.drawable.bty_15, R.drawable.bty_17}; 
		Integer roseColoring[] = {R.drawable.rs_16, R.drawable.rs_2, R.drawable.rs_4, R.drawable.rs_6, R.drawable.rs_8, 
						   R.drawable.rs_10, R.drawable.rs_12, R.drawable.rs_14, R.drawable.rs_18, R.drawable.rs_20, R.drawable.rs_22, R.drawable.rs_24, R.drawable.rs_26}; 
		Integer animalCompletion[] = {R.drawable.nnm_2, R.drawable.nnm_5, R.drawable.nnm_8, R.drawable.nnm_11, R.drawable.nnm_14, 
						   R.drawable.nnm_17, R.drawable.nnm_20, R.drawable.nnm_23, R.drawable.nnm_26}; 
		Integer texture[] = {R.drawable.um_5, R.drawable.um_1, R.drawable.um_3, R.drawable.um_7, R.drawable.um_9, R.drawable.um_11, 
						   R.drawable.um_13, R.drawable.um_15, R.drawable.um_17, R.drawable.um_19, R.drawable.um_21, R.drawable.um_23, R.drawable.um_25, R.drawable.um_27}; 
		Integer shapesShadow[] = {R.drawable.sh1, R.drawable.sh2, R.drawable.sh3, R.drawable.sh4, R.drawable.sh5, R.drawable.sh6, 
						   R.drawable.sh7, R.drawable.sh8, R.drawable.sh9}; 
		Integer sources[] = {R.drawable.src_7, R.drawable.src_1, R.drawable.src_5, R.drawable.src_9, R.drawable.src_11, 
						   R.drawable.src_13, R.drawable.src_15, R.drawable.src_17, R.drawable.src_19,  R.drawable.src_21}; 
		
		// first level
		m_matchShapes[0][6] = new CMatchShapes(sh40, R.drawable.lt3_dr16);
		m_matchShapes[0][8] = new CMatchShapes(animalCompletion, R.drawable.nnm_3);
		m_matchShapes[0][2] = new CMatchShapes(sh39, sh39[0]);
		m_matchShapes[0][0] = new CMatchShapes(animalFaces, R.drawable.an_17);
		m_matchShapes[0][7] = new CMatchShapes(tools, R.drawable.lt2_tl7);
		m_matchShapes[0][1] = new CMatchShapes(sh36, sh36[0]);
		m_matchShapes[0][3] = new CMatchShapes(babySimilarity, R.drawable.bby_13);
		m_matchShapes[0][5] = new CMatchShapes(sh22, sh22[0]);
		m_matchShapes[0][4] = new CMatchShapes(cars, R.drawable.cr_4);
		m_matchShapes[0][9] = new CMatchShapes(sizes, R.drawable.bms_22);
		m_matchShapes[0][10] = new CMatchShapes(sh31, sh31[0]);
		m_matchShapes[0][11] = new CMatchShapes(sports, R.drawable.prt_21);
		
		// second level
		m_matchShapes[1][6] = new CMatchShapes(sh30, sh30[0]);
		m_matchShapes[1][8] = new CMatchShapes(sh41, sh41[0]);
		m_matchShapes[1][2] = new CMatchShapes(sh37, sh37[0]);
		m_matchShapes[1][0] = new CMatchShapes(sh20, sh20[0]);
		m_matchShapes[1][7] = new CMatchShapes(sh38, sh38[0]);
		m_matchShapes[1][1] = new CMatchShapes(sh00, sh00[0]);
		m_matchShapes[1][3] = new CMatchShapes(upperSide, R.drawable.bty_14);
		m_matchShapes[1][5] = new CMatchShapes(roseColoring, R.drawable.rs_16);
		m_matchShapes[1][4] = new CMatchShapes(sh24, sh24[0]);
		m_matchShapes[1][9] = new CMatchShapes(texture, R.drawable.um_22);
		m_matchShapes[1][10] = new CMatchShapes(shapesShadow, R.drawable.sh8);
		m_matchShapes[1][11] = new CMatchShapes(sources, R.drawable.src_21);
	}
	/**
	 * True for Arabic or Turkish settings; fillQuestions then leaves the lt1_anm6 and an_27
	 * pictures out of their sets.
	 */
	private boolean noPig() {
		return (m_data.m_configurationManager.isArabic() || m_data.m_configurationManager.isTurkish() );
	}

	@Override
	public void loadLevelsPage(int levelToPutOnFocus, boolean loadHelpAnimation) {
    	RelativeLayout matchLayout = (RelativeLayout)findViewById(R.id.match_layout);
    	MemoryManagement.clearView(matchLayout);
    	int levelsNumber = 2;
    	int LevelMtrixRows = 4;
    	int LevelMtrixColumns = 3;
    	m_data.loadLevelsPage(matchLayout, R.drawable.play_bg, levelsNumber, LevelMtrixRows, LevelMtrixColumns,
                levelToPutOnFocus, loadHelpAnimation, false, true);
	}

	@Override
	public Integer getQuestionIcon(int level, int question) {
		// Level and question are 1-based, so level 1 question 1 reads m_matchShapes[0][0]; an
		// unassigned cell throws NullPointerException.
		return m_matchShapes[level - 1][question-1].m_icon;
	}

	/**
	 * Returns false while an earlier tap is still being answered; otherwise it takes the guard and
	 * returns true. Every path that got true must later call endSelection, or all further taps are
	 * refused.
	 */
	private boolean startSelection()
	{
		boolean selectionStarted = true;
		if (m_clickIsStillHandled)
		{
			selectionStarted = false;
		}
		else
		{
			m_clickIsStillHandled = true;
		}
		return selectionStarted;	
	}
	
	private void endSelection()
	{
		m_clickIsStillHandled = false;		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
		if (m_currentQuestionDragLayout.getChildCount() == 0)
			return;

		if (!startSelection())
			return;
		
		Log.i("MatchLesson: onItemClick","clicked on view at position:"+position );
		
		// The top card is the frame's last child, as stacked by addDragImages.
		final CDragableImageView currentDragImage = (CDragableImageView)m_currentQuestionDragLayout.getChildAt(m_currentQuestionDragLayout.getChildCount() - 1);
		final CDragableImageView clickedView = (CDragableImageView)view;
		// A drag is started on the top card before the answer is checked, and cancelled after
		// either branch.
		startDrag(currentDragImage);
		if (currentDragImage.getDropId() == clickedView.getId())
		{
			//right answer: the card stops accepting drops and the drag is completed
			clickedView.m_acceptDrop = false;			
			currentDragImage.onDropCompleted(clickedView, true);
			endSelection();
		}
		else
		{
			//wrong answer
			clickedView.setBackgroundResource(R.drawable.incorrect_answer_bg);
			
			Handler stopHandler = new Handler();
			stopHandler.postDelayed(new Runnable() {
				public void run() {
					// After one second the cell turns white again if it still accepts drops, or
					// takes the controller's drop background, set to the red card in onCreate, if
					// it was filled meanwhile.
					Integer cardBackId = clickedView.m_acceptDrop?R.drawable.card_white_4:m_dragController.getDropBackgroundImageId();  
					clickedView.setBackgroundResource(cardBackId);
				}
			}, 1000);
			Handler handler = new Handler();
			
			handler.post(new Runnable() {
				public void run() {
					Integer audioId = R.raw.cartoon_sounds_bong_spring_01;
					// The player is released when playback ends. If no player comes back, the
					// guard is released at once so taps are not blocked for good.
					MediaPlayer mediaPlayer = m_data.m_examAudioPlayer.playRawAudioFile(audioId);
					if (mediaPlayer != null)
					{
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer player) {
								player.release();
								endSelection();
								
							}
						});
					}
					else
						endSelection();
				}
				
			}); 
		}
		// Runs on both branches right after the immediate work; the wrong-answer sound and
		// background reset happen later through the handlers.
		m_dragController.cancelDrag();
	}

	@Override
	public void handleExitQuestion(int level) {
		// Nulling the start time makes any pending finishQuestion callback drop its result; the
		// timer stops and the levels page opens on this level.
		m_currentQuestionStartTime = null;
		m_data.endTimer();
		loadLevelsPage(level, false);
	}

	@Override
	public boolean isExiting() {
    	// Always false.
    	return false;
    }

	@Override
	public void exit() {
    	// The layout is cleared before the activity finishes.
    	RelativeLayout matchLayout = (RelativeLayout)findViewById(R.id.match_layout);
    	MemoryManagement.clearView(matchLayout);
    	finish();
	}

	@Override
	public void handleTimeOut() {
        // Reloads the current level and question from m_data without the start sound; the flag
        // stays false for later loads in this activity.
        m_playStartLevelSound = false;
        loadQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber);
	}

	@Override
	public Date getLastQuestionStartTime() {
		// Null after handleExitQuestion; otherwise the time the question on screen was loaded.
		return m_currentQuestionStartTime;
	}

	@Override
	public boolean isNewQuestion(int level, int question) {
		// Always reports a question as not new.
		return false;
	}

	@Override
	public void setComplexityLevel(int complexityLevel) {
	
	}

	@Override
	public void addIncorrectTry() {
		// Counted toward the question's stars; loadQuestion resets the count.
		m_incorrectTries++;
	}

	@Override
	public int getCurrentQuestionStars()
	{
		// Maps wrong tries to stars: 0 or 1 gives 3, 2 or 3 gives 2, and 4 or more gives 1, so a
		// question always earns at least one star.
		if (m_incorrectTries <= 1)
			return 3;
		if (m_incorrectTries <= 3)
			return 2;
		
		return 1;		
	}
}
