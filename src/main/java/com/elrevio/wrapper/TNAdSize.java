package com.elrevio.wrapper;

import com.ralvatra.sdk.model.AGCGSize;

/**
 * Fixed ad sizes in pixels, width first, to pass as the size argument of TNSpotView. The X and XX
 * prefixes only tell apart sizes that share a name, such as the 300x250 and 320x250 medium
 * rectangles.
 */
public class TNAdSize {

	/**
	 * "Wide Banner" - 320x50 pixels
	 */
	public static final AGCGSize TN_XX_WIDE_BANNER = new AGCGSize(320,50);
	
	/**
	 * "Medium Rectangle" - 320x250 pixels
	 */
	public static final AGCGSize TN_XX_MEDIUM_RECTANGLE = new AGCGSize(320,250);
	
	/**
	 * "Medium Rectangle" - 300x250 pixels
	 */
	public static final AGCGSize TN_X_MEDIUM_RECTANGLE = new AGCGSize(300,250);
		
	/**
	 * "Leader Board" - 728x90 pixels
	 */
	public static final AGCGSize TN_X_LEADER_BOARD = new AGCGSize(728,90);
	
	/**
	 * "Extra-Extra Leader Board" - 1024x90 pixels
	 */
	public static final AGCGSize TN_XX_LEADER_BOARD = new AGCGSize(1024,90);

	
	/**
	 * "Wide Banner" - 300x50 pixels
	 */
	public static final AGCGSize TN_X_WIDE_BANNER = new AGCGSize(300,50);
	
	/**
	 * "Phone Full Page" - 320x480 pixels
	 */
	public static final AGCGSize TN_X_FULL_PAGE = new AGCGSize(320,480);
	
	/**
	 * "Tablet Full Page" - 1024x768 pixels
	 */
	public static final AGCGSize TN_XX_FULL_PAGE = new AGCGSize(1024,768);
}
