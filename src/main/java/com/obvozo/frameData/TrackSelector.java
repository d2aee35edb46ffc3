/*
 * Declares choosing one track by index from a known number of tracks.
 */
package com.obvozo.frameData;

public interface TrackSelector {
	
	public int getTrackCount();
	
	public int getTrackIndex();
	
	public void setTrackIndex(int trackIndex);

}
