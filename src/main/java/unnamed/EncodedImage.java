package unnamed;

public final class EncodedImage {
	/**
	 * Encoded image data.
	 */
	public byte[] data;

	/**
	 * Only created in this package; Bitmap.encode fills data.
	 */
	EncodedImage() {
	}
}
