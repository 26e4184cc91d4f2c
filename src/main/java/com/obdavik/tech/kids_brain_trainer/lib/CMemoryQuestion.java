/*
 * Runs a card-matching memory game as a grid's adapter and click listener. The constructor picks a
 * shuffled set of image pairs, getView draws each cell face down or, once matched, face up, and
 * onItemClick turns cards over two at a time. A mismatch locks the pair and flips it back after a
 * delay. A match marks both positions done and plays a sound; once every cell is done, it reports
 * a star rating to the lesson. The clicked positions, the done and locked sets and the click
 * counter are shared with delayed Handler callbacks, which first check the lesson's latest
 * question start time.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.zensarix.lib.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CMemoryQuestion extends BaseAdapter implements AdapterView.OnItemClickListener
{
	/**
	 * Shared by every instance; it shuffles both the source ids and the paired grid.
	 */
	private static CRandomService m_randomService = new CRandomService();

	private ILesson m_lesson;

	private DisplayService m_displayService;

	private int m_cellWidth; // can be referred to as image width
	private int m_cellHeight; // can be referred to as image height

	/**
	 * Position of the most recently turned card, or -1; together with m_prevClickedPosition it
	 * tells whether zero, one or two cards are open.
	 */
	private int m_lastClickedPosition;
	private int m_prevClickedPosition;

	private AdapterView<?> m_gridView;

	private Set<Integer> m_donePositions; // positions of the cards that are already matched { 0 based }
	private Set<Integer> m_lockedpositions; // set of the positions that should not be clicked for few moments

	private CExamAudioPlayer m_examAudioPlayer;
	
	private int m_lessonLevel;
	private int m_complexity;
	private int m_questionNumber;
	private int m_backCardId;
	private int m_imageBackgroundId;
	
	/**
	 * One entry per grid cell: each chosen image id appears exactly twice, in shuffled order.
	 */
	private Integer[] m_gridThumbIds;
	
	/**
	 * Maps an image resource id to a raw audio resource id that is played when that image's pair
	 * is matched.
	 */
	private Map m_imageAudio;
	private RelativeLayout m_clicksLayout;
	/**
	 * Counts accepted card turns, wrapped to 0..999 so the clicks display needs at most three
	 * digits.
	 */
	private int m_overallClicksNumber;
	private Date m_startTime;
	
	public CMemoryQuestion(ILesson lesson, int level, int questionNumber, int complixity, RelativeLayout clicksLayout,
			int backCardId, Integer[] imageIds, int imageBackgroundId, int cellWidth, int cellHeight, Map imageAudio) 
	{
		m_imageAudio = imageAudio;
		
		m_lesson = lesson;
		Context context = m_lesson.getContext();

		m_backCardId = backCardId;
		
		m_cellWidth = cellWidth;
		m_cellHeight = cellHeight;
		
		m_complexity = complixity;
		
		m_imageBackgroundId = imageBackgroundId;
		
		m_questionNumber = questionNumber;
		m_lessonLevel = level;
		
		m_lastClickedPosition = -1;
		m_prevClickedPosition = -1;
		
		m_displayService = new DisplayService(context);

		m_examAudioPlayer = new CExamAudioPlayer(context);

		m_donePositions = new HashSet<Integer>();
		m_lockedpositions = new HashSet<Integer>();

		Integer[] imageIdsCopy = imageIds.clone(); // we need the copy to avoid messed up with original array outside
		m_randomService.shuffle(imageIdsCopy);
		
		// Complexity 1 gives 6 images (12 cells), 2 gives 10 (20 cells) and anything else 15 (30
		// cells); imageIds must hold at least that many entries or the copy loop goes out of
		// bounds.
		int imagesNumber = getImageCount(complixity);
		
		m_gridThumbIds = new Integer[2 * imagesNumber]; // duplicate the elements in the array
		
		int pos = 0;
		// Takes the first imagesNumber shuffled ids and writes each twice in a row, e.g. ids A,B
		// give A,A,B,B before the grid is shuffled below.
		for (int i = 0; i < imagesNumber; i++)
		{
			m_gridThumbIds[pos++] = imageIdsCopy[i];
			m_gridThumbIds[pos++] = imageIdsCopy[i];
		}
		
		m_clicksLayout = clicksLayout;
		m_overallClicksNumber = 0;
		
		// Draws the initial zero count before any card is turned.
		updateClicksLayout();
		
		m_randomService.shuffle(m_gridThumbIds);
		m_randomService.shuffle(m_gridThumbIds);
		
		m_startTime = new Date();
	}
	
	int getImageCount(int complixity)
	{
		// depending on the complexity
		return 
		(
			complixity == 1 ? 6 :
			(
				complixity == 2 ? 10 : 15	
			)
		);
	}

	// Override for this custom BaseAdapter

	@Override
	public int getCount()
	{
		return m_gridThumbIds.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Items are identified only by position; the image id is looked up in m_gridThumbIds where
		// needed.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout view;

		// A recycled cell is returned unchanged; only a newly built cell reflects this position's
		// done state.
		if (convertView != null)
		{
			// nothing special to do...
			view = (LinearLayout) convertView;
		}
		else
		{
			Context context = m_lesson.getContext();
			
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundColor(0x00000000);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(m_cellWidth, m_cellHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			if (m_donePositions.contains(position))
			{
				// Matched faces get 7% of the cell width as padding on every side, e.g. a 100 px
				// cell gets 7 px, the same padding onItemClick gives a turned card.
				int imagePadding = m_cellWidth * 7 / 100;
				
				imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
				imageView.setImageResource(m_gridThumbIds[position]);
			}
			else
			{
				imageView.setImageResource(m_backCardId);
				imageView.setTag(m_gridThumbIds[position]);	// the tag is used to match two opened cards
			}

			view = new LinearLayout(context);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(m_cellWidth, m_cellHeight);
			view.setLayoutParams(layoutParams);
			view.setBackgroundResource(m_imageBackgroundId);
			
			view.addView(imageView);
			view.setGravity(Gravity.CENTER);
		}

		return view;
	}

	public int getImageWidth()
	{
		return m_cellWidth;
	}

	public int getImageHeight()
	{
		return m_cellHeight;
	}
	
	private void clearLastTwoSelections()
	{
		// Looks up both open cells by child index and locks their positions so onItemClick ignores
		// them until the turn-back runnable finishes.
		final LinearLayout lastLayout = (LinearLayout) m_gridView.getChildAt(m_lastClickedPosition);
		final ImageView lastImageView = (ImageView) lastLayout.getChildAt(0);

		final LinearLayout prevLayout = (LinearLayout) m_gridView.getChildAt(m_prevClickedPosition);
		final ImageView prevImageView = (ImageView) prevLayout.getChildAt(0);

		final int lastPosition = m_lastClickedPosition;
		final int prevPosition = m_prevClickedPosition;
		m_lockedpositions.add(m_lastClickedPosition);
		m_lockedpositions.add(m_prevClickedPosition);

		Handler clickHandler = new Handler();
		// After 700 ms both cards show the back image again, lose their face padding and rotate
		// from 90 to 0 degrees over 300 ms.
		clickHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				lastImageView.setImageResource(m_backCardId);
				lastImageView.setPadding(0, 0, 0, 0);

				prevImageView.setImageResource(m_backCardId);
				prevImageView.setPadding(0, 0, 0, 0);

				applyRotation(lastLayout, 90, 0, 300, 0);
				applyRotation(prevLayout, 90, 0, 300, 0);
				
				// Only these two positions are unlocked; a pair turned since keeps its lock.
				m_lockedpositions.remove(lastPosition);
				m_lockedpositions.remove(prevPosition);
			}
		}, 700);

		// Cleared at once so a new pair can be started while the old one is still face up; the
		// locks keep those two cells out of play meanwhile.
		m_lastClickedPosition = -1;
		m_prevClickedPosition = -1;
	}

	private void throwLastTwoSelections()
	{
		final LinearLayout lastLayout = (LinearLayout) m_gridView.getChildAt(m_lastClickedPosition);
		final LinearLayout prevLayout = (LinearLayout) m_gridView.getChildAt(m_prevClickedPosition);

		// Plays the grow and then the undo-grow animation on both matched cells.
		Animation a1 = AnimationUtils.loadAnimation(m_lesson.getContext(), R.anim.card_grow);
		Animation a2 = AnimationUtils.loadAnimation(m_lesson.getContext(), R.anim.card_undo_grow);

		lastLayout.startAnimation(a1);
		prevLayout.startAnimation(a1);

		lastLayout.startAnimation(a2);
		prevLayout.startAnimation(a2);

		// The match sound is the audio mapped to this image if the map has one, otherwise the
		// generic correct-drop sound.
		int imageThumbId = m_gridThumbIds[m_lastClickedPosition];
		if (m_imageAudio.containsKey(imageThumbId) == true)
			m_examAudioPlayer.playRawAudioFile((Integer) m_imageAudio.get(imageThumbId));
		else
			m_examAudioPlayer.playCorrectDrop();
		
		// Resetting here releases the two-open-cards block in onItemClick, so after a match the
		// next turn can begin only after this 500 ms step.
		m_lastClickedPosition = -1;
		m_prevClickedPosition = -1;
	}
	
	
	private void updateClicksLayout()
	{
		// Rebuilds the counter icons from scratch on every call.
		MemoryManagement.unbindDrawables(m_clicksLayout);
		Context context = m_lesson.getContext();

		int h = m_clicksLayout.getLayoutParams().height;
		// Splits the count into digits, e.g. 123 gives dig3 1, dig2 2, dig1 3; leading zeros are
		// dropped, so 7 shows one digit while 105 shows three, including the middle zero.
		int dig1 = m_overallClicksNumber % 10;
		int dig2 = m_overallClicksNumber / 10 % 10;
		int dig3 = m_overallClicksNumber / 100 % 10;
		
		Integer[] iconIds;
		if (dig3 != 0)
		{
			iconIds = new Integer[] { R.drawable.clicks, CImageService.getNumberIcon(context, dig3), CImageService.getNumberIcon(context, dig2), CImageService.getNumberIcon(context, dig1) };
		}
		else if (dig2 != 0)
		{
			Log.i("MemoryQuestion", "adding two digits click number");
			iconIds = new Integer[] { R.drawable.clicks, CImageService.getNumberIcon(context, dig2), CImageService.getNumberIcon(context, dig1) };
		}
		else
		{
			Log.i("MemoryQuestion", "adding single digits click number");
			iconIds = new Integer[] { R.drawable.clicks, CImageService.getNumberIcon(context, dig1) };
		}
		
		ImageView prev = null;
		for (int i = 0; i < iconIds.length; i++)
		{
			ImageView imageView = new ImageView(context);
			// Ids 40, 41, ... let each icon be placed RIGHT_OF the previous icon's id.
			imageView.setId(40 + i); // Unique ID
			
			int iconId = iconIds[i];
			imageView.setImageResource(iconId);
			
			int h1 = i == 0 ? h : h * 95 / 100;	// all images but the first one are drawn in 95% of the layout height
			int w1 = CImageService.getScalledWidth(context, iconId, h1);	
			// The top margin h - h1 pushes the shorter digit icons down so all icons share a
			// bottom edge; for h 40 a digit is 38 high with a top margin of 2.
			int top = h - h1;
			
	        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w1, h1);
	        
	        if (prev != null)
	        	p.addRule(RelativeLayout.RIGHT_OF, prev.getId());
	        
	        p.setMargins(0, top, 0, 0);
	        
	        if (i == 1)
	        	Log.i("", "adding left margin " + w1);
	        
	        m_clicksLayout.addView(imageView, p);
	        
			prev = imageView;
		}
	}
	
	private void applyRotation(LinearLayout layout, float start, float end, int durationMillis, int startingOffset) 
	{
	    // Find the center of image
	    float centerX = m_cellWidth / 2.0f;
	    // The flip pivots around the cell centre, so a cell turns in place.
	    float centerY = m_cellHeight / 2.0f;

	    // Create a new 3D rotation with the supplied parameter
	    Flip3dAnimation rotation =
	            new Flip3dAnimation(start, end, centerX, centerY);
	    rotation.setDuration(durationMillis);
	    rotation.setStartOffset(startingOffset);
	    rotation.setInterpolator(new AccelerateInterpolator());

        layout.startAnimation(rotation);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int clickedPosition, long id)
	{
		// Clicks on matched or temporarily locked cells are dropped before anything is counted.
		if (m_donePositions.contains(clickedPosition) == true) return;
		if (m_lockedpositions.contains(clickedPosition) == true) return;

		Log.i("CMemoryQuestion", "Item at position " + clickedPosition + " was selected!");
		
		final LinearLayout layout = (LinearLayout) parent.getChildAt(clickedPosition);

		// Tapping the card that is already open does nothing.
		if (clickedPosition == m_lastClickedPosition)
			return;

		// While two cards are open further clicks are ignored, until a delayed clear or match step
		// resets both positions.
		if (layout.getChildCount() == 0
				|| (m_prevClickedPosition != -1 && m_lastClickedPosition != -1)) 
			return;
		
		m_examAudioPlayer.playCardFlip();
		
		// Only accepted turns are counted; the counter wraps at 1000.
		m_overallClicksNumber = ++m_overallClicksNumber % 1000;
		updateClicksLayout();
		
		m_gridView = parent;
		
		Handler clickHandler = new Handler();
		ImageView imageView = (ImageView)layout.getChildAt(0);
		// Shows the face image with the same 7% padding getView gives matched cells, then flips it
		// in from -90 degrees over 400 ms.
		imageView.setImageResource(m_gridThumbIds[clickedPosition]);
		
		int imagePadding = m_cellWidth * 7 / 100;
		
		imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
		
		applyRotation(layout, -90, 0, 400, 0);
		
		// Shifts the history: if one card was already open, this click becomes the second card of
		// the pair.
		m_prevClickedPosition = m_lastClickedPosition;
		m_lastClickedPosition = clickedPosition;

		if (m_prevClickedPosition != -1)
		{
			LinearLayout prevLayout = (LinearLayout) parent.getChildAt(m_prevClickedPosition);
			ImageView prevImageView = (ImageView) prevLayout.getChildAt(0);

			// Cells are matched by the face image id that getView stored as each back card's tag.
			if (prevImageView.getTag() != imageView.getTag())
			{
				// A mismatch goes back face down through clearLastTwoSelections after 300 ms.
				clickHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// skip if a newer question was started in the meantime
						if (questionWasStartedAtLeastBefore(300))
							clearLastTwoSelections();
					}
				}, 300);
			}
			else
			{
				// Both positions are marked done immediately, so later clicks on them are ignored
				// even before the match animation runs.
				m_donePositions.add(m_prevClickedPosition);
				m_donePositions.add(m_lastClickedPosition);

				clickHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (questionWasStartedAtLeastBefore(500))
							throwLastTwoSelections();
					}
				}, 500);

				Log.i("CMemoryQuestion", "last two tags are equal: " + imageView.getTag().toString());
				
				// When the last pair is matched the lesson is told after 1500 ms, which leaves
				// time for the 500 ms match step.
				if (m_donePositions.size() == m_gridThumbIds.length)
				{
					clickHandler.postDelayed(new Runnable() 
					{
						@Override
						public void run()
						{
							int stars = getStars();
							m_lesson.finishQuestion(m_lessonLevel, m_questionNumber, stars);
						}
					}, 1500);
				}	
			}
		}
	}
	
	/**
	 * For 12 cells the limits are 12*18/10 = 21 and 12*22/10 = 26 clicks, so 21 clicks earn 3
	 * stars, 26 earn 2 and 27 earn 1; a perfect game takes 12 clicks.
	 */
	int getStars()
	{
		// 3 stars for up to 1.8 clicks per card, 2 stars for up to 2.2, otherwise 1
		return (m_overallClicksNumber <= m_gridThumbIds.length * 18 / 10) ? 3 :
				(m_overallClicksNumber <= m_gridThumbIds.length * 22 / 10) ? 2 : 1;
	}
	
	/**
	 * True only when the lesson reports a start time at least melliSeconds in the past, e.g. a
	 * start at 1000 ms checked at 1400 ms with 300 passes since 1100 >= 1000; a null start time
	 * gives false.
	 */
	protected boolean questionWasStartedAtLeastBefore(int melliSeconds)
	{
		boolean started = false;
		Date questionStartTime = m_lesson.getLastQuestionStartTime();
		
		if (questionStartTime != null)
		{
			Date now = new Date();
			if (now.getTime() - melliSeconds >= questionStartTime.getTime())
				started = true;
		}
			
		return started;
	}
	
	public Date getStartTime() 
	{
		return m_startTime;
	}
}
