/*
 * Runs a shadow-matching lesson as a full-screen portrait activity: a picture sits in a card at
 * the top, and a two-column grid of four shadows sits below it; the child either drags the picture
 * onto a shadow or taps a shadow. onCreate fills a level-by-question table of picture/shadow
 * variants, which also registers picture-to-shadow pairs in maps the drag controller uses to judge
 * drops, and then shows the levels page. loadQuestion picks a random variant, lays out the header,
 * drag row and grid, and records a start time. finishQuestion shows stars and, after a delay,
 * hands over to the shared lesson data only if that start time still comes before the answer.
 * finishActivity then either loads the next question or shows a banner, depending on a flag that
 * only that delayed step sets.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.RelativeLayout.LayoutParams;

import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.ViewService;
import com.zensarix.lib.R;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the lesson callback for the drag layer and the shared lesson data, and as the touch,
 * long-click and grid-click listener for its own views, so picture touches and grid taps are both
 * routed to this one object.
 */
public class CShadowLesson extends Activity implements ILesson, View.OnTouchListener, View.OnLongClickListener, AdapterView.OnItemClickListener, OnActivityFinishListener {
	/**
	 * Created in onCreate, where it and the drag layer are registered with each other before any
	 * question is loaded.
	 */
	private CDragController m_dragController; // Object that sends out drag-drop events while a drag is in
	// progress

	private CShadowImage m_shadowImages[][][]; // hold for each level and each question the correct answer image
	// and other images.

	private HashMap<Integer, Integer> m_imageIdToDropId;
	/**
	 * Reverse of m_imageIdToDropId: maps a shadow id to a picture id. It is filled by the same
	 * addDragDrop calls and read by getDragImage. When one shadow id is paired with more than one
	 * picture, the last put wins.
	 */
	private HashMap<Integer, Integer> m_imageIdToDragId;
	/**
	 * Maps the picture of each question's first variant to the icon shown for that question. It is
	 * filled by addQuestion, read by getQuestionIcon, and created inside fillQuestions.
	 */
	private HashMap<Integer, Integer> m_imageIdToThumbnailId;
	/**
	 * Set to false each time a question is built and to true only by the delayed step in
	 * finishQuestion. finishActivity reads it to choose between loading the next question and
	 * showing a banner.
	 */
	private boolean m_loadNextQuestionAfterActivity;

	/**
	 * Drag surface taken from the shadow layout. Each loadQuestion hands it the new picture frame,
	 * the new grid and the current level and question.
	 */
	private CDragLayer m_dragLayer;

	/**
	 * Shared lesson state and services such as display sizes, ads, audio, timer and the current
	 * level and question numbers. The layout sizes in this class are derived from its display
	 * service.
	 */
	CMultiLevelsLessonData m_data;

	// currentQuestion
	private CShadowQuestion m_currentQuestion;
	/**
	 * Grid of shadow cells for the question on screen. It is replaced on each loadQuestion and
	 * given a new adapter on time-out, and its on-screen location and size place the stars in
	 * finishQuestion.
	 */
	GridView m_currentQuestionShadowGrid;

	// currentQuestionDragLayer
	private FrameLayout m_currentQuestionDragLayout;

	/**
	 * Null after a question is exited; otherwise the time the visible question was built. The
	 * delayed step in finishQuestion proceeds only when this is non-null and earlier than the
	 * moment the answer was given, so exiting or reloading the question cancels that step.
	 */
	private Date m_currentQuestionStartTime;

	/**
	 * Header row height, set to 5% of the display height; for example 96 px on a 1920 px screen.
	 */
	private int m_headerHeight;

	/**
	 * Latch set by startSelection and cleared one second later by endSelection, so grid taps are
	 * handled one at a time.
	 */
	private boolean m_clickIsStillHandled;

	// this hold number of shadow options in each question
	private static int m_shadowNumber = 4;

	// keep track of incorrectTries
	int m_incorrectTries;

	// a container to contain all the data needed to create a shadow
	private class CShadowImage {
		// to hold spesific question images
		public Integer m_image;

		// to hold image shadow and 3 other wrong shadows
		public Integer[] m_shadows;

		/**
		 * Registers img and sImg1 as the correct drop pair in both maps before storing the fields,
		 * so building a variant also tells the drag controller which shadow accepts each picture.
		 * The maps must already exist, which onCreate ensures by creating them before
		 * fillQuestions. Slot 0 of m_shadows always holds the correct shadow; slots 1 to 3 hold
		 * the wrong ones.
		 */
		public CShadowImage(Integer img, Integer sImg1, Integer sImg2, Integer sImg3, Integer sImg4) {
			addDragDrop(img, sImg1);
			m_image = img;
			m_shadows = new Integer[4];

			m_shadows[0] = sImg1;
			m_shadows[1] = sImg2;
			m_shadows[2] = sImg3;
			m_shadows[3] = sImg4;
		}
	}

	private int getSideMargin() {
		return m_data.m_displayService.getRegularSideMargin();
	}

	/**
	 * Returns the same value as getSideMargin, so the gaps between cells equal the screen side
	 * margins.
	 */
	private int getSpacing() {
		return m_data.m_displayService.getRegularSideMargin();
	}

	/**
	 * Computes the side length of one square cell so that the picture row and the two grid rows
	 * fit below the header and above the ad banner. It takes the smaller of the per-column width
	 * and the per-row height.
	 */
	private int getImageDiminsion(int headerHeight) {
		int displayWidth = m_data.m_displayService.getWidth();
		int displayHeight = m_data.m_displayService.getHeight();
		int dragDropHeight = displayHeight - headerHeight - m_data.m_adsMediator.getBannerHeight();

		// Two columns share the width left after two side margins and one gap between them.
		int WidthWithoutSpacing = displayWidth - getSideMargin() * 2 - getSpacing();
		// Three rows (the picture card plus two grid rows) share the height left after three gaps
		// and one side margin.
		int HeightWithoutSpacing = (dragDropHeight - getSpacing() * 2 - getSpacing() - getSideMargin());
		int divisionWidth = WidthWithoutSpacing / 2;
		int divisionHeight = HeightWithoutSpacing / 3;

		// Using the smaller value keeps square cells inside both limits. For example, 1080x1920
		// with margin 30, header 96 and banner 150 gives width (1080-60-30)/2 = 495 and height
		// (1920-96-150-90-30)/3 = 518, so the result is 495.
		return Math.min(divisionWidth, divisionHeight);
	}

	/**
	 * Called on time-out. Picks a fresh random variant for the same level and question and swaps
	 * it into the existing grid as a new adapter, leaving the header and picture card as they are.
	 * The old cell drawables are unbound through MemoryManagement before the adapter changes.
	 */
	private void reorderShapesGrid() {
		int level = m_data.m_currentLevel;
		int questionNumber = m_data.m_currentQuestionNumber;

		int displayHeight = m_data.m_displayService.getHeight();
		// The header is 5% of the display height, as when the grid was laid out.
		int headerHeight = (displayHeight * 5) / 100;
		int imageDiminsion = getImageDiminsion(headerHeight);

		// Each slot holds two to four variants, depending on how many pictures addQuestion
		// received as -1; the random value is used as the variant index.
		int rand = CRandomService.rand(0, m_shadowImages[level - 1][questionNumber - 1].length - 1);
		CShadowImage shadowImage = m_shadowImages[level - 1][questionNumber - 1][rand];
		Integer[] shadowResources = { shadowImage.m_shadows[0], shadowImage.m_shadows[1],
				shadowImage.m_shadows[2], shadowImage.m_shadows[3] };

		CShadowQuestion question = new CShadowQuestion(CShadowLesson.this, shadowImage.m_image,
				shadowResources, imageDiminsion, imageDiminsion);
		// The stars of a right answer are placed at this question's correct cell.
		m_currentQuestion = question;
		MemoryManagement.unbindDrawables(m_currentQuestionShadowGrid);
		m_currentQuestionShadowGrid.setAdapter(question);
		question.notifyDataSetChanged();
		m_currentQuestionShadowGrid.setOnItemClickListener(CShadowLesson.this);
	}

	@Override
	public void loadQuestion(int level, int questionNumber) {
		// Runs before the branch, so it also happens on the purchase and level-end paths.
		m_data.startNewQuestion();

		// using configuration data to check if you should load the store
		if (m_data.m_configurationManager.isQuestionForPurchase(getType(), level, questionNumber)) {
			m_data.endTimer(); // in case if it was started
			loadLevelsPage(level, false);
		} else {
			// Cleared so that a finishActivity callback arriving before this question is answered
			// shows a banner instead of moving ahead.
			m_loadNextQuestionAfterActivity = false;

			if (m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, questionNumber)) {
				m_data.endTimer(); // in case if it was started.
				finishLevel(level);
			} else {
				if (level == 1 && questionNumber == 1) { // first question in the first level
					// add title audio file
					m_data.playStartSection();
				}

				// Stamped before the views are built. The delayed step in finishQuestion compares
				// against this time to tell whether it still belongs to this question.
				m_currentQuestionStartTime = new Date();
				m_data.m_currentQuestionNumber = questionNumber;
				m_data.m_currentLevel = level;
				m_incorrectTries = 0;

				RelativeLayout layout = (RelativeLayout) findViewById(R.id.shadow_layout);
				// The whole shadow layout is cleared and rebuilt for each question.
				m_data.clearWindow(layout);

				layout.setBackgroundResource(R.drawable.bg22);

				int displayWidth = m_data.m_displayService.getWidth();
				int displayHeight = m_data.m_displayService.getHeight();

				// Kept in a field; reorderShapesGrid recomputes the same 5% value when it sizes
				// replacement cells.
				m_headerHeight = (displayHeight * 5) / 100;
				int imageDiminsion = getImageDiminsion(m_headerHeight);
				int dragHeight = imageDiminsion;
				// The drop row takes whatever height remains below the header and the picture row;
				// for example 1920 - 96 - 495 = 1329 px.
				int dropHeight = (displayHeight - m_headerHeight - dragHeight);

				int spacing = getSpacing();
				int sideMargin = getSideMargin();

				RelativeLayout headerLayout = new RelativeLayout(this);
				// The explicit ids 31, 32 and 33 give the BELOW rules an anchor, so the header,
				// picture row and drop row stack in that order.
				headerLayout.setId(31);
				RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, m_headerHeight);
				headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				RelativeLayout dragLayout = new RelativeLayout(this);
				dragLayout.setId(32);
				RelativeLayout.LayoutParams dragLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, dragHeight);
				dragLayoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());

				RelativeLayout dropLayout = new RelativeLayout(this);
				dropLayout.setId(33);
				RelativeLayout.LayoutParams dropLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, dropHeight);
				dropLayoutParams.addRule(RelativeLayout.BELOW, dragLayout.getId());

				layout.addView(headerLayout, headerLayoutParams);
				layout.addView(dragLayout, dragLayoutParams);
				layout.addView(dropLayout, dropLayoutParams);
				headerLayout.setPadding(sideMargin, sideMargin, sideMargin, 0);

				// add button to exit question
				m_data.addExitQuestionButton(layout);

				// add stickers Icon
				m_data.addStickersIcon(layout, this);

				// Same variant choice as in reorderShapesGrid: the picture and its four shadows
				// all come from one randomly chosen entry.
				int rand = CRandomService.rand(0, m_shadowImages[level - 1][questionNumber - 1].length - 1);
				CShadowImage shadowImage = m_shadowImages[level - 1][questionNumber - 1][rand];
				Integer[] shadowResources = { shadowImage.m_shadows[0], shadowImage.m_shadows[1],
						shadowImage.m_shadows[2], shadowImage.m_shadows[3] };

				m_currentQuestion = new CShadowQuestion(CShadowLesson.this, shadowImage.m_image,
						shadowResources, imageDiminsion, imageDiminsion);
				// The picture card goes into the drag row. The returned frame is what onItemClick
				// later inspects to find the draggable picture.
				m_currentQuestionDragLayout = addDragImage(shadowImage.m_image, dragLayout, imageDiminsion,
						imageDiminsion);

				// set drag layer
				m_dragLayer.setDragLayout(m_currentQuestionDragLayout);
				// Tells the drag layer which level and question is active; the grid is handed to
				// it further down, once it is built.
				m_dragLayer.setCurrentQuestion(level, questionNumber);

				// set shadow Layer

				m_currentQuestionShadowGrid = new GridView(this);
				m_currentQuestionShadowGrid.setNumColumns(2);
				m_currentQuestionShadowGrid.setVerticalSpacing(spacing);
				m_currentQuestionShadowGrid.setHorizontalSpacing(spacing);
				m_currentQuestionShadowGrid.setBackgroundColor(Color.TRANSPARENT);
				m_currentQuestionShadowGrid.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

				LayoutParams shadowLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// Two cells plus one gap; for example 2 * 495 + 30 = 1020 px.
				shadowLayoutParams.width = imageDiminsion * 2 + spacing;

				// Splitting the remaining width evenly centres the grid: (1080 - 1020) / 2 = 30 px
				// on each side.
				int shadowSideMargin = (displayWidth - shadowLayoutParams.width) / 2;
				// The top margin puts two gaps between the picture row and the grid.
				shadowLayoutParams.setMargins(shadowSideMargin, spacing * 2, shadowSideMargin, 0);

				// The question object is the grid's adapter, so it supplies the shadow cells.
				m_currentQuestionShadowGrid.setAdapter(m_currentQuestion);
				m_currentQuestionShadowGrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); // prevent
				// yelow-gray
				// selector
				// to
				// appear
				m_dragLayer.setDropGridView(m_currentQuestionShadowGrid);
				dropLayout.addView(m_currentQuestionShadowGrid, shadowLayoutParams);
				m_currentQuestionShadowGrid.setOnItemClickListener(this);

				// The banner is added only when the ads engine is active.
				if (m_data.m_isAdsEngineActive) {
					m_data.m_adsMediator.createBanner(layout, true);
				}
			}
		}
	}

	/**
	 * Builds the white card that holds the draggable picture, centres it in the drag row and
	 * returns it. The picture view's id is set to its drawable id, which is the key used by the
	 * drop map and getDropImage. Touch and long-click go to this activity, so pressing the picture
	 * starts a drag.
	 */
	private FrameLayout addDragImage(Integer imageThumbId, RelativeLayout dragLayout, int imageWidth,
			int imageHeight) {
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setBackgroundResource(R.drawable.card_white_4);

		LayoutParams frameLayoutParams = new LayoutParams(imageWidth, imageHeight);
		int displayWidth = m_data.m_displayService.getWidth();
		int widthSpaceAfterAddingImage = displayWidth - imageWidth;
		// Equal left and right margins centre the card; on a 1080 px screen with a 495 px card,
		// each side gets (1080 - 495) / 2 = 292 px.
		frameLayoutParams.setMargins(widthSpaceAfterAddingImage / 2, 0, widthSpaceAfterAddingImage / 2, 0);

		CDragableImageView imageView = new CDragableImageView(CShadowLesson.this);

		// Padding is 5% of the card width, passed through dbToPixel; a 495 px card passes 24.
		int imagePadding = m_data.m_displayService.dbToPixel(imageWidth * 5 / 100);
		imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
		imageView.setBackgroundResource(imageThumbId);
		imageView.m_enableDrag = true;
		imageView.setId(imageThumbId);
		CMultiLevelsLessonData.m_animationService.setAlpha(imageView, 1f);
		imageView.setDragController(m_dragController);
		imageView.setOnTouchListener(CShadowLesson.this);
		imageView.setOnLongClickListener(CShadowLesson.this);

		int imageRealWidth = (imageWidth - (imagePadding * 2));
		int imageRealHeight = (imageHeight - (imagePadding * 2));

		// CImageService gives a width for the padded height. If that width fits inside the padded
		// width, it becomes the view width; otherwise the padded width is kept and CImageService
		// gives the matching height instead.
		int scalledWidth = CImageService.getScalledWidth(CShadowLesson.this, imageThumbId, imageRealHeight);
		if (scalledWidth <= imageRealWidth) {
			imageRealWidth = scalledWidth;
		} else {
			imageRealHeight = CImageService.getScalledHeight(CShadowLesson.this, imageThumbId,
					imageRealWidth);
		}

		FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(imageRealWidth,
				imageRealHeight);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		frameLayout.addView(imageView, imageViewParams);
		dragLayout.addView(frameLayout, frameLayoutParams);

		return frameLayout;
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public boolean isNewQuestion(int level, int questionNumber) {
		return false;
	}

	/**
	 * Wraps one sound in the array form the drag controller takes, keyed by the picture's drawable
	 * id.
	 */
	private void setDragAudio(int dragImage, int sound) {
		Integer[] sounds = { sound };
		m_dragController.setRawResource(dragImage, sounds);
	}

	/**
	 * Registers the sound the drag controller keeps for each listed picture. Several pictures
	 * share one clip; for example, every picture mapped to owl_sound here uses the same raw
	 * resource.
	 */
	private void setDragAudio() {
		setDragAudio(R.drawable.sh3_db1, R.raw.bear_sound);

		setDragAudio(R.drawable.sh3_db5, R.raw.monkey_sound);

		setDragAudio(R.drawable.sh3_db7, R.raw.lion_sound);

		setDragAudio(R.drawable.sh3_db11, R.raw.dog_sound);

		setDragAudio(R.drawable.sh3_db15, R.raw.tiger_sound);

		setDragAudio(R.drawable.sh3_hk13, R.raw.lion_sound);

		setDragAudio(R.drawable.sh3_hk17, R.raw.monkey_sound);

		setDragAudio(R.drawable.sh3_hk25, R.raw.tiger_sound);

		setDragAudio(R.drawable.sh3_hk27, R.raw.tiger_sound);

		setDragAudio(R.drawable.sh3_hk31, R.raw.rhinoceros_sound);

		setDragAudio(R.drawable.sh3_hk35, R.raw.elephant_sound);

		setDragAudio(R.drawable.sh3_hk37, R.raw.dog_sound);

		setDragAudio(R.drawable.sh3_hk39, R.raw.cat_sound);

		setDragAudio(R.drawable.sh3_hk43, R.raw.rabbit_sound);

		setDragAudio(R.drawable.sh3_hk47, R.raw.cow_sound);

		setDragAudio(R.drawable.sh3_hk49, R.raw.cow_sound);

		setDragAudio(R.drawable.sh3_hk51, R.raw.goat_sound);

		setDragAudio(R.drawable.sh3_hk53, R.raw.pig_sound);

		setDragAudio(R.drawable.sh3_hk55, R.raw.hippopotamus_sound);

		setDragAudio(R.drawable.sh3_ow1, R.raw.owl_sound);

		setDragAudio(R.drawable.sh3_ow3, R.raw.owl_sound);

		setDragAudio(R.drawable.sh3_ow7, R.raw.owl_sound);

		setDragAudio(R.drawable.sh3_ow9, R.raw.owl_sound);

		setDragAudio(R.drawable.sh3_ow11, R.raw.owl_sound);

		setDragAudio(R.drawable.sh3_ow15, R.raw.owl_sound);

		setDragAudio(R.drawable.sh3_ow17, R.raw.owl_sound);

		setDragAudio(R.drawable.sh3_ow13, R.raw.owl_sound);

		setDragAudio(R.drawable.sh2_elp1, R.raw.elephant_sound);

		setDragAudio(R.drawable.sh2_elp3, R.raw.elephant_sound);

		setDragAudio(R.drawable.sh2_elp5, R.raw.elephant_sound);

		setDragAudio(R.drawable.sh2_elp7, R.raw.elephant_sound);

		setDragAudio(R.drawable.sh2_chk1, R.raw.chicken_sound);

		setDragAudio(R.drawable.sh2_chk3, R.raw.chicken_sound);

		setDragAudio(R.drawable.sh2_chk5, R.raw.chicken_sound);

		setDragAudio(R.drawable.sh2_chk7, R.raw.chicken_sound);

		setDragAudio(R.drawable.sh2_br1, R.raw.bird_sound);

		setDragAudio(R.drawable.sh2_br3, R.raw.bird_sound);

		setDragAudio(R.drawable.sh2_br5, R.raw.bird_sound);

		setDragAudio(R.drawable.sh2_br7, R.raw.bird_sound);

		setDragAudio(R.drawable.sd1_br3, R.raw.bear_sound);

		setDragAudio(R.drawable.sd1_br11, R.raw.bear_sound);

		setDragAudio(R.drawable.sd1_br13, R.raw.bear_sound);

		setDragAudio(R.drawable.sd1_br17, R.raw.bear_sound);
	}

	/**
	 * Builds the question table, the picture-to-icon map and, through each CShadowImage
	 * constructor, the drop maps. It must therefore run after those maps exist and before
	 * setDropMap. Slots are written by explicit index, so the order of statements within a level
	 * does not matter. Levels 0 to 3 and questions 0 to 11 are written, which needs m_levelsNum of
	 * at least 4 and m_levelQuestionsNum of at least 12.
	 */
	private void fillQuestions() {
		// Sounds are registered first; they are keyed by drawable id and do not depend on the
		// table.
		setDragAudio();

		int[] sizes = { m_data.m_levelsNum, m_data.m_levelQuestionsNum, m_shadowNumber };
		// Array.newInstance with three sizes creates every level and question array, each with
		// m_shadowNumber slots. The addQuestion results below replace those inner arrays with
		// arrays of length 2 to 4.
		m_shadowImages = (CShadowImage[][][]) Array.newInstance(CShadowImage.class, sizes);
		// Created here rather than in onCreate because only addQuestion writes to it.
		m_imageIdToThumbnailId = new HashMap<Integer, Integer>();

		// level1----------------------------------------------------------------------------------------
		// q1----------------------------------------------------------------------------------------
		m_shadowImages[0][0] = addQuestion(R.drawable.sh3_hk15, R.drawable.sh3_hk15, R.drawable.sh3_hk16,
				R.drawable.sh3_hk25, R.drawable.sh3_hk26, -1, R.drawable.sh3_hk8, -1, R.drawable.sh3_hk14);

		// q2----------------------------------------------------------------------------------------
		m_shadowImages[0][1] = addQuestion(R.drawable.sh3_db7, R.drawable.sh3_db7, R.drawable.sh3_db8,
				R.drawable.sh3_db3, R.drawable.sh3_db4, R.drawable.sh3_db9, R.drawable.sh3_db10,
				R.drawable.sh3_db5, R.drawable.sh3_db6);

		// q3----------------------------------------------------------------------------------------
		m_shadowImages[0][2] = addQuestion(R.drawable.sh2_ch15, R.drawable.sh2_ch15, R.drawable.sh2_ch16,
				R.drawable.sh2_ch1, R.drawable.sh2_ch2, R.drawable.sh2_ch5, R.drawable.sh2_ch6,
				R.drawable.sh2_ch7, R.drawable.sh2_ch8);

		// q4----------------------------------------------------------------------------------------
		m_shadowImages[0][3] = addQuestion(R.drawable.sh2_in17, R.drawable.sh2_in17, R.drawable.sh2_in18,
				R.drawable.sh2_in7, R.drawable.sh2_in8, -1, R.drawable.sh2_in22, -1, R.drawable.sh2_in24);

		// q9----------------------------------------------------------------------------------------
		m_shadowImages[0][8] = addQuestion(R.drawable.sh3_hk39, R.drawable.sh3_hk39, R.drawable.sh3_hk40,
				R.drawable.sh3_hk33, R.drawable.sh3_hk34, -1, R.drawable.sh3_hk28, -1, R.drawable.sh3_hk42);

		// q6----------------------------------------------------------------------------------------
		m_shadowImages[0][5] = addQuestion(R.drawable.sh3_ow9, R.drawable.sh3_ow9, R.drawable.sh3_ow10,
				R.drawable.sh3_ow11, R.drawable.sh3_ow12, R.drawable.sh3_ow15, R.drawable.sh3_ow16,
				R.drawable.sh3_ow17, R.drawable.sh3_ow18);

		// q8----------------------------------------------------------------------------------------
		m_shadowImages[0][7] = addQuestion(R.drawable.sh2_chk5, R.drawable.sh2_chk5, R.drawable.sh2_chk6,
				R.drawable.sh2_chk7, R.drawable.sh2_chk8, -1, R.drawable.sh2_chk4, -1, R.drawable.sh2_chk2);

		// q7----------------------------------------------------------------------------------------
		m_shadowImages[0][6] = addQuestion(R.drawable.sh2_ch13, R.drawable.sh2_ch13, R.drawable.sh2_ch14,
				R.drawable.sh2_ch19, R.drawable.sh2_ch20, R.drawable.sh2_ch25, R.drawable.sh2_ch26,
				R.drawable.sh2_ch3, R.drawable.sh2_ch4);

		// q5----------------------------------------------------------------------------------------
		m_shadowImages[0][4] = addQuestion(R.drawable.sh2_ic9, R.drawable.sh2_ic9, R.drawable.sh2_ic10,
				R.drawable.sh2_ic3, R.drawable.sh2_ic4, R.drawable.sh2_ic5, R.drawable.sh2_ic6,
				R.drawable.sh2_ic7, R.drawable.sh2_ic8);

		// q10----------------------------------------------------------------------------------------
		m_shadowImages[0][9] = addQuestion(R.drawable.sh3_hk37, R.drawable.sh3_hk37, R.drawable.sh3_hk38,
				R.drawable.sh3_hk35, R.drawable.sh3_hk36, R.drawable.sh3_hk55, R.drawable.sh3_hk56,
				R.drawable.sh3_hk9, R.drawable.sh3_hk10);

		// q11----------------------------------------------------------------------------------------
		m_shadowImages[0][10] = addQuestion(R.drawable.sh2_br5, R.drawable.sh2_br3, R.drawable.sh2_br4,
				R.drawable.sh2_br5, R.drawable.sh2_br6, -1, R.drawable.sh2_br8, -1, R.drawable.sh2_br2);

		// q12----------------------------------------------------------------------------------------
		m_shadowImages[0][11] = addQuestion(R.drawable.sh3_hk51, R.drawable.sh3_hk51, R.drawable.sh3_hk52,
				R.drawable.sh3_hk47, R.drawable.sh3_hk48, R.drawable.sh3_hk49, R.drawable.sh3_hk50,
				R.drawable.sh3_hk29, R.drawable.sh3_hk30);

		// level2
		// ----------------------------------------------------------------------------------------
		// q1
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][0] = addQuestion(R.drawable.sh2_ab7, R.drawable.sh2_ab7, R.drawable.sh2_ab8,
				R.drawable.sh2_ab15, R.drawable.sh2_ab16, R.drawable.sh2_ab5, R.drawable.sh2_ab6,
				R.drawable.sh2_ab17, R.drawable.sh2_ab18);

		// q2
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][1] = addQuestion(R.drawable.sd1_sh9, R.drawable.sd1_sh9, R.drawable.sd1_sh10,
				R.drawable.sd1_sh13, R.drawable.sd1_sh14, R.drawable.sd1_sh11, R.drawable.sd1_sh12,
				R.drawable.sd1_sh7, R.drawable.sd1_sh8);

		// q3
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][2] = addQuestion(R.drawable.sh2_hm11, R.drawable.sh2_hm11, R.drawable.sh2_hm12,
				R.drawable.sh2_hm5, R.drawable.sh2_hm6, R.drawable.sh2_hm7, R.drawable.sh2_hm8,
				R.drawable.sh2_hm9, R.drawable.sh2_hm10);

		// q4
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][3] = addQuestion(R.drawable.sh2_th5, R.drawable.sh2_th5, R.drawable.sh2_th6,
				R.drawable.sh2_th1, R.drawable.sh2_th2, R.drawable.sh2_th3, R.drawable.sh2_th4,
				R.drawable.sh2_th13, R.drawable.sh2_th14);

		// q5
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][4] = addQuestion(R.drawable.sh3_hk17, R.drawable.sh3_hk17, R.drawable.sh3_hk18,
				R.drawable.sh3_hk21, R.drawable.sh3_hk22, -1, R.drawable.sh3_hk54, -1, R.drawable.sh3_hk20);

		// q6
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][5] = addQuestion(R.drawable.sh2_ch27, R.drawable.sh2_ch27, R.drawable.sh2_ch28,
				R.drawable.sh2_ch23, R.drawable.sh2_ch24, R.drawable.sh2_ch9, R.drawable.sh2_ch10,
				R.drawable.sh2_ch11, R.drawable.sh2_ch12);

		// q7
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][6] = addQuestion(R.drawable.sh2_ab3, R.drawable.sh2_ab3, R.drawable.sh2_ab4,
				R.drawable.sh2_ab13, R.drawable.sh2_ab14, R.drawable.sh2_ab9, R.drawable.sh2_ab10,
				R.drawable.sh2_ab11, R.drawable.sh2_ab12);

		// q8
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][7] = addQuestion(R.drawable.sh3_hk53, R.drawable.sh3_hk53, R.drawable.sh3_hk54,
				R.drawable.sh3_hk19, R.drawable.sh3_hk20, -1, R.drawable.sh3_hk18, -1, R.drawable.sh3_hk22);

		// q9
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][8] = addQuestion(R.drawable.sh3_ow13, R.drawable.sh3_ow13, R.drawable.sh3_ow14,
				R.drawable.sh3_ow1, R.drawable.sh3_ow2, R.drawable.sh3_ow3, R.drawable.sh3_ow4,
				R.drawable.sh3_ow7, R.drawable.sh3_ow8);

		// q10
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][9] = addQuestion(R.drawable.sh3_fc7, R.drawable.sh3_fc7, R.drawable.sh3_fc8,
				R.drawable.sh3_fc1, R.drawable.sh3_fc2, R.drawable.sh3_fc3, R.drawable.sh3_fc4,
				R.drawable.sh3_fc5, R.drawable.sh3_fc6);

		// q11
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][10] = addQuestion(R.drawable.sh2_ck15, R.drawable.sh2_ck15, R.drawable.sh2_ck16,
				R.drawable.sh2_ck17, R.drawable.sh2_ck18, -1, R.drawable.sh2_ck20, -1, R.drawable.sh2_ck24);

		// q12
		// ----------------------------------------------------------------------------------------
		m_shadowImages[1][11] = addQuestion(R.drawable.sh3_db11, R.drawable.sh3_db11, R.drawable.sh3_db12,
				R.drawable.sh3_db1, R.drawable.sh3_db2, R.drawable.sh3_db15, R.drawable.sh3_db16,
				R.drawable.sh3_db13, R.drawable.sh3_db14);

		// level3
		// ----------------------------------------------------------------------------------------
		// q1
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][0] = addQuestion(R.drawable.sh2_in19, R.drawable.sh2_in19, R.drawable.sh2_in20,
				R.drawable.sh2_in1, R.drawable.sh2_in2, R.drawable.sh2_in15, R.drawable.sh2_in16,
				R.drawable.sh2_in27, R.drawable.sh2_in28);

		// q2
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][1] = addQuestion(R.drawable.sh2_ck23, R.drawable.sh2_ck19, R.drawable.sh2_ck20,
				R.drawable.sh2_ck23, R.drawable.sh2_ck24, -1, R.drawable.sh2_ck16, -1, R.drawable.sh2_ck18);

		// q3
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][2] = addQuestion(R.drawable.sd1_wr5, R.drawable.sd1_wr5, R.drawable.sd1_wr6,
				R.drawable.sd1_wr3, R.drawable.sd1_wr4, R.drawable.sd1_wr7, R.drawable.sd1_wr8,
				R.drawable.sd1_wr9, R.drawable.sd1_wr10);

		// q4
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][3] = addQuestion(R.drawable.sh3_tb11, R.drawable.sh3_tb11, R.drawable.sh3_tb12,
				R.drawable.sh3_tb13, R.drawable.sh3_tb14, R.drawable.sh3_tb15, R.drawable.sh3_tb16,
				R.drawable.sh3_tb7, R.drawable.sh3_tb8);

		// q5
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][4] = addQuestion(R.drawable.sh2_th7, R.drawable.sh2_th7, R.drawable.sh2_th8,
				R.drawable.sh2_th9, R.drawable.sh2_th10, -1, R.drawable.sh2_th12, -1, R.drawable.sh2_th18);

		// q6
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][5] = addQuestion(R.drawable.sh2_ho13, R.drawable.sh2_ho13, R.drawable.sh2_ho14,
				R.drawable.sh2_ho3, R.drawable.sh2_ho4, R.drawable.sh2_ho11, R.drawable.sh2_ho12,
				R.drawable.sh2_ho15, R.drawable.sh2_ho16);

		// q7
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][6] = addQuestion(R.drawable.sh2_chk3, R.drawable.sh2_chk3, R.drawable.sh2_chk4,
				R.drawable.sh2_chk1, R.drawable.sh2_chk2, -1, R.drawable.sh2_chk6, -1, R.drawable.sh2_chk8);

		// q8
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][7] = addQuestion(R.drawable.sh2_in11, R.drawable.sh2_in5, R.drawable.sh2_in6,
				R.drawable.sh2_in11, R.drawable.sh2_in12, R.drawable.sh2_in25, R.drawable.sh2_in26,
				R.drawable.sh2_in9, R.drawable.sh2_in10);

		// q9
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][8] = addQuestion(R.drawable.sh2_ch21, R.drawable.sh2_ch21, R.drawable.sh2_ch22,
				R.drawable.sh2_ch17, R.drawable.sh2_ch18, R.drawable.sh2_ch7, R.drawable.sh2_ch8,
				R.drawable.sh2_ch13, R.drawable.sh2_ch14);

		// q10
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][9] = addQuestion(R.drawable.sh2_ck3, R.drawable.sh2_ck3, R.drawable.sh2_ck4,
				R.drawable.sh2_ck9, R.drawable.sh2_ck10, -1, R.drawable.sh2_ck6, -1, R.drawable.sh2_ck8);

		// q11
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][10] = addQuestion(R.drawable.sh2_elp3, R.drawable.sh2_elp3, R.drawable.sh2_elp4,
				R.drawable.sh2_elp1, R.drawable.sh2_elp2, -1, R.drawable.sh2_elp6, -1, R.drawable.sh2_elp8);

		// q12
		// ----------------------------------------------------------------------------------------
		m_shadowImages[2][11] = addQuestion(R.drawable.sh3_hk3, R.drawable.sh3_hk3, R.drawable.sh3_hk4,
				R.drawable.sh3_hk1, R.drawable.sh3_hk2, -1, R.drawable.sh3_hk32, -1, R.drawable.sh3_hk12);

		// level4
		// ----------------------------------------------------------------------------------------
		// q1
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][0] = addQuestion(R.drawable.sh2_br1, R.drawable.sh2_br7, R.drawable.sh2_br8,
				R.drawable.sh2_br1, R.drawable.sh2_br2, -1, R.drawable.sh2_br4, -1, R.drawable.sh2_br6);

		// q2
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][1] = addQuestion(R.drawable.sh2_in23, R.drawable.sh2_in21, R.drawable.sh2_in22,
				R.drawable.sh2_in23, R.drawable.sh2_in24, -1, R.drawable.sh2_in18, -1, R.drawable.sh2_in8);

		// q3
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][2] = addQuestion(R.drawable.sh3_hk31, R.drawable.sh3_hk31, R.drawable.sh3_hk32,
				R.drawable.sh3_hk11, R.drawable.sh3_hk12, -1, R.drawable.sh3_hk4, -1, R.drawable.sh3_hk2);

		// q4
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][3] = addQuestion(R.drawable.sh3_hk7, R.drawable.sh3_hk7, R.drawable.sh3_hk8,
				R.drawable.sh3_hk13, R.drawable.sh3_hk14, -1, R.drawable.sh3_hk16, -1, R.drawable.sh3_hk26);

		// q5
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][4] = addQuestion(R.drawable.sd1_sh21, R.drawable.sd1_sh21, R.drawable.sd1_sh22,
				R.drawable.sd1_sh17, R.drawable.sd1_sh18, R.drawable.sd1_sh19, R.drawable.sd1_sh20,
				R.drawable.sd1_sh23, R.drawable.sd1_sh24);

		// q6
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][5] = addQuestion(R.drawable.sh3_hk27, R.drawable.sh3_hk27, R.drawable.sh3_hk28,
				R.drawable.sh3_hk41, R.drawable.sh3_hk42, -1, R.drawable.sh3_hk40, -1, R.drawable.sh3_hk34);

		// q7
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][6] = addQuestion(R.drawable.sd1_sh31, R.drawable.sd1_sh31, R.drawable.sd1_sh32,
				R.drawable.sd1_sh25, R.drawable.sd1_sh26, -1, R.drawable.sd1_sh28, -1, R.drawable.sd1_sh30);

		// q8
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][7] = addQuestion(R.drawable.sh2_ck7, R.drawable.sh2_ck5, R.drawable.sh2_ck6,
				R.drawable.sh2_ck7, R.drawable.sh2_ck8, -1, R.drawable.sh2_ck4, -1, R.drawable.sh2_ck10);

		// q9
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][8] = addQuestion(R.drawable.sd1_sh29, R.drawable.sd1_sh27, R.drawable.sd1_sh28,
				R.drawable.sd1_sh29, R.drawable.sd1_sh30, -1, R.drawable.sd1_sh32, -1, R.drawable.sd1_sh26);

		// q10
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][9] = addQuestion(R.drawable.sh3_tb1, R.drawable.sh3_tb1, R.drawable.sh3_tb2,
				R.drawable.sh3_tb3, R.drawable.sh3_tb4, R.drawable.sh3_tb5, R.drawable.sh3_tb6,
				R.drawable.sh3_tb17, R.drawable.sh3_tb18);

		// q11
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][10] = addQuestion(R.drawable.sd1_br11, R.drawable.sd1_br11, R.drawable.sd1_br12,
				R.drawable.sd1_br3, R.drawable.sd1_br4, R.drawable.sd1_br13, R.drawable.sd1_br14,
				R.drawable.sd1_br17, R.drawable.sd1_br18);

		// q12
		// ----------------------------------------------------------------------------------------
		m_shadowImages[3][11] = addQuestion(R.drawable.sh2_th11, R.drawable.sh2_th11, R.drawable.sh2_th12,
				R.drawable.sh2_th17, R.drawable.sh2_th18, -1, R.drawable.sh2_th8, -1, R.drawable.sh2_th10);
	}

	/**
	 * Pairs a picture with its correct shadow in both directions. HashMap.put replaces any earlier
	 * value for the same key, so if one id is registered by two variants, the later one wins.
	 */
	private void addDragDrop(int drag, int drop) {
		m_imageIdToDropId.put(drag, drop);
		m_imageIdToDragId.put(drop, drag);
	}

	/**
	 * Turns one question's four picture/shadow pairs into two to four variants. Each variant uses
	 * its own shadow as the correct one, in slot 0, and the other three as distractors, so every
	 * variant shows the same four shadows. A -1 picture drops that variant, but its shadow still
	 * appears as a distractor. For example, addQuestion(icon, A, a, B, b, -1, c, -1, d) gives [A:
	 * a,b,c,d] and [B: b,a,c,d].
	 */
	private CShadowImage[] addQuestion(int icon, int image1, int shadow1, int image2, int shadow2,
			int image3, int shadow3, int image4, int shadow4) {
		// put thumbnail Id in map
		m_imageIdToThumbnailId.put(image1, icon);

		// number of questions can be 2,3,4 according to whether image3 and image4 are -1 or not
		int numberOfQuestions = 2;
		// -1 marks a missing third or fourth picture.
		if (image3 != -1)
			numberOfQuestions++;
		if (image4 != -1)
			numberOfQuestions++;

		// The length follows the count above. image4 may only be set when image3 is also set,
		// because index 3 needs a length of 4.
		CShadowImage question[] = new CShadowImage[numberOfQuestions];

		// shadow images array contain m_shadowNumber member of shadow images for a sepsific question.
		// each image gets its own right shadow first and the other three shadows as wrong ones.

		question[0] = new CShadowImage(image1, shadow1, shadow2, shadow3, shadow4);
		question[1] = new CShadowImage(image2, shadow2, shadow1, shadow3, shadow4);

		if (image3 != -1)
			question[2] = new CShadowImage(image3, shadow3, shadow1, shadow2, shadow4);

		if (image4 != -1)
			question[3] = new CShadowImage(image4, shadow4, shadow1, shadow2, shadow3);

		return question;
	}

	@Override
	public void loadLevelsPage(int levelToPutOnFocus, boolean loadHelpAnimation) {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.shadow_layout);
		int levelsNumber = 4;
		int LevelMtrixRows = 4;
		int LevelMtrixColumns = 3;

		m_data.loadLevelsPage(layout, R.drawable.play_bg, levelsNumber, LevelMtrixRows, LevelMtrixColumns,
				levelToPutOnFocus, loadHelpAnimation, false, false);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flags come before setContentView, because Android
		// requires requestWindowFeature to be called before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shadow);

		// The lesson data is created before anything reads m_data. Icon backgrounds for 0 to 3
		// stars, the ad and gift intervals and the time-out are set on it here.
		m_data = new CMultiLevelsLessonData(this, CApplicationController.TLessonType.SHADOW);
		m_data.m_questionIconBackgrounds = new Integer[] { R.drawable.shadow_0_stars,
				R.drawable.shadow_1_stars, R.drawable.shadow_2_stars, R.drawable.shadow_3_stars };
		m_data.m_questionIconLockBackground = R.drawable.shadow_locked;
		m_data.m_numberOfQuestionsToLoadAdAfter = 5;
		m_data.m_numberOfQuestionsToShowGiftAfter = 6;
		m_data.m_timeOut = 15;

		m_dragController = new CDragController(this);
		// The drag layer comes from the inflated layout, so this line must follow setContentView.
		m_dragLayer = (CDragLayer) findViewById(R.id.shadow_drag_layer);

		m_dragLayer.setLesson(this);
		m_dragLayer.setDragController(m_dragController);
		// The layer gets the controller, and the controller sends its drag events back to the
		// layer.
		m_dragController.setDragListener(m_dragLayer);

		m_dragController.setDropBackgroundImageId(R.drawable.card_red_4);

		// Both maps must exist before fillQuestions, because each CShadowImage constructor writes
		// to them; a null map there would throw.
		m_imageIdToDropId = new HashMap<Integer, Integer>();
		m_imageIdToDragId = new HashMap<Integer, Integer>();
		fillQuestions();
		// Handed over only after fillQuestions has filled it.
		m_dragController.setDropMap(m_imageIdToDropId);

		// Starts on the levels page focused on level 1, with the help animation.
		loadLevelsPage(1, true);
		m_data.turnOnLessonMusic();
	}

	/**
	 * Releases the lesson's references: clears the drop map, drops the table and drag objects, and
	 * clears the shadow layout through m_data before m_data itself is set to null.
	 */
	public void onDistroy() {
		super.onDestroy();
		m_imageIdToDropId.clear();
		m_shadowImages = null;

		m_dragLayer = null;
		m_dragController = null;

		m_data.clearWindow(findViewById(R.id.shadow_layout));

		m_data = null;

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The logging session opens here and closes in onStop.
		m_data.m_flurryLogger.startSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
		m_data.m_flurryLogger.endSession();
	}

	@Override
	public void onResume() {
		super.onResume();

		// System UI is hidden again on each resume; onWindowFocusChanged does the same whenever
		// focus returns.
		ViewService.hideSystemUI(this);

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
		// The lesson is paused before super.onPause.
		m_data.pauseLesson();
		super.onPause();
	}

	/** Get the image id to be used with the DropTarget */
	Integer getDropImage(Integer thumbId) {
		// Unmapped ids fall back to themselves, so the result is never null for a non-null key.
		return m_imageIdToDropId.containsKey(thumbId) ? m_imageIdToDropId.get(thumbId) : thumbId;
	}

	Integer getDragImage(Integer thumbId) {
		// Same fallback for the reverse lookup, from shadow to picture.
		return m_imageIdToDragId.containsKey(thumbId) ? m_imageIdToDragId.get(thumbId) : thumbId;
	}

	/**
	 * Returns the screen point for the stars over the correct cell. Cells run in row-major order
	 * in two columns, so column = position % 2 and row = position / 2, each cell spanning half the
	 * grid, plus a small x offset of width/12. For example, a grid at (30, 700) of 1020x1020 with
	 * correct position 3 gives x = 30 + 510 + 85 = 625 and y = 700 + 510 = 1210.
	 */
	private int[] getStarsPosition() {
		int[] pos = new int[2];
		m_currentQuestionShadowGrid.getLocationOnScreen(pos);
		int gridWidth = m_currentQuestionShadowGrid.getWidth();
		int gridHeight = m_currentQuestionShadowGrid.getHeight();
		int correctPosition = m_currentQuestion.getCorrectAnswerPosition();
		pos[0] = pos[0] + (correctPosition % 2) * gridWidth / 2 + gridWidth / 12; // add
																					// little
																					// offest
																					// to
																					// x
		pos[1] = pos[1] + (correctPosition / 2) * gridHeight / 2;

		return pos;
	}

	@Override
	public void finishQuestion(final int level, final int questionNumber, int resultStars) {

		// Audio starts first, and the clip it returns sets the delay below.
		Integer correctAnswerFile = m_data.m_examAudioPlayer.playCorrectAnswer();

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.shadow_layout);
		// Stars are a third of the grid width; for example 340 px for a 1020 px grid.
		int starWidth = m_currentQuestionShadowGrid.getWidth() / 3;
		m_data.AddStarsFeedback(getStarsPosition(), starWidth, getCurrentQuestionStars(), layout);

		// add V mark
		m_data.addV(layout);

		// should load next question after a while.
		long waitTime = Math.max(2500L, m_data.m_examAudioPlayer.getRawFileLength(correctAnswerFile));
		// Captured when the answer is given; the delayed step compares the question start time
		// against this moment.
		final Date finishTime = new Date();
		Handler timeHandler = new Handler();
		timeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A null start time means the question was exited, and a later start time means a
				// new question began; in either case the step does nothing.
				Date lastQuestionStartTime = getLastQuestionStartTime();
				if (lastQuestionStartTime != null && lastQuestionStartTime.before(finishTime)) {
					// make sure that start timer time is less than finishTime,
					// means we are still in the same question
					m_loadNextQuestionAfterActivity = true;
					m_data.finishQuestion(level, questionNumber, resultStars, CShadowLesson.this);
				}
			}
		}, waitTime);
	}

	@Override
	public void finishLevel(int level) {
		m_data.finishLevel(level);
	}

	@Override
	public CApplicationController.TLessonType getType() {
		return m_data.m_lessonType;
	}

	@Override
	public Integer getQuestionIcon(int level, int questionNumber) {
		// return icon you should present when question is opened
		int imageId = m_shadowImages[level - 1][questionNumber - 1][0].m_image;
		return m_imageIdToThumbnailId.containsKey(imageId) ? m_imageIdToThumbnailId.get(imageId) : imageId;
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves long presses unconsumed.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		boolean handledHere = false;

		final int action = ev.getAction();
		// Only ACTION_DOWN starts a drag and reports the event as handled; other actions return
		// false.
		if (action == MotionEvent.ACTION_DOWN) {
			handledHere = startDrag(v);
		}

		return handledHere;
	}

	private boolean startDrag(View v) {
		// The cast requires the touched view to implement IDragSource; the same object is passed
		// in both source positions of startDrag.
		IDragSource dragSource = (IDragSource) v;

		// Start the drag
		m_dragController.startDrag(v, dragSource, dragSource, CDragController.DRAG_ACTION_MOVE);

		return true;
	}

	/**
	 * Returns true and takes the latch if it is free. Returns false while a previous tap is still
	 * inside its one-second window.
	 */
	private boolean startSelection() {

		boolean result = true;

		if (m_clickIsStillHandled) {
			result = false;
		} else {
			m_clickIsStillHandled = true;
		}

		return result;
	}

	private void endSelection() {
		m_clickIsStillHandled = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {

		// There is nothing to match when the picture frame holds no view.
		if (m_currentQuestionDragLayout.getChildCount() == 0) {
			return;
		}

		if (!startSelection()) {
			return;
		}
		Log.i("MatchLesson: onItemClick", "clicked on view at position:" + clickedPosition);

		// The last child of the frame is the picture view added by addDragImage.
		final CDragableImageView currentDragImage = (CDragableImageView) m_currentQuestionDragLayout
				.getChildAt(m_currentQuestionDragLayout.getChildCount() - 1);
		final CDragableImageView clickedView = (CDragableImageView) view;
		// A drag is started so the tap can be completed through onDropCompleted, like a real drop.
		// cancelDrag at the end closes it on both paths.
		startDrag(currentDragImage);

		// A cell is correct when its id equals the picture's drop id.
		if (currentDragImage.getDropId() == clickedView.getId()) {
			// The answered cell stops accepting further drops.
			clickedView.m_acceptDrop = false;
			currentDragImage.onDropCompleted(clickedView, true);
		} else {
			// playWrongAudio
			clickedView.setBackgroundResource(R.drawable.incorrect_answer_bg);
			// The red background reverts to the white card after one second.
			Handler clickHandler = new Handler();
			clickHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					clickedView.setBackgroundResource(R.drawable.card_white_4);
				}
			}, 1000);
			m_data.m_examAudioPlayer.playIncorrectAnswer();
		}

		// The latch is released after one second on both the right and wrong paths.
		Handler clickHandler = new Handler();
		clickHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				endSelection();
			}
		}, 1000);

		m_dragController.cancelDrag();
	}

	@Override
	public void handleExitQuestion(int questionLevel) {
		// Ending the timer and setting the start time to null stop any pending finishQuestion step
		// from moving ahead.
		m_data.endTimer();
		m_currentQuestionStartTime = null;
		loadLevelsPage(questionLevel, false);
	}

	@Override
	public boolean isExiting() {
		return false;
	}

	@Override
	public void exit() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.shadow_layout);
		MemoryManagement.clearView(layout);
		finish();
	}

	@Override
	public void setComplexityLevel(int complexity) {
	}

	@Override
	public void handleTimeOut() {
		// On time-out, the shadows are shuffled again by picking a new variant.
		reorderShapesGrid();
	}

	@Override
	public Date getLastQuestionStartTime() {
		return m_currentQuestionStartTime;
	}

	@Override
	public int getCurrentQuestionStars() {
		// No wrong tries gives 3 stars, one wrong try gives 2, and two or more give 1.
		int stars = 1;
		if (m_incorrectTries == 0) {
			stars = 3;
		} else if (m_incorrectTries <= 1) {
			stars = 2;
		}

		return stars;
	}

	@Override
	public void addIncorrectTry() {
		m_incorrectTries++;
	} // called every time an inccorect answer appeared

	@Override
	public void finishActivity() {
		// After an answered question, asks for the next number; for example, after question 12,
		// loadQuestion gets 13 and finishes the level if that is past the last question. Otherwise
		// only a banner is created.
		if (m_loadNextQuestionAfterActivity) {
			loadQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber + 1);
		} else {
			// load banner
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.shadow_layout);
			m_data.m_adsMediator.createBanner(layout, true);
		}
	}
}
