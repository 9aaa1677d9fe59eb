// Stand-in for the ZBar barcode library's Java API (net.sourceforge.zbar), whose native decoder cannot
// be loaded here; ImageScanner hands the decoding on to ZXing core.
package net.sourceforge.zbar;

/**
 * A grey image and the part of it to scan. Only the format ZBar calls "Y800" is read: one luminance
 * byte per pixel, row by row (an NV21 camera frame starts with exactly that).
 */
public class Image {
	final int width;
	final int height;
	byte[] data;
	int cropX, cropY, cropWidth, cropHeight;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		cropWidth = width;
		cropHeight = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/** Limits the scan to a rectangle; like ZBar, the rectangle is clamped to the image. */
	public void setCrop(int x, int y, int w, int h) {
		cropX = Math.max(0, Math.min(x, width));
		cropY = Math.max(0, Math.min(y, height));
		cropWidth = Math.max(0, Math.min(x + w, width) - cropX);
		cropHeight = Math.max(0, Math.min(y + h, height) - cropY);
	}
}
