package com.obvozo.prorestransfer;

//Data packet class
class MediaSampleData
{
    /**
     * Keeps the caller's array reference, so later changes to that array show through here.
     */
    MediaSampleData(byte[] data, int duration)
    {
        this.data = data;
        this.duration = duration;
    }

    byte[] data;        // frame data
    int duration;       // frame duration
}
