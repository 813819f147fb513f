/*
 * Turns one event into an analytics page-view request: the tracker is filled with fixed visit
 * values, the screen size when the canvas exists, and an id taken from the session, and the event
 * is added as request parameters.
 */
package unnamed;

/**
 * One report for the analytics service: a page view of the screen with the event
 * severity/key and the numeric value when there is one.
 */
final class ErrorReport {
    /**
     * Seconds since the epoch, fixed when the class loads, so all reports of one run share the
     * same first and previous visit.
     */
    private static final long firstVisit = System.currentTimeMillis() / 1000;
    private final String page;
    private final String severity;
    private final String key;
    private final Integer code;

    ErrorReport(String page, String severity, String key, Integer code) {
        this.page = page;
        this.severity = severity;
        this.key = key;
        this.code = code;
    }

    AnalyticsRequest buildRequest() {
        PageViewTracker tracker = new PageViewTracker(page, (byte) 0);
        tracker.accountId = "MO-00000000-1";
        tracker.domainHash = 1;
        // Masking the sign bit keeps the id non-negative.
        tracker.randomId = ErrorReporter.sessionId.hashCode() & 0x7FFFFFFF;
        tracker.firstVisit = firstVisit;
        tracker.previousVisit = firstVisit;
        tracker.currentVisit = System.currentTimeMillis() / 1000;
        tracker.sessionCount = 1;
        if (Display.getInstance() != null) {
            tracker.screenWidth = Display.getInstance().getWidth();
            tracker.screenHeight = Display.getInstance().getHeight();
        }
        AnalyticsRequest request = tracker.buildRequest();
        request.setParam("utmt", "event");
        // E.g. severity "error", key "net" and code 7 give 5(error*net)(7); with no key and no
        // code it is 5(error).
        String event = "5(" + severity + (key != null ? "*" + key : "") + ")";
        if (code != null) event += "(" + code + ")";
        request.setParam("utme", UrlEncoder.encode(event));
        return request;
    }
}
