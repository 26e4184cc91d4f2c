/*
 * Runs one lesson screen as an Activity that first shows a levels page and, for each question,
 * builds a full-screen layout of a header, a grid of image cards and a footer, with a running
 * clock in the header. Level and question image sets live in m_questionShapes, filled once in
 * onCreate. Most shared state sits in the CMultiLevelsLessonData held in m_data: current level and
 * question, start time, display sizes, ads and audio. loadQuestion hands each question's image ids
 * and the image-to-sound map to a CMemoryQuestion, which serves as both the grid adapter and the
 * click listener. A java.util.Timer thread counts seconds and posts to m_handler, which redraws
 * the clock as digit images on the main thread.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController.TLessonType;
import com.zensarix.lib.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The ILesson methods are the callbacks other lesson classes use to reach this Activity.
 * CMemoryQuestion is given this Activity as its first constructor argument.
 */
public class CMemoryLesson extends Activity implements ILesson
{

	/**
	 * Question image sets are indexed [level - 1][questionNumber - 1]. loadQuestion and
	 * getQuestionIcon convert the 1-based numbers this way, so level 1 question 1 is [0][0].
	 */
	private CMemoryQuestionData[][] m_questionShapes;
	private CMultiLevelsLessonData m_data;
	/**
	 * Maps a drawable id to the raw sound id played for it. Images with no entry have no sound in
	 * this map. It is filled in fillQuestions and handed to every CMemoryQuestion.
	 */
	private HashMap m_imagesAudio;
	/**
	 * The question on screen. It is null until the first loadQuestion, so getCurrentQuestionStars
	 * is only valid after a question has been loaded.
	 */
	CMemoryQuestion m_currentQuestion;

	/**
	 * Seconds counted for the current question. The timer thread in startTimer writes it and
	 * updateTimerLayout reads it on the main thread. It is reset to 0 for each question.
	 */
	private int m_currentQuestionEllapsedTime;
	/**
	 * Right-aligned header container that updateTimerLayout fills with digit images. Its layout
	 * height sets the digit size.
	 */
	private RelativeLayout m_currentQuestionTimerLayout;
	private boolean m_isExitingQuestion;
	
	 /**
	  * Built while the Activity is constructed on the main thread, so handleMessage runs on that
	  * thread's looper. This is why the timer thread posts here instead of touching views itself.
	  * The message code is not checked, so any message redraws the clock.
	  */
	 public Handler m_handler = new Handler()
	 {
		 
	        @Override
	        public void handleMessage(Message msg)
	        {
	            updateTimerLayout();
	        }
	    };

	 @Override
	 public Activity getContext()
	 {
		 return this;
	 }
	 

	 /**
	  * Complexity 1 gives 3 columns, 2 gives 4, and any other value gives 5. Together with
	  * getQuestionMatrixRows, the grid grows from 3x4 to 4x5 to 5x6 (columns x rows).
	  */
	 private int getQuestionMatrixColumns()
	 {
		 int complexity = getComplexity();
		 return (complexity == 1 ? 3 :  (complexity == 2 ? 4 : 5 ));
	 }
	 
	 private int getQuestionMatrixRows()
	 {
		 int complexity = getComplexity();
		 return (complexity == 1 ? 4 :  (complexity == 2 ? 5 : 6 ));
	 }

	 private int getUpDownPadding()
	 {
		 return getImagesSpacing();
	 }

	 /**
	  * The card side is the largest width that fits all columns with spacing on both outer edges,
	  * capped by the height that fits all rows between top and bottom padding. Example: width 720,
	  * side margin 40, height 1280, footer 100, complexity 1. Spacing is 20 and width is
	  * (720-4*20)/3 = 213. Content height is 1027, so height is (1027-3*20-2*20)/4 = 231. The
	  * result is 213.
	  */
	 private int getImageWidth()
	 {
 		int columns = getQuestionMatrixColumns();
 		int width = ((m_data.m_displayService.getWidth() - (columns + 1) * getImagesSpacing()) / columns);

 		int rows = getQuestionMatrixRows();
 		int height = ((getContentHeight() - (rows - 1) * getImagesSpacing() - (getUpDownPadding() * 2)) / rows);
		return Math.min(width, height);
		
	 }

	 /**
	  * Cards are square, so the height repeats the width calculation.
	  */
	 private int getImageHeight()
	 {
 		return getImageWidth();
	 }

	 /**
	  * Splits the screen side margin across the gaps between columns: a margin of 40 gives 20 with
	  * 3 columns and 10 with 5. There are always at least 3 columns, so the divisor is never zero.
	  */
	 private int getImagesSpacing()
	 {
		 int columns = getQuestionMatrixColumns();
		 return m_data.m_displayService.getRegularSideMargin() / (columns - 1);
	 }

	 private int getOverallQuestionMatrixHeightSpacing()
	 {
		 return getImagesSpacing() * (getQuestionMatrixColumns() - 1);
	 }


	 private int getOverallQuestionMatrixWidthSpacing()
	 {
		 return getImagesSpacing() * (getQuestionMatrixRows() - 1);
	 }
	 

	 private TextView addTimer()
	 {
	    Timer timer = new Timer();
	    CTimerTask updateTime = new CTimerTask(this);
	    
	    timer.scheduleAtFixedRate(updateTime, 0, 1000);
	    return updateTime.getTimerTextView();
	 }


	 /**
	  * 2% of the display height is left as a gap above the card area; with integer math, 1280
	  * gives 25.
	  */
	 private int getContentTopMargin()
	 {
		 int displayHeight = m_data.m_displayService.getHeight();
		
		 return displayHeight*2/100;
	 }


	 /**
	  * 10% of the display height, so 1280 gives 128.
	  */
	 private int getHeaderHeight()
	 {
		 int displayHeight = m_data.m_displayService.getHeight();
		 
		 return displayHeight * 10/100 ;
	 }


	 /**
	  * The footer reserves the banner height that m_data reports.
	  */
	 private int getFooterHeight()
	 {
		 return m_data.getAdMobBannerHeight();
	 }


	 /**
	  * What remains for the card area after the header, top margin and footer. getImageWidth and
	  * loadQuestion both use it, so changing any of those three resizes the cards.
	  */
	 private int getContentHeight()
	 {
		 int displayHeight = m_data.m_displayService.getHeight();
		
		 return displayHeight - getHeaderHeight() - getContentTopMargin() - getFooterHeight();
	 }

	 /**
	  * A question that needs purchase sends the user back to the levels page. A question number
	  * past the level's count finishes the level. Otherwise the whole screen is rebuilt and the
	  * clock restarted. Both early exits end m_data's timer first.
	  */
	 @Override
	 public void loadQuestion(final int level, final int questionNumber)
	 {
			CApplicationController.reportMemoryUsage("Start load memory question");
		 
			 // Called before the checks, so it runs even when the question ends up not being
			 // shown.
			 m_data.startNewQuestion();
			 
			if (m_data.m_configurationManager.isQuestionForPurchase(this.getType(),
					level, questionNumber))
			{
				m_data.endTimer();
				loadLevelsPage(level, false);
				return;
			} else if (m_data.isQuestionNumberExceedingLevelQuestionsNumber(level,
					questionNumber))
			{
				m_data.endTimer();
				finishLevel(level);
				return;
			}
			else
			{
				// The start-section sound plays only for the first question of level 1.
				if (level == 1 && questionNumber == 1)
					m_data.playStartSection();

			}

			m_data.m_currentQuestionStartTime = new Date();

			// These must be set before getImageWidth below. getComplexity reads the current level
			// and question number, so stale values would size the grid for the previous question.
			m_data.m_currentLevel = level;
			m_data.m_currentQuestionNumber = questionNumber;

			RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.memory_layout);
			// The same base layout hosts the levels page and every question, so it is cleared
			// before new views are added.
			m_data.clearWindow(baseLayout);
			

			baseLayout.setBackgroundResource(R.drawable.bg22);
			
			int imageWidth = getImageWidth();
			int imageHeight = getImageHeight();
			
			int displayWidth = m_data.m_displayService.getWidth();
			int headerHeight = getHeaderHeight();
			int footerHeight = getFooterHeight();
			int sideMargin = m_data.m_displayService.getRegularSideMargin();

			RelativeLayout questionHeaderLayout = new RelativeLayout(this);
			// Fixed ids 31, 32 and 33 let RelativeLayout rules such as BELOW refer to these views.
			// The clock digits use ids 35 to 39.
			questionHeaderLayout.setId(31);
			RelativeLayout.LayoutParams headerParans = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, headerHeight);
			baseLayout.addView(questionHeaderLayout, headerParans);
			
			questionHeaderLayout.setPadding(sideMargin, sideMargin, sideMargin, 0);
			
			
			// Size shared by the clock and the clicks layout: 70% of the header, but no more than
			// the header minus its top padding. A header of 128 and a margin of 40 give min(89,
			// 88) = 88.
			int exitDimension = Math.min((headerHeight * 7 / 10), (headerHeight - sideMargin));
			

			m_data.addExitQuestionButton(baseLayout);
			

			m_currentQuestionTimerLayout = new RelativeLayout(this);
			
			int questionClicksDimension  = exitDimension;
			
			RelativeLayout.LayoutParams titleParans = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, questionClicksDimension);
			
			titleParans.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			questionHeaderLayout.addView(m_currentQuestionTimerLayout, titleParans);
																

			// The card area sits below the header with the top margin, and its height is exactly
			// getContentHeight.
			RelativeLayout allQuestionLayout = new RelativeLayout(this);
			allQuestionLayout.setId(32);
			int contentHeight = getContentHeight();
			RelativeLayout.LayoutParams allQuestionLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, contentHeight);
			allQuestionLayoutParams.setMargins(0, getContentTopMargin(), 0, 0);
			allQuestionLayoutParams.addRule(RelativeLayout.BELOW,
					questionHeaderLayout.getId());
			baseLayout.addView(allQuestionLayout, allQuestionLayoutParams);
			
			int imageSpacing = (getImagesSpacing());
			
			// Passed to CMemoryQuestion, but placed in the footer only when ads are off. With ads
			// on, the else branch is skipped and this layout is not added to any parent here.
			RelativeLayout questionClicksNumLayout = new RelativeLayout(this);
			
			RelativeLayout.LayoutParams clicksNumLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, questionClicksDimension);
			
			// A left margin of one third of the screen width offsets the clicks display from the
			// left edge.
			clicksNumLayoutParams .setMargins((displayWidth/3), 0, 0, 0);
			
			questionClicksNumLayout.setLayoutParams(clicksNumLayoutParams );
			
			
			
			// Indices are 1-based, hence the minus one. The exceed check above guards the question
			// number against m_data's count, which also sizes this array in fillQuestions.
			CMemoryQuestionData memoryQuestion = m_questionShapes[level - 1][questionNumber - 1];

			Integer[] imageIds = memoryQuestion.m_thumbIds;

			int complexity = getComplexity();
			// CMemoryQuestion receives both card drawables, the image ids, the card size and the
			// sound map. It becomes the grid's adapter and click listener below.
			m_currentQuestion = new CMemoryQuestion(this, level, questionNumber, complexity,
					questionClicksNumLayout, R.drawable.new_memory_card_2, imageIds, R.drawable.new_memory_card,
					imageWidth, imageHeight, m_imagesAudio);
			
			
			GridView grid = new GridView(this);
			
			int columnsNum = getQuestionMatrixColumns();
			
			grid.setNumColumns(columnsNum);

			grid.setAdapter(m_currentQuestion);
			grid.setOnItemClickListener(m_currentQuestion);

			grid.setHorizontalSpacing(imageSpacing);
			grid.setVerticalSpacing(imageSpacing);
			
			// Centers the grid by splitting the leftover width between both sides. Continuing the
			// example with 720 wide, 3 columns of 213 and spacing 20: (720-639-40)/2 = 20.
			int leftPadding =(( displayWidth  - columnsNum * imageWidth - ( (columnsNum - 1) * imageSpacing) )/2);
			
			grid.setPadding(leftPadding,
								getUpDownPadding(),
								leftPadding, 
								getUpDownPadding());
			
			// Children may draw into the padding area instead of being clipped at its edge.
			grid.setClipToPadding(false);

			RelativeLayout.LayoutParams gridLayoutParams = new RelativeLayout.LayoutParams(
					displayWidth, contentHeight);
			gridLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			// A transparent selector means a tapped card shows no highlight.
			grid.setSelector(new ColorDrawable(Color.TRANSPARENT));

			grid.setId(33);
			Animation visualAnimation = AnimationUtils.loadAnimation(this,
					R.anim.grow_from_center);
			grid.startAnimation(visualAnimation);
			
			allQuestionLayout.addView(grid, gridLayoutParams);

			RelativeLayout questionFooterLayout = new RelativeLayout(this);

			RelativeLayout.LayoutParams footerParans = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, footerHeight);
			footerParans.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			baseLayout.addView(questionFooterLayout, footerParans);

			
			// With ads on, the banner is created on the base layout. Otherwise the footer gets
			// bottom padding and holds the clicks layout, aligned to its bottom.
			if (m_data.m_isAdsEngineActive)
			{
				m_data.m_adsMediator.createBanner(baseLayout, true);
			}
			else
			{
				questionFooterLayout.setPadding(0, 0,
						0, sideMargin);
				clicksNumLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				questionFooterLayout.addView(questionClicksNumLayout,
						clicksNumLayoutParams );
				
			}

			// The clock starts last, after the screen is built. startTimer cancels any clock left
			// from the previous question.
			startTimer();
		 
	 }
	 
		/**
		 * True when a question start time exists and at least the given milliseconds have passed
		 * since it. Example: start at 10000, argument 500, now 10600 gives 10100 >= 10000, so
		 * true. After handleExitQuestion clears the start time, it returns false.
		 */
		protected boolean questionWasStartedAtLeastBefore(int melliSeconds)
		{
			boolean result = false;
			Date questionStartTime = this.getLastQuestionStartTime();
			if (questionStartTime != null)
			{
				Date now = new Date();
				if((now.getTime() - melliSeconds) >= questionStartTime.getTime())
					result = true;
			}
			
			return result;
		}

	/**
	 * -1 means setComplexityLevel was never called, so getComplexity derives the value from the
	 * current question.
	 */
	private int m_complexity = -1;
	 /**
	  * A complexity set through setComplexityLevel always wins. Otherwise questions above 9 on
	  * levels after the first get 2, and all others get 1, so 3 is reached only through
	  * setComplexityLevel. Example: level 2 question 10 gives 2, and level 2 question 9 gives 1.
	  */
	 private int getComplexity()
	 {
		 int result = 1;
		 
		 if(m_complexity != -1)
			 result = m_complexity;
		 else if (m_data.m_currentLevel > 1 &&
				 m_data.m_currentQuestionNumber > 9)
			 result = 2;
		 
		 return result;
	 }


	/**
	 * The levels page is a 4-row, 3-column grid that m_data draws on the same base layout used for
	 * questions.
	 */
	@Override
	public void loadLevelsPage(int levelToPutOnFocus, boolean loadHelpAnimation)
	{
		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.memory_layout);

		int LevelMtrixRows = 4;
		int LevelMtrixColumns = 3;
		m_data.loadLevelsPage(baseLayout, R.drawable.play_bg, 2,
				LevelMtrixRows, LevelMtrixColumns, levelToPutOnFocus,
				loadHelpAnimation, true, true);
	}

	@Override
	public void finishLevel(int level)
	{
		m_data.finishLevel(level);
	}


	/**
	 * Plays the correct-answer sound, then hands the finish to m_data one second later through a
	 * posted Runnable. The closing memory report runs right after scheduling, before that delayed
	 * finish.
	 */
	@Override
	public void finishQuestion(final int level, final int questionNumber, final int resultStars)
	{
			CApplicationController.reportMemoryUsage("Start finish memory question");
				m_data.m_examAudioPlayer.playCorrectAnswer();
				final Handler loadHandler = new Handler();
				loadHandler.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						m_data.finishQuestion(level, questionNumber,
								resultStars, true, R.id.memory_layout);
					}
				},1000);
			CApplicationController.reportMemoryUsage("End finish memory question");

	}
	
	@Override
	public int getCurrentQuestionStars()
	{
		return m_currentQuestion.getStars();
	}

	
	@Override
	public void addIncorrectTry()
	{
	}


	@Override
	public boolean isNewQuestion(final int level, final int questionNumber)
	{
		return false;
	}

	/**
	 * Holds one question's image ids. getQuestionIcon uses element 0 as the question's icon.
	 */
	private class CMemoryQuestionData
	{
		public Integer[] m_thumbIds;

		public CMemoryQuestionData(Integer[] thumbIds)
		{
			this.m_thumbIds = thumbIds;
		}

	}

	/**
	 * Builds the sound map and an image table of 2 levels with 12 questions each. It writes slots
	 * up to [1][11] directly, so m_data must report at least 2 levels and 12 questions per level
	 * or it throws. Larger counts leave null slots.
	 */
	private void fillQuestions()
	{
		m_questionShapes = new CMemoryQuestionData[m_data.m_levelsNum][m_data.m_levelQuestionsNum];

		m_imagesAudio = new HashMap();

		// Several images share one sound; the goat sound, for example, is used by three images. A
		// repeated key would overwrite the earlier sound.
		m_imagesAudio.put(R.drawable.mm_an1, R.raw.lion_sound);
		m_imagesAudio.put(R.drawable.mm_an2, R.raw.goat_sound);
		m_imagesAudio.put(R.drawable.mm_an3, R.raw.tropical_bird_sound);
		m_imagesAudio.put(R.drawable.mm_an5, R.raw.elephant_sound);
		m_imagesAudio.put(R.drawable.mm_an6, R.raw.zebra_sound);
		m_imagesAudio.put(R.drawable.mm_an7, R.raw.dog_sound);
		m_imagesAudio.put(R.drawable.mm_an8, R.raw.cow_sound);
		m_imagesAudio.put(R.drawable.mm_an10, R.raw.horse_sound);
		m_imagesAudio.put(R.drawable.mm_an11, R.raw.tiger_sound);
		m_imagesAudio.put(R.drawable.mm_an13, R.raw.bird_sound);
		m_imagesAudio.put(R.drawable.mm_an14, R.raw.chicken_sound);

		m_imagesAudio.put(R.drawable.mm_fr_2, R.raw.pig_sound);
		m_imagesAudio.put(R.drawable.mm_fr_3, R.raw.rooster_sound);
		m_imagesAudio.put(R.drawable.mm_fr_4, R.raw.chicken_sound);
		m_imagesAudio.put(R.drawable.mm_fr_5, R.raw.fox_sound);
		m_imagesAudio.put(R.drawable.mm_fr_6, R.raw.goat_sound);
		m_imagesAudio.put(R.drawable.mm_fr_7, R.raw.cow_sound);
		m_imagesAudio.put(R.drawable.mm_fr_9, R.raw.cat_sound);
		m_imagesAudio.put(R.drawable.mm_fr_12, R.raw.goat_sound);
		m_imagesAudio.put(R.drawable.mm_fr_13, R.raw.rabbit_sound);
		m_imagesAudio.put(R.drawable.mm_fr_14, R.raw.dog_sound);
		m_imagesAudio.put(R.drawable.mm_fr_15, R.raw.chick_sound);

		m_imagesAudio.put(R.drawable.lt1_br1, R.raw.parrot_sound);
		m_imagesAudio.put(R.drawable.lt1_br5, R.raw.toucan_sound);
		m_imagesAudio.put(R.drawable.lt1_br6, R.raw.bird_sound);
		m_imagesAudio.put(R.drawable.lt1_br8, R.raw.owl_sound);
		m_imagesAudio.put(R.drawable.lt1_br11, R.raw.tropical_bird_sound);

			// Each array is the image set of one question. The slot assignments below, not the
			// array names, decide which question gets it.
			Integer[] ids00 = new Integer[]
			{ 
					R.drawable.lt1_br1, R.drawable.lt1_br2, R.drawable.lt1_br8,
					R.drawable.lt1_br7, R.drawable.lt1_br5, R.drawable.lt1_br6,
					R.drawable.lt1_br3, R.drawable.lt1_br4, R.drawable.lt1_br9,
					R.drawable.lt1_br11, R.drawable.lt1_br12, R.drawable.lt1_br13,
					R.drawable.lt1_br15, R.drawable.lt1_br16, R.drawable.lt1_br17,
					R.drawable.lt1_br18
				        
			  };
			
					
					
			Integer[] ids01 = new Integer[] 
		    { 
					R.drawable.mm_fd14, R.drawable.mm_fd15,  R.drawable.mm_fd12,
					R.drawable.mm_fd4,  R.drawable.mm_fd5, 	 R.drawable.mm_fd6,
					R.drawable.mm_fd1,  R.drawable.mm_fd2,   R.drawable.mm_fd3,  
	                     R.drawable.mm_fd7,  R.drawable.mm_fd8,   R.drawable.mm_fd9,
	                     R.drawable.mm_fd10, R.drawable.mm_fd11,  R.drawable.mm_fd13,        
		  };
	
			Integer[] ids02 = new Integer[]
	         { 
	        				R.drawable.mm_we5, R.drawable.mm_we8, R.drawable.mm_we3,            
	        	               R.drawable.mm_we15, R.drawable.mm_we1, R.drawable.mm_we6,
	                           R.drawable.mm_we7, R.drawable.mm_we4, R.drawable.mm_we2,            
	                           R.drawable.mm_we10, R.drawable.mm_we11, R.drawable.mm_we12,
	                           R.drawable.mm_we13, R.drawable.mm_we14, R.drawable.mm_we9,
	          };
	          
	          
	          Integer[] ids03 = new Integer[] 
      { 
					R.drawable.mm_trn1,  R.drawable.mm_trn10,  R.drawable.mm_trn15,  
	      	               R.drawable.mm_trn4,  R.drawable.mm_trn12,  R.drawable.mm_trn8,         
	      	               R.drawable.mm_trn7,  R.drawable.mm_trn3,   R.drawable.mm_trn9,        
	                     R.drawable.mm_trn6,  R.drawable.mm_trn13,  R.drawable.mm_trn2,
	                     R.drawable.mm_trn5,  R.drawable.mm_trn11,  R.drawable.mm_trn14,    
        };
	          
	          
	          Integer[] ids05 = new Integer[]
      { 
        		   R.drawable.mm_oc10, R.drawable.mm_oc2,  R.drawable.mm_oc3,  
        		   R.drawable.mm_oc7,  R.drawable.mm_oc14, R.drawable.mm_oc12, 
        		   R.drawable.mm_oc1,  R.drawable.mm_oc4,  R.drawable.mm_oc5,  
        		   R.drawable.mm_oc6,  R.drawable.mm_oc8,  R.drawable.mm_oc9,  
        		   R.drawable.mm_oc11, R.drawable.mm_oc13, R.drawable.mm_oc15,    
        };     
	          
	          
	          
	          Integer[] ids11 = new Integer[]
                        { 
                        	R.drawable.mm_sp6, R.drawable.mm_sp1, R.drawable.mm_sp8,             
          	               R.drawable.mm_sp14, R.drawable.mm_sp10, R.drawable.mm_sp11,
                             R.drawable.mm_sp2, R.drawable.mm_sp3, R.drawable.mm_sp4,
                             R.drawable.mm_sp5, R.drawable.mm_sp7, R.drawable.mm_sp9,
                             R.drawable.mm_sp12, R.drawable.mm_sp13, R.drawable.mm_sp15,
                         };

	Integer[] ids12 = new Integer[]
    { 
    				R.drawable.mm_an11, R.drawable.mm_an12, R.drawable.mm_an3,             
      	               R.drawable.mm_an2, R.drawable.mm_an15, R.drawable.mm_an14,
                     R.drawable.mm_an1, R.drawable.mm_an4, R.drawable.mm_an5,
                     R.drawable.mm_an6, R.drawable.mm_an7, R.drawable.mm_an8,
                     R.drawable.mm_an9, R.drawable.mm_an10, R.drawable.mm_an13,
     };

	          
	          
  Integer[] ids13 = new Integer[]
			  { 
				     R.drawable.mm_abc6, R.drawable.mm_abc2, R.drawable.mm_abc1,             
				     R.drawable.mm_abc3, R.drawable.mm_abc4, R.drawable.mm_abc5,
				     R.drawable.mm_abc8, R.drawable.mm_abc7, R.drawable.mm_abc11,
				     R.drawable.mm_abc9, R.drawable.mm_abc10, R.drawable.mm_abc13,
				     R.drawable.mm_abc12, R.drawable.mm_abc15, R.drawable.mm_abc14,		         
			 };
	         

	 Integer[] ids14 = new Integer[]
			       { 
			    	R.drawable.mm_fo13, R.drawable.mm_fo2, R.drawable.mm_fo8,             
			         R.drawable.mm_fo5, R.drawable.mm_fo15, R.drawable.mm_fo6,
			         R.drawable.mm_fo1, R.drawable.mm_fo3, R.drawable.mm_fo4,
			         R.drawable.mm_fo7, R.drawable.mm_fo9, R.drawable.mm_fo10,
			         R.drawable.mm_fo11, R.drawable.mm_fo12, R.drawable.mm_fo14,
			        
			};
	         
	        
			
	       Integer[] ids15 =
	                        new Integer[]
	                         { 
	          	               R.drawable.mm_fs13, R.drawable.mm_fs10, R.drawable.mm_fs12,             
	                            R.drawable.mm_fs11, R.drawable.mm_fs14, R.drawable.mm_fs15,
	                            R.drawable.mm_fs1, R.drawable.mm_fs2, R.drawable.mm_fs3,
	                            R.drawable.mm_fs5, R.drawable.mm_fs4, R.drawable.mm_fs8,
	                            R.drawable.mm_fs7, R.drawable.mm_fs6, R.drawable.mm_fs9,
	                                 };
	         
		
		 Integer[] ids16 = new Integer[]
	       { 
		         R.drawable.mm_in1, R.drawable.sh2_in7, R.drawable.mm_in5,             
 	               R.drawable.mm_in7, R.drawable.mm_in10, R.drawable.mm_in12,
                  R.drawable.mm_in2, R.drawable.mm_in3, R.drawable.mm_in6,
                  R.drawable.mm_in8, R.drawable.sh2_in17, R.drawable.mm_in11,
                  R.drawable.mm_in13, R.drawable.mm_in14, R.drawable.mm_in15,
       };
		
		
	       Integer[] ids17 = new Integer[]
           { 
          	  R.drawable.mm_mu10, R.drawable.mm_mu1, R.drawable.mm_mu4,             
   	          R.drawable.mm_mu11, R.drawable.mm_mu6, R.drawable.mm_mu13,
              R.drawable.mm_mu12, R.drawable.mm_mu3, R.drawable.mm_mu5,
              R.drawable.mm_mu7, R.drawable.mm_mu8, R.drawable.mm_mu9,
              R.drawable.mm_mu2, R.drawable.mm_mu14, R.drawable.mm_mu15,
     };

	        Integer[] faces = new Integer[]
        { 
			 R.drawable.fc_25, R.drawable.fc_3, R.drawable.fc_5,             
	    	               R.drawable.fc_7, R.drawable.fc_9, R.drawable.fc_11,
	                     R.drawable.fc_13, R.drawable.fc_15, R.drawable.fc_17,
	                     R.drawable.fc_19, R.drawable.fc_21, R.drawable.fc_23,
	                     R.drawable.fc_1, R.drawable.fc_27, R.drawable.fc_29,
	                     R.drawable.fc_31,

         };
			
			Integer[] babies = new Integer[]
	           { 
	    	 R.drawable.bab_13,R.drawable.bab_3,R.drawable.bab_5,             
   	               R.drawable.bab_7,R.drawable.bab_9,R.drawable.bab_11,
                  R.drawable.bab_1,R.drawable.bab_15,R.drawable.bab_17,
                  R.drawable.bab_19,R.drawable.bab_21,R.drawable.bab_23,
                  R.drawable.bab_25,R.drawable.bab_27,R.drawable.bab_29,
	                        		  };
	     Integer[] upperLower=new Integer[]
	                        { 
	        	                R.drawable.cs_1,R.drawable.cs_3,R.drawable.cs_5,             
	      	   	               R.drawable.cs_7,R.drawable.cs_9,R.drawable.cs_11,
	      	                    R.drawable.cs_13,R.drawable.cs_15,R.drawable.cs_17,
	      	                    R.drawable.cs_19,R.drawable.cs_21,R.drawable.cs_23,
	      	                    R.drawable.cs_25,R.drawable.cs_27,R.drawable.cs_29,
	      	                      
	                            };
	     Integer[] hats= new Integer[]
	                        { 
	        	                R.drawable.ht_1,R.drawable.ht_3,R.drawable.ht_5,             
	        	               R.drawable.ht_7,R.drawable.ht_9,R.drawable.ht_11,
	                           R.drawable.ht_13,R.drawable.ht_15,R.drawable.ht_17,
	                           R.drawable.ht_19,R.drawable.ht_21,R.drawable.ht_23,
	                           R.drawable.ht_25,R.drawable.ht_27,R.drawable.ht_29,
	                           
	                            };
		
		Integer[] activities = new Integer[]
		{ 
        		   R.drawable.kdm_10,R.drawable.kdm_2,R.drawable.kdm_3,             
        	               R.drawable.kdm_4,R.drawable.kdm_5,R.drawable.kdm_6,
                     R.drawable.kdm_7,R.drawable.kdm_8,R.drawable.kdm_9,
                     R.drawable.kdm_1,R.drawable.kdm_11,R.drawable.kdm_12,
                     R.drawable.kdm_13,R.drawable.kdm_14,R.drawable.kdm_15,
		};
		
		Integer[] birds = new Integer[]
        { 
      		   R.drawable.bid_1,R.drawable.bid_2,R.drawable.bid_3,             
      	               R.drawable.bid_4,R.drawable.bid_5,R.drawable.bid_6,
                   R.drawable.bid_7,R.drawable.bid_8,R.drawable.bid_9,
                   R.drawable.bid_10,R.drawable.bid_11,R.drawable.bid_12,
                   R.drawable.bid_13,R.drawable.bid_14,R.drawable.bid_15,
        };
	
		Integer[] farmAnimals = new Integer[]
		   { 
				   R.drawable.mm_fr_14,R.drawable.mm_fr_2,R.drawable.mm_fr_3,              
       	               R.drawable.mm_fr_4,R.drawable.mm_fr_5,R.drawable.mm_fr_6,
                  R.drawable.mm_fr_7,R.drawable.mm_fr_8,R.drawable.mm_fr_9,
                  R.drawable.mm_fr_10,R.drawable.mm_fr_11,R.drawable.mm_fr_12,
                  R.drawable.mm_fr_13,R.drawable.mm_fr_1,R.drawable.mm_fr_15,		
        };
		
		Integer[] fruits = new Integer[]
         { 
           		   R.drawable.frg_3,R.drawable.frg_2,R.drawable.frg_1,             
           	               R.drawable.frg_4,R.drawable.frg_5,R.drawable.frg_6,
                       R.drawable.frg_7,R.drawable.frg_8,R.drawable.frg_9,
                       R.drawable.frg_10,R.drawable.frg_11,R.drawable.frg_12,
                       R.drawable.frg_13,R.drawable.frg_14,R.drawable.frg_15,	
         };
	
		Integer[] numbers = new Integer[]
        { 
      		   R.drawable.abnm_15,R.drawable.abnm_2,R.drawable.abnm_3,             
      	               R.drawable.abnm_4,R.drawable.abnm_5,R.drawable.abnm_6,
                  R.drawable.abnm_7,R.drawable.abnm_8,R.drawable.abnm_9,
                  R.drawable.abnm_10,R.drawable.abnm_11,R.drawable.abnm_12,
                  R.drawable.abnm_13,R.drawable.abnm_14,R.drawable.abnm_1, 
        };		
	
		Integer[] shapes1 = new Integer[]
        {   R.drawable.sp_3,R.drawable.sp_2,R.drawable.sp_1,    
                R.drawable.sp_4,R.drawable.sp_5,R.drawable.sp_6,
                R.drawable.sp_7,R.drawable.sp_8,R.drawable.sp_9,
                R.drawable.sp_10,R.drawable.sp_11,R.drawable.sp_12,
                R.drawable.sp_13,R.drawable.sp_14,R.drawable.sp_15, 
         };
		
		Integer[] shapes2 = new Integer[]
             {   R.drawable.mm_sh_1,R.drawable.mm_sh_2,R.drawable.mm_sh_3,    
      	                R.drawable.mm_sh_4,R.drawable.mm_sh_5,R.drawable.mm_sh_6,
                        R.drawable.mm_sh_7,R.drawable.mm_sh_8,R.drawable.mm_sh_9,
                        R.drawable.mm_sh_10,R.drawable.mm_sh_11,R.drawable.mm_sh_12,
                        R.drawable.mm_sh_13,R.drawable.mm_sh_14,R.drawable.mm_sh_15, 
             };
		
		Integer[] transport = new Integer[]
             {   R.drawable.tr_9,R.drawable.tr_2,R.drawable.tr_3,    
                        R.drawable.tr_4,R.drawable.tr_5,R.drawable.tr_6,
                        R.drawable.tr_7,R.drawable.tr_8,R.drawable.tr_1,
                        R.drawable.tr_10,R.drawable.tr_11,R.drawable.tr_12,
                        R.drawable.tr_13, R.drawable.tr_14,R.drawable.tr_15, 
             };		


		// Level 1 questions, where the second index is questionNumber - 1.
		m_questionShapes[0][0] = new CMemoryQuestionData(ids00);
		m_questionShapes[0][1] = new CMemoryQuestionData(ids14);
		m_questionShapes[0][2] = new CMemoryQuestionData(ids12);
		m_questionShapes[0][3] = new CMemoryQuestionData(ids03);
		m_questionShapes[0][4] = new CMemoryQuestionData(ids17);
		m_questionShapes[0][5] = new CMemoryQuestionData(ids15);
		m_questionShapes[0][6] = new CMemoryQuestionData(ids01);
		m_questionShapes[0][7] = new CMemoryQuestionData(ids11);
		m_questionShapes[0][8] = new CMemoryQuestionData(ids05);
		m_questionShapes[0][9] = new CMemoryQuestionData(ids16);
		m_questionShapes[0][10] = new CMemoryQuestionData(ids13);
		m_questionShapes[0][11] = new CMemoryQuestionData(ids02);
		
		// Level 2 questions. getComplexity gives slots 9 to 11 (questions 10 to 12) the 4-column
		// grid unless a complexity was set explicitly.
		m_questionShapes[1][0] = new CMemoryQuestionData(babies);
		m_questionShapes[1][1] = new CMemoryQuestionData(numbers);
		m_questionShapes[1][2] = new CMemoryQuestionData(upperLower);
		m_questionShapes[1][3] = new CMemoryQuestionData(hats);
		m_questionShapes[1][4] = new CMemoryQuestionData(activities);
		m_questionShapes[1][5] = new CMemoryQuestionData(birds);
		m_questionShapes[1][6] = new CMemoryQuestionData(farmAnimals);
		m_questionShapes[1][7] = new CMemoryQuestionData(fruits);
		m_questionShapes[1][8] = new CMemoryQuestionData(faces);
		m_questionShapes[1][9] = new CMemoryQuestionData(shapes1);
		m_questionShapes[1][10] = new CMemoryQuestionData(shapes2);
		m_questionShapes[1][11] = new CMemoryQuestionData(transport);		
	}

	 /**
	  * Order matters here. Window features must be requested before setContentView, as the
	  * platform requires. m_data must exist before fillQuestions, which reads its level and
	  * question counts. Both must precede loadLevelsPage, which shows the first screen.
	  */
	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {
		 CApplicationController.reportMemoryUsage("Begin memory section create");
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
	 
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.memory);
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		 m_data = new CMultiLevelsLessonData(this, TLessonType.MEMORY);
		
				m_data.m_questionIconBackgrounds = new Integer[]
				        { R.drawable.memory_0_stars, R.drawable.memory_1_stars,
								R.drawable.memory_2_stars, R.drawable.memory_3_stars, };		
		
		m_data.m_questionIconLockBackground = R.drawable.memory_locked;
		
		// A random value between 1 and 2 from CRandomService, stored in m_data.
		m_data.m_numberOfQuestionsToLoadAdAfter = CRandomService.rand(1, 2);
		
		CApplicationController.reportMemoryUsage("memory section create befor fill question");
		fillQuestions();
		CApplicationController.reportMemoryUsage("memory section create after fill question");
		loadLevelsPage(1, true);
		
		m_data.turnOnLessonMusic();
		CApplicationController.reportMemoryUsage("End memory section create");
	 }

		 /**
		  * onStart and onStop pair the logger session with the Activity's visible lifetime.
		  */
		 @Override
			protected void onStart()
			{
				super.onStart();
				m_data.m_flurryLogger.startSession();
			}

			@Override
			protected void onStop()
			{
				super.onStop();
				m_data.m_flurryLogger.endSession();
			}


	 
	    /**
	     * System UI is hidden again on every resume, and then m_data resumes the lesson.
	     */
	    @Override
	    public void onResume()
	    {
	      super.onResume();
		   ViewService.hideSystemUI(this);
			
	      m_data.resumeLesson();
	    }
	    
	    @Override
	    public void onWindowFocusChanged(boolean hasFocus)
	    {
	    	super.onWindowFocusChanged(hasFocus);
	    	// System UI is hidden again whenever the window regains focus.
	    	if (hasFocus)
	    	{
	    		ViewService.hideSystemUI(this);
	 		}
	    }

	    @Override
	    public void onPause()
	    {
	      // m_data pauses before super.onPause, the reverse of onResume's order.
	      m_data.pauseLesson();
	      super.onPause();
	    }
	    
	    public void onDistroy() {
	        super.onDestroy();

	        m_currentQuestionTimerLayout.setBackground(null);
	        this.m_questionShapes = null;
	    		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.memory_layout);

	    		m_data.clearWindow(baseLayout);

	        m_data = null;
	    }



		/**
		 * A question's icon is the first image id of its set, using the same 1-based to 0-based
		 * conversion as loadQuestion.
		 */
		@Override
		public Integer getQuestionIcon(int level, int questionNumber)
		{
			 return m_questionShapes[level-1][questionNumber-1].m_thumbIds[0];
		}



		@Override
		public TLessonType getType()
		{
			return m_data.m_lessonType;
		}



		/**
		 * Ends m_data's timer and clears the start time, so questionWasStartedAtLeastBefore
		 * returns false until the next question. Then it returns to the levels page focused on the
		 * exited level.
		 */
		@Override
		public void handleExitQuestion(final int questionLevel)
		{
			m_data.endTimer();
			
			m_data.m_currentQuestionStartTime = null;
			loadLevelsPage(questionLevel, false);
	
		}

		/**
		 * Starts as a fresh Timer so the first startTimer has something to cancel.
		 */
		Timer m_currentQuestionTimer = new Timer();

		/**
		 * A cancelled Timer cannot take new tasks, so each question replaces it. The elapsed count
		 * restarts at 0, and the task fires at once and then every 1000 ms.
		 */
		private void startTimer()
		{
			m_currentQuestionTimer.cancel();
			
			m_currentQuestionTimer = new Timer();
			
			m_currentQuestionEllapsedTime = 0;		
			
		    m_currentQuestionTimer.scheduleAtFixedRate(new TimerTask()
			{
		    	
		    	@Override
		        public void run()
		        {
		        	// Runs on the timer's background thread. Seconds are counted only while the
		        	// application is active, and the view update is handed to m_handler. Once the
		        	// lesson is finishing, the timer ends itself.
		        	if (isFinishing())
		        		m_currentQuestionTimer.cancel();
		        	else if (m_data.m_applicationIsActive)
		        	{
		        		m_currentQuestionEllapsedTime++;
		        	
		        		m_handler.obtainMessage(1).sendToTarget();
		        	}
		        }
			},0,1000);
			
		 
		}
		
		
		
		/**
		 * Redraws the clock as mm:ss from five images: two minute digits, the dots image and two
		 * second digits. Minutes wrap at 60, so 3725 seconds shows 02:05.
		 */
		private void updateTimerLayout()
		{
			int minutes = (m_currentQuestionEllapsedTime / 60) % 60;
    		int seconds = m_currentQuestionEllapsedTime % 60; 
    		
    		// Called on the timer layout before this tick's new digit views are added.
    		MemoryManagement.unbindDrawables(m_currentQuestionTimerLayout);
    		
    		int thumbHeight = m_currentQuestionTimerLayout.getLayoutParams().height ;
    		
			Integer[] icons = new Integer[] 
		     { CImageService.getNumberIcon(this,minutes/10), CImageService.getNumberIcon(this, minutes%10),
								R.drawable.dots,
					CImageService.getNumberIcon(this,seconds/10), CImageService.getNumberIcon(this, seconds%10) };
    		
			
			ImageView prev =null;
			
			int spacing = m_data.m_displayService.dbToPixel(2);
			
			for (int i=0; i<icons.length; i++ )
			{
				ImageView imageView = new ImageView(this);
				imageView.setId(35 + i);
				
	
				Integer iconId = icons[i];
				
				// Digit height is 70% of the clock layout height, and width is 77% of that. With
				// the 88 px layout from loadQuestion, digits are 61 by 46.
				int imageHeight = thumbHeight * 7/10;
				int imageWidth =  (77 * (imageHeight))/100;
				
				imageView.setImageResource(iconId);
				
				RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(
						imageWidth, imageHeight);
				
				
				// The first image has no rule and sits at the left. Each later one is placed right
				// of the previous id, using ids 35 to 39.
				if (prev != null)
					thumbParams.addRule(RelativeLayout.RIGHT_OF, prev.getId());
				
				// A right padding of 2 dp, converted to pixels by the display service, separates
				// the digits.
				imageView.setPadding(0, 0, spacing, 0);
				m_currentQuestionTimerLayout.addView(imageView, thumbParams);
				
				prev = imageView;
			}
			
		}


		@Override
		public Date getLastQuestionStartTime()
		{
			 return m_data.m_currentQuestionStartTime;
		}


		@Override
		public void handleTimeOut()
		{
		}


		@Override
		public boolean isExiting()
		{
			return m_isExitingQuestion;
		}

		/**
		 * Clears the base layout's views through MemoryManagement, then closes the Activity.
		 */
		@Override
		public void exit()
		{
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.memory_layout);
			MemoryManagement.clearView(layout);
			finish();
			
		}

	/**
	 * Clamps the value to 1..3, so 0 or a negative becomes 1 and 7 becomes 3. The value then
	 * overrides the derived complexity in getComplexity for all later questions.
	 */
	@Override
	public void setComplexityLevel(int level)
	{
		if(level < 1)
			level = 1;
		m_complexity =  (level > 3 ? 3 : level);
		
	}	
}
