package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class that abstracts away HTTP/1.1, taking and parsing header information for further use.
 * 
 * 
 */
public final class HttpClient {
    
    /**
     * The current state of this client.
     */
    private int state;
    
    /**
     * A sub-state, used internally.
     */
    private int substate;
    
    /**
     * The content length of the commands received.
     */
    private int contentLength;
    
    /**
     * The body of this client.
     */
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    
    /**
     * The number of pending requests. 
     */
    public int activeRequests = 0;
    
    /**
     * The response headers from the server.
     */
    public Hashtable responseHeaders;
    
    /**
     * The requesting headers, to be issued to the server.
     */
    public Hashtable requestHeaders;
    
    /**
     * The cookies used for the current connection.
     */
    private Hashtable cookies;
    
    /**
     * The buffer used for the name of the header name.
     */
    private StringBuffer headerName;

    /**
     * A buffer used for the content of the header value.
     */
    private StringBuffer headerValue;
    
    /**
     * Default constructor.
     */
    public HttpClient() {
        this.responseHeaders = new Hashtable();
        this.requestHeaders = new Hashtable();
        this.cookies = new Hashtable();
        this.headerName = new StringBuffer();
        this.headerValue = new StringBuffer();
    }
    
    /**
     * Writes an HTTP/1.1 request on the given output stream.
     * @param out The stream to be written over.
     * @param domain The domain to send the request to.
     * @param path The path of this request.
     * @param data The body of the request.
     * @param offset The offset of the data to send.
     * @param len The length of the data to send.
     * @throws IOException Thrown when there is a problem writing to the stream.
     */
    public final void writeRequest(final OutputStream out, final String domain,
             final String path, final byte[] data, final int offset, final int len)
    throws IOException {
        // Every request is a POST. Header order follows Hashtable enumeration, not the order the
        // headers were added.
        out.write(new StringBuffer().append("POST ").append(path)
                .append(" HTTP/1.1\r\n").toString().getBytes());
        final Enumeration keys = this.requestHeaders.keys();
        while (keys.hasMoreElements()) {
            final String name = (String) keys.nextElement();
            final String value = (String) this.requestHeaders.get(name);
            out.write(new StringBuffer().append(name).append(": ").append(value)
                    .append("\r\n").toString().getBytes());
        }
        // All cookies stored from earlier responses go on one line, joined by "; ", e.g. "Cookie:
        // a=1; b=2".
        if (this.cookies.size() > 0) {
            out.write("Cookie: ".getBytes());
            final Enumeration e = this.cookies.keys();
            String prefix = "";
            while (e.hasMoreElements()) {
                final String key = (String) e.nextElement();
                final String value = (String) this.cookies.get(key);
                out.write(new StringBuffer().append(prefix).append(key).append("=")
                        .append(value).toString().getBytes());
                prefix = "; ";
            }
            out.write("\r\n".getBytes());
        }
        // Default headers are added only when no entry with exactly this lower-case key exists.
        if (!this.requestHeaders.containsKey("host")) {
            out.write(new StringBuffer().append("Host: ").append(domain).append("\r\n").toString().getBytes());
        }
        if (!this.requestHeaders.containsKey("content-type")) {
            out.write("Content-Type: text/xml; charset=utf-8\r\n".getBytes());
        }
        if (!this.requestHeaders.containsKey("content-length")) {
            out.write(new StringBuffer().append("Content-Length: ")
                    .append(len).append("\r\n\r\n").toString().getBytes());
        } else {
            // Both branches end the header block with a blank line before the body.
            out.write("\r\n".getBytes());
        }
        out.write(data, offset, len);
        out.flush();
        // activeRequests counts requests written but not yet answered. readResponse decrements it
        // only after a complete response.
        synchronized (this) {
            this.activeRequests++;
        }
    }

    /**
     * Reads the response from the server, parsing headers and content length,
     * sending the body back to the caller.
     * 
     * @param in The stream to read the response from.
     * @return the body of the server's response, or null if the stream ended first
     * @throws IOException
     */
    public final byte[] readResponse(final InputStream in) throws IOException {
        // All parse state is reset so one client can read successive responses.
        this.state = 0;
        this.substate = 0;
        this.headerName.setLength(0);
        this.headerValue.setLength(0);
        this.body.reset();
        this.contentLength = -1;
        this.responseHeaders.clear();
        // States: 0 is the status line, 1 the headers, 2 the body, 4 done. Substates: 0 name, 1
        // after the colon, 2 value, 3 waiting for LF.
        while (this.state != 4) {
            final int x = in.read();
            // If the stream ends before the response is complete, null is returned and
            // activeRequests is left unchanged.
            if (x == -1) {
                return null;
            }
            final byte b = (byte) x;
            switch (this.state) {
                // Status line
                case 0:
                    switch (this.substate) {
                        case 0://name
                            // The whole status line collects in headerName until CR and is then
                            // discarded, so the status code is never checked.
                            if (b == '\r') {
                                this.substate = 3;
                            } else {
                                this.headerName.append((char) b);
                            }
                            break;
                        case 1://value (unnecessary)
                        case 2://Done reading, check for end
                            break;
                        case 3://Confirming end
                            // A CR followed by anything other than LF is ignored, and the parser
                            // keeps waiting for LF.
                            if (b == '\n') {
                                //Finished status line, continue to headers
                                this.state = 1;
                                this.substate = 0;
                                this.headerName.setLength(0);
                            }
                            break;
                    }
                    break;

                // Headers
                case 1:
                    switch (this.substate) {
                        case 0://name
                            if (b == ':') {
                                this.substate = 1;
                            } else if (b == '\r') {
                                this.substate = 3;
                            } else {
                                this.headerName.append((char) b);
                            }
                            break;
                        case 1://ignore single space after :
                            // One space after the colon is skipped, and the value starts after
                            // it, or at once without it: "Content-Length: 12" and
                            // "Content-Length:12" give "12". A CR here ends an empty value.
                            if (b == ' ') {
                                this.substate = 2;
                            } else if (b == '\r') {
                                this.substate = 3;
                            } else {
                                this.headerValue.append((char) b);
                                this.substate = 2;
                            }
                            break;
                        case 2://value
                            if (b == '\r') {
                                this.substate = 3;
                            } else {
                                // Each byte becomes one char, so non-ASCII header values are not
                                // decoded as UTF-8.
                                this.headerValue.append((char) b);
                            }
                            break;
                        case 3://Confirming end
                            if (b == '\n') {
                                // An empty line ends the headers. The response must then carry a
                                // numeric Content-Length; a missing header or a non-number throws
                                // here.
                                if (this.headerName.length() == 0) {
                                    //Finished headers, continue to body
                                    this.contentLength =
                                            Integer.parseInt(((String[])
                                            this.responseHeaders.get("content-length"))[0]);
                                    
                                    final String[] cookies =
                                            (String[])
                                            this.responseHeaders.get("set-cookie");
                                    if (cookies != null) {
                                        for (int i = 0; i<cookies.length; i++) {
                                            // Only the name=value part before the first ';' is
                                            // kept, so attributes such as Path are dropped. A
                                            // later cookie with the same name replaces the earlier
                                            // one.
                                            final String cookie = (String) Device.split(cookies[i], ';').elementAt(0);
                                            final int index = cookie.indexOf("=");
                                            String key = cookie.substring(0, index);
                                            String value = cookie.substring(index + 1);
                                            this.cookies.put(key, value);
                                        }
                                    }
                                    
                                    // A zero length finishes at once with an empty body.
                                    if (this.contentLength > 0) {
                                        this.state = 2;
                                    } else {
                                        this.state = 4;
                                    }
                                } else {
                                    //Finished a header.  Commit it.
                                    final String name = this.headerName.toString().toLowerCase();
                                    if (this.responseHeaders.containsKey(name)) {
                                        final String[] header = (String[]) this.responseHeaders.get(name);
                                        final String[] newHeader = new String[header.length + 1];
                                        System.arraycopy(header, 0, newHeader, 0, header.length);
                                        newHeader[header.length] = this.headerValue.toString();
                                        this.responseHeaders.put(name, newHeader);
                                    } else {
                                        final String[] values = {
                                            this.headerValue.toString()
                                        };
                                        this.responseHeaders.put(name, values);
                                    }
                                    this.substate = 0;
                                }
                                this.headerName.setLength(0);
                                this.headerValue.setLength(0);
                            }
                            break;
                    }
                    break;

                // Body
                case 2:
                    // The body stops at exactly contentLength bytes. Any later bytes stay in the
                    // stream for the next response.
                    if (this.body.size() < this.contentLength) {
                        this.body.write(b);
                    }
                    if (this.body.size() == this.contentLength) {
                        this.state = 4;
                    }
                    break;

            }
        }
        // The count drops only after a full response has been read.
        synchronized (this) {
            this.activeRequests--;
        }
        return this.body.toByteArray();
    }
}
