/*
 * Abstract base for ad sources, pairing static HTTP helpers with per-instance ad state. create
 * returns an AdFetcher for the given zone id. openConnection, readBytes and closeConnection form a
 * GET, read-body, close sequence. readBytes closes only its input stream, so callers still need
 * closeConnection afterwards. Each instance keeps the ad text, image, display width and an
 * AdHolder reference.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public abstract class AdProvider {

    private AdHolder holder;

    public static String variant = "b";
    /**
     * Taken from the canvas width when the instance is built; setWidth can replace it later.
     */
    int width = ((Canvas) AppContext.getCanvas()).getWidth();
    String text = "";
    Image image = null;

    public static AdProvider create(String zoneId) {
        return new AdFetcher(zoneId);
    }

    public static HttpConnection openConnection(String url) throws IOException {
        HttpConnection httpConn = (HttpConnection) Connector.open(url);
        httpConn.setRequestProperty("User-Agent", Encoder.getUserAgent());
        httpConn.setRequestMethod(HttpConnection.GET);
        return httpConn;
    }

    /**
     * Returns null if opening or reading the stream throws, even after part of the body was read,
     * because buffer is only assigned once reading finishes.
     */
    public static byte[] readBytes(HttpConnection httpConn) {
        byte[] buffer = null;
        ContentConnection contConn = (ContentConnection) httpConn;
        // A missing or unknown content length makes this zero or negative, which sends the read
        // into the byte-by-byte branch below.
        int length = (int) contConn.getLength();
        DataInputStream dis = null;
        try {
            dis = contConn.openDataInputStream();
            if (length > 0) {
                // Read up to the declared length as the data arrives
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int remaining = length;
                int n;
                // Stops at the declared length even if more data follows, or earlier if the stream
                // ends; e.g. a length of 2500 reads chunks of 1024, 1024 and 452.
                while (remaining > 0
                        && (n = dis.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                    baos.write(chunk, 0, n);
                    remaining -= n;
                }
                buffer = baos.toByteArray();
            } else {
                // Length unknown: read until the end of the stream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int c;
                while ((c = dis.read()) != -1) {
                    baos.write(c);
                }
                buffer = baos.toByteArray();
            }
        } catch (IOException e) {
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) {
            }
        }
        return buffer;
    }

    public static void closeConnection(HttpConnection httpConn) {
        try {
            httpConn.close();
        } catch (IOException e) {
        }
    }
    
    public final void setHolder(AdHolder adHolder) {
        holder = adHolder;
    }

    public final AdHolder getHolder(){
        return this.holder;
    }

    public final String getText() {
        return text;
    }

    public final Image getImage() {
        return image;
    }

    public final void setImage(Image image){
        this.image=image;
    }
    
    public final void setWidth(int width){
        this.width = width;
    }
}
