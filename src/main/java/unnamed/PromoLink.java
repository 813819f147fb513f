/*
 * Holds one promotional entry, with its title, image and target URL.
 */
package unnamed;

public final class PromoLink {
	String title;
	String imageUrl;
	String targetUrl;
	/**
	 * for debug purposes
	 */
	public String toString() {
		return ""+ title+" "+" "+targetUrl+" "+imageUrl;
	}
}
