/*
 * Describes a timecode track by its frame count and two flags, drop frame and counter, and reports
 * its format through a nested enum. The format type starts as kDataFormatTypeTMCD and has no
 * setter, so every instance reports that value. After construction, only numberOfFrames can be
 * changed.
 */
package com.obvozo.frameData;

public class TimecodeInfo {
    private int numberOfFrames;
	
	public enum eDataFormatType {
		kDataFormatTypeTMCD(0x746d6364, "", false),
		kDataFormatTypeUnknown(0xffffffff, "", false),
		;

		private final int dataFormatType;
		private final String dataFormatDescription;
		private final Boolean compressedFormatType;

		private eDataFormatType(int type, String description, Boolean compressedFormatType) {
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
		 * kDataFormatTypeUnknown. kDataFormatTypeTMCD is returned only for its own code.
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
     * These initial values are always replaced by the constructor, which stores its arguments as
     * given, null included.
     */
    private Boolean isDropFrame = false;

    private Boolean isCounter = false;

    private eDataFormatType dataFormatType = eDataFormatType.kDataFormatTypeTMCD;

    public TimecodeInfo(int numberOfFrames, Boolean isDropFrame, Boolean isCounter) {
        this.numberOfFrames = numberOfFrames;
        this.isDropFrame = isDropFrame;
        this.isCounter = isCounter;
    }

    public int getNumberOfFrames() {
        return this.numberOfFrames;
    }

    public void setNumberOfFrames(int numberOfFrames) {
        this.numberOfFrames = numberOfFrames;
    }

    public Boolean isDropFrame() {
        return this.isDropFrame;
    }

    public Boolean isCounter() {
        return this.isCounter;
    }

    public eDataFormatType getDataFormatType() {
        return this.dataFormatType;
    }

    /**
     * Compares the Boolean flags with ==, which is by reference; autoboxed true and false always
     * resolve to the shared Boolean.TRUE and Boolean.FALSE objects. dataFormatType is left out
     * because it cannot differ. Being an overload, this is not the method Object.equals dispatches
     * to.
     */
    public boolean equals(TimecodeInfo timecodeInfo) {
        return (this.numberOfFrames == timecodeInfo.getNumberOfFrames()
                && this.isDropFrame == timecodeInfo.isDropFrame()
                && this.isCounter == timecodeInfo.isCounter());
    }
	
  	public String toString() {
		String description = "";

        description += "numberOfFrames(" + this.numberOfFrames + ")";
        description += " isDropFrame(" + this.isDropFrame + ")";
        description += " isCounter(" + this.isCounter + ")";

		return description;
	}
}
