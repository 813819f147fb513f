/*
 * Runs the session handshake with the server and keeps what it returns. A single instance from
 * getInstance builds a JSON request in buildHandshakeJson, sends it through ServerClient and
 * stores the session key in AppSettings. initSession chooses the request from the stored key; on
 * the resume and re-init paths it also reads update notices, promoted apps and ad settings into
 * fields that the getters expose. resetSession stores a sentinel key that sends the next
 * initSession down the re-init path. Both methods return status strings such as OK, NETWORK_ERROR
 * or JSON_ERROR rather than throwing.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import weltano.SMidlet;

public final class SessionManager {

	private AppSettings settings = AppSettings.getInstance();
	/**
	 * Five minutes in milliseconds, 300000; used when the server sends no usable refresh value.
	 */
	private static int defaultRefreshMs = 5 * 60 * 1000;

	private String adEngine = "WELTANO";
	/**
	 * Milliseconds between ad refreshes, derived from the server's ad_refresh minutes during
	 * initSession.
	 */
	private int adRefresh;
	/**
	 * A value of 1 makes isBannerAd true, 2 makes isFullScreenAd true, 3 makes both true, and 0
	 * makes neither true; 0 is set when ad_type is missing or not a number.
	 */
	private int adType;
    /**
     * Promoted apps as PromoItem entries; null until a resume or re-init handshake rebuilds the
     * list.
     */
    private Vector rosterAds;
    private String downloadUrl;
	private String updateTitle;
	private String updateMessage;

	public final boolean isBannerAd() {
		new StringBuffer("showBannerAd ").append(((this.adType == 1) || (this.adType == 3))).toString();
		if ((this.adType == 1) || (this.adType == 3)) 
		{
			return true;
		} else 
		{
			return false;
		}
	}

	public final boolean isFullScreenAd() {
		new StringBuffer("showFullScreenAd ").append(((this.adType == 2) || (this.adType == 3))).toString();
		if ((this.adType == 2) || (this.adType == 3)) 
		{
			return true;
		} else 
		{
			return false;
		}
	}

	public final String getAdEngine() {
		return this.adEngine;
	}

	public final int getAdRefresh() {
		return this.adRefresh;
	}

	public final String getDownloadUrl() {
		return this.downloadUrl;
	}

    public final Vector getAds() {
		new StringBuffer("rosterAds ").append(this.rosterAds).toString();
		return this.rosterAds;
	}

	public final String getUpdateTitle() {
		return this.updateTitle;
	}

	public final String getUpdateMessage() {
		return this.updateMessage;
	}

	private static SessionManager instance;

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static SessionManager getInstance() {
		if (instance == null) 
		{
			instance = new SessionManager();
		}
		return instance;
	}

	private SessionManager() {
	}

	/**
	 * Builds a 40-character id: ten letters from the clock digits, then three rounds of ten random
	 * picks from the 62-character alphabet, sleeping 0 to 61 ms between rounds. Example: a time of
	 * 1234567890123 maps its first ten digits to the prefix BCDEFGHIJA.
	 */
	public static String generateRandomId() {
		String ret = "";
		Random st = new AppRandom();
		String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

		// Each digit byte minus '0' gives 0 to 9, so the prefix uses only A to J; substring(0, 10)
		// needs at least ten digits.
		byte[] buf = new StringBuffer("").append(System.currentTimeMillis()).toString().getBytes();
		for (int i = 0; i < buf.length; i++)
			ret += str.charAt(buf[i] - '0');

		ret = ret.substring(0, 10);

		// Starting from 10 characters, rounds of 10 reach 20, 30 and then exactly 40.
		while (ret.length() < 40) {
			for (int i = 0; i < 10; i++) {
				int c = st.nextInt(str.length());
				ret += str.charAt(c);
			}
			try {
				Thread.sleep(st.nextInt(str.length()));
			} catch (Exception e) {
			}
		}
		return ret;
	}

	// stored session key, "" if none
	public final String getSessionKey() {
		String ret = settings.sessionKey;
		new StringBuffer("getSessionKey=").append(ret).toString();
		if (ret == null) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Stores the key in the shared AppSettings and calls save, so every later getSessionKey
	 * returns it.
	 */
	private void setSessionKey(String session_key) {
		new StringBuffer("setSessionKey=").append(session_key).toString();
		settings.sessionKey = session_key;
		settings.save();
	}

	// builds the handshake JSON
	private String buildHandshakeJson(String action, String type) throws Exception {

		// Only NULL, RETRIEVE and RESET are accepted; type is sent unchecked, and the callers here
		// pass INIT, RESUME or RESET.
		if (!(action.equals("NULL") || action.equals("RETRIEVE") || action
				.equals("RESET"))) {
			throw new Exception("action must be NULL/RETRIEVE/RESET");
		}

		new StringBuffer("plugin_connection createHandShakeJson action = ")
				.append(action).toString();

		JsonObject payload = new JsonObject();
		JsonObject user = new JsonObject();
		JsonObject client = new JsonObject();
		JsonObject device = new JsonObject();
		JsonObject connection = new JsonObject();
		JsonObject errors = new JsonObject();

		payload.put("device", device);
		payload.put("client", client);
		payload.put("user", user);

		payload.put("action", action);
		payload.put("type", type);
        

		payload.put("errors", errors);

		// Non-empty errors keep their array position in the key name, so an error found only at
		// errors[2] is sent as error3.
		for (int i = 0; i < Globals.errors.length; i++) 
		{
			if (!((Globals.errors[i] == null) || Globals.errors[i].equals("")))
				errors.put("error" + (i + 1), Globals.errors[i]);
		}

		// Errors are cleared while the request is built, before anything is posted, so they go out
		// with this request only, whether or not the post succeeds.
		Globals.clearErrors();

		payload.put("connection", connection);
		connection.put("type", Globals.connectionType);
		// Globals.connectionDuration is sent multiplied by 1000 as a long.
		connection.put("duration", Globals.connectionDuration * 1000L);

		// application version
		String appMidletVersion = ((MIDlet) SMidlet.instance)
				.getAppProperty("MIDlet-Version");
		// Without a MIDlet-Version attribute, a fixed default version is reported.
		if (appMidletVersion == null) {
			appMidletVersion = "2.0.0";
		}

		// device
		device.put("udid", Globals.udid);
		new StringBuffer("UdId =").append(Globals.udid).toString();
		device.put("platform", "j2me");
        device.put("carrier", "ww_ovi");

		String locale = DeviceUtil.getLocale();
		device.put("locale", locale);

		device.put
				("user_agent", "chat-for-facebook-pro");

		// application
		client.put("version", appMidletVersion);

		String bootLocale = Globals.locale + "";
		// Only an empty locale falls back to en.
		if (bootLocale.equals(""))
			bootLocale = "en";

		client.put("locale", bootLocale);

		// user
		new StringBuffer("AccessToken =").append(getSessionKey())
				.toString();
		// The stored key, or an empty string when there is none, goes out as access_token.
		user.put("access_token", getSessionKey());

		new StringBuffer("SND to server ").append(payload.toString())
				.toString();

		return payload.toString();
	}

	/**
	 * Returns OK on success, JSON_ERROR when the request cannot be built, and NETWORK_ERROR on a
	 * failed post or an unreadable reply. On the resume path it can also return one of the two
	 * update codes.
	 */
	public final String initSession() {

		new StringBuffer("getSessionKey = ").append(settings.sessionKey)
				.toString();

		new StringBuffer("getUdId = ").append(settings.udid).toString();

		String json;

		// no key: INIT, stored key: RESUME, reset key: INIT again
		if (getSessionKey().equals("")) {
			//for first time alway init 
			try {
				json = ServerClient.encodeRequest(buildHandshakeJson("RETRIEVE",
						"INIT"));
			} catch (Exception ex) {
				return "JSON_ERROR";
			}
			String ret = ServerClient.postMultipart(
					"http://apps.acme.example/chat-for-facebook-pro/handshake", json);
			if (ret.equals("NETWORK_ERROR"))
				return ret;

			JsonArray arr = null;

			try {
				// The reply is a JSON object whose r field holds the encoded payload, which is
				// undone with the same character swap and Base64 step.
				ret = (String) new JsonObject(ret).get("r");
				ret = new String(ServerClient.decodeResponse(ret));
				JsonObject root = new JsonObject(ret);

				new StringBuffer("RCV from server :  ").append(root)
						.toString();

				JsonObject session = root.getJsonObject("session");
				String access_token = (String) session.get("access_token");
				// check for tls
				boolean use_tls = session.getBoolean("use_tls");
				System.out.println(new StringBuffer("use_tls ").append(use_tls).toString());
				// The server's use_tls flag is stored in the static ConnectionConfig.useTls for
				// other code to read.
				ConnectionConfig.useTls = use_tls;
				new StringBuffer("access_token ").append(
						access_token).toString();
				String Atoken = "0|0-0|0";
				// Example: 12|abc-xyz|99 gives abc-xyz. A token without | or starting with | is
				// kept whole. A token with a single | makes the second substring throw, ending in
				// NETWORK_ERROR.
				if (!access_token.equals("0|0-0|0")) {
					// the session key is the part between the first and second |
					if (access_token.indexOf("|") > 0) {
						Atoken = access_token.substring(access_token
								.indexOf("|") + 1);
						Atoken = Atoken.substring(0, Atoken.indexOf("|"));
					} else {
						Atoken = access_token;
					}
				}

				// This path reads only the session part; update, promo and ad fields keep their
				// earlier values.
				setSessionKey(Atoken);
			} catch (JsonException ex) {
				return "NETWORK_ERROR";
			} catch (Exception ex) {
				return "NETWORK_ERROR";
			}
		} else if (!getSessionKey().equals("0|0-0|0")) {
			// SESSION_KEY is here , try resume
			try {
				json = ServerClient.encodeRequest(buildHandshakeJson("RETRIEVE",
						"RESUME"));
			} catch (Exception ex) {
				return "JSON_ERROR";
			}
			String ret = ServerClient.postMultipart(
					"http://apps.acme.example/chat-for-facebook-pro/handshake", json);
			if (ret.equals("NETWORK_ERROR"))
				return ret;
			JsonArray arr = null;

			try {
				ret = (String) new JsonObject(ret).get("r");

				ret = new String(ServerClient.decodeResponse(ret));
				JsonObject root = new JsonObject(ret);
				new StringBuffer("RCV from server :  ").append(root)
						.toString();

				// check for update needs
				JsonObject update = (JsonObject) root
						.get("update");
				new StringBuffer("in Facebook : update ").append(update)
						.toString();

				// A missing update object or status field raises an exception that the outer
				// catches turn into NETWORK_ERROR.
				String status = (String) update.get("status");
				String m = (String) update.get("message");
				String t = (String) update.get("title");
				String l = (String) update.get("download_url");
				this.updateTitle = t;
				this.downloadUrl = l;
				this.updateMessage = m;
				// Both update codes return before the promo and ad sections, so those fields keep
				// their earlier values; the title, message and link are already stored for the
				// getters.
				if (status.equals("1")) // optional
					return "NON_MANDATORY_UPFATE";
				if (status.equals("2")) // MUST
					return "MANDATORY_UPFATE";

				// -------------------------------------------
				//  promoted apps, controlled from the server
				this.rosterAds = new Vector();
                // The list was replaced just above, so a missing promotional block leaves it
                // empty, and a failure partway through keeps the apps added so far.
                try {
                    JsonObject promo = (JsonObject)root.get("promotional");
                    new StringBuffer("in Facebook : promotional ").append(promo).toString();
                    JsonArray links=(JsonArray)promo.get("apps");

                    // promo
                    for(int i=0;i<links.items.size();i++) {
                        JsonObject link = (JsonObject)links.get(i);
                        PromoItem p=new PromoItem();
                        p.title = (String)link.get("title");
                        p.imageUrl = (String)link.get("image_url");
                        p.targetUrl = (String)link.get("target_url");
                        new StringBuffer("->link ").append(p).toString();
                        rosterAds.addElement(p);
                    
                    }
                } catch (Exception ex) {
                }

				// -------------------------------------------
				//  ad engine
				this.adEngine = "WELTANO";
                try {
                    JsonObject promo = (JsonObject)root.get("promotional");
                    new StringBuffer("in Facebook : promotional ").append(promo).toString();

                    // controlled from the server
                    Object tAd;
                    tAd = (String) promo.get("ad_engine");
                    if (tAd == null)
						tAd = "";
                    new StringBuffer("ad_engine ").append(tAd).toString();
                    // ad_engine NONE in any letter case is stored as NONE, a missing one as an
                    // empty string, and anything else as sent; any failure in this block restores
                    // the default engine.
                    if (((String)tAd).toUpperCase().equals("NONE"))
                        adEngine = "NONE";
                    else
                        adEngine = (String)tAd;

					//-----ad type
					tAd = null;
					try {
						// A missing or non-numeric ad_type sets adType to 0.
						tAd = (String) promo.get("ad_type");
						this.adType = Integer.parseInt((String)tAd);
					} catch (Exception ex) {
						this.adType = 0;//none
					}

					this.adRefresh = defaultRefreshMs;
					tAd = (String)promo.get("ad_refresh");
					if(tAd==null)
						tAd="5";
					try {
						// ad_refresh is in minutes. 10 gives 10*60*1000 = 600000 ms, and a missing
						// value counts as 5, giving 300000. Values below 5 get the fixed 60000000,
						// and non-numbers get the default.
						int refresh = Integer.parseInt((String)tAd);
						if(refresh<5)
							this.adRefresh = 60000000;
						else
							this.adRefresh = refresh*60*1000;//minutes
					} catch (Exception ex) {
						this.adRefresh = defaultRefreshMs;
					}

                } catch (Exception emH) {
                    // Here the outer catch only resets the engine; adRefresh and adType keep
                    // whatever was set before the failure.
                    adEngine = "WELTANO";
                }

			} catch (JsonException ex) {
				return "NETWORK_ERROR";
			} catch (Exception ex) {
				return "NETWORK_ERROR";
			}
		} else {
			// session was reset, init again
			try {
				// Sends the same INIT request as for an empty key; this path also mirrors the key
				// into SessionState and reads promo and ad settings.
				json = ServerClient.encodeRequest(buildHandshakeJson("RETRIEVE",
						"INIT"));
			} catch (Exception ex) {
				return "JSON_ERROR";
			}
			String ret = ServerClient.postMultipart(
					"http://apps.acme.example/chat-for-facebook-pro/handshake", json);
			if (ret.equals("NETWORK_ERROR"))
				return ret;
			JsonArray arr = null;

			try {
				ret = (String) new JsonObject(ret).get("r");
				ret = new String(ServerClient.decodeResponse(ret));
				JsonObject root = new JsonObject(ret);
				new StringBuffer("RCV from server :  ").append(root)
						.toString();

				JsonObject session = root.getJsonObject("session");
				String access_token = (String) session.get("access_token");
				new StringBuffer("access_token ").append(
						access_token).toString();
                
				// check for tls
				boolean use_tls = session.getBoolean("use_tls");
				System.out.println(new StringBuffer("use_tls ").append(use_tls).toString());
				ConnectionConfig.useTls = use_tls;

				String Atoken = "0|0-0|0";
				if (!access_token.equals("0|0-0|0")) {
					// the session key is the part between the first and second |
					if (access_token.indexOf("|") > 0) {
						Atoken = access_token.substring(access_token
								.indexOf("|") + 1);

						Atoken = Atoken.substring(0, Atoken.indexOf("|"));

					} else {
						Atoken = access_token;
					}
				}

				// SessionState.sessionKey gets the key before it is saved to settings; only this
				// path sets it.
				SessionState.sessionKey = Atoken;

				setSessionKey(Atoken);
				new StringBuffer("saved session_key =").append(getSessionKey())
						.toString();


				// -------------------------------------------
				//  promoted apps, controlled from the server
				this.rosterAds = new Vector();
                try {
                    JsonObject promo = (JsonObject)root.get("promotional");
                    new StringBuffer("in Facebook : promotional ").append(promo).toString();
                    JsonArray links=(JsonArray)promo.get("apps");

                    // promo
                    for(int i=0;i<links.items.size();i++) {
                        JsonObject link = (JsonObject)links.get(i);
                        PromoItem p=new PromoItem();
                        p.title = (String)link.get("title");
                        p.imageUrl = (String)link.get("image_url");
                        p.targetUrl = (String)link.get("target_url");
                        new StringBuffer("->link ").append(p).toString();
                        rosterAds.addElement(p);
                    }
                } catch (Exception exH) {
                }

				// -------------------------------------------
				//  ad engine
				this.adEngine = "WELTANO";
                try {
                    JsonObject promo = (JsonObject)root.get("promotional");
                    new StringBuffer("in Facebook : promotional ").append(promo).toString();

					//-----ad type
					Object tAd = null;
					try {
						// Here ad_type is read before ad_engine, so a missing promotional block
						// still sets adType to 0 before the outer catch runs.
						tAd = (String) promo.get("ad_type");
						this.adType = Integer.parseInt((String)tAd);
					} catch (Exception ex) {
						this.adType = 0;//none
					}

                    // controlled from the server
					tAd = (String) promo.get("ad_engine");
					new StringBuffer("ad_engine ").append(tAd).toString();
					if (tAd == null)
						tAd = "";

                    if (((String)tAd).toUpperCase().equals("NONE"))
                        adEngine = "NONE";
                    else
                        adEngine = (String)tAd;

					//-----ad refresh
					this.adRefresh = defaultRefreshMs;
					tAd = (String)promo.get("ad_refresh");
					if(tAd==null)
						tAd="5";
					try {
						int refresh = Integer.parseInt((String)tAd);
						if(refresh<5)
							this.adRefresh = 60000000;
						else
							this.adRefresh = refresh*60*1000;//minutes
					} catch (Exception ex) {
						this.adRefresh = defaultRefreshMs;
					}


                } catch (Exception emH) {
                    // Unlike the resume path, this catch also resets adRefresh to the default.
                    adEngine = "WELTANO";
					this.adRefresh = defaultRefreshMs;
                }


			} catch (JsonException ex) {
				return "NETWORK_ERROR";
			} catch (Exception ex) {
				return "NETWORK_ERROR";
			}
		}
		new StringBuffer("end getAccessToken()=").append(
				getSessionKey()).toString();
		new StringBuffer("end getBase64UDID()=").append(
				ServerClient.encodeRequest(settings.udid))
				.toString();
		return "OK";

	}

	/**
	 * Sends a RESET handshake and, whenever postMultipart returns anything but NETWORK_ERROR,
	 * stores the 0|0-0|0 key without reading the reply; on NETWORK_ERROR the stored key is
	 * unchanged.
	 */
	public final String resetSession() {

		String json = null;
		try {
			// If building fails, json stays null; postMultipart then fails inside its try and
			// returns NETWORK_ERROR, so nothing is reset.
			json = ServerClient
					.encodeRequest(buildHandshakeJson("RESET", "RESET"));
		} catch (Exception ex) {
		}
		String ret = ServerClient.postMultipart(
				"http://apps.acme.example/chat-for-facebook-pro/handshake", json);
		if (ret.equals("NETWORK_ERROR"))
			return ret;
		setSessionKey("0|0-0|0");
		return "OK";
	}



}
