package com.ralvatra.sdk.model;

/**
 * A spot size in dip. When widthPix and heightPix are both set they give the size in pixels
 * directly; otherwise the pixel size is the dip size times the screen density.
 */
public class AGCGSize {
	public int width;
	public int height;
	public Integer widthPix;
	public Integer heightPix;

	public AGCGSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Pixels per dip of the ad content: the given pixel width over the dip width when both are
	 * known, the screen density otherwise.
	 */
	public float getScale(float density) {
		// Only widthPix decides the scale; width > 0 avoids dividing by zero. For example,
		// widthPix 640 over width 320 gives 2.0.
		if (widthPix != null && width > 0) {
			return widthPix.floatValue() / width;
		}
		return density;
	}

	@Override
	public String toString() {
		// The pixel part is shown only when both are set, for example "320x50 (640x100 px)".
		return width + "x" + height + (widthPix != null && heightPix != null ? " (" + widthPix + "x" + heightPix + " px)" : "");
	}
}
