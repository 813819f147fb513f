/*
 * Carries handshake traffic. Request text is Base64-encoded with one character swap and posted
 * over HTTP as a single multipart form field, and the reply body is returned as a string.
 * decodeResponse undoes encodeRequest's transform. postMultipart reports any non-200 status or
 * exception as the string NETWORK_ERROR instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class ServerClient {

    private static final char[] HEBREW_LETTERS = {'א', 'ב', 'ג', 'ד', 'ה', 'ו', 'ז', 'ח', 'ט', 'י', 'ך', 'כ', 'ל', 'ם', 'מ', 'ן', 'נ', 'ס', 'ע', 'ף', 'פ', 'ץ', 'צ', 'ק', 'ר', 'ש', 'ת'};

    // Base64 encodes and swaps the characters at positions 1 and 6
    public static String encodeRequest(String data) {
        // The swap needs a Base64 string of at least seven characters, which any input of four or
        // more bytes yields; shorter output makes substring throw. Example: ABCDEFGH becomes
        // AGCDEFBH.
        String ret = new String(Base64.encode(Device.toBytes(data)));
        String tmp0 = ret.substring(0, 1);
        String tmp1 = ret.substring(1, 2);
        String tmp6 = ret.substring(6, 7);
        StringBuffer b = new StringBuffer(tmp0);
        b.append(tmp6);
        b.append(ret.substring(2, 6));
        b.append(tmp1);
        b.append(ret.substring(7));
        return b.toString();
    }


    public static String decodeResponse(String r) {
        // Exchanging positions 1 and 6 a second time restores the original order. The result is
        // then Base64-decoded and turned into a String with the platform default encoding.
        String tmp0 = r.substring(0, 1);
        String tmp1 = r.substring(1, 2);
        String tmp6 = r.substring(6, 7);
        StringBuffer b = new StringBuffer(tmp0);
        b.append(tmp6);
        b.append(r.substring(2, 6));
        b.append(tmp1);
        b.append(r.substring(7));
        String ret = new String(Base64.decode(b.toString()));
        new StringBuffer("ret ").append(ret).toString();
        return ret;
    }

    

    public static String postMultipart(String url, String request) {
        new StringBuffer("sendHttpPost start ").append(url).append(" ").append(request).toString();
        StringBuffer fulldata = new StringBuffer();
        int response = 0;
        HttpConnection c = null;
        InputStream is = null;
        OutputStream os = null;
        try {

            String b64 = request;

            // build the multipart/form-data body
            String boundary = "-----------------------------4664151417711";
            String head = "";
            String r = "r";
            // Each delimiter line in the body must be two dashes followed by the boundary value
            // from the Content-Type header, and the closing line adds two more dashes.
            head = head + "\r\n" + boundary + "\r\n";
            head = head + "Content-Disposition: form-data; name=\"" + r + "\"\r\n";
            head = head + "\r\n";

            String tail = "";
            tail = tail + "\r\n" + boundary + "--\r\n";

            // The length counts characters, which equals the bytes sent only while head, request
            // and tail are ASCII, as Base64 text is.
            int contentLength = head.length() + b64.length() + tail.length();
            new StringBuffer("sendHttpPost ").append(url).toString();
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.POST);

            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "---------------------------4664151417711");
            c.setRequestProperty("Content-Length", String.valueOf(contentLength));

//          Writing the POST data
            os = c.openOutputStream();
            os.write(head.getBytes());
            os.write(b64.getBytes());
            os.write(tail.getBytes());
            os.flush();

            // get the response from the server
            response = c.getResponseCode();

            if (response == HttpConnection.HTTP_OK) {
                new StringBuffer("sendHttpPost response > ").append(response).toString();
                new StringBuffer(">>http response :").append(response).toString();
                is = c.openDataInputStream();
                int ch;
                // Each byte is appended as one char, so the reply is read as single-byte text.
                while ((ch = is.read()) != -1) {
                    fulldata.append((char) ch);
                }
            } else {
                new StringBuffer("sendHttpPost #Error> ").append(response).toString();
                new StringBuffer(">>Problem with your connection #Error :").append(response).toString();
                fulldata = new StringBuffer();
                fulldata.append("NETWORK_ERROR");
            }
        } catch (Exception e) {
            fulldata = new StringBuffer();
            fulldata.append("NETWORK_ERROR");

        } finally {
            // Streams are closed before the connection, and close errors are ignored so the result
            // is still returned.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException m) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException m) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (IOException m) {
                }
            }
        } // finally
        new StringBuffer("sendHttpPost END ").append(fulldata).toString();
        return fulldata.toString();

    }

}
