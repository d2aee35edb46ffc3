package com.obvozo.image;

import com.obvozo.frameData.FrameBuffer;

//-------------------------------------------------------
//File:         ResamplerPassThrough.java
//Description:  Pass through: returns the input frame
//              buffer unchanged
//-------------------------------------------------------
class ResamplerPassThrough implements Resample {
    @Override
    public FrameBuffer execute(FrameBuffer in) {
        // Returns the same instance, so any change made to the result also changes the input.
        return in;
    }
}
