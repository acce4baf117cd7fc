package com.evrivo.developmentkit;

/**
 * Measures wall-clock time since the last start call and formats it as HH:MM:SS.mmm. Before start,
 * startTimeMillis is 0, so readings count from the epoch. Each part reads the clock on its own, so
 * a string built across a second boundary can mix readings.
 */
final class ElapsedTimer
{
    private long startTimeMillis = 0;
    
    /**
     * The int cast wraps once the span passes 2^31 ms, about 24.8 days.
     */
    int elapsedMillis()
    {
        return (int)(System.currentTimeMillis() - startTimeMillis);
    }
    
    void reset()
    {
    }
    
    void start()
    {
        startTimeMillis = System.currentTimeMillis();
    }
    
    /**
     * Hours are not reduced modulo 24, so they can exceed two digits.
     */
    private int hoursPart()
    {
        return (int)((System.currentTimeMillis() - startTimeMillis) / 1000 / 60 / 60);
    }
    
    private int minutesPart()
    {
        return (int)((System.currentTimeMillis() - startTimeMillis) / 1000 / 60 % 60);
    }
    
    private int secondsPart()
    {
        return (int)((System.currentTimeMillis() - startTimeMillis) / 1000 % 60);
    }
    
    @Override
    public String toString()
    {
        int hoursVal = hoursPart();
        int minutesVal = minutesPart();
        int secondsVal = secondsPart();
        int millisVal = (int)((System.currentTimeMillis() - startTimeMillis) % 1000);
        // Pads to two digits, e.g. 5 becomes "05", and the milliseconds to three, e.g. "005".
        String hoursStr = (hoursVal < 10 ? "0" : "") + hoursVal;
        String minutesStr = (minutesVal < 10 ? "0" : "") + minutesVal;
        String secondsStr = (secondsVal < 10 ? "0" : "") + secondsVal;
        String msStr = (millisVal < 100 ? "0" : "") + (millisVal < 10 ? "0" : "") + millisVal;
        return hoursStr + ":" + minutesStr + ":" + secondsStr + "." + msStr;
    }
}
