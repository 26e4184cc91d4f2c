/*
 * Works with clock times held as "HH:mm" strings. It formats Date values and minute counts as
 * zero-padded text, adds minutes with wrap-around past midnight, and compares two times by parsing
 * both with the same pattern. When parsing fails, the method prints a message and returns "00:00"
 * or false instead of throwing. wait blocks the calling thread.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CTimeService{
    /*
        This method waits for the amount of time indicated.
    */
    public void wait( final double seconds ){
        try {
           // Truncates to whole milliseconds, so 1.5 s sleeps 1500 ms; an interrupt or any other
           // exception ends the wait early without notice.
           int mSeconds = (int)Math.floor( 1000.0 * seconds );
            Thread.sleep(mSeconds);
        }
        catch( Exception e ){
        }
    }

    /*
    This returns a string with time taken from the given date.
     */
    public String formatTime( final Date time ){
        // These Date getters read the hour and minute in the default time zone.
        int hours = time.getHours();
        int minutes = time.getMinutes();
        return fromatTime(hours, minutes);
    }

    public String addMinutes( final String time, int minutesToAdd ){
        int hours, minutes, overallMinutes;
        String s;

        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        try{
            Date currentTime = timeFormatter.parse(time);
            hours = currentTime.getHours();
            minutes = currentTime.getMinutes();
            // Works in minutes since midnight: "23:50" plus 20 is 1430 + 20 = 1450, giving 24
            // hours and 10 minutes, and hours%24 turns that into "00:10".
            overallMinutes = hours*60+minutes;
            overallMinutes+=minutesToAdd;
            hours = overallMinutes/60;
            minutes = overallMinutes-hours*60;
            hours%=24;
            s = fromatTime(hours, minutes);
        }
        catch( ParseException pe ){
            System.out.println( "Got an exception " + pe.toString() + " while trying to parse a time string; return 00:00!");
            s = "00:00";
        }
        return s;
    }

    /**
     * Strictly after: two equal times give false, just as a parse failure does.
     */
    boolean isAAfterB( final String a, final String b ){
        boolean result;

        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        try{
            Date currentTime = timeFormatter.parse( a );
            Date timex = timeFormatter.parse( b );
            result = currentTime.after( timex );
        }
        catch( ParseException pe ){
            result = false;
            System.out.println( "Got an exception " + pe.toString() + " while trying to parse a time string; return false from isAAfterB!");
        }
        return result;
    }

    boolean isABeforeB( final String a, final String b ){
        boolean result;

        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        try{
            Date currentTime = timeFormatter.parse(a);
            Date timex = timeFormatter.parse(b);
            result = currentTime.before(timex);
        }
        catch( ParseException pe ){
            result = false;
            System.out.println( "Got an exception " + pe.toString() + " while trying to parse a time string; return false from isABeforeB!");
        }
        return result;
    }

    boolean areEqual( final String a, final String b ){
        boolean result;

        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        try{
            Date currentTime = timeFormatter.parse(a);
            Date timex = timeFormatter.parse(b);
            result = currentTime.equals( timex );
        }
        catch( ParseException pe ){
            result = false;
            System.out.println( "Got an exception " + pe.toString() + " while trying to parse a time string; return false from areEqual!");
        }
        return result;
    }

    /*
        This method returns time in minutes:seconds.
     */
    public String fromatTimeInMinutesSeconds( float timeInMilliSeconds ){
        // Drops fractional seconds and wraps minutes at 60, so 3725000 ms is 3725 s, which gives
        // 62%60 = 2 minutes and 5 seconds, or "02:05".
        int ms = (int)(timeInMilliSeconds/1000.0f);
        int m  = ((ms/60)%60);
        int s  = ms%60;
        return fromatTime( m, s );
    }

    /**
     * Each part is zero-padded only when below 10, so both parts come out at two digits for values
     * 0–99.
     */
    private String fromatTime( int hours, int min ){
        String res = "";
        if( hours < 10 )
            res += "0";
        res += hours;
        res += ":";
        if( min < 10 )
            res += "0";
        res += min;
        return res;
   }
}
