/*
 * Describes the layout of one frame: dimensions, bits and components per pixel, chroma sampling,
 * colour model, pixel aspect ratio, field arrangement, frame rate and stored data format. The
 * constructors and numeric setters reject zero or negative values by throwing
 * java.security.InvalidParameterException, which is an unchecked IllegalArgumentException
 * subclass. As a result, this class only ever assigns positive values to the sizes, aspect terms
 * and rate pair. The enum setters accept any value, including null. The nested eDataFormatType
 * maps integer codes and short names to entries that carry their own sampling and colour model,
 * and the instance fields do not follow those automatically.
 */
package com.obvozo.frameData;

public class FrameInfo {

	private int width;

	private int height;

	private int bitsPerComponent;

	private int numberOfComponents;

	/**
	 * Set independently of dataFormatType, so nothing keeps this equal to
	 * getDataFormatType().getSampling(); the same holds for colorModel below.
	 */
	private eSampling sampling;

	private eColorModel colorModel;

	/**
	 * Two entries: numerator at index 0 and denominator at index 1. The constructor starts it at
	 * 1:1, and setPixelAspectRatio overwrites the entries in place rather than replacing the
	 * array.
	 */
	private int[] pixelAspectRatio;

	private eFieldType fieldType;

	private eFieldOrder fieldOrder;

	/**
	 * Paired with frameDuration and set together through setFrameRate. The constructor's default
	 * pair is 30000 and 1001, whose ratio is about 29.97.
	 */
	private int timeScale;

	private int frameDuration;

	private eDataFormatType dataFormatType;
	
	public enum eFieldType {
		kFieldTypeProgressive,
		kFieldTypeInterlaced
	}

	public enum eFieldOrder {
		kFieldOrderSingle,
		kFieldOrderTop,
		kFieldOrderBottom
	}

	public enum eSampling {
		kSamplingUnknown,
		kSampling422,
		kSampling444,
		kSampling4444
	}

	public enum eColorModel {
		kColorModelUnknown,
		kColorModelYCbCr,
		kColorModelRGB
	}

	/**
	 * Each constant carries an integer code, a description, a compressed flag, and the sampling
	 * and colour model of that format. Its simple name is shared with SoundInfo.eDataFormatType
	 * and TimecodeInfo.eDataFormatType in this package, so code using more than one must qualify
	 * it.
	 */
	public enum eDataFormatType {
		kDataFormatTypeAPCO(0x6170636F, "Apple ProRes 422 Proxy", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeAPCS(0x61706373, "Apple ProRes 422 (LT)", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeAPCN(0x6170636E, "Apple ProRes 422", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeAPCH(0x61706368, "Apple ProRes 422 (HQ)", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeAP4H(0x61703468, "Apple ProRes 4444", true, eSampling.kSampling4444, eColorModel.kColorModelRGB),
		kDataFormatTypeAP4X(0x61703478, "Apple ProRes 4444 (XQ)", true, eSampling.kSampling444, eColorModel.kColorModelRGB),
		/**
		 * The six AVDN constants share one code, so fromInt can only return
		 * kDataFormatTypeAVDN440X for it. The other five are reached only through fromString or by
		 * direct reference.
		 */
		kDataFormatTypeAVDN440X(0x4156646E, "Avid DNxHD", true, eSampling.kSampling444, eColorModel.kColorModelRGB),
		kDataFormatTypeAVDN220X(0x4156646E, "Avid DNxHD", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeAVDN220(0x4156646E, "Avid DNxHD", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeAVDN145(0x4156646E, "Avid DNxHD", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeAVDN100(0x4156646E, "Avid DNxHD", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeAVDN36(0x4156646E, "Avid DNxHD", true, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeV210(0x76323130, "Uncompressed 10-bit 4:2:2", false, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatType2VUY(0x32767579, "Uncompressed 8-bit 4:2:2", false, eSampling.kSampling422, eColorModel.kColorModelYCbCr),
		kDataFormatTypeRAW_(0x72617720, "None", false, eSampling.kSampling444, eColorModel.kColorModelRGB),
		kDataFormatTypeR10K(0x5231306b, "AJA Kona 10-bit RGB Codec", false, eSampling.kSampling444, eColorModel.kColorModelRGB),
		kDataFormatTypeB64A(0x62363461, "Uncompressed 16-bit 4:4:4:4", false, eSampling.kSampling4444, eColorModel.kColorModelRGB),
		/**
		 * 0xffffffff is -1. fromInt also returns this entry for any code that matches
		 * nothing.
		 */
		kDataFormatTypeUnknown(0xffffffff, "", false, eSampling.kSamplingUnknown, eColorModel.kColorModelUnknown);

		private final int dataFormatType;
		private final String dataFormatDescription;
		private final Boolean compressedFormatType;
		private final eSampling sampling;
		private final eColorModel colorModel;

		private eDataFormatType(int type, String description, Boolean compressedFormatType, eSampling sampling, eColorModel colorModel) {
			this.dataFormatType = type;
			this.dataFormatDescription = description;
			this.compressedFormatType = compressedFormatType;
			this.sampling = sampling;
			this.colorModel = colorModel;
		}
		
		public Boolean compare(int atomType) {
			return (dataFormatType == atomType);
		}

		public int getType() {
			return dataFormatType;
		}
		
		public String getDescription() {
			return dataFormatDescription;
		}

		public Boolean isCompressed() {
			return compressedFormatType;
		}

		public eSampling getSampling() {
			return sampling;
		}
		
		public eColorModel getColorModel() {
			return colorModel;
		}

		/**
		 * Scans values() in declaration order and returns the first entry whose code equals
		 * atomType, so where codes repeat, the earliest declared constant wins.
		 */
		public static eDataFormatType fromInt(int atomType) {
			for (eDataFormatType type : values()) {
				if (type.compare(atomType)) {
					return type;
				}
			}

			return kDataFormatTypeUnknown;
		}

		/**
		 * The first fourteen names must match exactly and case-sensitively, so "PR422" gives
		 * kDataFormatTypeUnknown. The last three only need to appear as a substring, so "myraw10"
		 * gives kDataFormatTypeRAW_. A null shortName throws NullPointerException.
		 */
		public static eDataFormatType fromString(String shortName) {
			eDataFormatType type = kDataFormatTypeUnknown;

			// Exact matching makes the order of these branches irrelevant; for example, "pr422"
			// does not catch "pr422lt".
			if (shortName.contentEquals("pr4444xq")) {
				type = kDataFormatTypeAP4X;
			} else if (shortName.contentEquals("pr4444")) {
				type = kDataFormatTypeAP4H;
			} else if (shortName.contentEquals("pr422hq")) {
				type = kDataFormatTypeAPCH;
			} else if (shortName.contentEquals("pr422")) {
				type = kDataFormatTypeAPCN;
			} else if (shortName.contentEquals("pr422lt")) {
				type = kDataFormatTypeAPCS;
			} else if (shortName.contentEquals("pr422proxy")) {
				type = kDataFormatTypeAPCO;
			} else if (shortName.contentEquals("dnxhd440x")) {
				type = kDataFormatTypeAVDN440X;
			} else if (shortName.contentEquals("dnxhd220x")) {
				type = kDataFormatTypeAVDN220X;
			} else if (shortName.contentEquals("dnxhd220")) {
				type = kDataFormatTypeAVDN220;
			} else if (shortName.contentEquals("dnxhd145")) {
				type = kDataFormatTypeAVDN145;
			} else if (shortName.contentEquals("dnxhd100")) {
				type = kDataFormatTypeAVDN100;
			} else if (shortName.contentEquals("dnxhd36")) {
				type = kDataFormatTypeAVDN36;
			} else if (shortName.contentEquals("v210")) {
				type = kDataFormatTypeV210;
			} else if (shortName.contentEquals("2vuy")) {
				type = kDataFormatType2VUY;
			} else if (shortName.contains("raw")) {
				type = kDataFormatTypeRAW_;
			} else if (shortName.contains("r10k")) {
				type = kDataFormatTypeR10K;
			} else if (shortName.contains("b64a")) {
				type = kDataFormatTypeB64A;
			}

			return type;
		}
	}

	/**
	 * Only the four numeric sizes are checked. Sampling, colorModel and dataFormatType are stored
	 * as given, even when null, and are not checked against each other or against the format's own
	 * values. Aspect ratio, field type, field order and rate get defaults.
	 */
	public FrameInfo(int width, int height, int bitsPerComponent, int numberOfComponents, eSampling sampling, eColorModel colorModel, eDataFormatType dataFormatType) {
		if (0 < width && 0 < height && 0 < bitsPerComponent && 0 < numberOfComponents) {
			this.width = width;
			this.height = height;
			this.bitsPerComponent = bitsPerComponent;
			this.numberOfComponents = numberOfComponents;
			this.sampling = sampling;
			this.colorModel = colorModel;
			this.pixelAspectRatio = new int[] {1, 1};
			this.dataFormatType = dataFormatType;
			this.fieldType = eFieldType.kFieldTypeProgressive;
			this.fieldOrder = eFieldOrder.kFieldOrderSingle;
			this.timeScale = 30000;
			this.frameDuration = 1001;
		} else {
			// Every non-positive value is named, not only the first: width 0 and height -5 give
			// "Invalid parameter(s) width(0) height(-5)".
			String errorMessage = "";

			if (0 >= width) {
				errorMessage += " width(" + width + ")";
			}
			if (0 >= height) {
				errorMessage += " height(" + height + ")";
			}
			if (0 >= bitsPerComponent) {
				errorMessage += " bitsPerComponent(" + bitsPerComponent + ")";
			}
			if (0 >= numberOfComponents) {
				errorMessage += " numberOfComponents(" + numberOfComponents + ")";
			}

			throw new java.security.InvalidParameterException("Invalid parameter(s)" + errorMessage);
		}
	}

	/**
	 * Builds through the validating constructor, then replaces the defaults that constructor set
	 * with the source's aspect ratio, field settings and rate. A null frameInfo throws
	 * NullPointerException.
	 */
	public FrameInfo(FrameInfo frameInfo) {
		this(frameInfo.getWidth(), frameInfo.getHeight(), frameInfo.getBitsPerComponent(), frameInfo.getNumberOfComponents(), frameInfo.getSampling(), frameInfo.getColorModel(), frameInfo.getDataFormatType());

		// Cloning gives the copy its own array, so a later setPixelAspectRatio on either object
		// leaves the other unchanged.
		this.pixelAspectRatio = frameInfo.getPixelAspectRatio().clone();
		setFieldType(frameInfo.getFieldType());
		setFieldOrder(frameInfo.getFieldOrder());
		setFrameRate(frameInfo.getTimeScale(), frameInfo.getFrameDuration());
	}
	
	public void setWidth(int width) {
		if (0 < width) {
			this.width = width;
		} else {
			throw new java.security.InvalidParameterException("Invalid parameter width(" + width + ")");
		}
	}

	public int getWidth() {
		return this.width;
	}

	public void setHeight(int height) {
		if (0 < height) {
			this.height = height;
		} else {
			throw new java.security.InvalidParameterException("Invalid parameter height(" + height + ")");
		}
	}

	public int getHeight() {
		return this.height;
	}

	public void setBitsPerComponent(int bitsPerComponent) {
		if (0 < bitsPerComponent) {
			this.bitsPerComponent = bitsPerComponent;
		} else {
			throw new java.security.InvalidParameterException("Invalid parameter" + "bitsPerChannel(" + bitsPerComponent + ")");
		}
	}

	public int getBitsPerComponent() {
		return this.bitsPerComponent;
	}

	public void setNumberOfComponents(int numberOfComponents) {
		if (0 < numberOfComponents) {
			this.numberOfComponents = numberOfComponents;
		} else {
			throw new java.security.InvalidParameterException("Invalid parameter numberOfComponents(" + numberOfComponents + ")");
		}
	}

	public int getNumberOfComponents() {
		return this.numberOfComponents;
	}

	public void setSampling(eSampling sampling) {
		this.sampling = sampling;
	}

	public eSampling getSampling() {
		return this.sampling;
	}

	public void setColorModel(eColorModel colorModel) {
		this.colorModel = colorModel;
	}

	public eColorModel getColorModel() {
		return this.colorModel;
	}

	/**
	 * Both terms are checked before either is written, so a rejected call keeps the current ratio.
	 * The message lists each bad term, as the constructor does.
	 */
	public void setPixelAspectRatio(int numerator, int denominator) {
		if (0 < numerator && 0 < denominator) {
			this.pixelAspectRatio[0] = numerator;
			this.pixelAspectRatio[1] = denominator;
		} else {
			String errorMessage = "";

			if (0 >= numerator) {
				errorMessage += " numerator(" + numerator + ")";
			}
			if (0 >= denominator) {
				errorMessage += " denominator(" + denominator + ")";
			}

			throw new java.security.InvalidParameterException("Invalid parameter(s)" + errorMessage);
		}
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this object's ratio
	 * without the positivity check.
	 */
	public int[] getPixelAspectRatio() {
		return this.pixelAspectRatio;
	}

	public void setFieldType(eFieldType fieldType) {
		this.fieldType = fieldType;
	}

	public eFieldType getFieldType() {
		return this.fieldType;
	}

	public void setFieldOrder(eFieldOrder fieldOrder) {
		this.fieldOrder = fieldOrder;
	}

	public eFieldOrder getFieldOrder() {
		return this.fieldOrder;
	}

	/**
	 * Both values are validated before either is stored. The message labels timeScale as rate and
	 * frameDuration as scale.
	 */
	public void setFrameRate(int timeScale, int frameDuration) {
		if (0 < timeScale && 0 < frameDuration) {
			this.timeScale = timeScale;
			this.frameDuration = frameDuration;
		} else {
			throw new java.security.InvalidParameterException("Invalid parameter(s) " + "rate(" + timeScale + ")" + " scale(" + frameDuration + ")");
		}
	}

	public int getTimeScale() {
		return this.timeScale;
	}

	public int getFrameDuration() {
		return this.frameDuration;
	}

	public void setDataFormatType(eDataFormatType dataFormatType) {
		this.dataFormatType = dataFormatType;
	}

	public eDataFormatType getDataFormatType() {
		return this.dataFormatType;
	}

	/**
	 * Compares every field: the aspect ratio entry by entry and the enums by identity. Because it
	 * takes a FrameInfo, it overloads rather than overrides Object.equals and is chosen only when
	 * the argument's static type is FrameInfo. A null argument throws NullPointerException.
	 */
	public boolean equals(FrameInfo frameInfo) {
		int[] frameInfoPixelAspectRatio = frameInfo.getPixelAspectRatio();

		return (this.width == frameInfo.getWidth()
				&& this.height == frameInfo.getHeight()
				&& this.bitsPerComponent == frameInfo.getBitsPerComponent()
				&& this.numberOfComponents == frameInfo.getNumberOfComponents()
				&& this.sampling == frameInfo.getSampling()
				&& this.colorModel == frameInfo.getColorModel()
				&& this.pixelAspectRatio[0] == frameInfoPixelAspectRatio[0]
				&& this.pixelAspectRatio[1] == frameInfoPixelAspectRatio[1]
				&& this.fieldType == frameInfo.getFieldType()
				&& this.fieldOrder == frameInfo.getFieldOrder()
				&& this.timeScale == frameInfo.getTimeScale()
				&& this.frameDuration == frameInfo.getFrameDuration()
				&& this.dataFormatType == frameInfo.getDataFormatType());
	}

	/**
	 * Builds a one-line summary of all fields, appending the text null for a null enum or array
	 * field, as in "sampling(null)".
	 */
	public String toString() {
		String description = "";

		description += "width(" + this.width + ")";
		description += " height(" + this.height + ")";
		description += " bitsPerComponent(" + this.bitsPerComponent + ")";
		description += " numberOfComponents(" + this.numberOfComponents + ")";
		description += " sampling(";
		if (null != this.sampling) {
			description += this.sampling;
		} else {
			description += null;
		}
		description += ")";
		description += " colorModel(";
		if (null != this.colorModel) {
			description += this.colorModel;
		} else {
			description += null;
		}
		description += ")";
		description += " pixelAspectRatio(";
		if (null != this.pixelAspectRatio) {
			description += this.pixelAspectRatio[0] + ":" + this.pixelAspectRatio[1];
		} else {
			description += null;
		}
		description += ")";
		description += " fieldType(";
		if (null != this.fieldType) {
			description += this.fieldType;
		} else {
			description += null;
		}
		description += ")";
		description += " fieldOrder(";
		if (null != this.fieldOrder) {
			description += this.fieldOrder;
		} else {
			description += null;
		}
		description += ")";
		description += " timeScale(" + this.timeScale + ")";
		description += " frameDuration(" + this.frameDuration + ")";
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
