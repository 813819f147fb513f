/*
 * Builds an ad request URL from the session's engine id, the view width and height, the encoded
 * user agent and the device id, fetches the response over HTTP and parses it into an element tree.
 * decode then reads the link and the image source from that tree, downloads the image, shrinks it
 * to the view width and stores the image and link on the view. scheduleFetch queues an
 * AdRefreshTask on the display timer after 10 ms, so fetchAd runs on the timer thread. adEngine is
 * static, so every instance shares it and each fetch overwrites it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Timer;

import javax.microedition.io.HttpConnection;

public final class AdFetcher extends AdView {

	// ad engine id, refreshed from the session manager on each fetch
	private static String adEngine = "ADNET";
	/**
	 * Starts at the current display height and is sent as the ch parameter, unless setHeight
	 * replaced it before the fetch.
	 */
	private int height = Display.getCurrent().getHeight();

	public AdFetcher(String baseKey) {
		adType = baseKey;
	}

	public final String getType() {
		return adType;
	}

	public final void scheduleFetch() {
		Timer t = Display.getTimer();
		t.schedule(new AdRefreshTask(this), 10L);
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	static void fetchAd(AdFetcher ad) {
		DebugLog.reset();
		StringBuffer sb = new StringBuffer();
		String imga_url = "http://ads.adnetwork.example/generate?";
		adEngine = AdSessionManager.getInstance().getAdEngine();
		sb.append(imga_url).append("e=").append(adEngine).append("&");
		sb.append("cw=").append(ad.width).append("&");
		sb.append("ch=").append(ad.height).append("&");
		sb.append("f=HTML").append("&");
		sb.append("ca=").append(Device.encode(Device.getUserAgent())).append(
				"&");
		sb.append("c=ww_getjar").append("&");
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		sb.append("di=").append(deviceInfo.deviceId);
		imga_url = sb.toString();
		new StringBuffer().append("getting adver: ").append(imga_url).toString();
		DebugLog.reset();
		HttpConnection ic = null;
		byte[] response_body = null;
		try {
			// A SecurityException is reported under screen index 5 with no severity or message.
			// Any other failure is ignored, so ic stays null and nothing is read.
			ic = AdView.openConnection(imga_url);
		} catch (SecurityException e) {
			ErrorReporter.reportError(5, null, null);
		}catch (Exception e) {

		}
		if (ic != null) {
			// readBody returns null when reading fails, and the parsing step below is then
			// skipped.
			response_body = AdView.readBody(ic);
			AdView.closeConnection(ic);
		}

		// parse buffer after close
		if (response_body != null && response_body.length > 0) {
			new StringBuffer().append("received: ").append(Device.encode(response_body)).toString();
			DebugLog.reset();
			PullParser pullParser = new PullParser();
			
			Element out=null;
			ByteArrayInputStream bais = null;
			try {
				bais = new ByteArrayInputStream(response_body);
				pullParser.setInput(new Utf8Reader(bais));
				// If any exception is thrown here, out stays null and decode is never called, so
				// the view keeps its previous image and text.
				out = ElementPattern.readRoot(pullParser);
				
				
			} catch (Exception e) {
				new StringBuffer().append("[AdMarvel] XmlPullParserException: " + e.getClass()).toString();
				DebugLog.reset();
			}
			new StringBuffer().append("before decode : " + out).toString();
			DebugLog.reset();
			if (null != out)
				decode(out, ad);
		}
	}
	
	/**
	 * Expects the root element itself to be the link, with an img child. If the img child or the
	 * href is missing, it returns before anything on the view changes.
	 */
	private static void decode(Element el, AdView av) {
	
		Element a, img;
		String href;
		Bitmap i = null;
		HttpConnection ithConn = null;
		String msg="";
		
		new StringBuffer().append("do decode " + el).toString();
		DebugLog.reset();
		a = el;
		if (a == null) {
			new StringBuffer().append("a is null " + a).toString();
			DebugLog.reset();
			return;
		}
		href = a.getAttribute("href");
		img = a.getChild(null, "img");
		if (img == null) {
			new StringBuffer().append("img is null "+ img).toString();
			DebugLog.reset();
			return;
		}
		if (href == null){
			new StringBuffer().append("href is null "+ href).toString();
			DebugLog.reset();
			return;
		}
		msg = img.getAttribute("src");
		new StringBuffer().append("img  "+msg).toString();
		DebugLog.flush();
		new StringBuffer().append("href  "+href).toString();
		DebugLog.flush();
		try {
			// Failures that escape openConnection are caught below. ithConn then stays null, so no
			// image is set, but text is still set to href.
			ithConn = AdView.openConnection(msg);
		} catch (SecurityException e) {
			ErrorReporter.reportError(5, null, null);
		}catch (Exception e) {
		}
		 new StringBuffer().append("ithConn "+ithConn).toString();
		 DebugLog.reset();
		if (ithConn != null) {
			byte[] imagem = AdView.readBody(ithConn);
			try{
				DebugLog.flush();
				// A null body from readBody throws inside this try and is caught, which leaves i
				// null.
				i = Bitmap.fromBytes(imagem, imagem.length);
				new StringBuffer().append("after Image.createImage "+i).toString();
				DebugLog.flush();
			} catch (Exception e) {
				// An image that cannot be read or decoded leaves the ad's image unchanged.
			}
			if (i != null) {
				// Only images wider than the view are scaled to the view width; narrower images
				// are kept as they are.
				if (i.getWidth() > av.width)
					i = i.scale(av.width, -1);
				av.image=i;
			}
			AdView.closeConnection(ithConn);
		}
		
		// Set whenever both href and img were found, even if the image download failed.
		av.text = href;

	}


}
