/*
 * Converts between a running frame count and an hours:minutes:seconds:frames counter at an integer
 * frame rate, with drop-frame numbering at 30 and 60. Each factory computes the side it is not
 * given and stores both in one instance. Arithmetic and comparison work on the stored count and
 * rebuild the counter through fromFrameCount. Rational rates are rounded up to an integer first,
 * and fromString reads the form toString writes.
 */
package com.obvozo.utility;

import java.security.InvalidParameterException;
import java.util.StringTokenizer;

public class Timecode
{
    /**
     * Splits a count into counter fields after putting back the numbers drop-frame skips. The
     * stored frameCount is taken after the negative wrap but before that step, and hours wrap
     * modulo 24 while the count itself is not reduced.
     */
    public static Timecode fromFrameCount(int frameCount, int frameRate, boolean dropFrame)
    {
        // basic sanity checks
        if (0 >= frameRate)
            throw new InvalidParameterException("invalid frame rate, must be a positive integer");

        // certain timecode rates do not support dropframe
        dropFrame = DropFrameValidate(frameRate, dropFrame);

        // A negative count, e.g. from subtract, wraps back into the 24-hour day: -1 becomes the
        // day's last frame.
        if (0 > frameCount) frameCount += fromTimecodeCounter(24, 0, 0, 0, frameRate, dropFrame).getFrameCount();

        // special treatment for dropped frames
        int numberOfFrames = frameCount;
        if (true == dropFrame)
        {
            if (30 == frameRate)
            {
                // At 30 drop-frame, ten minutes hold 17982 frames (18000 less 2 in nine of the ten
                // minutes), so each full block restores 18 numbers.
                int tensOfMinutes = numberOfFrames / 17982;
                int remainingFrames = numberOfFrames - (tensOfMinutes * 17982);
                if (0 < tensOfMinutes) numberOfFrames += (tensOfMinutes * 18);
                // Minute zero of a block keeps all numbers and each later minute holds 1798
                // frames. For count 1800: remaining 1800 adds 2*((1800-2)/1798)=2, and 1802 splits
                // to 00:01:00;02.
                if (1 < remainingFrames) numberOfFrames += (2 * ((remainingFrames - 2) / 1798));
            }
            else if (60 == frameRate)
            {
                // Same scheme at 60: 35964 frames per ten minutes, 36 numbers per block and 4
                // skipped in each later minute of 3596 frames.
                int tensOfMinutes = numberOfFrames / 35964;
                int remainingFrames = numberOfFrames - (tensOfMinutes * 35964);
                if (0 < tensOfMinutes) numberOfFrames += (tensOfMinutes * 36);
                if (3 < remainingFrames) numberOfFrames += (4 * ((remainingFrames - 4) / 3596));
            }
        }

        // Successive division peels off frames, seconds, minutes and hours; at 30 non-drop, count
        // 108000 gives 01:00:00:00.
        int frames = numberOfFrames % frameRate;
        numberOfFrames /= frameRate;
        int seconds = numberOfFrames % 60;
        numberOfFrames /= 60;
        int minutes = numberOfFrames % 60;
        numberOfFrames /= 60;
        int hours = numberOfFrames % 24;

        return new Timecode(hours, minutes, seconds, frames, frameRate, dropFrame, frameCount);
    }

    public static Timecode fromFrameCount(int frameCount, int ratenum, int rateden, boolean dropFrame)
    {
        // basic sanity checks
        if (0 >= ratenum || 0 >= rateden)
        {
            String text = "";
            if (0 >= ratenum)
                text = " invalid frame rate numerator, must be a positive integer";
            // Checked after the numerator, so when both are non-positive this message replaces the
            // numerator one.
            if (0 >= rateden)
                text = " invalid frame rate denominator, must be a positive integer";
            throw new InvalidParameterException(text);
        }

        // Rounds the rate up, so 30000/1001 becomes 30 and 24000/1001 becomes 24, where
        // DropFrameValidate then clears the flag.
        return fromFrameCount(frameCount, (int)Math.ceil((double)ratenum / rateden), dropFrame);
    }

    public static Timecode fromTimecodeCounter(int hours, int minutes, int seconds, int frames, int frameRate, boolean dropFrame)
    {
        // basic sanity checks
        if (0 >= frameRate)
            throw new InvalidParameterException("invalid frame rate, must be a positive integer");

        // certain timecode rates do not support dropframe
        dropFrame = DropFrameValidate(frameRate, dropFrame);

        // convert timecode counter to frame count
        int frameCount = hours;
        // Fields are not range-checked, so 75 minutes simply adds 75 minutes of frames.
        frameCount *= 60;
        frameCount += minutes;
        // Whole minutes since zero, saved before seconds are folded in, for the drop-frame
        // correction below.
        int totalMinutes = frameCount;
        frameCount *= 60;
        frameCount += seconds;
        frameCount *= frameRate;
        frameCount += frames;

        // Removes the skipped numbers for every minute that is not a multiple of ten. For
        // 00:01:00;02 at 30: 1802 minus 2*(1-0) gives 1800, matching the fromFrameCount example.
        // At other rates the flag stays set but nothing is subtracted.
        if (true == dropFrame)
        {
            int framesDroppedPerMinute = 0;
            if (30 == frameRate) framesDroppedPerMinute = 2;
            else if (60 == frameRate) framesDroppedPerMinute = 4;

            // subtract dropped frames
            frameCount -= (framesDroppedPerMinute * (totalMinutes - (totalMinutes/10)));
        }

        return new Timecode(hours, minutes, seconds, frames, frameRate, dropFrame, frameCount);
    }

    public static Timecode fromTimecodeCounter(int hours, int minutes, int seconds, int frames, int ratenum, int rateden, boolean dropFrame)
    {
        // basic sanity checks
        if (0 >= ratenum || 0 >= rateden)
        {
            String text = "";
            if (0 >= ratenum)
                text = " invalid frame rate numerator, must be a positive integer";
            if (0 >= rateden)
                text = " invalid frame rate denominator, must be a positive integer";
            throw new InvalidParameterException(text);
        }

        // Rounds the rate up the same way as the frame-count overload.
        return fromTimecodeCounter(hours, minutes, seconds, frames, (int)Math.ceil((double)ratenum / rateden), dropFrame);
    }

    public static Timecode fromString(String timecode, int frameRate)
    {
        // A null string throws NullPointerException here; surrounding whitespace is ignored.
        timecode = timecode.trim();

        // validate the timecode.toString() minimum hh:mm:ss:ff format
        if (11 == timecode.length() && ':' == timecode.charAt(2) && ':' == timecode.charAt(5) && (':' == timecode.charAt(8) || ';' == timecode.charAt(8)))
        {
            // Only positions 2, 5 and 8 are checked, so a non-numeric field makes Integer.parseInt
            // throw NumberFormatException.
            StringTokenizer st = new StringTokenizer(timecode, ":;");
            int hours = Integer.parseInt(st.nextToken());
            int minutes = Integer.parseInt(st.nextToken());
            int seconds = Integer.parseInt(st.nextToken());
            int frames = Integer.parseInt(st.nextToken());
            // A semicolon before the frames selects drop-frame: 01:00:00;00 versus 01:00:00:00.
            boolean dropFrame = (':' == timecode.charAt(8) ? false : true);

            return fromTimecodeCounter(hours, minutes, seconds, frames, frameRate, dropFrame);
        }

        throw new InvalidParameterException("unrecognized timecode counter format, require hh:mm:ss:ff or hh:mm:ss;ff");
    }

    private Timecode(int hours, int minutes, int seconds, int frames, int frameRate, boolean dropFrame, int frameCount)
    {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.frames = frames;
        this.frameRate = frameRate;
        this.dropFrame = dropFrame;
        this.frameCount = frameCount;
    }

    /**
     * Clears the flag at 24, 25, 48, 50 and 100; any other rate keeps the flag as given.
     */
    private static boolean DropFrameValidate(int frameRate, boolean dropFrame)
    {
        // certain timecode rates do not support dropframe
        if (24 == frameRate || 25 == frameRate || 48 == frameRate || 50 == frameRate || 100 == frameRate) dropFrame = false;
        return dropFrame;
    }

    /**
     * Returns null when rates or drop flags differ. A sum past a day keeps its full count while
     * its hours wrap.
     */
    public Timecode add(Timecode timecode)
    {
        Timecode retval = null;

        if (this.frameRate == timecode.getFrameRate() && this.dropFrame == timecode.isDropframe())
            retval = Timecode.fromFrameCount((this.frameCount + timecode.getFrameCount()), this.frameRate, this.dropFrame);

        return retval;
    }

    /**
     * A negative difference wraps into the previous day, so 00:00:00:00 minus one frame at 30
     * non-drop gives 23:59:59:29.
     */
    public Timecode subtract(Timecode timecode)
    {
        Timecode retval = null;

        if (this.frameRate == timecode.getFrameRate() && this.dropFrame == timecode.isDropframe())
            retval = Timecode.fromFrameCount((this.frameCount - timecode.getFrameCount()), this.frameRate, this.dropFrame);

        return retval;
    }

    /**
     * Takes a Timecode parameter, so it overloads Object.equals; a call through an Object-typed
     * reference uses identity instead. A rate or flag mismatch gives false.
     */
    public boolean equals(Timecode timecode)
    {
        boolean retval = false;

        if (this.frameRate == timecode.getFrameRate() && this.dropFrame == timecode.isDropframe())
            retval = this.frameCount == timecode.getFrameCount();

        return retval;
    }

    public int getHours() { return hours; }
    public int getMinutes() { return minutes; }
    public int getSeconds() { return seconds; }
    public int getFrames() { return frames; }
    public int getFrameRate() { return frameRate; }
    /**
     * Returns a boxed Boolean, which add, subtract and equals unbox when comparing with this flag.
     */
    public Boolean isDropframe() { return dropFrame; }
    public int getFrameCount() { return frameCount; }

    @Override
    public String toString()
    {
        // For fields from 0 to 99 this gives the 11-character form that fromString accepts.
        return String.format("%02d:%02d:%02d%c%02d", hours, minutes, seconds, dropFrame ? ';' : ':', frames);
    }

    /**
     * Counter fields as computed, or as passed unchecked to fromTimecodeCounter.
     */
    private int hours;
    private int minutes;
    private int seconds;
    private int frames;
    private int frameRate;
    private boolean dropFrame;      // any framerate except 24, 25, 48, 50, 100 support dropframe

    // this is an optimization that allows us
    //  to perform faster calculations using this class
    private int frameCount;
}
