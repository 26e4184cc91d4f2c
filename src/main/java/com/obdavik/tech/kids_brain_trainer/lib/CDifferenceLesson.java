/*
 * Runs a spot-the-difference lesson screen. A table of 48 image pairs across four levels feeds
 * each question, and loadQuestion lays that question out as a header, a three-column image grid
 * and a footer, randomly choosing which image of the pair is passed first. Clicks go through
 * onItemClick, which uses the CDifferenceQuestionData click lock so only one answer is handled at
 * a time, counts down tries and schedules delayed follow-ups on Handlers. A correct answer leads
 * to finishQuestion after the sound plays. finishActivity then loads the next question or asks for
 * a new banner, depending on m_loadNextQuestionAfterActivity. Delayed callbacks check isFinishing,
 * and for a failed question they also check the question start time, so they do nothing once the
 * screen or the question has changed.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.ViewService;
import com.zensarix.lib.R;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity that acts as the lesson: the ILesson callbacks are driven from m_data, and grid clicks
 * arrive through onItemClick on this same object.
 */
public class CDifferenceLesson  extends Activity implements
    ILesson, AdapterView.OnItemClickListener, OnActivityFinishListener {
    /**
     * Shared lesson state and services (display sizes, random numbers, audio, ads, timer, level
     * bookkeeping). It is created in onCreate, so any method used before that would find it null.
     */
    CMultiLevelsLessonData m_data;
    /**
     * Question pairs indexed as [level-1][questionNumber-1], so levels and question numbers are
     * 1-based everywhere else.
     */
    CDiffQuestionData[][] m_questionShapes;
    /**
     * Start of the question now on screen. Failure callbacks compare it by identity to spot a
     * reload, and handleExitQuestion sets it to null so pending callbacks skip their work.
     */
    Date m_currentQuestionStartTime;

    private GridView m_currentQuestionShapesGrid;
    /**
     * Maps the first image of each pair to the icon shown for that question on the levels page.
     */
    private HashMap<Integer,Integer> m_imageIdToThumbnailId;
    /**
     * Replaced on every load and reorder. Posted runnables read this field when they run, so they
     * see whichever question is current at that moment.
     */
    CDifferenceQuestionData m_currentQuestionData;

    RelativeLayout m_currentQuestionFooterLayout;
    private int m_headerHeight;

    /**
     * Only handleTimeOut changes this, setting it to false so a timed-out reload stays silent.
     */
    private boolean m_playStartLevelSound = true;
    /**
     * Starting try count copied into every new CDifferenceQuestionData.
     */
    int MAX_TRIES = 3;
    /**
     * loadQuestion clears this flag and finishQuestion sets it; finishActivity reads it to choose
     * between loading the next question and refreshing the banner.
     */
    private boolean m_loadNextQuestionAfterActivity;

    /**
     * Gap between grid cells, two thirds of the regular side margin; for example, a margin of 48
     * gives 32.
     */
    int getImageSpacing(){
        return m_data.m_displayService.getRegularSideMargin() * 2 / 3;
    }
    int getGridSideMargin(){
        return m_data.m_displayService.getRegularSideMargin();
    }
    /**
     * Side length of one square cell, so that three cells fit both across and down. Example: width
     * 1080, margin 48, spacing 32 gives (1080-96-64)/3 = 306; height 1000 gives (1000-64)/3 = 312;
     * the smaller value, 306, is used.
     */
    int getImageDimension(int shapesGridMaxHeight){
        int displayWidth = m_data.m_displayService.getWidth();
        int widthWithoutSpacing = displayWidth - getGridSideMargin() * 2 - getImageSpacing() * 2;
        int heightWithoutSpacing = shapesGridMaxHeight - getImageSpacing() * 2;
        int divideByWidth = widthWithoutSpacing / 3;
        int divideByHeight = heightWithoutSpacing / 3;
        return Math.min(divideByWidth, divideByHeight);
    }

    @Override
    public void loadQuestion(int  level, int questionNumber) {
        // Every path goes through startNewQuestion first: locked questions return to the levels
        // page, numbers past the end of the level finish it, and all others are built here.
        m_data.startNewQuestion();
        if(m_data.m_configurationManager.isQuestionForPurchase(getType(),level, questionNumber)){
            m_data.endTimer();
            loadLevelsPage(level, false);
        }else{
            // Reset here so that finishActivity, unless a later finishQuestion sets the flag,
            // refreshes the banner instead of moving on.
            m_loadNextQuestionAfterActivity = false; // usually needs to load another banner view
            if(m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, questionNumber)){
                m_data.endTimer();
                //No more questions for this level
                finishLevel(level);
            }else{
                // The start sound plays only for the first question of level 1, and not on the
                // reload done by handleTimeOut.
                if((level==1) && (questionNumber==1) && (this.m_playStartLevelSound)) m_data.playStartSection();
                m_data.m_currentQuestionStartTime = new Date();
                m_data.m_currentLevel = level;
                m_data.m_currentQuestionNumber = questionNumber;

                RelativeLayout layout = (RelativeLayout)findViewById(R.id.diff_layout);
                // The old question's views are cleared before the new layout is added, so repeated
                // loads do not stack views.
                m_data.clearWindow(layout);

                // Set background resource
                layout.setBackgroundResource(0);
                layout.setBackgroundResource(R.drawable.bg22);

                //Calculated sizes
                int displayHeight = m_data.m_displayService.getHeight();
                int displayWidth = m_data.m_displayService.getWidth();
                // Header takes 15% of the screen height and the footer takes the banner height;
                // the content gets the rest. Example: 1920 high with a 150 banner gives a header
                // of 288 and content of 1482.
                m_headerHeight = 15 * displayHeight / 100;
                int footerHeight = m_data.getAdMobBannerHeight();
                int contentHeight = displayHeight - m_headerHeight - footerHeight;
                int sideMargin = getGridSideMargin();

                //Adding layout: header , content, footer
                RelativeLayout headerLayout = new RelativeLayout(getContext());
                // Fixed ids let the BELOW rules chain the three sections: content under the
                // header, footer under the content.
                headerLayout.setId(31);
                RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    m_headerHeight);
                headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                RelativeLayout contentLayout = new RelativeLayout(getContext());
                contentLayout.setId(32);
                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    contentHeight);
                contentParams.addRule(RelativeLayout.BELOW, headerLayout.getId());

                m_currentQuestionFooterLayout = new RelativeLayout(getContext());
                m_currentQuestionFooterLayout.setId(33);
                RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    footerHeight);
                footerParams.addRule(RelativeLayout.BELOW, contentLayout.getId());

                layout.addView(headerLayout,headerParams);
                layout.addView(contentLayout,contentParams);
                layout.addView(m_currentQuestionFooterLayout ,footerParams);
                // Header padding has no bottom, so the header content sits flush against the grid
                // area.
                headerLayout.setPadding(sideMargin, sideMargin, sideMargin, 0);

                //Adding the back arrow icon
                m_data.addExitQuestionButton(layout);

                //adding the stickers default icon
                m_data.addStickersIcon(layout , this);

                // Cell size is limited by the content height, not the whole screen.
                int imageDimension = getImageDimension(contentHeight);

                CDiffQuestionData questionData = m_questionShapes[level-1][questionNumber-1];
                // A random 0 or 1 decides whether the two images of the pair swap the order in
                // which they are passed, so the same question can come out differently on each
                // load.
                boolean revert = m_data.m_randomService.rand(0, 1) == 1;
                Integer regularThumbId =
                    revert ? questionData.m_irregularThumbId : questionData.m_regularThumbId;
                Integer m_regularThumbId =
                    revert ? questionData.m_regularThumbId : questionData.m_irregularThumbId;

                CDifferenceQuestion question = new CDifferenceQuestion(
                    getContext(),
                    regularThumbId,
                    m_regularThumbId,
                    imageDimension,
                    imageDimension);

                // New data for each load, with tries reset to MAX_TRIES and the click lock
                // released.
                m_currentQuestionData =
                    new CDifferenceQuestionData(
                        level,
                        questionNumber,
                        question.getCorrectAnswerPosition(),
                        regularThumbId,
                        m_regularThumbId,
                        imageDimension);

                // Taken after the question data is built; the correct-answer callback only
                // finishes when the click time falls after this moment.
                m_currentQuestionStartTime = new Date();

                int spacing = getImageSpacing();
                m_currentQuestionShapesGrid = new GridView(getContext());
                m_currentQuestionShapesGrid.setNumColumns(3);
                m_currentQuestionShapesGrid.setGravity(Gravity.CENTER_HORIZONTAL);
                m_currentQuestionShapesGrid.setHorizontalSpacing(spacing);
                m_currentQuestionShapesGrid.setVerticalSpacing(spacing);

                RelativeLayout.LayoutParams shapesParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                shapesParams.width = displayWidth - 2 * sideMargin;
                shapesParams.setMargins(sideMargin, sideMargin, sideMargin, 0);
                shapesParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                m_currentQuestionShapesGrid.setBackgroundColor(Color.TRANSPARENT);
                // A transparent selector stops the grid from drawing its own highlight over the
                // answer backgrounds set in onItemClick.
                m_currentQuestionShapesGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                m_currentQuestionShapesGrid.setAdapter(question);
                m_currentQuestionShapesGrid.setOnItemClickListener(this);
                contentLayout.addView(m_currentQuestionShapesGrid, shapesParams);

                // Fly-in the layout by animation
                Animation downFlyinAnimation =
                    AnimationUtils.loadAnimation(getContext(), R.anim.flyin_from_down);
                contentLayout.startAnimation(downFlyinAnimation);

                // The banner is only requested when the ads engine is active.
                if(m_data.m_isAdsEngineActive) m_data.m_adsMediator.createBanner(layout ,true);
            }
        }
    }

    @Override
    public void handleTimeOut() {
        // After one second, releases the click lock and reloads the same question, unless the
        // activity is finishing.
        Handler timeOutStart = new Handler();
        timeOutStart.postDelayed(
            new Runnable(){
                @Override
                public void run(){
                    if(!isFinishing()){
                        m_currentQuestionData.endSelection();
                        //reloading the question should not replay the level start sound
                        m_playStartLevelSound = false;
                        loadQuestion(
                            m_currentQuestionData.m_lessonLevel,
                            m_currentQuestionData.m_questionNumber);
                    }
                }
            },
            1000);
    }

    /**
     * Rebuilds the grid for the current question with a new random swap, keeping its level, number
     * and cell size. Because a new data object is created, tries and the click lock are reset.
     */
    void reorderShapesGrid(){
        int level = m_currentQuestionData.m_lessonLevel;
        int questionNumber = m_currentQuestionData.m_questionNumber;
        int imageDimension = m_currentQuestionData.m_imageDimension;

        CDiffQuestionData questionData = m_questionShapes[level-1][questionNumber-1];
        boolean revert = m_data.m_randomService.rand(0, 1) == 1;
        Integer regularThumbId =
            revert ? questionData.m_irregularThumbId : questionData.m_regularThumbId;
        Integer m_regularThumbId =
            revert ? questionData.m_regularThumbId : questionData.m_irregularThumbId;

        CDifferenceQuestion question = new CDifferenceQuestion(
            getContext(),
            regularThumbId,
            m_regularThumbId,
            imageDimension,
            imageDimension);

        m_currentQuestionData =
            new CDifferenceQuestionData(
                level,
                questionNumber,
                question.getCorrectAnswerPosition(),
                regularThumbId,
                m_regularThumbId,
                imageDimension);

        // Drawables of the old grid items are unbound before the adapter is swapped.
        MemoryManagement.unbindDrawables(m_currentQuestionShapesGrid);

        m_currentQuestionShapesGrid.setAdapter(question);
        question.notifyDataSetChanged();
    }

    Integer getEmotionIcon(boolean happyEmotion){
        m_data.m_randomService.rand(1, 7);
        return -1;
    }
    /**
     * Picks one of four images by remaining tries: 3 or more, 2, 1, and 0 or below. With no
     * question loaded yet, it uses the same image as for full tries.
     */
    private Integer getHummerThumbId(){
        if (m_currentQuestionData == null)
            return R.drawable.shk_0;
        else if(m_currentQuestionData.m_numberOfRemainingTries >= 3) return R.drawable.shk_0;
        else if(m_currentQuestionData.m_numberOfRemainingTries == 2) return R.drawable.shk_1;
        else if(m_currentQuestionData.m_numberOfRemainingTries == 1) return R.drawable.shk_2;
        else return R.drawable.shk_3;
    }

    private Integer getAnswerAnimationIcon(boolean correctAnswerPressed){
        if(correctAnswerPressed) return R.drawable.v;
        else return R.drawable.x;
    }
    /**
     * Shows the tick or cross in the centre of the footer. Its size is 80% of a footer taken as
     * 20% of the screen height; for example, 1920 gives 384 and an image of 307.
     */
    void addAnswerAnimation(boolean correctAnswerPressed){
        int displayHeight =  m_data.m_displayService.getHeight();
        int footerHeight = 20 * displayHeight / 100;
        int emotionPicDiminsion = 8 * footerHeight / 10;

        ImageView emotionImage = new ImageView(getContext());
        emotionImage.setId(34);
        RelativeLayout.LayoutParams emotionParams = new RelativeLayout.LayoutParams(
            emotionPicDiminsion,
            emotionPicDiminsion);

        Integer emotionIconId = getAnswerAnimationIcon(correctAnswerPressed);
        emotionImage.setBackgroundResource(emotionIconId);

        emotionParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        m_currentQuestionFooterLayout.addView(emotionImage, emotionParams);

        Handler startAnimationTime = new Handler();

        // A correct mark stays 3 seconds and a wrong one 1 second.
        final int animationStayTime = correctAnswerPressed ? 3000 : 1000 ;
        startAnimationTime.postDelayed(
            new Runnable(){
                @Override
                public void run(){
                    // Only removes the child at index 1, and only once the elapsed-time check
                    // against its drawing time passes.
                    View child = m_currentQuestionFooterLayout.getChildAt(1);
                    Date now = new Date();
                    if(child != null ){
                        if(now.getTime() - child.getDrawingTime() >= animationStayTime)
                            m_currentQuestionFooterLayout.removeViewAt(1);
                    }
                }
            },
            animationStayTime);
    }

    /**
     * Redraws the footer image for the current try count, after unbinding the drawables of the
     * footer's old children.
     */
    void addHummerToFooter(final boolean playAnimation){
        MemoryManagement.unbindDrawables(m_currentQuestionFooterLayout);

        int displayHeight =  m_data.m_displayService.getHeight();
        int footerHeight = 20 * displayHeight / 100;
        Integer hummerId = getHummerThumbId();

        final int hummerPicHeight = 55 * footerHeight / 100;
        final ImageView hummerImage = new ImageView(getContext());
        hummerImage.setId(35);
        hummerImage.setBackgroundResource(hummerId);
        Drawable drawableImage = getResources().getDrawable(hummerId);

        // Keeps the image's aspect ratio at 55% of the footer height. Example: footer 384 gives a
        // height of 211; a 200x100 drawable then gets width 200*211/100 = 422.
        int hummerPicWidth = drawableImage.getIntrinsicWidth() * hummerPicHeight / drawableImage.getIntrinsicHeight();
        final RelativeLayout.LayoutParams hummerParams = new RelativeLayout.LayoutParams(
            hummerPicWidth,
            hummerPicHeight);

        int margin = m_data.m_displayService.getRegularSideMargin();
        hummerParams.setMargins(0, 0 , margin, margin);
        hummerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        hummerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // With animation, the view is added after 400 ms and flies in from the left; without it,
        // the view is added at once.
        if(playAnimation){
            Handler startAnimationTime = new Handler();
            final Animation flyinAnimation  = AnimationUtils.loadAnimation(getContext(), R.anim.flyin_from_left);

            final int  animationStayTime = 400;
            startAnimationTime.postDelayed(
                new Runnable(){
                    @Override
                    public void run(){
                        Date now = new Date();
                        if(hummerImage != null ){
                            if(now.getTime() - hummerImage.getDrawingTime() >= animationStayTime){
                                m_currentQuestionFooterLayout.addView(hummerImage, hummerParams);
                                hummerImage.startAnimation(flyinAnimation);
                            }
                        }
                    }
                },
                animationStayTime);
        }else{
            m_currentQuestionFooterLayout.addView(hummerImage, hummerParams);
        }
    }
    @Override
    public Activity getContext() {
        return CDifferenceLesson.this;
    }

    /**
     * Records the icon for the first image and returns the pair, keeping the order of image1 and
     * image2.
     */
    CDiffQuestionData addQuestion(
        Integer icon,
        Integer image1,
        Integer image2){
        m_imageIdToThumbnailId.put(image1, icon);
        return new CDiffQuestionData(image1, image2);
    }

    @Override
    public boolean isNewQuestion(int level, int questionNumber) {
        return false;
    }

    /**
     * The array size comes from m_levelsNum and m_levelQuestionsNum, so onCreate must set the
     * question count before calling this. The entries below fill rows 0 to 3 and columns 0 to 11,
     * so the array must be at least that large.
     */
    void fillQuestions(){
        int[] dimensions={m_data.m_levelsNum, m_data.m_levelQuestionsNum};
        m_questionShapes = (CDiffQuestionData[][]) Array.newInstance(CDiffQuestionData.class, dimensions);
        m_imageIdToThumbnailId = new HashMap<Integer,Integer>();

        m_questionShapes[0][0] = addQuestion(R.drawable.sh3_hk23 , R.drawable.sh3_hk23, R.drawable.sh3_hk19);
        m_questionShapes[0][1] = addQuestion(R.drawable.d1_st1 , R.drawable.d1_st1, R.drawable.d1_st2);
        m_questionShapes[0][2] = addQuestion(R.drawable.d1_hm1 , R.drawable.d1_hm1, R.drawable.d1_hm2);
        m_questionShapes[0][3] = addQuestion(R.drawable.d2_fc11 , R.drawable.d2_fc11, R.drawable.d2_fc12);
        m_questionShapes[0][4] = addQuestion(R.drawable.sh3_hk47 , R.drawable.sh3_hk47, R.drawable.sh3_hk49);
        m_questionShapes[0][5] = addQuestion(R.drawable.d3_vm1 , R.drawable.d3_vm1, R.drawable.d3_vm2);
        // Here the icon matches the second image, not the first; getQuestionIcon still finds it
        // through the first image's key.
        m_questionShapes[0][6] = addQuestion(R.drawable.lt2_em16 , R.drawable.lt2_em18, R.drawable.lt2_em16);
        m_questionShapes[0][7] = addQuestion(R.drawable.d3_fr3 , R.drawable.d3_fr3, R.drawable.d3_fr4);
        m_questionShapes[0][8] = addQuestion(R.drawable.d1_vg7 , R.drawable.d1_vg7, R.drawable.d1_vg8);
        m_questionShapes[0][9] = addQuestion(R.drawable.sh3_hk27 , R.drawable.sh3_hk27, R.drawable.sh3_hk25);
        m_questionShapes[0][10] = addQuestion(R.drawable.d2_am3 , R.drawable.d2_am3, R.drawable.d2_am4);
        m_questionShapes[0][11] = addQuestion(R.drawable.d3_bb5 , R.drawable.d3_bb5, R.drawable.d3_bb6);

        m_questionShapes[1][0] = addQuestion(R.drawable.d2_mo5 , R.drawable.d2_mo5, R.drawable.d2_mo6);
        m_questionShapes[1][1] = addQuestion(R.drawable.d2_fc7 , R.drawable.d2_fc7, R.drawable.d2_fc8);
        m_questionShapes[1][2] = addQuestion(R.drawable.d2_wx1 , R.drawable.d2_wx1, R.drawable.d2_wx2);
        m_questionShapes[1][3] = addQuestion(R.drawable.d1_kd9 , R.drawable.d1_kd9, R.drawable.d1_kd10);
        m_questionShapes[1][4] = addQuestion(R.drawable.d1_pn11 , R.drawable.d1_pn11, R.drawable.d1_pn12);
        m_questionShapes[1][5] = addQuestion(R.drawable.d2_rb11 , R.drawable.d2_rb11, R.drawable.d2_rb12);
        m_questionShapes[1][6] = addQuestion(R.drawable.d3_cr3 , R.drawable.d3_cr3, R.drawable.d3_cr4);
        m_questionShapes[1][7] = addQuestion(R.drawable.d2_so11 , R.drawable.d2_so11, R.drawable.d2_so12);
        m_questionShapes[1][8] = addQuestion(R.drawable.d3_vm5 , R.drawable.d3_vm5, R.drawable.d3_vm6);
        m_questionShapes[1][9] = addQuestion(R.drawable.d3_fc1 , R.drawable.d3_fc1, R.drawable.d3_fc2);
        m_questionShapes[1][10] = addQuestion(R.drawable.d2_am7 , R.drawable.d2_am7, R.drawable.d2_am8);
        m_questionShapes[1][11] = addQuestion(R.drawable.d3_bm1 , R.drawable.d3_bm1, R.drawable.d3_bm2);

        m_questionShapes[2][0] = addQuestion(R.drawable.d2_lv11 , R.drawable.d2_lv11, R.drawable.d2_lv12);
        m_questionShapes[2][1] = addQuestion(R.drawable.d2_sm7 , R.drawable.d2_sm7, R.drawable.d2_sm8);
        m_questionShapes[2][2] = addQuestion(R.drawable.d3_btr5 , R.drawable.d3_btr5, R.drawable.d3_btr6);
        m_questionShapes[2][3] = addQuestion(R.drawable.rb3a , R.drawable.rb3a, R.drawable.rb3a2);
        m_questionShapes[2][4] = addQuestion(R.drawable.d3_bl3 , R.drawable.d3_bl3, R.drawable.d3_bl4);
        m_questionShapes[2][5] = addQuestion(R.drawable.d1_cl9 , R.drawable.d1_cl9, R.drawable.d1_cl10);
        m_questionShapes[2][6] = addQuestion(R.drawable.d3_by3 , R.drawable.d3_by3, R.drawable.d3_by4);
        m_questionShapes[2][7] = addQuestion(R.drawable.d2_st1 , R.drawable.d2_st1, R.drawable.d2_st2);
        m_questionShapes[2][8] = addQuestion(R.drawable.d2_ty7 , R.drawable.d2_ty7, R.drawable.d2_ty8);
        m_questionShapes[2][9] = addQuestion(R.drawable.d3_ty5 , R.drawable.d3_ty5, R.drawable.d3_ty6);
        m_questionShapes[2][10] = addQuestion(R.drawable.d2_bf9 , R.drawable.d2_bf9, R.drawable.d2_bf10);
        m_questionShapes[2][11] = addQuestion(R.drawable.d3_tr3 , R.drawable.d3_tr3, R.drawable.d3_tr4);

        m_questionShapes[3][0] = addQuestion(R.drawable.d1_kd6 , R.drawable.d1_kd6, R.drawable.d1_kd5);
        m_questionShapes[3][1] = addQuestion(R.drawable.d2_sm1 , R.drawable.d2_sm1, R.drawable.d2_sm2);
        m_questionShapes[3][2] = addQuestion(R.drawable.d1_cl7 , R.drawable.d1_cl7, R.drawable.d1_cl8);
        m_questionShapes[3][3] = addQuestion(R.drawable.d3_fr1 , R.drawable.d3_fr1, R.drawable.d3_fr2);
        m_questionShapes[3][4] = addQuestion(R.drawable.d2_sm9 , R.drawable.d2_sm9, R.drawable.d2_sm10);
        m_questionShapes[3][5] = addQuestion(R.drawable.d1_sh9 , R.drawable.d1_sh9, R.drawable.d1_sh10);
        m_questionShapes[3][6] = addQuestion(R.drawable.d2_am5 , R.drawable.d2_am5, R.drawable.d2_am6);
        m_questionShapes[3][7] = addQuestion(R.drawable.d2_lv10 , R.drawable.d2_lv10, R.drawable.d2_lv9);
        m_questionShapes[3][8] = addQuestion(R.drawable.d2_wx11 , R.drawable.d2_wx11, R.drawable.d2_wx12);
        m_questionShapes[3][9] = addQuestion(R.drawable.d3_hm3 , R.drawable.d3_hm3, R.drawable.d3_hm4);
        m_questionShapes[3][10] = addQuestion(R.drawable.d2_rb9 , R.drawable.d2_rb9, R.drawable.d2_rb10);
        m_questionShapes[3][11] = addQuestion(R.drawable.d3_btr3 , R.drawable.d3_btr3, R.drawable.d3_btr4);
    }

    /**
     * Shows the levels page with four levels laid out as a 4x3 matrix, focused on the given level.
     */
    @Override
    public void loadLevelsPage(int levelToPutOnFocus, boolean helpIsNeeded) {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.diff_layout);
        int levelsNumber = 4;
        int LevelMtrixRows = 4; int LevelMtrixColumns = 3;
        m_data.loadLevelsPage(layout,R.drawable.play_bg,
            levelsNumber, LevelMtrixRows, LevelMtrixColumns,
            levelToPutOnFocus, helpIsNeeded, false, false);    }

    @Override
    public void finishLevel(int level) {
        m_data.finishLevel(level);
    }

    @Override
    public void finishQuestion(int level, int questionNumber, int resultStars) {
        // Set before handing off to m_data, so that finishActivity advances to the next question.
        m_loadNextQuestionAfterActivity = true; // make sure next Q will be loaded
        m_data.finishQuestion(level, questionNumber, resultStars, this) ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before setContentView, as Android requires for
        // requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.difference_question);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ;
        m_data = new CMultiLevelsLessonData(this, CApplicationController.TLessonType.DIFF);
        m_data.m_questionIconBackgrounds = new Integer[]{
            R.drawable.deff_0_stars,
            R.drawable.deff_1_stars,
            R.drawable.deff_2_stars,
            R.drawable.deff_3_stars};
        m_data.m_questionIconLockBackground = R.drawable.deff_locked;

        // The question count must be set before fillQuestions sizes the array. The page then opens
        // on level 1 with help shown.
        m_data.m_numberOfQuestionsToLoadAdAfter = 5 ;
        m_data.m_numberOfQuestionsToShowGiftAfter = 5 ;
        m_data.m_levelQuestionsNum = 12;
        fillQuestions();
        loadLevelsPage(1, true);
        m_data.turnOnLessonMusic() ;
    }
    @Override
    protected void onStart(){
        super.onStart();
        m_data.m_flurryLogger.startSession();
    }
    @Override
    protected void onStop(){
        super.onStop();
        m_data.m_flurryLogger.endSession();
    }

    @Override
    public void onResume(){
        super.onResume();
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

    /**
     * Drops references held by this screen and clears its window; m_data is null afterwards, so
     * lesson callbacks can no longer be served.
     */
    public void onDistroy(){
        super.onDestroy();
        m_currentQuestionStartTime = null;
        m_imageIdToThumbnailId.clear();
        m_currentQuestionFooterLayout.setBackground(null);
        m_currentQuestionShapesGrid.setBackground(null);
        m_questionShapes = null;
        m_data.clearWindow(findViewById(R.id.diff_layout));
        m_data = null;
    }

    @Override
    public void onPause() {
        // The lesson is paused before the platform pause runs.
        m_data.pauseLesson() ;
        super.onPause();
    }

    @Override
    public CApplicationController.TLessonType getType() {
        return m_data.m_lessonType;
    }

    /**
     * Returns the mapped icon for the pair's first image, or the image itself when no mapping
     * exists.
     */
    @Override
    public Integer getQuestionIcon(int level, int questionNumber) {
        CDiffQuestionData questionData = m_questionShapes[level-1][questionNumber-1];
        int imageId = questionData.m_regularThumbId;
        return m_imageIdToThumbnailId.containsKey(imageId) ?
            m_imageIdToThumbnailId.get(imageId) : imageId;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int clickedPosition, long id) {
        // startSelection returns false while an earlier click is still being handled, so repeated
        // taps are ignored until endSelection releases the lock.
        if(m_currentQuestionData.startSelection(parent)){
            //no other items in grid will be clickable while handling current question
            m_currentQuestionData.m_numberOfRemainingTries--;
            Log.i(
                "Difference Q" ,
                "clicked on " + clickedPosition +
                    "; while correct answer is: " + m_currentQuestionData.m_correctAnswerPosition);

            if(clickedPosition == m_currentQuestionData.m_correctAnswerPosition){

                //Animate selected image
                view.setBackgroundResource(R.drawable.correct_answer_bg);
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.diff_layout);

                int[] pos = new int[2];

                view.getLocationOnScreen(pos);
                m_data.AddStarsFeedback(pos ,view.getWidth(), getCurrentQuestionStars(), layout );

                m_data.addV(layout);

                //Play clicked lesson audio
                Integer correctAudioFile = m_data.m_examAudioPlayer.playCorrectAnswer();
                // Waits for the sound plus 500 ms, but at least 2.5 s; for example, a 1200 ms clip
                // gives 1700, so 2500 is used.
                long  waitTime = m_data.m_examAudioPlayer.getRawFileLength(correctAudioFile) + 500L;
                waitTime = Math.max(2500L, waitTime);

                Handler clickHandler = new Handler();
                clickHandler.postDelayed(
                    new Runnable(){
                        @Override
                        public void run(){
                            if(!isFinishing()){
                                m_currentQuestionData.endSelection();
                                // The click must come after the current question's start time.
                                // After handleExitQuestion the start time is null, so a pending
                                // finish is dropped.
                                if(m_currentQuestionStartTime != null && m_currentQuestionData.m_onItemClickedTime != null
                                    && m_currentQuestionStartTime.before(m_currentQuestionData.m_onItemClickedTime)){
                                    finishQuestion(m_currentQuestionData.m_lessonLevel,
                                        m_currentQuestionData.m_questionNumber,
                                        getCurrentQuestionStars());
                                }
                            }
                        }
                    },
                    waitTime);
            }else{//INCORRECT answer from the regular AdapterView
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.diff_layout);
                m_data.addX(layout);
                Integer inCorrectAudioFile = m_data.m_examAudioPlayer.playIncorrectAnswer();
                //Allow new clicks only after current sound has stopped
                long waitTime =
                    Math.max(m_data.m_examAudioPlayer.getRawFileLength(inCorrectAudioFile), 200L);

                view.setBackgroundResource(R.drawable.incorrect_answer_bg);
                Handler clickHandler = new Handler();

                clickHandler.postDelayed(
                    new Runnable(){
                        @Override
                        public void run(){
                            if(!isFinishing()){
                                view.setBackgroundResource(R.drawable.btn_white_no_border_2);
                            }
                        }
                    },
                    waitTime);

                // Only level 1 and below reveal the answer and reload after the last try fails.
                // Higher levels, and questions with tries left, go to the branch that releases the
                // lock after 1 s.
                if(m_currentQuestionData.m_numberOfRemainingTries ==0 &&
                    m_currentQuestionData.m_lessonLevel <= 1){ //all 3 attempt have failed
                    Handler dontHandleClicksAnimation = new Handler();
                    // The answer is revealed at 1100 ms and the question reloads at 8000 ms. The
                    // click lock is not released in between, so the grid ignores clicks while the
                    // answer is shown. Both skip once the question is left or another one loads.
                    final Date failedQuestionStartTime = m_currentQuestionStartTime;
                    dontHandleClicksAnimation.postDelayed(
                        new Runnable(){
                            @Override
                            public void run(){
                                if(!isFinishing() && failedQuestionStartTime == m_currentQuestionStartTime){
                                    m_currentQuestionData.showCorrectAnswer(parent);
                                }
                            }
                        },
                        1100);

                    //On the first level the same question is loaded again
                    Handler dontHandleClicks = new Handler();
                    dontHandleClicks.postDelayed(
                        new Runnable(){
                            @Override
                            public void run(){
                                if(!isFinishing() && failedQuestionStartTime == m_currentQuestionStartTime){
                                    m_currentQuestionData.endSelection();
                                    loadQuestion(m_currentQuestionData.m_lessonLevel,
                                        m_currentQuestionData.m_questionNumber);
                                }
                            }
                        },
                        8000);
                }else{// allow further clicks on this question
                    Handler clickHandlerAgain = new Handler();
                    clickHandlerAgain.postDelayed(
                        new Runnable(){
                            @Override
                            public void run(){
                                if(!isFinishing()){
                                    m_currentQuestionData.endSelection();
                                }
                            }
                        },
                        1000);
                }
            }
        }
    }

    //Ongoing question got canceled by chosing a different level
    @Override
    public void handleExitQuestion(int questionLevel) {
        // The timer is stopped and the start time set to null before showing levels, so the
        // pending finish and failure callbacks of the abandoned question skip their work.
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
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.diff_layout);
        // Views are cleared before finish() so the layout releases its resources.
        MemoryManagement.clearView(layout);
        finish();
    }

    @Override
    public Date getLastQuestionStartTime() {
        // Returns this activity's own start time, which handleExitQuestion may have set to null,
        // not the copy kept in m_data.
        return m_currentQuestionStartTime;
    }

    @Override
    public void setComplexityLevel(int complexity) {
        // not used here
    }

    @Override
    public void addIncorrectTry() {
        // Lowers the same counter that the stars and the footer image are based on.
        m_currentQuestionData.m_numberOfRemainingTries --;
    }

    @Override
    public int getCurrentQuestionStars() {
        // Stars are remaining tries plus one, never below 1: 2 left gives 3, 1 gives 2, and 0 or
        // fewer gives 1.
        return Math.max(1, m_currentQuestionData.m_numberOfRemainingTries +1);
    }

    /**
     * An image pair for one question; the constructor keeps the order in which it is given.
     */
    private class CDiffQuestionData{
        public CDiffQuestionData(Integer regularThumbId,
                                 Integer irregularThumbId ){
            m_regularThumbId = regularThumbId;
            m_irregularThumbId =irregularThumbId;
        }

        public Integer m_regularThumbId;
        public Integer m_irregularThumbId;
    }

    @Override
    public void finishActivity(){
        // Moves to the next question number; loadQuestion finishes the level when that number is
        // past the end.
        if(m_loadNextQuestionAfterActivity)
            loadQuestion(m_data.m_currentLevel, m_data.m_currentQuestionNumber + 1 );
        else{ // make sure a new banner view will be loaded from ads engine
            RelativeLayout layout = (RelativeLayout)findViewById(R.id.diff_layout);
            m_data.m_adsMediator.createBanner(layout ,true);
        }
    }

    /**
     * Per-question state: position of the correct cell, remaining tries, the click lock and the
     * images used to reveal the answer.
     */
    private class CDifferenceQuestionData{
        public Date m_onItemClickedTime;
        public int m_lessonLevel;
        public int m_questionNumber;
        public int m_correctAnswerPosition;
        public int m_numberOfRemainingTries;
        private boolean m_clickIsStillHandled;
        public int m_regularThumbId;
        public int m_irregularThumbId;
        public int m_imageDimension;


        CDifferenceQuestionData(
            int level,
            int questionNumber,
            int corectAnswerPosition,
            Integer regularThumbId,
            Integer irregularThumbId,
            int imageDimension){
            m_lessonLevel = level;
            m_questionNumber = questionNumber;
            m_correctAnswerPosition = corectAnswerPosition;
            m_numberOfRemainingTries = MAX_TRIES;
            m_clickIsStillHandled = false;
            m_regularThumbId = regularThumbId;
            m_irregularThumbId = irregularThumbId;
            m_imageDimension = imageDimension;
        }
        //return wether an item was indeed clicked
        // (false, if a previous click is still being handled)
        public boolean startSelection(AdapterView<?> gridView){
            boolean started = true;
            // While locked, the click is rejected and the earlier click time is kept.
            if(m_clickIsStillHandled) started = false;
            else{
                m_clickIsStillHandled = true;
                m_onItemClickedTime = new Date();
            }
            return started;
        }
        //Users won't be able to re-click on answer in order to avoid multiple finishQuestion() handle
        public void endSelection(){
            // The lock is released 10 ms later on a Handler rather than at once, so click events
            // already queued still see it locked.
            Handler endHandler = new Handler();
            endHandler.postDelayed(
                new Runnable(){
                    @Override
                    public void run(){
                        m_clickIsStillHandled = false;
                    }
                },
                10); //make sure to wait for any other repeated onclick-handle to have been performed
        }

        //Given incorrect clicking, shows the correct answer
        public void showCorrectAnswer(AdapterView<?> parent){
            // Uses the grid child at the answer position; when no such child exists it gets null,
            // and the runnable skips the reveal.
            final ImageView correctAnswer = (ImageView)parent.getChildAt(m_correctAnswerPosition);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (correctAnswer != null) {
                        correctAnswer.setBackgroundResource(R.drawable.incorrect_answer_bg);
                        CMultiLevelsLessonData.m_animationService.replaceImageSource(
                            correctAnswer,
                            m_regularThumbId,
                            m_irregularThumbId,
                            700,
                            3);
                    }
                }
            }, 50);
        }
    }
}
