/*
 * Holds one visit's counters and screen details and turns them into an AnalyticsRequest through
 * buildRequest. Same-package code or subclasses fill the package-private fields first. The three
 * screen fields start at -1, which buildRequest reads as unknown, and it then leaves their
 * parameters out.
 */
package unnamed;

public abstract class AnalyticsParams
{
    String accountId;
    int domainHash;
    int randomId;
    long firstVisit;
    long previousVisit;
    long currentVisit;
    int sessionCount;
    int screenHeight = -1;
    int screenWidth = -1;
    int colorDepth = -1;

    AnalyticsRequest buildRequest()
    {
        AnalyticsRequest request = new AnalyticsRequest();
        request.setParam("utmac", accountId);

        // Joins domainHash, randomId, the three visit times and sessionCount with dots after the
        // __utma prefix and closes with a semicolon; for fields holding 1 through 6 the tail reads
        // 1.2.3.4.5.6; as shown.
        String utmcc = new StringBuffer().append("__utma%3D").append(domainHash).append(".")
        .append(randomId).append(".").append(firstVisit).append(".").append(previousVisit)
        .append(".").append(currentVisit).append(".").append(sessionCount).append(";").toString();

        request.setParam("utmcc", utmcc);

        // Both dimensions must be known; if either is still -1 the whole utmsr value is dropped.
        if (screenWidth != -1 && screenHeight != -1)
        {
            request.setParam("utmsr",
                    new StringBuffer().append(screenWidth).append("x").append(screenHeight).toString());
        }

        if (colorDepth != -1)
        {
            int depth;
            StringBuffer depthString = new StringBuffer();

            // Maps a count of colors to bits per pixel, e.g. 65536 colors give 16 and the string
            // 16-bit; any count not listed, such as 32768, falls to 32.
            switch (colorDepth)
            {
                case 256:
                    depth = 8;
                    break;
                case 2:
                    depth = 1;
                    break;
                case 4:
                    depth = 2;
                    break;
                case 16:
                    depth = 4;
                    break;
                case 65536:
                    depth = 16;
                    break;
                case 16777216:
                    depth = 24;
                    break;
                default:
                    depth = 32;
                    break;
            }

            depthString.append(depth);
            depthString.append("-bit");

            request.setParam("utmsc", depthString.toString());
        }

        return request;
    }
}
