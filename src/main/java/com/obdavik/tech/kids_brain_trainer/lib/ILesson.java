/*
 * Declares the calls a lesson screen answers. These cover loading a question or the levels page,
 * recording finished questions and levels with their stars, counting wrong tries, and reporting
 * timeout, exit and finishing state. It also sets the complexity and gives the lesson's type and
 * the icon of each question.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;

import java.util.Date;

/**
 * A lesson activity as the shared lesson engine (CMultiLevelsLessonData), the drag layer and the
 * memory grid drive it. Levels and question numbers count from 1.
 */
public interface ILesson {
	Activity getContext();

	void loadQuestion(int level, int questionNumber);

	void loadLevelsPage(int levelToPutOnFocus, boolean helpIsNeeded);

	void finishLevel(int level);

	void finishQuestion(int level, int questionNumber, int resultStars);

	int getCurrentQuestionStars();

	void addIncorrectTry();

	boolean isNewQuestion(int level, int questionNumber);

	/**
	 * The image shown for the question on the levels page.
	 */
	Integer getQuestionIcon(int level, int questionNumber);

	CApplicationController.TLessonType getType();

	void handleExitQuestion(int questionLevel);

	/**
	 * The start of the question on screen, or null after leaving it; delayed callbacks compare
	 * against it to drop work of an older question.
	 */
	Date getLastQuestionStartTime();

	void handleTimeOut();

	boolean isExiting();

	void exit();

	void setComplexityLevel(int complexity);

	boolean isFinishing();
}
