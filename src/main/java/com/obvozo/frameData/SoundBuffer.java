/*
 * Pairs an array of audio bytes with its sample count and a private copy of its SoundInfo, and is
 * built through createSoundBuffer.
 */
package com.obvozo.frameData;

public class SoundBuffer {
    private byte[] buffer = null;
    private int sampleCount = 0;
    private SoundInfo soundInfo = null;

    /**
     * Takes its arguments in a different order from the private constructor. The byte array is
     * kept as the same array, not copied.
     */
    public static SoundBuffer createSoundBuffer(SoundInfo soundInfo, byte[] buffer, int sampleCount) {
        return new SoundBuffer(buffer, sampleCount, soundInfo);
    }

    /**
     * A null soundInfo leaves the field null.
     */
    private SoundBuffer(byte[] buffer, int sampleCount, SoundInfo soundInfo) {
        this.buffer = buffer;
        this.sampleCount = sampleCount;

        if (null != soundInfo) {
            this.soundInfo = new SoundInfo(soundInfo);
        }
    }

    public byte[] getData() {
        return this.buffer;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    /**
     * When no SoundInfo was stored, the copy constructor receives null and throws
     * NullPointerException.
     */
    public SoundInfo getSoundInfo() {
        // So the client can't modify our internal object.
        return new SoundInfo(this.soundInfo);
    }

    public void setSoundInfo(SoundInfo soundInfo) {
        // So the client can't modify our internal object.
        this.soundInfo = new SoundInfo(soundInfo);
    }

    /**
     * Reports the buffer's length, not its bytes, followed by the nested SoundInfo summary.
     */
    public String toString() {
        String description = "";

        description += "SoundBuffer[";
        description += "buffer(";
        if (null != this.buffer) {
            description += this.buffer.length;
        } else {
            description += null;
        }
        description += ")";
        description += " sampleCount(" + this.sampleCount + ")";
        description += " soundInfo[";
        if (null != this.soundInfo) {
            description += this.soundInfo.toString();
        } else {
            description += null;
        }
        description += "]";
        description += "]";

        return description;
    }
}
