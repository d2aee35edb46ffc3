/*
 * Collects segment in and out timecodes, a filename template and a frame rate, then derives
 * per-segment file suffixes, start timecodes and frame counts. In and out points sit in two
 * parallel lists matched by position, so the count methods need an out point for every in point. A
 * setter call adds one entry instead of replacing it.
 */
package com.obvozo.prorestransfer;

import com.obvozo.utility.Timecode;

import java.io.File;
import java.util.ArrayList;

public class FinalCutXmlData
{
    private String filenameTemplate;
    private ArrayList<Timecode> inPointList;
    private ArrayList<Timecode> outPointList;
    /**
     * Both rate fields hold -1 until setFrameRate is called.
     */
    private int frameRateNumerator = -1;
    private int frameRateDenominator = -1;

    FinalCutXmlData()
    {
        inPointList = new ArrayList<Timecode>();
        outPointList = new ArrayList<Timecode>();
    }

    void setFilenameTemplate(String filenameTemplate)
    {
        this.filenameTemplate = filenameTemplate;
    }

    String getFilenameTemplate()
    {
        return filenameTemplate;
    }

    void setInPoint(Timecode timecode)
    {
        inPointList.add(timecode);
    }

    void setOutPoint(Timecode timecode)
    {
        outPointList.add(timecode);
    }

    String getMoviePath()
    {
        File file = new File(filenameTemplate);
        // Yields null when the template has no parent directory.
        return file.getParent();
    }

    /**
     * With several segments, a template such as "clip_%03d.mov" gives the specifier "%03d",
     * formatted to "000", "001" and so on. One segment gets an empty suffix, and no segments give
     * an empty array.
     */
    String[] getFileIndexList()
    {
        String[] fileIndexList = new String[inPointList.size()];
        if(1 < inPointList.size())
        {
            // Take the format specifier from the last '%' up to the file extension
            String filenameIndex = "";
            int pos = filenameTemplate.lastIndexOf('%');
            if(-1 < pos)
                filenameIndex = filenameTemplate.substring(pos);
            pos = filenameIndex.lastIndexOf('.');
            if(-1 < pos)
                filenameIndex = filenameIndex.substring(0, pos);
            for(int fileIndex=0;inPointList.size()>fileIndex;++fileIndex)
                fileIndexList[fileIndex] = String.format(filenameIndex, fileIndex);
        }
        else if(1 == inPointList.size())
            fileIndexList[0] = "";
        return fileIndexList;
    }

    String[] getTimecodeList()
    {
        String[] timecodeList = new String[inPointList.size()];
        for(int fileIndex=0;inPointList.size()>fileIndex;++fileIndex)
            timecodeList[fileIndex] = inPointList.get(fileIndex).toString();
        return timecodeList;
    }

    int[] getFrameCountList()
    {
        int[] frameCountList = new int[inPointList.size()];
        for(int fileIndex=0;inPointList.size()>fileIndex;++fileIndex)
        {
            // Each count is out minus in; for example, in at frame 100 and out at frame 250 gives
            // 150.
            frameCountList[fileIndex] = outPointList.get(fileIndex).getFrameCount()
                    - inPointList.get(fileIndex).getFrameCount();
        }
        return frameCountList;
    }

    public int getFrameRateNumerator()
    {
        return frameRateNumerator;
    }

    public int getFrameRateDenominator()
    {
        return frameRateDenominator;
    }

    public void setFrameRate(int numerator, int denominator)
    {
        frameRateNumerator = numerator;
        frameRateDenominator = denominator;
    }

    /**
     * Sums the same per-segment differences that getFrameCountList returns.
     */
    public int getTotalFrameCount()
    {
        int frameCount = 0;
        for(int fileIndex=0;inPointList.size()>fileIndex;++fileIndex)
        {
            frameCount += outPointList.get(fileIndex).getFrameCount()
                    - inPointList.get(fileIndex).getFrameCount();
        }
        return frameCount;
    }

    public String getStartTimecode()
    {
        // Fails on an empty list, because get(0) throws.
        return inPointList.get(0).toString();
    }
}
