/*
 * Keeps a child game's progress and settings in one private SharedPreferences file, reached
 * through a single shared instance from GetInstance. The stored data covers which lessons are
 * opened or finished, each question's completion and stars, and counters for launches, played
 * questions, rate-us and share popups and the back-press ad budget. Every key is built by a small
 * helper from an enum name and numbers, for example "lesson_DIFF_level_2_question_3". Edition
 * checks and music are passed to ApplicationUtils. onAppStart is meant to run once per start, and
 * resetInFirstLoadOfCurrentVersion wipes progress on the first run of a new versionName while
 * keeping opened lessons.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.obdavik.tech.general.utils.ApplicationUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class CApplicationController
{
	public static enum TLessonType
	{
		DIFF,
		SHADOW,
		COMBINE,
		MEMORY,
		MATCH,
	}
	   
	public static enum TLevelType
	{
	  FREE,
	  EASY,
	  MEDIUM,
	  HARD,
	}

	/**
	 * Converts the package's firstInstallTime in milliseconds to whole minutes; for example, 3
	 * hours ago gives 10,800,000 / 60,000 = 180. If the package info lookup fails, the method
	 * returns 0.
	 */
	public int GetMinutesSinceInstallation ()
	{
		int delta = 0;
		
		try
		{

			PackageManager packageManager = m_context.getPackageManager ();
			PackageInfo packageInfo = packageManager.getPackageInfo (m_context.getPackageName (), 
																	 PackageManager.GET_PERMISSIONS );
			long installationTime = packageInfo.firstInstallTime;
			Date now = new Date ();
			delta = (int)((now.getTime () - installationTime) / (1000 * 60));
			
		} catch (PackageManager.NameNotFoundException e)
		{
			
		}
		
	
		return delta;
	}
	public int GetDaysSinceFirstInstallation ()
	{
		int minutes = GetMinutesSinceInstallation ();
		
		// Integer division truncates: 2879 minutes gives 1 day and 2880 gives 2.
		int days = minutes / (60 * 24);
		
		return days;
	}
	
	
	public void resetInFirstLoadOfCurrentVersion ()
	{
	    PackageInfo packageInfo;
	    
		try
		{
			// Looks up its own package, so NameNotFoundException is not expected; if it happens,
			// nothing is reset.
			packageInfo = m_context.getPackageManager ().getPackageInfo (m_context.getPackageName (), 0);
			
		} catch (PackageManager.NameNotFoundException e)
		{
			return;
		}
	    String version = packageInfo.versionName;
	    
	    SharedPreferences settings = m_context.getSharedPreferences (GAME_PREFERENCES, 0);
	    
	    // The versionName itself is the key, with value 1 once that version has loaded; an unseen
	    // version reads the default 0.
	    int init = settings.getInt (version, 0);
	    
	    if (init != 1) // first load of this version
	    {
	    	// Open flags are read before reset because reset clears the whole preferences file.
	    	boolean matchWasOpenned = isLessonOpenned (TLessonType.MATCH);
	    	boolean diffWasOpenned = isLessonOpenned (TLessonType.DIFF);
	    	boolean shadowWasOpenned = isLessonOpenned (TLessonType.SHADOW);
	    	
	        reset ();

		    // The version marker is written after reset; written before it, the clear would erase
		    // it and progress would be wiped on every call.
		    SharedPreferences.Editor prefEditor = settings.edit ();
		    prefEditor.putInt (version, 1);
		    prefEditor.commit ();

		    if (diffWasOpenned)
		    {
		    	openLesson (TLessonType.DIFF);
		    }

		    if (shadowWasOpenned)
		    {
		    	openLesson (TLessonType.SHADOW);
		    }
		    
		    if (matchWasOpenned)
		    {
		    	openLesson (TLessonType.MATCH);
		    }
	    }
	}
	
	/**
	 * Private so that instances come only through GetInstance, which keeps the first Activity it
	 * receives as m_context.
	 */
	private CApplicationController (Activity context)
	{
		m_context = context;
		m_appUtils = ApplicationUtils.instance (context, "KBT");
		m_inAppPurchaseAccounts = new HashSet<String> ();
	    m_inAppPurchaseAccounts.add ("account01@mail.example");
	    m_inAppPurchaseAccounts.add ("account02@mail.example");
	    m_inAppPurchaseAccounts.add ("account03@mail.example");
	    m_inAppPurchaseAccounts.add ("account04@mail.example");
	    m_inAppPurchaseAccounts.add ("account05@mail.example");
	    m_inAppPurchaseAccounts.add ("account06@mail.example");
	    m_inAppPurchaseAccounts.add ("account07@mail.example");
	    m_inAppPurchaseAccounts.add ("account08@mail.example");
	    m_inAppPurchaseAccounts.add ("account09@mail.example");
	    m_inAppPurchaseAccounts.add ("account10@mail.example");
	    m_inAppPurchaseAccounts.add ("account11@mail.example");
	    m_inAppPurchaseAccounts.add ("account12@mail.example");
	    m_inAppPurchaseAccounts.add ("account13@mail.example");
	    m_inAppPurchaseAccounts.add ("account14@mail.example");
	    m_inAppPurchaseAccounts.add ("account15@mail.example");
	    m_inAppPurchaseAccounts.add ("account16@mail.example");
	    m_inAppPurchaseAccounts.add ("account17@mail.example");
	    m_inAppPurchaseAccounts.add ("account18@mail.example");
	    
	    
	    // The full-version marker is written only when wasPurchasedByInApp reports true.
	    if (wasPurchasedByInApp ())
	    {
	    	setFullVersionPurchase ();
	    }
	}

	public boolean shallShowObdavikAdOnBack ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences (GAME_PREFERENCES, 0);
	    // With no stored value the default 2 counts as a remaining budget, so ads are allowed
	    // before onAppStart ever ran.
	    int adShow = settings.getInt (getObdavikAdOnBackSettingsString (), 2);
	    
	    return adShow != 0;
	}
	
	private void resetAdsShowOnBack ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	    
	    SharedPreferences.Editor prefEditor = settings.edit ();
	    // Each app start restores the budget to showObdavikAdsOnBack (5), so at most 5 back-press
	    // ads show per start.
	    prefEditor.putInt (getObdavikAdOnBackSettingsString (), showObdavikAdsOnBack);
	    prefEditor.commit ();
	}

	public void obdavikAdWasShownOnBack ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	    
	    int currCounter = settings.getInt (getObdavikAdOnBackSettingsString (), showObdavikAdsOnBack);
	    // Decrements the remaining budget without going below 0. From 5, five shows reach 0, and
	    // shallShowObdavikAdOnBack then returns false until the next onAppStart.
	    int nextCounter = Math.max (currCounter - 1, 0);
	    
	    SharedPreferences.Editor prefEditor = settings.edit ();
	    prefEditor.putInt (getObdavikAdOnBackSettingsString (), nextCounter);
	    prefEditor.commit ();
	}
	
	public void onAppStart ()
	{
		// Restores the back-press ad budget and then counts this launch for shallShowRateUs;
		// calling it more than once per start inflates the launch count.
		resetAdsShowOnBack ();
		registerLaunch ();
	}
	private String getObdavikAdOnBackSettingsString ()
	{
	  return new String ("show_obdavik_ad_on_back");
	}

	
	public String getFlurryKey ()
	{
		return null;
	}
	
	/**
	 * Creates the instance on the first call only; later calls return the same object and ignore
	 * their argument.
	 */
	public static CApplicationController GetInstance (Activity context)
	{
	  if (m_instance == null)
	  {
	    m_instance = new CApplicationController (context);
	  }

	  return m_instance;
	}

	/**
	 * Wipes every key in the game's preferences, including counters, stars and timer settings, but
	 * keeps the opened state of DIFF, SHADOW and MATCH. MEMORY needs no restore because
	 * isLessonOpenned always reports it open.
	 */
	public void reset ()
	{
		boolean matchWasOpenned = isLessonOpenned (TLessonType.MATCH);
		boolean diffWasOpenned = isLessonOpenned (TLessonType.DIFF);
		boolean shadowWasOpenned = isLessonOpenned (TLessonType.SHADOW);
		
		SharedPreferences settings = m_context.getSharedPreferences (GAME_PREFERENCES, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear(); // remove all values from the preferences
		// commit writes synchronously, so the open flags below are written onto an empty file.
		editor.commit();

		if (diffWasOpenned)
		{
			openLesson (TLessonType.DIFF);
		}

		if (shadowWasOpenned)
		{
			openLesson (TLessonType.SHADOW);
		}

		if (matchWasOpenned)
		{
			openLesson (TLessonType.MATCH);
		}
	}
	
	
	public boolean isProVersion ()
	{
		return m_appUtils.isProVersion ();
	}
	
	public boolean isAdsVersion()
	{
		// Ads edition means neither the all-in-one nor the pro edition, as reported by
		// ApplicationUtils.
		return !m_appUtils.isAllInOneVersion () && !m_appUtils.isProVersion ();
	}
	
	public boolean isAdsApk ()
	{
		return m_appUtils.isAdsApk ();
	}

	public boolean isAllInOneVersion ()
	{
		return m_appUtils.isAllInOneVersion ();
	}

	
	public boolean isPaidVersion ()
	{
	  // Given consistent answers from ApplicationUtils, this is the exact opposite of
	  // isAdsVersion.
	  return isAllInOneVersion () || isProVersion ();
	}
	
	public boolean isMusicOn ()
	{
		return m_appUtils.isMusicOn ();
	}
	
	public void turnMusicOn (boolean setHighVolume)
	{
		m_appUtils.turnMusicOn (setHighVolume);
	}
	
	public void turnMusicOff ()
	{
		m_appUtils.turnMusicOff ();
	}
	
	public void pauseMusic ()
	{
		m_appUtils.pauseMusic ();
	}
	
	public void stopMusic ()
	{
		m_appUtils.stopMusic ();
	}	

	/**
	 * Counts distinct finished lessons, because finishLesson only adds to it the first time a
	 * lesson finishes.
	 */
	public int getFinishedLessonsNumber ()
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	  return settings.getInt (getFinishedLessonsNumberSettingString (), 0);	
	}
	
	public boolean isLessonFinished (TLessonType lesson)
	{	
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	  int val = settings.getInt (getLessonFinishSettingString (lesson), 0);
	
	  return (val == 1);
	}
	
	/**
	 * The flag is set only by finishQuestion, so here "open" means a question that has been
	 * completed at least once.
	 */
	public boolean isOpenQuestion (TLessonType lesson, int level, int question)
	{	
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);	
	  return settings.getBoolean (getQuestionSettingsString (lesson, level, question), false);	
	}	
	
	/**
	 * Marks the question done and stores its stars, overwriting any earlier score, including a
	 * higher one. The played-questions counter grows on every call, replays included, and feeds
	 * shallShowObdavikPopupAd and showSharePopUp.
	 */
	public void finishQuestion (TLessonType lesson, int level, int question, int stars)
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	
	  SharedPreferences.Editor prefEditor = settings.edit ();
	  
	  Log.i ("finishQuestion", "putBoolean of = " + getQuestionSettingsString (lesson, level, question) + " to be true");
	    
	  prefEditor.putBoolean (getQuestionSettingsString (lesson, level, question), true);
	  prefEditor.putInt (getQuestionStarsSettingsString (lesson, level, question), stars);
	  
	  // The counter is read from the stored file, not the pending editor, and is written back with
	  // the same commit.
	  int playedQuestion = settings.getInt (getPlayedQuestionsNumberSetting (), 0);
	  playedQuestion++;
	  prefEditor.putInt (getPlayedQuestionsNumberSetting (), playedQuestion);
		  	
	  prefEditor.commit ();
	}
	
	public boolean isQuestionTimerEnabled ()
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);	  
	  int val = settings.getInt (getQuestionTimerSettingString (), 0);	  
	  return (val == 1);	  
	}

	/**
	 * Decides the store by the installer package name containing "com.amazon". A null installer,
	 * as after manual install, counts as not that store.
	 */
	public boolean atAmazonStroe ()
	{
		String packageName = m_context.getPackageName ();
		Log.i ("packageName", packageName);
		String installer = m_context.getPackageManager().getInstallerPackageName(packageName);
		String AmazonInstallerPrefix = "com.amazon";
		
		return installer != null && installer.contains (AmazonInstallerPrefix);
	}

	public void loadDeveloperGames ()
	{
		if (atAmazonStroe ())
		{
			final String appId = "brilliant.sari";
			// This store branch has no fallback, so an ActivityNotFoundException reaches the
			// caller.
			m_context.startActivity (new Intent (Intent.ACTION_VIEW, 
					Uri.parse("amzn://apps/android?p=" + appId + "&showAll=1"))); 
		} else
		{
			final String obdavikSmartTechId = "obdavik smart tech";
			try 
			{
			   // Tries the market: scheme first and falls back to the Play web search URL when no
			   // activity can handle it.
			   m_context.startActivity (new Intent (Intent.ACTION_VIEW, 
					   Uri.parse("market://search?q=pub:" + obdavikSmartTechId)));
			}catch (ActivityNotFoundException anfe)
			{
				m_context.startActivity (new Intent (Intent.ACTION_VIEW, 
						Uri.parse("http://play.google.com/store/search?q=pub:" + obdavikSmartTechId )));
			}
		}
	}
		  
	boolean  wasPurchasedByInApp ()
	{
		  String gameId = m_context.getPackageName().toLowerCase();
		  
		  if (gameId.contains (".full"))
		  {
		  }
		  
		  return false;
	}

	/**
	 * Returns 0 for a question that was never finished.
	 */
	public int getQuestionStars (TLessonType lesson, int level, int question)
	{	
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	  int stars = settings.getInt (getQuestionStarsSettingsString (lesson, level, question), 0);
	  
	  return stars;
	}
	

	/**
	 * Returns true for any device locale country outside the eight listed codes, including an
	 * empty country. For example, "IT" gives true and "US" gives false.
	 */
	public boolean showAppWithAdsCountry ()
	{
	    String country = m_context.getResources ().getConfiguration ().locale.getCountry ();
    	boolean b1 = country.toLowerCase (Locale.getDefault ()).equals ("us");
    	boolean b2 = country.toLowerCase (Locale.getDefault ()).equals ("fr");
    	boolean b3 = country.toLowerCase (Locale.getDefault ()).equals ("de");
    	boolean b4 = country.toLowerCase (Locale.getDefault ()).equals ("gb");
    	boolean b5 = country.toLowerCase (Locale.getDefault ()).equals ("nl");
    	boolean b6 = country.toLowerCase (Locale.getDefault ()).equals ("pl");
    	boolean b7 = country.toLowerCase (Locale.getDefault ()).equals ("ch");
    	boolean b8 = country.toLowerCase (Locale.getDefault ()).equals ("se");
    	
    	
    	boolean ret =b1 ||
		    		 b2 ||
		    		 b3 ||
		    		 b4 ||
		    		 b5 ||
		    		 b6 ||
		    		 b7 ||
		    		 b8 ;

		ret = !ret;
	    
	    return ret;
	}
	
	/**
	 * Package names containing ".full" open every lesson, and MEMORY is always open. Other lessons
	 * need the flag 1 written by openLesson.
	 */
	public boolean isLessonOpenned (TLessonType lesson)
	{
	   if (m_context.getPackageName().toLowerCase ().contains (".full"))
	   {
		   return true;
	   }
	   
	   if (lesson == TLessonType.MEMORY)
	   {
		   return true;
	   }	   
	   
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	  int ret = settings.getInt (getLessonOpenSettingsString (lesson), 0);
	   
	  return ret == 1;
	}
	
	public void finishLesson (TLessonType lesson)
	{
	  // The guard keeps the finished-lessons counter from growing when the same lesson finishes
	  // again.
	  if (isLessonFinished (lesson) == false)
	  {
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	    SharedPreferences.Editor prefEditor = settings.edit ();
	    prefEditor.putInt (getLessonFinishSettingString (lesson), 1);
	    // The current count is read from storage before commit, so 2 finished lessons become 3.
	    prefEditor.putInt (getFinishedLessonsNumberSettingString (), getFinishedLessonsNumber () + 1);
	    prefEditor.commit ();
	  }
	}
	
	public boolean shallShowApplicationAdd (String applicationName)
	{
	    return false;
	}

	public void disableShowApplicationAdd (String applicationName)
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);

	    SharedPreferences.Editor prefEditor = settings.edit ();
	    // Stores 0 under "show_<name>_advertise"; shallShowApplicationAdd does not read it.
	    prefEditor.putInt (getAppAdvertiseSettingsString (applicationName), 0);
	    prefEditor.commit ();
	}
	
	public boolean isQuestionForPurchase (TLessonType lesson, int level, int questionNumber)
	{
		if(isAdsVersion () || isPaidVersion () || isAdsVersion ())
		{
			return false;
		} else
		{
			// MATCH allows only level 1 questions up to 6. Other lessons allow all of levels 1 and
			// 2 except level 2 questions above 6: DIFF level 2 question 7 gives true, while level
			// 1 question 9 gives false.
			if (lesson == TLessonType.MATCH)
			{
				return level > 1 || questionNumber > 6;
			} else
			{
				if (level > 2)
				{
					return true;
				} else
				{
					if (level > 1 && questionNumber > 6)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	
	public String getLessonTypeToName (TLessonType lesson)
	{
	  // Switching on a null lesson throws NullPointerException. The final null is returned only
	  // for an enum constant that has no case here.
	  switch (lesson)
	  {
	  case DIFF:
	    return new String ("Difference");
	  case SHADOW:
	    return new String ("Shadow");
	  case COMBINE:
	    return new String ("Combine");
	
	  case MEMORY:
	    return new String ("Memory");
	  case MATCH:
	    return new String ("Match");
	  }
	
	  return null;
	}

	public void setFullVersionPurchase ()
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	
	  SharedPreferences.Editor prefEditor = settings.edit ();
	  // The purchase is recorded by storing the fixed PURCHASE_ID under its key.
	  prefEditor.putInt (getFullVersionPurchaseSettingString (), PURCHASE_ID);
	  
	  prefEditor.commit ();
	}

	public void turnQuestionTimer (boolean enabled)
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);

	  SharedPreferences.Editor prefEditor = settings.edit ();
	  prefEditor.putInt (getQuestionTimerSettingString (), (enabled == true) ? (1) : (0));
	  prefEditor.commit ();
	}

	public void openLesson (TLessonType lesson)
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);

	  SharedPreferences.Editor prefEditor = settings.edit ();
	  // The flag 1 is read by isLessonOpenned and rewritten by reset and
	  // resetInFirstLoadOfCurrentVersion.
	  prefEditor.putInt (getLessonOpenSettingsString (lesson), 1);
	  prefEditor.commit ();
	}

	/**
	 * Starts the activity from the given context rather than m_context, with the same store choice
	 * and web fallback as loadDeveloperGames.
	 */
	public void showAppAtMarket (Context context, String appName)
	{
	  if (atAmazonStroe ())
	  {
		  context.startActivity (new Intent (Intent.ACTION_VIEW, 
				  Uri.parse ("amzn://apps/android?p=" + appName))); 
	  } else
	  {
	    try
	    {
	      context.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + appName))); 
	    } catch (ActivityNotFoundException anfe)
	    {
	      context.startActivity (new Intent (Intent.ACTION_VIEW, 
	              Uri.parse ("http://play.google.com/store/apps/details?id=" + appName)));
	    }
	  }
	}

	public boolean isAppInstalled (String applicationName)
	{
	  PackageManager pm = m_context.getPackageManager();
	  boolean app_installed = false;
	  
	    try 
	    {
	      // getApplicationInfo throws NameNotFoundException for a package that is not installed,
	      // and that exception is the "not installed" answer.
	      pm.getApplicationInfo(applicationName, 0);
	     
	      app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) 
	    {
	       app_installed = false;
	    }
	     
	  return app_installed;
	}

	/**
	 * Per-lesson index starting at 0 that only grows, with no wrap, so callers must keep it within
	 * their own range.
	 */
	public int getNextSurpriseIndex (TLessonType lesson)
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);	
	  return settings.getInt (getCurrentSurpriseSettingString (lesson), 0);		
	}

	public void moveToNextSurprise (TLessonType lesson)
	{
	  int surrentSurprise = getNextSurpriseIndex (lesson); 
	
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);	
	  
	  SharedPreferences.Editor prefEditor = settings.edit ();
	  prefEditor.putInt (getCurrentSurpriseSettingString (lesson), surrentSurprise + 1);
	  prefEditor.commit ();
	}

	/**
	 * A per-application flag stored under "<name>_add_show". It is set by setAppAdShow and cleared
	 * by resetAppAdShow.
	 */
	public boolean appAdWasShown (String applicationName)
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	  return settings.getBoolean (getAppAdShowSettingsString (applicationName), false);
	}

	public void setAppAdShow (String applicationName)
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	  SharedPreferences.Editor prefEditor = settings.edit ();
	  prefEditor.putBoolean (getAppAdShowSettingsString (applicationName), true);
	  prefEditor.commit ();
	}

	public void resetAppAdShow (String applicationName)
	{
	  SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
	  SharedPreferences.Editor prefEditor = settings.edit ();
	  prefEditor.putBoolean (getAppAdShowSettingsString (applicationName), false);
	  prefEditor.commit ();
	}

	/**
	 * Paid editions never get the popup.
	 */
	public boolean shallShowObdavikPopupAd ()
	{
		boolean ret = false;

		if(!isPaidVersion ())
		{
			SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);

			int updatedValue = settings.getInt (getPlayedQuestionsNumberSetting (), 0);
			// Adds one locally without storing it, so 9 played questions already qualify (9 + 1 =
			// 10). The popup then still needs CRandomService.rand(1, 100) to return above 50.
			updatedValue++;

			if (updatedValue >= 10 && CRandomService.rand (1, 100) > 50)
			{
				ret = true;
			}
		}

		return ret;
	}

	private String getAppAdShowSettingsString (String applicationName)
	{
	  return new String (applicationName + "_add_show");
	}

	private String getQuestionTimerSettingString ()
	{
	  return new String ("timer");
	}

	public String getCurrentSurpriseSettingString (TLessonType lesson)
	{
	  // Concatenating an enum uses its name, so MATCH gives "lesson_MATCH_surprise".
	  return new String ("lesson_" + lesson + "_surprise");
	}

	public String getPlayedQuestionsNumberSetting ()
	{
	  return new String ("question_played");
	}

	private String getFullVersionPurchaseSettingString ()
	{
	  return new String ("full_version_purchased_id");
	}

	private String getFinishedLessonsNumberSettingString()
	{
		return new String ("finished_lessons_");
	}

	private String getLessonFinishSettingString (TLessonType lesson)
	{
	  return new String ("lesson_" + lesson + "_finished");
	}


	private String getLevelSettingsString (CApplicationController.TLessonType lesson)
	{
	  return new String ("lesson_" + lesson + "_open_level");
	}

	private String getTraningSettingsString (TLessonType lesson, int level)
	{
	  return new String ("lesson_" + lesson + "_level_" + level + "_training");
	}

	private String  getQuestionStarsSettingsString (TLessonType lesson, int level, int qustion)
	{
	  return new String ("lesson_" + lesson + "_level_" + level + "_question_" + qustion + "_stars");
	}

	private String getLessonOpenSettingsString (TLessonType lesson)
	{
	  return new String ("lesson_" + lesson + "_openned");
	}

	private String getAppAdvertiseSettingsString (String applicationName)
	{
	  return new String ("show_" + applicationName + "_advertise");
	}


	private String getQuestionSettingsString (TLessonType lesson, int level, int questionNumber)

	{
	  return new String ("lesson_" + lesson + "_level_" + level + "_question_" + questionNumber);
	}

	public boolean isTurkish ()
	{
		// These language checks use the default Locale, which can differ from the resources
		// configuration read by showAppWithAdsCountry.
		return Locale.getDefault ().getLanguage ().equals ("tr");
	}

	public boolean isEnglish ()
	{
		return Locale.getDefault ().getLanguage ().equals ("en");
	}
	
	public boolean isJapanese ()
	{
		return Locale.getDefault ().getLanguage ().equals ("ja");
	}
	
	public boolean isItalian ()
	{
		return Locale.getDefault ().getLanguage ().equals ("it");
	}
	
	public boolean isArabic ()
	{
		return Locale.getDefault ().getLanguage ().equals ("ar");
	}
	
	public boolean isPortoguese ()
	{
		return Locale.getDefault ().getLanguage ().equals ("pt");
	}

	public boolean isKorean ()
	{
		return Locale.getDefault ().getLanguage ().equals ("ko");
	}

	public boolean isGerman ()
	{
		return Locale.getDefault ().getLanguage ().equals ("de");
	}

	public boolean isRussian ()
	{
		return Locale.getDefault ().getLanguage ().equals ("ru");
	}

	public boolean isFrench ()
	{
		return Locale.getDefault ().getLanguage ().equals ("fr");
	}

	public boolean isSpanish ()
	{
		return Locale.getDefault ().getLanguage ().equals ("es");
	}

	public static void reportMemoryUsage (String tag)
	{
	}

	/**
	 * Bytes currently in use on the heap, computed as total heap minus free heap; the result is -1
	 * if the Runtime calls throw.
	 */
	public static long getUsedMemorySize() 
	{
		long usedSize = -1L;
		try 
		{
			Runtime info = Runtime.getRuntime();
			long free = info.freeMemory();
			usedSize = info.totalMemory() - free;
		}
		catch (Exception e) 
		{
			e.printStackTrace();	
	    }
	    
		return usedSize;
	}

	public boolean shallShowRateUs ()
	{
		// Shows at most once, because registerRateUsShow raises the counter to 1. It needs 2 or
		// more days since install or at least 4 launches, so the fourth launch on day 0 qualifies;
		// reset clears both counters.
		return (getRateUsShowNumbers () < 1) && 
				(GetDaysSinceFirstInstallation () >= 2 || getLaunchTimes () >= 4);
	}

	private int getSharePopUp ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
		int value = settings.getInt (getSharePopUpSettingsString (), 0);

		return value;
	}

	public void registerSharePopUp ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);

	    SharedPreferences.Editor prefEditor = settings.edit ();
		int value = settings.getInt (getSharePopUpSettingsString (), 0);

	    prefEditor.putInt (getSharePopUpSettingsString (), value + 1);
	    prefEditor.commit ();
	}

	public boolean showSharePopUp ()
	{
		SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);

		int val = settings.getInt (getPlayedQuestionsNumberSetting (), 0);

		// With n earlier share popups, the played-question threshold is (3n + 1) * 10. That gives
		// more than 10, 40, 70 and 100 for n = 0 to 3, and nothing once n reaches 4.
		return val > ((getSharePopUp () * 3) + 1) * 10 && getSharePopUp () < 4;
	}

	
	public int getLaunchTimes ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
		int value = settings.getInt (getLaunchTimesSettingsString (), 0);

		return value;
	}
	
	public void registerLaunch ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);

	    SharedPreferences.Editor prefEditor = settings.edit ();
		// Reads the stored count and writes it back plus one in a single commit;
		// registerSharePopUp and registerRateUsShow work the same way.
		int value = settings.getInt (getLaunchTimesSettingsString (), 0);

	    prefEditor.putInt (getLaunchTimesSettingsString (), value + 1);
		prefEditor.commit ();
	}

	public int getRateUsShowNumbers ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);
		int value = settings.getInt (getShowRateUsSettingsString (), 0);

		return value;
	}
	
	public void registerRateUsShow ()
	{
	    SharedPreferences settings = m_context.getSharedPreferences(GAME_PREFERENCES, 0);

	    SharedPreferences.Editor prefEditor = settings.edit ();
		int value = settings.getInt (getShowRateUsSettingsString (), 0);

	    prefEditor.putInt (getShowRateUsSettingsString (), value + 1);
		prefEditor.commit ();
	}
	

	private String getShowRateUsSettingsString ()
	{
	  return new String ("show_rate_us_counter");
	}

	private String getSharePopUpSettingsString ()
	{
		return new String ("share_popup");
	}

	private String getLaunchTimesSettingsString ()
	{
		return new String ("launch_times");
	}

	/**
	 * Holds the Activity passed to the first GetInstance call for as long as the instance lives.
	 */
	private Context m_context;
	private HashSet<String> m_inAppPurchaseAccounts;
	static CApplicationController m_instance;
	/**
	 * Back-press ad budget that resetAdsShowOnBack restores on each start.
	 */
	private static int showObdavikAdsOnBack = 5;
	private ApplicationUtils m_appUtils;

	/**
	 * Name of the single preferences file behind every key, opened with mode 0 (private). reset
	 * clears all of it.
	 */
	private static final String GAME_PREFERENCES = "sari_pref_4";
	/**
	 * Value written by setFullVersionPurchase as the full-version marker.
	 */
	private static final int PURCHASE_ID = 5671;
}
