/*
 * Describes an audio format: sample rate, channel count, bits per sample and a format type from
 * the nested enum. It also holds packet, frame and sample byte sizes, which start at zero and are
 * set separately through setters. No value is validated. The four-argument constructor is
 * package-private, so code outside this package can only make new instances by copying an existing
 * one.
 */
package com.obvozo.frameData;

public class SoundInfo {
    private int sampleRate;
    private short numberOfChannels;
    private short bitsPerSample;
    private eDataFormatType dataFormatType;
    private int samplesPerPacket;
    private int bytesPerPacket;
    private int bytesPerFrame;
    private int bytesPerSample;

    /**
     * Maps integer codes to audio formats. Only kDataFormatTypeLPCM has a description, and no
     * entry is marked compressed. Despite the shared simple name, it is a different type from
     * FrameInfo.eDataFormatType and TimecodeInfo.eDataFormatType.
     */
    public enum eDataFormatType {
        kDataFormatTypeLPCM(0x6c70636d, "Linear PCM", false),
        kDataFormatTypeTWOS(0x74776f73, "", false),
        kDataFormatTypeSOWT(0x736f7774, "", false),
        kDataFormatTypeUnknown(0xffffffff, "", false);

        private final int dataFormatType;
        private final String dataFormatDescription;
        private final Boolean compressedFormatType;

        eDataFormatType(int type, String description, Boolean compressedFormatType) {
            this.dataFormatType = type;
            this.dataFormatDescription = description;
            this.compressedFormatType = compressedFormatType;
        }

        public Boolean compare(int atomType) {
            Boolean result = false;

            if (this.dataFormatType == atomType) {
                result = true;
            }

            return result;
        }

        public int getType() {
            return this.dataFormatType;
        }

        public String getDescription() {
            return this.dataFormatDescription;
        }

        public Boolean isCompressed() {
            return this.compressedFormatType;
        }

        /**
         * Returns the first entry in declaration order whose code equals atomType, otherwise
         * kDataFormatTypeUnknown.
         */
        public static eDataFormatType fromInt(int atomType) {
            for (eDataFormatType dataFormatType : eDataFormatType.values()) {
                if (dataFormatType.compare(atomType)) {
                    return dataFormatType;
                }
            }

            return eDataFormatType.kDataFormatTypeUnknown;
        }

    }

    /**
     * Leaves samplesPerPacket, bytesPerPacket, bytesPerFrame and bytesPerSample at zero until
     * their setters are called.
     */
    SoundInfo(int sampleRate, short numberOfChannels, short bitsPerSample, eDataFormatType dataFormatType) {
        this.sampleRate = sampleRate;
        this.numberOfChannels = numberOfChannels;
        this.bitsPerSample = bitsPerSample;
        this.dataFormatType = dataFormatType;
    }

    /**
     * Copies all eight fields: four through the delegated constructor and four afterwards.
     * SoundBuffer calls this to hold its own instance. A null soundInfo throws
     * NullPointerException.
     */
    public SoundInfo(SoundInfo soundInfo) {
        this(soundInfo.getSampleRate(), soundInfo.getChannelCount(), soundInfo.getBitsPerSample(), soundInfo.getDataFormatType());

        this.samplesPerPacket = soundInfo.getSamplesPerPacket();
        this.bytesPerPacket = soundInfo.getBytesPerPacket();
        this.bytesPerFrame = soundInfo.getBytesPerFrame();
        this.bytesPerSample = soundInfo.getBytesPerSample();
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public short getChannelCount() {
        return this.numberOfChannels;
    }

    public short getBitsPerSample() {
        return this.bitsPerSample;
    }

    public eDataFormatType getDataFormatType() {
        return this.dataFormatType;
    }

    public int getSamplesPerPacket() {
        return this.samplesPerPacket;
    }

    public void setSamplesPerPacket(int samplesPerPacket) {
        this.samplesPerPacket = samplesPerPacket;

    }

    public int getBytesPerPacket() {
        return this.bytesPerPacket;
    }

    public void setBytesPerPacket(int bytesPerPacket) {
        this.bytesPerPacket = bytesPerPacket;
    }

    public int getBytesPerFrame() {
        return this.bytesPerFrame;
    }

    public void setBytesPerFrame(int bytesPerFrame) {
        this.bytesPerFrame = bytesPerFrame;

    }

    public int getBytesPerSample() {
        return this.bytesPerSample;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    /**
     * Prints only the four constructor fields and leaves out the packet, frame and sample byte
     * sizes.
     */
    public String toString() {
        String description = "";

        description += "sampleRate(" + this.sampleRate + ")";
        description += " numberOfChannels(" + this.numberOfChannels + ")";
        description += " bitsPerSample(" + this.bitsPerSample + ")";
        description += " dataFormatType(";
        if (null != this.dataFormatType) {
            description += this.dataFormatType;
        } else {
            description += null;
        }
        description += ")";

        return description;
    }
}
