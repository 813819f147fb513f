package unnamed;

/**
 * <p>
 * PageViewTracker is an {@link AnalyticsParams} subclass that holds the
 * analytics parameters needed to report a page view.
 * <p>
 * PageView takes a path as a request parameter.
 */
public final class PageViewTracker extends AnalyticsParams {
    
  /**
   * The title of the page. 
   */
  private String title;
  
  /**
   * The path of the page.
   */
  private String path;
    
  /**
   * Constructs a PageView instance with the given path request param value.
   * You must specify a non-null, non-empty path for this request.
   *
   * @param path The path of the request. A leading "/" is added when missing.
   * @param marker Unused.
   */
  public PageViewTracker(final String path, final byte marker) {
    // The marker is ignored; this only delegates to the private constructor.
    this(path);
  }
  
  private PageViewTracker(final String path) {
    super();
    if (TextUtils.isEmpty(path)) {
      throw new IllegalArgumentException("URI must not be empty.");
    }
    this.title = null;
    // A missing leading slash is added, e.g. "home" becomes "/home", while "/home" is kept
    // unchanged.
    this.path = (path.startsWith("/") ? path : "/" + path);
  }
  
  /**
   * Builds a request based on the stored page view data
   *
   * @return An {@link AnalyticsRequest} object
   */
  final AnalyticsRequest buildRequest() {
    AnalyticsRequest request = super.buildRequest();
    request.setParam("utmp", UrlEncoder.encode(this.path));
    // The title is null after construction, and utmdt is sent only when a non-empty title is
    // present.
    if (!TextUtils.isEmpty(this.title)) {
      request.setParam("utmdt", UrlEncoder.encode(this.title));
    }
    return request;
  }
}
