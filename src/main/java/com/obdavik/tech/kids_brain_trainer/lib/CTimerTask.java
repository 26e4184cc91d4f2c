/*
 * A TimerTask that, on each run, writes the time since the task was built into its own TextView as
 * m:ss. The minutes are not padded, so 125 s shows as 2:05.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.widget.TextView;

import java.util.Date;
import java.util.TimerTask;

public class CTimerTask extends TimerTask{

	private TextView m_timerText;
	private Date m_startTime;
	private Context m_context;
	
	CTimerTask( Context context ){
		m_context	= context;
		m_startTime = new Date();
		m_timerText = new TextView(m_context);
	}
	
	public TextView getTimerTextView(){
		return m_timerText;
	}
	
	public void run() {
		Date now = new Date();
		// Elapsed milliseconds are truncated to whole seconds, so the display changes only once a
		// full second has passed.
		int timeInSec = (int)((now.getTime() - m_startTime.getTime())/1000.0f); 
		int timeInMinutes = timeInSec/60;
		int rest = timeInSec%60;
		if( rest < 10 )
			m_timerText.setText( timeInMinutes + ":0" + rest );
		else
			m_timerText.setText( timeInMinutes + ":" + rest );
	}
}
