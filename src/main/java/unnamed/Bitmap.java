package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Wrapper around an Image.
 * Provides scaling and encoding.
 */
public final class Bitmap {
	public static int DEFAULT_SPACING = 10;
	public static int MIN_SPACING = 9;
	private static int MAX_GREY = 248;
	private javax.microedition.lcdui.Image image = null;

	private Bitmap(Image image) {
		this.image = image;
	}

	public final Image getImage() {
		return image;
	}

	public final void setImage(Image value) {
		image = value;
	}

	/**
	 * Returns the width of the bitmap image.
	 */
	public final int getWidth() {
		return image.getWidth();
	}

	/**
	 * Returns the height of the bitmap image.
	 */
	public final int getHeight() {
		return image.getHeight();
	}

	/**
	 * Loads a bitmap from an image resource.
	 */
	public final static Bitmap load(String resource) throws java.io.IOException {
		return new Bitmap(Image.createImage(resource));
	}

	/**
	 * Loads a bitmap from an encoded image.
	 */
	public final static Bitmap fromBytes(byte[] bytes, int length) {
		return new Bitmap(Image.createImage(bytes, 0, length));
	}

	/**
	 * Scale the image to the given size; a height of -1 keeps the aspect ratio.
	 */
	public final Bitmap scale(int maxWidth, int maxHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (maxHeight == -1) {
			// Scale to fit width.
			maxHeight = maxWidth * height / width;
		}

		int size = maxHeight * maxWidth;
		int[] red = new int[size];
		// The source is read and scaled in blocks of 50x50 pixels.
		int blockWidth = 50, blockHeight = blockWidth;
		int blockSize = blockWidth * blockHeight;
		int[] current = new int[blockSize];
		// The source is read one 50x50 tile at a time so only one tile of pixels is held. Each
		// tile is drawn at its scaled origin: scaling 200 wide to 100, the tile at x = 50 lands at
		// 25 and is 25 wide.
		for (int y = 0; y < height; y += blockHeight) {
			for (int x = 0; x < width; x += blockWidth) {
				int w = Math.min(blockWidth, width - x);
				int h = Math.min(blockHeight, height - y);
				float scaleFactorX = (float) (maxWidth * x) / width;
				float scaleFactorY = (float) (maxHeight * y) / height;
				// The width in the output that this tile covers.
				int scaleX = (int) ((float) (w * maxWidth) / width + scaleFactorX - x * maxWidth / width);
				int scaleY = (int) ((float) (h * maxHeight) / height + scaleFactorY - y * maxHeight / height);
				image.getRGB(current, 0, w, x, y, w, h);
				for (int y2 = 0; y2 < scaleY; y2++) {
					for (int x2 = 0; x2 < scaleX; x2++) {
						// Nearest-neighbour sampling within the tile.
						int scaledY = y2 * h / scaleY;
						int scaledX = x2 * w / scaleX;
						int dest = maxWidth * (y2 + (int) scaleFactorY) + x2 + (int) scaleFactorX;
						int pixel = current[w * scaledY + scaledX];
						red[dest] = pixel;
					}
				}
			}
		}
		// Alpha is kept in the scaled image.
		Image view = Image.createRGBImage(red, maxWidth, maxHeight, true);
		return new Bitmap(view);
	}

	public final EncodedImage encode(int quality) {
		EncodedImage image = new EncodedImage();
		image.data = ImageEncoder.encode(this.image, quality);
		return image;
	}

	static int getMaxGrey() {
		return MAX_GREY;
	}
}
