/*
 * One promoted app from the handshake reply; toString joins the three fields with spaces.
 */
package unnamed;

public final class PromoItem {

    public String title;

    public String	imageUrl;
    public String	targetUrl;

    public final String toString() {
        return new StringBuffer().append(this.title).append(" ").append(" ").append(this.targetUrl).append(" ").append(this.imageUrl).toString();
    }

}
