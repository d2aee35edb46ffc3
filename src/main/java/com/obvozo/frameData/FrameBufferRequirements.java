package com.obvozo.frameData;

import java.security.InvalidParameterException;

/**
 * Stores the Frame Buffer Alignment Requirements
 */
public class FrameBufferRequirements {

	/**
	 * Frame Buffer Requirement default pixel alignment
	 */
	private final int DEFAULT_ALIGNMENT = 1;

	/**
	 * A default of 1 makes the rounding in createFrameBuffer leave sizes unchanged. It is kept
	 * when the copy constructor receives null.
	 */
	private int hPixelAlignment = DEFAULT_ALIGNMENT;
	private int vPixelAlignment = DEFAULT_ALIGNMENT;

	/**
	 * Public Constructor, Construct with alignment constraints
	 * @param hPixelAlignment, positive horizontal pixel alignment required <=> non-zero
	 * @param vPixelAlignment, positive vertical pixel alignment required <=> non-zero
	 * @throws InvalidParameterException
	 */
	public FrameBufferRequirements(int hPixelAlignment, int vPixelAlignment) {
		// Both must be positive; a zero would divide by zero when createFrameBuffer rounds
		// dimensions.
		if ((0 < hPixelAlignment) && (0 < vPixelAlignment)) {
			this.hPixelAlignment = hPixelAlignment;
			this.vPixelAlignment = vPixelAlignment;
		}
		else {
			// Collects every invalid value, so the message names both when both are bad.
			String invalidAlignments = "";
			if (0 >= hPixelAlignment) {
				invalidAlignments += " Invalid hPixelAlignment(" + hPixelAlignment + ")";
			}
			if (0 >= vPixelAlignment) {
				invalidAlignments += " Invalid vPixelAlignment(" + vPixelAlignment + ")";
			}
			throw new InvalidParameterException("Invalid constructor" + invalidAlignments);
		}
	}

	/**
	 * Copy Constructor
	 * @param frameBufferRequirements, FrameBufferRequirements object to be copied
	 */
	public FrameBufferRequirements(FrameBufferRequirements frameBufferRequirements) {
		// A null source keeps the default alignment of 1 instead of failing.
		if (null != frameBufferRequirements) {
			this.hPixelAlignment = frameBufferRequirements.getHPixelAlignment();
			this.vPixelAlignment = frameBufferRequirements.getVPixelAlignment();
		}
	}

	/**
	 * @return A positive, non-zero horizontal pixel alignment
	 */
	public int getHPixelAlignment() {
		return hPixelAlignment;
	}

	/**
	 * @return A positive, non-zero vertical pixel alignment
	 */
	public int getVPixelAlignment() {
		return vPixelAlignment;
	}

	@Override
	public String toString() {
		String s = "";
		s += "hPixelAlignment(" + hPixelAlignment + ")";
		s += " vPixelAlignment(" + vPixelAlignment + ")";
		return s;
	}

}
