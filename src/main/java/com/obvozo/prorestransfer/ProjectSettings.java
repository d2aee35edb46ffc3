/*
 * Holds process-wide transfer options in one enum instance. Only the maximum file size is checked
 * when set; the other settings are stored as passed. The bad-clips folder is derived from the
 * destination folder on each call.
 */
package com.obvozo.prorestransfer;

import java.io.File;
import java.security.InvalidParameterException;

public enum ProjectSettings
{
    INSTANCE;

    /**
     * Defaults until set: size 0, which the setter can never store again, frame rate -1/-1, bad
     * clips kept together, multiple tracks separated.
     */
    ProjectSettings()
    {
        maxFileSize = 0;
        frameRateNumerator = -1;
        frameRateDenominator = -1;
        separateBadClips = false;
        separateMultipleTracks = true;
    }

    // getters
    public long getMaxFileSize() { return maxFileSize; }
    public int getFrameRateNumerator() { return frameRateNumerator; }
    public int getFrameRateDenominator() { return frameRateDenominator; }
    public String getDestinationParentFolder() { return destinationParentFolder; }
    /**
     * Built fresh from the current destination, so /out gives /out/BAD_CLIPS; with no destination
     * set, File with a null parent yields just BAD_CLIPS.
     */
    public String getDestinationParentFolderBadClips()
    {
        File file = new File(destinationParentFolder, "BAD_CLIPS");
        return file.getPath();
    }
    public boolean getSeparateBadClips() { return separateBadClips; }
    public boolean getSeparateMultipleTracks() { return separateMultipleTracks; }

    // setters
    public void setMaxFileSize(long maxFileSize)
    {
        // Zero or negative throws the unchecked InvalidParameterException and leaves the previous
        // value in place.
        if (0 < maxFileSize) this.maxFileSize = maxFileSize;
        else throw new InvalidParameterException("ERROR: maxFileSize is less than or equal to zero");
    }
    /**
     * Any pair, including zero or negative values, replaces the current rate.
     */
    public void setFrameRate(int numerator, int denominator)
    {
        this.frameRateNumerator = numerator;
        this.frameRateDenominator = denominator;
    }
    public void setDestinationParentFolder(String destinationParentFolder)
    {
        this.destinationParentFolder = destinationParentFolder;
    }
    public void setSeparateBadClips(boolean separateBadClips)
    {
        this.separateBadClips = separateBadClips;
    }
    public void setSeparateMultipleTracks(boolean separateMultipleTracks)
    {
        this.separateMultipleTracks = separateMultipleTracks;
    }

    // data
    private long maxFileSize;
    private int frameRateNumerator;
    private int frameRateDenominator;
    private String destinationParentFolder;
    private boolean separateBadClips;
    private boolean separateMultipleTracks;
}
