/*
 * Keeps the app's session key, ad settings and update notice in one shared instance and runs the
 * handshake with the server. initSession chooses the request from the stored session key. An empty
 * key sends an install retrieve. The marker "0|0-0|0" sends an init retrieve that stores a new key
 * and the ad settings. Any other key sends a resume that refreshes only the ad settings. Each
 * request is built by createHandShakeJson, encoded by HttpClient2, posted, and its reply is
 * unwrapped from the "r" field and checked for an update before anything else is read.
 * resetSession posts a reset and writes the marker back, so the next initSession performs an init.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class AdSessionManager {
	private SessionStore sessionStore = SessionStore.getInstance();
    	/**
    	 * Fallback refresh interval in milliseconds: 5*60*1000 = 300000, used when ad_refresh is
    	 * missing or unparsable.
    	 */
    	private static int defaultRefreshInterval = 5*60*1000;
    	private String adEngine="WELTANO";
	private int refreshInterval;
    	/**
    	 * Ad mode read from the ad_type field: 1 means banner only, 2 full screen only, 3 both,
    	 * and 0 or any other value means neither.
    	 */
    	private int adType;
    	/**
    	 * Rebuilt from the "apps" array on every init or resume handshake; it stays null until one
    	 * of them runs.
    	 */
    	private Vector promoLinks;
	private String updateTitle;
	private String updateMessage;
	private String downloadUrl;
	private static AdSessionManager instance;
	
	/**
	 * True for adType 1 or 3, so it reflects the most recent init or resume reply that reached the
	 * ad_type field.
	 */
	public final boolean isBannerAdShown() {
		boolean res = (adType==1 || adType==3);

		new StringBuffer().append("showBannerAd ").append(res).toString();
		DebugLog.d();

		return res;
	}
	public final boolean isFullScreenAdShown() {
		boolean res = (adType==2 || adType==3);

		new StringBuffer().append("showFullScreenAd ").append(res).toString();
		DebugLog.d();

		return res;
	}


	
    public final String getAdEngine()
    {        	
    	return adEngine;
    }   
    
    public final int getRefreshInterval()
    {        	
    	return refreshInterval;
    }

    public final String getDownloadUrl() {
	    return downloadUrl;
    }

    public final String getUpdateTitle() {
	    return updateTitle;
    }

    public final String getUpdateMessage() {
	    return updateMessage;
    }

    
    /**
     * The instance is created on the first call and the same object is returned afterwards, so all
     * callers share one ad and update state.
     */
    public static AdSessionManager getInstance()
    {
	    if (instance==null) {

	    	instance = new AdSessionManager();
	    }
	    
	    return instance;
    }
    
    private AdSessionManager()
    {
    }
    
    /**
     * Builds a 40-character id: 10 characters derived from the clock, followed by three batches of
     * 10 random characters from charlist.
     */
    public static String generateUdid() {
		Random r = new SeededRandom();

		String charlist = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		
		String sessionId = "";
		
		byte b[] = (""+System.currentTimeMillis()).getBytes();
		
		// one character per decimal digit of the current time
		for (int i = 0; i < b.length; i++) {
	
			// Each decimal digit d maps to charlist[d], so the digits 0 to 9 become 'A' to 'J';
			// for example, the time 1300000000000 gives "BDAAAAAAAAAAA".
			sessionId += charlist.charAt(b[i] - '0');
	
		}
	
		// Keeps the first 10 digit characters; a millisecond clock value already has more than 10
		// digits.
		sessionId = sessionId.substring(0,10);
		
		// The length goes 10 → 20 → 30 → 40, so this loop runs exactly three times.
		while (sessionId.length()<40) {
			for (int i = 0; i < 10; i++) {
	
				sessionId += charlist.charAt(r.nextInt(charlist.length()));
	
			}
			
			try {
	
				// Pauses between 0 and 61 ms after each batch; an interrupted sleep is ignored.
				Thread.sleep(r.nextInt(charlist.length()));
	
			} catch (Exception e) {
			}
	
		}
		
		return sessionId;    	
    }

    /**
     * Maps a missing key to "", which is the value initSession tests for to choose the install
     * request.
     */
    public final String getSessionKey()
    {
    	String key = sessionStore.sessionKey;	
    	new StringBuffer().append("getSessionKey=").append(key).toString();
    	DebugLog.d();
	if (key==null) key = "";   		

    	return key;
    }
    
    /**
     * Each write is persisted right away through sessionStore.save().
     */
    private void setSessionKey(String key)
    {
    	new StringBuffer().append("setSessionKey=").append(key).toString();
    	DebugLog.d();
		
    	sessionStore.sessionKey = key;
	sessionStore.save();
    }

	/**
	 * Builds the handshake body: device, client, user token, action, type, queued errors and
	 * connection info. Only NULL, RETRIEVE or RESET are accepted as action; any other value throws
	 * before anything is built.
	 */
	private String createHandShakeJson( String action ,String type) throws Exception {
		if (!action.equals("NULL") && !action.equals("RETRIEVE") && !action.equals("RESET") ) throw new Exception("action must be NULL/RETRIEVE/RESET");
		
		new StringBuffer().append("plugin_connection createHandShakeJson action = ").append(action).toString();
		DebugLog.d();
		
		JsonObject req = new JsonObject();
		JsonObject requester = new JsonObject();
		JsonObject client = new JsonObject();
		JsonObject device = new JsonObject();
		JsonObject connection = new JsonObject();
		JsonObject errors=new JsonObject();
		
		JsonObject params = new JsonObject();
		
		req.put("device", device);
		
		req.put("client",client);
		
		req.put("user",requester);
		req.put("action",action);
		req.put("type",type);	
		
		req.put("errors",errors);
		// Non-empty stored errors are sent as error1, error2 and so on, numbered by their slot, so
		// a gap in the array leaves a gap in the numbering.
		for (int i = 0; i < sessionStore.errors.length; i++) {
			if (sessionStore.errors[i] != null && !sessionStore.errors[i].equals("")) {
				errors.put("error" + (i + 1), sessionStore.errors[i]);
			}
		}
		// The queue is cleared while the body is being built, before anything is posted, so the
		// errors are sent at most once even if the post later fails.
		sessionStore.clearErrors();
						
		req.put("connection",connection);
		connection.put("type",sessionStore.connectionType);
		// The stored duration is multiplied by 1000 as a long before it is sent.
		connection.put("duration",sessionStore.duration*1000L);
		
		device.put("udid",sessionStore.udid);
		new StringBuffer().append("UdId =").append(sessionStore.udid).toString();
		DebugLog.d();
		device.put("platform","j2me");
		device.put("carrier","ww_getjar");
		device.put("locale",DeviceInfo.getLocale());
		device.put("user_agent", "chat-for-facebook-pro");
		String da = DeviceInfo.getDeviceAgent();		
        device.put("device_agent",da);
        
        // client data
		client.put("version",DeviceInfo.getVersion());
		// Only an empty language value falls back to "en".
		String locale= (sessionStore.language+"");
		if (locale.equals("")) {
			locale="en";
		}
		client.put("locale",locale);
		
		new StringBuffer().append("AccessToken =").append(getSessionKey()).toString();
		DebugLog.d();
		requester.put("access_token",getSessionKey());
	
        String s = req.toString();
        
        new StringBuffer().append("SND to server ").append(s).toString();
        DebugLog.d();
        
        return s;
	}
	
	
    /**
     * Returns "OK" on success, "JSON_ERROR" when the request cannot be built, "NETWORK_ERROR" when
     * the post or the reply parsing fails, or an update status when the server announces an
     * update.
     */
    public final String initSession()
    {
    	new StringBuffer().append("getSessionKey = ").append(sessionStore.sessionKey).toString();
    	DebugLog.d();
    	new StringBuffer().append("getUdId = ").append(sessionStore.udid).toString();
    	DebugLog.d();
    	String ret = "OK";
    	// The install branch saves only the new session key; it does not read the promotional
    	// block, so the ad settings keep their earlier values.
    	if (getSessionKey().equals("")) {
    		DebugLog.d();
    		String json = "";
    		try {
				json = createHandShakeJson("RETRIEVE", "INSALL");
				json =  HttpClient2.encodeText(json);
			} catch (Exception e) {
				return "JSON_ERROR";
			}
    		
			String result = HttpClient2.sendHttpPost("http://apps.northwind.example/chat-for-facebook-pro/handshake",json);
			if(result.equals("NETWORK_ERROR")) {	
				return result;
			}
			
			JsonObject resultJson = null;
			try {
				// The reply wraps an encoded payload in its "r" field; it is decoded and parsed a
				// second time to reach the real content.
				resultJson = new JsonObject(result);
				String resul = (String) resultJson.get("r");				
				resul = new String(HttpClient2.decodeText(resul));
				resultJson = new JsonObject(resul);
				new StringBuffer().append("RCV from server :  ").append(resultJson).toString();
				DebugLog.flush();
				
				// A missing "update" object or status makes parseUpdateStatus throw, and this ends
				// as NETWORK_ERROR.
				String update = parseUpdateStatus( (JsonObject)resultJson.get( "update" ));
				if ( !update.equals( "NO_UPDATE" ) )	return update;
								
				// get access token
				JsonObject session = resultJson.getJsonObject("session");
				readUseTls(session);
				
				String accessToken = (String)session.get("access_token");

				new StringBuffer().append("access_token ").append(accessToken).toString();
				DebugLog.d();

				// The reset marker is kept as is. Otherwise the part between the first and second
				// "|" is used, so "abc|XYZ|def" becomes "XYZ". A token that starts with "|" is
				// kept whole. A token with a single "|" makes substring throw, which ends as
				// NETWORK_ERROR.
				String tkn ="0|0-0|0";                                        
				
				if (!accessToken.equals("0|0-0|0"))
				{
					if (accessToken.indexOf("|")>0)
					{
						tkn = accessToken.substring(accessToken.indexOf("|")+1);                                        
						tkn = tkn.substring(0, tkn.indexOf("|"));                                        
					}
					else
					{
						tkn = accessToken;       
					}
					
				}

    			accessToken = tkn;
				
				setSessionKey(accessToken);
			} catch (JsonException e) {
				return "NETWORK_ERROR";
			} catch (Exception e) {
				return "NETWORK_ERROR";
			}
		}
        else if (getSessionKey().equals("0|0-0|0")) {
        	// The init branch follows a reset. It stores a new key and the ad settings.
        	DebugLog.d();
        	String json = "";
        	try {
				json = createHandShakeJson("RETRIEVE", "INIT");
				json =  HttpClient2.encodeText(json);
			} catch (Exception e) {
				return "JSON_ERROR";
			}
			String result = HttpClient2.sendHttpPost("http://apps.northwind.example/chat-for-facebook-pro/handshake",json);
			if(result.equals("NETWORK_ERROR")) {	
				return result;
			}
			
			JsonObject resultJson = null;
			try {
				resultJson = new JsonObject(result);
				String resul = (String) resultJson.get("r");				
				resul = new String(HttpClient2.decodeText(resul));
				resultJson = new JsonObject(resul);
				new StringBuffer().append("RCV from server :  ").append(resultJson).toString();
				DebugLog.flush();
				
				String update = parseUpdateStatus( (JsonObject)resultJson.get( "update" ));
				if ( !update.equals( "NO_UPDATE" ) )	return update;
								
				// get access token
				JsonObject session = resultJson.getJsonObject("session");
				readUseTls(session);
				
				String accessToken = (String)session.get("access_token");

				new StringBuffer().append("access_token ").append(accessToken).toString();
				DebugLog.d();

				String tkn ="0|0-0|0";                                        
				
				if (!accessToken.equals("0|0-0|0"))
				{
					if (accessToken.indexOf("|")>0)
					{
						tkn = accessToken.substring(accessToken.indexOf("|")+1);                                        
						tkn = tkn.substring(0, tkn.indexOf("|"));                                        
					}
					else
					{
						tkn = accessToken;       
					}
					
				}

    			accessToken = tkn;
				
				// The new key is also written to the static SessionConfig.sessionKey next to the
				// persisted store.
				SessionConfig.sessionKey = accessToken;
				
				setSessionKey(accessToken);
				
				new StringBuffer().append("saved session_key =").append(getSessionKey()).toString();
				DebugLog.d();
				
				// The list is replaced before parsing. If the parse fails partway, the links read
				// so far are kept and the error is ignored.
				promoLinks = new Vector();
				try {		
					JsonObject promo = (JsonObject) resultJson.get("promotional");
					new StringBuffer().append("in Facebook : promotional ").append(promo).toString();
					DebugLog.d();
					// ad_type, ad_engine, ad_refresh, apps[{title,image_url,target_url}]
					
					JsonArray jsonApps = (JsonArray) promo.get("apps");
					for (int q = 0; q < jsonApps.items.size(); q++) {
						JsonObject app = (JsonObject) jsonApps.get(q);
				
						PromoLink link = new PromoLink();
						
						link.title = (String)app.get("title");
						link.imageUrl = (String)app.get("image_url");
						link.targetUrl = (String)app.get("target_url");
					
						new StringBuffer().append("->link ").append(link).toString();
						DebugLog.d();

						promoLinks.addElement(link);		
					}
				}
				catch (Exception e)
				{
		
				}
				// The engine is reset to WELTANO here, so a reply without a promotional block ends
				// up with that engine.
				adEngine = "WELTANO";      				
				try {		
					JsonObject promo = (JsonObject) resultJson.get("promotional");
					new StringBuffer().append("in Facebook : promotional ").append(promo).toString();
					DebugLog.d();
									
					try {
					// An unparsable or missing ad_type gives 0, meaning no ads.
					adType = Integer.parseInt((String)promo.get("ad_type"));
					} catch (Exception e ) {adType=0;}

					String engine = (String)promo.get("ad_engine");
					new StringBuffer().append("ad_engine ").append(engine).toString();
					DebugLog.d();
					if (engine==null) engine = "";
				    // The value "none" in any letter case is stored as "NONE"; a missing engine is
				    // stored as "".
				    if (engine.toUpperCase().equals("NONE")) 
					adEngine = "NONE";    
				    else adEngine =engine;    
				
					// ad_refresh counts minutes. Values under 5 give 60000000 ms. "10" gives
					// 10*60*1000 = 600000 ms. A missing value counts as "5", which gives 300000
					// ms.
					refreshInterval = defaultRefreshInterval;  
					
					String refI =(String)promo.get("ad_refresh");
					if (refI ==null) refI = "5";
					try
					{
						int refr = Integer.parseInt(refI);
						if (refr<5) //no refresh
						{
							refreshInterval = 60000000; 
						}
						else //refresh every xxx mins
						{
							
							refreshInterval = refr*60*1000;
						}
					}
					catch (Exception e) {
						refreshInterval = defaultRefreshInterval; 
					}
				    
				}
				catch (Exception e)
				{
					adEngine = "WELTANO";      
					refreshInterval = defaultRefreshInterval; 
				}
			} catch (JsonException e) {
				return "NETWORK_ERROR";
			} catch (Exception e) {
				return "NETWORK_ERROR";
			}
		}
	       else  {
			// The resume branch runs for a stored real key. It refreshes the update status, the
			// promo links and the ad settings, and leaves the key as it is.
			DebugLog.d();
    		String json = "";
    		try {
				json = createHandShakeJson("RETRIEVE", "RESUME");
				json =  HttpClient2.encodeText(json);
			} catch (Exception e) {
				return "JSON_ERROR";
			}
			
			String result = HttpClient2.sendHttpPost("http://apps.northwind.example/chat-for-facebook-pro/handshake",json);
			if(result.equals("NETWORK_ERROR")) {	
				return result;
			}
			
			JsonObject resultJson = null;
			try {
				resultJson = new JsonObject(result);
				String resul = (String) resultJson.get("r");				
				resul = new String(HttpClient2.decodeText(resul));
				resultJson = new JsonObject(resul);
				new StringBuffer().append("RCV from server :  ").append(resultJson).toString();
				DebugLog.flush();
				
				String update = parseUpdateStatus( (JsonObject)resultJson.get( "update" ));
				if ( !update.equals( "NO_UPDATE" ) )	return update;
								
				promoLinks = new Vector();
				try {		
					JsonObject promo = (JsonObject) resultJson.get("promotional");
					new StringBuffer().append("in Facebook : promotional ").append(promo).toString();
					DebugLog.d();
					// ad_type, ad_engine, ad_refresh, apps[{title,image_url,target_url}]
					
					JsonArray jsonApps = (JsonArray) promo.get("apps");
					for (int q = 0; q < jsonApps.items.size(); q++) {
						JsonObject app = (JsonObject) jsonApps.get(q);
				
						PromoLink link = new PromoLink();
						
						link.title = (String)app.get("title");
						link.imageUrl = (String)app.get("image_url");
						link.targetUrl = (String)app.get("target_url");
						
						new StringBuffer().append("->link ").append(link).toString();
						DebugLog.d();
						
						promoLinks.addElement(link);		
					}
				}
				catch (Exception e)
				{
		
				}
				adEngine = "WELTANO";      				
				try {		
					JsonObject promo = (JsonObject) resultJson.get("promotional");
					new StringBuffer().append("in Facebook : promotional ").append(promo).toString();
					DebugLog.d();
					String adEngine1 = (String)promo.get("ad_engine");
					
					if (adEngine1==null) adEngine1 = "";
					
					new StringBuffer().append("ad_engine ").append(adEngine1).toString();
					DebugLog.d();
						   			
				    if (adEngine1.toUpperCase().equals("NONE")) 
					 adEngine = "NONE";    
				    else adEngine =adEngine1;    
				    
				    try {
					// Here ad_type is read after the engine, so a missing promotional block also
					// leaves adType unchanged.
					adType = Integer.parseInt((String)promo.get("ad_type"));					
				    	} catch (Exception e ) {adType=0;}
					refreshInterval = defaultRefreshInterval;  
					String refI =(String)promo.get("ad_refresh");
					if (refI ==null) refI = "5";
					try
					{
						int refr = Integer.parseInt(refI);
						if (refr<5) //no refresh
						{
							refreshInterval = 60000000; 
						}
						else //refresh every xxx mins
						{
							
							refreshInterval = refr*60*1000;
						}
					}
					catch (Exception e) {
						refreshInterval = defaultRefreshInterval; 
					}
				    
				}
				catch (Exception e)
				{
					adEngine = "WELTANO";      
					refreshInterval = defaultRefreshInterval; 
				}
			} catch (JsonException e) {
				return "NETWORK_ERROR";
			} catch (Exception e) {
				return "NETWORK_ERROR";				
			}
		}

    	new StringBuffer().append("end getAccessToken()=").append(getSessionKey()).toString();
    	DebugLog.d();
    	
		new StringBuffer().append("end getBase64UDID()=").append(HttpClient2.encodeText(sessionStore.udid)).toString();
		DebugLog.d();
    	// Every path that reaches this point returns "OK".
    	return ret;
    }
    
	/**
	 * Only a true use_tls turns TLS on in Config. False, a missing value or a missing session
	 * object leaves the setting unchanged.
	 */
	private static void readUseTls(JsonObject session) {
		try {
			boolean tls=session.getBoolean("use_tls");
			System.out.println("use_tls "+tls);
			// the chat connection logs in over TLS when the service asks for it
			if (tls) Config.getInstance().put(Config.TLS_KEY, Config.TLS_ON);
		} catch (Exception e) {}
	}
	
    /**
     * The title, message and download URL are stored on every call, even when there is no update.
     * Status "1" means an optional update, "2" a required one, and anything else means no update.
     */
    private String parseUpdateStatus(JsonObject update) {
		new StringBuffer().append("in Facebook : update ").append(update).toString();
		DebugLog.d();
		
        String status = (String)update.get( "status" );
        String message = (String)update.get( "message" );
        String title = (String)update.get( "title" );
        String url=(String)update.get( "download_url" );
        
		this.updateTitle=title;
		this.downloadUrl=url;
		this.updateMessage=message;
        
        if (status.equals("1")) {
        	return "NON_MANDATORY_UPDATE";
        } else if (status.equals("2")) {
        	return "MANDATORY_UPDATE";
        }
        
        return "NO_UPDATE";
    }
    
    
    /**
     * Posts a RESET handshake and, if the post returns anything other than NETWORK_ERROR, marks
     * the session for a fresh init.
     */
    public final String resetSession()
    {
    	DebugLog.d();
    	String ret = "OK";
    	
		String json = null;
		try {
			json = createHandShakeJson("RESET","RESET");
			json =  HttpClient2.encodeText(json); 
		} catch (Exception e) {
		}    
		
		String result = HttpClient2.sendHttpPost("http://apps.northwind.example/chat-for-facebook-pro/handshake",json);
		if(result.equals("NETWORK_ERROR")) {	
			return result;
		}		
		// Storing the marker makes the next initSession take the init branch and fetch a new key.
		setSessionKey("0|0-0|0");
    	
    	return ret;
    }

    
}
