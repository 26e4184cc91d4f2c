/*
 * Runs a fixed-time intro sequence. It plays music and centres a tiger image, then pops in six
 * letter images one at a time and adds two more images. Next it flashes a second tiger picture
 * with a ding, and finally either opens the menu straight away or hands an ad request a listener.
 * Every step is posted to m_handler with a delay counted from onCreate, so the delays build on
 * each other in order. With the values shown, the letters appear at 500–4000 ms, the extra images
 * at 4700 and 5100 ms, the ding at 6200 ms, the tiger reverts at 6600 ms and the exit step runs at
 * 8100 ms.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.AnimationService;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.monetization.AdsMediator;
import com.zensarix.lib.R;

/**
 * Intro screen driven by fixed timers; unless it is closed first, it ends by opening CBrilliantSari
 * through SplashScreenAdListener.onClose.
 */
public class CSplashScreen extends Activity{
	private AdsMediator					m_adsService;
	private CApplicationController		m_applicationController;
	private CExamAudioPlayer			m_audioPlayer;
	private int							m_displayWidth;
	private LinearLayout				m_obdavikLettersLayout;
	private int							m_obdavikLettersLayoutRight;
	private ImageView					m_tiger;
	private int							m_displayHeight;
	private int							m_tigerHeight;
	/**
	 * Overwritten in onCreate with the time the letters finish, and then used as the running
	 * offset for each later step.
	 */
	private long						m_showSplashFor = 2500;
	// Every step of the sequence is posted here, so leaving the splash drops what is still due.
	private Handler						m_handler = new Handler();
	
	/**
	 * The same listener ends the splash on both paths, whether an ad is shown or skipped, so
	 * leaving for the menu always goes through onClose.
	 */
	class SplashScreenAdListener implements FullPageAdListener{
		public void onOpen() { }

		public void onClose() {
			startActivity(new Intent(CSplashScreen.this, CBrilliantSari.class));
	        finish();
	    }
	}
	
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.splash);
		m_adsService = AdsMediator.getInstance(this);
		m_applicationController = CApplicationController.GetInstance(this);
		m_audioPlayer = new CExamAudioPlayer(this);
		DisplayService displayService = new DisplayService(this);
		m_displayWidth = displayService.getWidth();
		m_displayHeight = displayService.getHeight();
		if (m_applicationController.isPaidVersion()){
			m_adsService.disableAds();
		}
		m_audioPlayer.playRawAudioFile(R.raw.music_box);
		
		final RelativeLayout splashLayout = (RelativeLayout)findViewById(R.id.splash_layout);
		splashLayout.setBackgroundResource(R.drawable.splash_screen);
		// now add the  big tiger with the presents
		final int tigerWidth = m_displayWidth*400/768;
		m_tigerHeight = ImageService.getScalledHeight(this, R.drawable.present_1, tigerWidth);
		m_tiger = ImageService.addImageWithWidthToLayout(R.drawable.present_1,
				tigerWidth, splashLayout, 0, 0, 0, 0, RelativeLayout.CENTER_IN_PARENT, null);
		// Must run after m_tigerHeight is set, because ShowObdavik places the letters relative to
		// the tiger's height.
		long obdavikShowTime = ShowObdavik(splashLayout);
		// After the six letters this is 500 + 6*700 = 4700 ms, which is why the next image appears
		// as the last letter finishes.
		m_showSplashFor = obdavikShowTime;
		m_handler.postDelayed(new Runnable() {
			public void run() {
				int smartTechWidth = m_displayWidth*178/768;
				int smartTechHeight = ImageService.getScalledHeight(CSplashScreen.this, R.drawable.obdavik_7, smartTechWidth);
				// Aligns this image's right edge with the right edge of the letters row, using the
				// value ShowObdavik stored.
				int smartTechLeft = m_obdavikLettersLayoutRight - smartTechWidth;
				// Reads the row's bottom after layout has run (thousands of ms later), and lifts
				// the image by a twentieth of its own height so it slightly overlaps the letters.
				int smartTechTop = m_obdavikLettersLayout.getBottom() - smartTechHeight/20;
				ImageService.addImageWithWidthToLayout(
						R.drawable.obdavik_7, smartTechWidth,
						splashLayout, smartTechLeft, smartTechTop,
						0, 0, -1, null);
			}
		}, obdavikShowTime);
		
		
		// show the big present
		m_handler.postDelayed(new Runnable() {
			public void run() {
				int presentWorldWidth = m_displayWidth*450/768;
				int presentWorldLeft = (m_displayWidth - presentWorldWidth)/2;
				int presentWorldHeight = ImageService.getScalledHeight(CSplashScreen.this, R.drawable.present_world, presentWorldWidth);
				// Leaves a gap one image-height tall below the tiger, rather than placing the
				// image right at its bottom edge.
				int presentWorldTop = m_tiger.getBottom()+presentWorldHeight;
				ImageService.addImageWithWidthToLayout(R.drawable.present_world, presentWorldWidth, splashLayout, presentWorldLeft,
						presentWorldTop, 0, 0, -1, null);
			}
		}, m_showSplashFor+400);
		// After 400 ms for the image above plus 1100 ms of pause, the ding is due at 4700 + 1500 =
		// 6200 ms.
		m_showSplashFor+=(400+1100);
		m_handler.postDelayed(new Runnable() {
			public void run() {
				m_audioPlayer.playRawAudioFile(R.raw.ding);
				m_tiger.setBackgroundResource(R.drawable.present_2);
			}
		}, m_showSplashFor);
		m_showSplashFor+=400;
		m_handler.postDelayed(new Runnable() {
			public void run() {
				m_tiger.setBackgroundResource(R.drawable.present_1);
				
			}
		}, m_showSplashFor);
		m_showSplashFor+=1500;
		m_handler.postDelayed(new Runnable() {
			public void run() {
		    	SplashScreenAdListener listener = new SplashScreenAdListener();
		    	// 24*60*365 = 525600 minutes.
		    	if (m_applicationController.GetMinutesSinceInstallation()<(24*60*365)){
		    		// no ad during the first year after installation
		    		listener.onOpen();
		    		listener.onClose();
		    	}
		    	else{
		    		// On this path the splash only closes when the mediator calls back the
		    		// listener's onClose.
		    		m_adsService.loadSalamuAlikumAd(listener);
		    	}
		    	
			}
		}, m_showSplashFor);
	}
	
	public void onResume(){
		super.onResume();
		// Reapplied on every resume, because returning to the activity can show the system bars
		// again.
		ViewService.hideSystemUI(this);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ViewService.hideSystemUI(this);
        }
    }
	
	public void onPause(){
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A splash closed early plays no more sounds and opens no menu.
		m_handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Adds a horizontal row of six letter images, centred and placed above the tiger, posting one
	 * letter every 700 ms from 500 ms onwards. It returns the time just after the last letter,
	 * 4700 ms. It needs m_tigerHeight already set, and it sets m_obdavikLettersLayoutRight for
	 * later steps.
	 */
	private long ShowObdavik(final RelativeLayout splashLayout){
		final Integer obdavikDrawables[] = new Integer[6];
		int letterWidth = m_displayWidth*116/768;
		obdavikDrawables[0] = R.drawable.obdavik_1;
		obdavikDrawables[1] = R.drawable.obdavik_2;
		obdavikDrawables[2] = R.drawable.obdavik_3;
		obdavikDrawables[3] = R.drawable.obdavik_4;
		obdavikDrawables[4] = R.drawable.obdavik_5;
		obdavikDrawables[5] = R.drawable.obdavik_6;
		final int letterHeight = ImageService.getScalledHeight(this, obdavikDrawables[0], letterWidth);
		// Puts the row's top 1.5 letter heights above the top of the vertically centred tiger.
		final int layoutTopMargin = m_displayHeight/2 -m_tigerHeight/2 - (letterHeight*3/2);
		m_obdavikLettersLayout = new LinearLayout(this);
		int obdavikLettersLayoutWidth = m_displayWidth*614/768;
		// The row is centred, so its right edge is the left margin plus its width; for 1080 pixels
		// the width is 863 and the right edge is 108 + 863 = 971.
		m_obdavikLettersLayoutRight = (m_displayWidth - obdavikLettersLayoutWidth)/2 + obdavikLettersLayoutWidth; 
		// The row is 11/10 of a letter tall, leaving room for the one-tenth top margin each letter
		// receives.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(obdavikLettersLayoutWidth, letterHeight*11/10);
		layoutParams.setMargins(0, layoutTopMargin, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		splashLayout.addView(m_obdavikLettersLayout, layoutParams);
		long obdavikShowTime = 500;
		for (int i=0; i<obdavikDrawables.length; i++){
			final int index = i;
			m_handler.postDelayed(new Runnable() {
				public void run() {
					// Each letter's width comes from its own drawable at the shared height, so
					// letters of different shapes keep their proportions at one height.
					final int letterWidth = ImageService.getScalledWidth(CSplashScreen.this, obdavikDrawables[index], letterHeight);
					int topMargin = 0;
					int leftMargin = 0;
					if (index == 1){
						// rae
						leftMargin = -letterWidth/10;
					}
					View letter = ImageService.addImageToLinearLayout(
							obdavikDrawables[index], letterWidth, letterHeight,
							leftMargin, topMargin+letterHeight/10, 0, 0, m_obdavikLettersLayout);
					AnimationService.pump(letter, 400);
				}
			}, obdavikShowTime);
			obdavikShowTime+=700;
		}
		return obdavikShowTime;
	}

}
