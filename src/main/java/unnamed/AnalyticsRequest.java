package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * A Google Analytics tracking request built from query parameters.
 */
final class AnalyticsRequest {

  /**
   * Source of the random request id.
   */
  private static final Random random = new Random(System.currentTimeMillis());

  /**
   * Parameter names.
   */
  private Vector names = new Vector();

  /**
   * Parameter values, in the order of the names.
   */
  private Vector values = new Vector();

  /**
   * Build a request with the default parameters.
   */
  public AnalyticsRequest() {
    // Capacity 15 covers the 11 default parameters plus a few more.
    names = new Vector(15);
    values = new Vector(15);
    setParam("utmwv", "1");
    setParam("utmn", String.valueOf(Math.abs(random.nextInt())));
    setParam("utmcs", System.getProperty("microedition.encoding")); // charset
    setParam("utmul", System.getProperty("microedition.locale")); // lang
    setParam("utmje", "1"); // java enabled
    // Empty defaults fix each parameter's position; buildQuery leaves them out until a value is
    // set.
    setParam("utmdt", ""); // doc title
    setParam("utmhn", "localhost"); // host name
    setParam("utmr", ""); // ref url
    setParam("utmt", ""); // event type
    setParam("utme", "");
    setParam("utmp", ""); // page
  }

  /**
   * Set request parameter. If the parameter is already declared, its value
   * is updated; otherwise it is appended.
   *
   * @param name name
   * @param value  value
   */
  public final void setParam(final String name, final String value) {
    // Updating keeps a name's first position, so query order stays the order of declaration.
    if (names.contains(name)) {
      values.setElementAt(value, names.indexOf(name));
    } else {
      names.addElement(name);
      values.addElement(value);
    }
  }

  /**
   * Get the fully-formatted HTTP request.
   *
   * @return request
   */
  public final String toUrl() {
    return "http://www.google-analytics.com/__utm.gif?" + buildQuery();
  }

  /** {@inheritDoc} */
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || !(obj instanceof AnalyticsRequest)) {
      return false;
    }
    // Equality is by URL text. Each instance gets a random utmn, so two new requests are usually
    // unequal.
    return toString().equals(obj.toString());
  }

  /** {@inheritDoc} */
  public final int hashCode() {
    return toUrl().hashCode();
  }

  /** {@inheritDoc} */
  public final String toString() {
    return toUrl();
  }

  /**
   * Build the query string, skipping empty names and values.
   *
   * @return query
   */
  private String buildQuery() {
    final StringBuffer cache = new StringBuffer();

    final int size = names.size();
    for (int i = 0; i < size; ++i) {
      final String name = (String) names.elementAt(i);
      final String value = (String) values.elementAt(i);
      // Names and values are appended as given, with no encoding.
      if (!TextUtils.isEmpty(name) && !
          TextUtils.isEmpty(value)) {

        cache.append(name);
        cache.append("=");
        cache.append(value);
        cache.append("&");
      }
    }

    String query = cache.toString();

    // Drops the trailing separator. For example, "utmwv=1&utmhn=localhost&" becomes
    // "utmwv=1&utmhn=localhost", and all-empty parameters give "".
    if (query.endsWith("&")) {
      query = query.substring(0, query.length() - 1);
    }

    return query;
  }
}
