package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A specialized display block for monetizing applications.
 * 
 */
public abstract class AdView {

	public static String bannerType = "banner";
	public static String fullPageType = "full_page";
	
	/**
	 * Taken from the app's canvas at construction.
	 */
	int width = Display.getCurrent().getWidth();
	protected String adType = "b";
	private AdHolder holder;
	String text = "";
	Bitmap image = null;

	/**
	 * Creates an ad fetcher for the given ad type.
	 * 
	 * @param baseKey The ad type code.
	 */
	public static AdView create(String baseKey) {
		// Every view created here is an AdFetcher, whatever the key.
		return new AdFetcher(baseKey);
	}

	/**
	 * Opens a GET connection to the given URL, sending the device user agent.
	 * Returns null if the connection could not be opened.
	 */
	public static HttpConnection openConnection(String url) {
		// Returns null only on IOException. A SecurityException from Connector.open propagates,
		// and callers catch it themselves.
		HttpConnection ic = null;
		try {
			ic = (HttpConnection) Connector.open(url);
			ic.setRequestProperty("User-Agent",Device.getUserAgent());
			ic.setRequestMethod(HttpConnection.GET);
		} catch (IOException e) {
		}
		return ic;
	}

	/**
	 * Reads the response body of the connection.
	 */
	public static byte[] readBody(HttpConnection ic) {
		byte[] imagem = null;
		// A length of 0 or less (including -1 for unknown) falls through to reading until end of
		// stream.
		int length = (int) ic.getLength();

		DataInputStream in = null;
		try {

  
			int ch;
			in = ic.openDataInputStream();
			if (length > 0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int remaining = length;
				while (remaining > 0) {
					int n = in.read(buf, 0, Math.min(buf.length, remaining));
					if (n == -1) {
						// A body shorter than the declared length is treated as a failed read.
						throw new EOFException();
					}
					baos.write(buf, 0, n);
					remaining -= n;
				}
				imagem = baos.toByteArray();
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((ch = in.read()) != -1) {
					baos.write(ch);
				}
				imagem = baos.toByteArray();
			}
			
		} catch (IOException x) {
		} finally {
			/* Make sure the input stream is closed */
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioex) {
				}
			}
		}
		// Null if any read failed, and an empty array for an empty body. The connection stays
		// open, so the caller must close it.
		return imagem;
	}

	public static void closeConnection(HttpConnection ic) {
		try {
			ic.close();
		} catch (IOException ioe) {
		}
	}

	public final void setHolder(AdHolder holder) {
		this.holder = holder;
	}

	public final AdHolder getHolder() {
		return holder;
	}

	public final String getText() {
		return text;
	}

	public final Bitmap getImage() {
		return image;
	}

	public final void setImage(Bitmap image) {
		this.image = image;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

}
