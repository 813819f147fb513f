/*
 * Wraps text for transport and sends it by HTTP POST. encodeText Base64-encodes the converted text
 * and swaps the characters at positions 1 and 6. decodeText swaps them back and decodes, since the
 * swap is its own inverse. sendHttpPost sends the message as a single multipart form field and
 * returns the response body, or the string NETWORK_ERROR on any failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient2 {
	
	private static char[] he = { 
		(char) 1488, (char) 1489, (char) 1490, (char) 1491, (char) 1492, (char) 1493, (char) 1494, (char) 1495,(char) 1496, (char) 1497,
		(char) 1498, (char) 1499, (char) 1500, (char) 1501,	(char) 1502, (char) 1503, (char) 1504, (char) 1505, (char) 1506, (char) 1507,
		(char) 1508, (char) 1509, (char) 1510, (char) 1511, (char) 1512, (char) 1513, (char) 1514 };
	
	/**
	 * The encoded string must have at least seven characters, or substring(6, 7) throws
	 * StringIndexOutOfBoundsException. Example: ABCDEFGH becomes AGCDEFBH.
	 */
	public static String encodeText(String text) {
		String t = new String( Base64.encode(Device.convert(text)));
		
		// swap the characters at positions 1 and 6
		String p1 = t.substring(0, 1);
		String p2 = t.substring(1, 2);
		String p3 = t.substring(6, 7); 
		String p4 = t.substring(2, 6);
		String p5 = t.substring(7); 
		StringBuffer p6 = new StringBuffer(p1);
		p6.append(p3);
		p6.append(p4);
		p6.append(p2);
		p6.append(p5);
		return p6.toString();
	}
	
	/**
	 * Does the same swap before conversion, in the opposite order to encodeText.
	 */
	public static String decodeText(String string) {
		
		// swap the characters at positions 1 and 6
		String p1 = string.substring(0, 1);
		String p2 = string.substring(1, 2);
		String p3 = string.substring(6, 7); 
		String p4 = string.substring(2, 6);
		String p5 = string.substring(7); 
		StringBuffer p6 = new StringBuffer(p1);
		p6.append(p3);
		p6.append(p4);
		p6.append(p2);
		p6.append(p5);
		
		// Applying the swap again restores the text that encodeText produced, for example AGCDEFBH
		// back to ABCDEFGH.
		String buffer = p6.toString();
		String ret = new String( Base64.decode(buffer));
		new StringBuffer().append("ret ").append(ret).toString();
		DebugLog.reset();
		return ret;
	}
	
	/**
	 * The body is returned as one char per byte read, so multi-byte characters are not decoded. A
	 * non-200 status or any exception returns NETWORK_ERROR instead, and anything already read is
	 * discarded.
	 */
	public static String sendHttpPost(
            String urlpath,
            String xmlMessage) {
		new StringBuffer().append("sendHttpPost start ").append(urlpath).append(" ").append(xmlMessage).toString();
        DebugLog.reset();
		StringBuffer sb = new StringBuffer();
        
        HttpConnection con = null;
        InputStream is = null;
        OutputStream os = null;
        
        try {
            String BOUNDARY = "---------------------------4664151417711";
            String newBR="\r\n";
            String ss =    "";    
            String sss ="\r\n-----------------------------4664151417711\r\n";
            ss += sss;
            // The body has a single part, a form field named r whose value is the raw message,
            // framed by delimiter lines built from the boundary digits.
            sss = "Content-Disposition: form-data; name=\""+ "r" + "\"" + newBR;
            ss += sss;
            ss += newBR;
            String dash = "\r\n-----------------------------4664151417711--\r\n";
            
            String bodyHeader = ss;
            String bodyFooter = dash;
            // This counts characters, while getBytes writes bytes in the default encoding, so the
            // header matches the body only when each character encodes to one byte.
            int contentLength = bodyHeader.length() + xmlMessage.length() + bodyFooter.length();
            
            new StringBuffer().append("sendHttpPost ").append(urlpath).toString();
            DebugLog.reset();
            
            con = (HttpConnection) Connector.open(urlpath);
            con.setRequestMethod(HttpConnection.POST);
            
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);
            con.setRequestProperty("Content-Length", String.valueOf(contentLength));
            
            os = con.openOutputStream();
            
            os.write(bodyHeader.getBytes());
            os.write(xmlMessage.getBytes());
            os.write(bodyFooter.getBytes());
            
            os.flush();
            
            int responseCode = con.getResponseCode();
            // Only status 200 counts as success; every other code, redirects included, gives
            // NETWORK_ERROR.
            if (responseCode == HttpConnection.HTTP_OK) {
            	new StringBuffer().append("sendHttpPost response > ").append(responseCode).toString();
                DebugLog.reset();
                new StringBuffer().append(">>http response :").append(responseCode).toString();
                DebugLog.reset();
                is = con.openDataInputStream();
                
                int ch;
                while ((ch = is.read()) != -1) {
                    sb.append((char) ch);
                }
                
            } else {
            	new StringBuffer().append("sendHttpPost #Error> ").append(responseCode).toString();
                DebugLog.reset();
	            new StringBuffer().append(">>Problem with your connection #Error :").append(responseCode).toString();
	            DebugLog.reset();
	            sb = new StringBuffer();
	            sb.append("NETWORK_ERROR");
            }
        } catch (Exception ex) {
            // Replaces any partial body rather than appending to it, so callers see only the
            // sentinel.
            sb = new StringBuffer();
            sb.append("NETWORK_ERROR");
        } finally {
            // Each close has its own try, so one failing close does not stop the others from
            // running.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final IOException ex) {}
            try {
                if (os != null) {
                    os.close();
                }
            } catch (final IOException ex) {}
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final IOException ex) {}
        }
        
        new StringBuffer().append("sendHttpPost END ").append(sb.toString()).toString();
        DebugLog.reset();
        return sb.toString();
    }

}
