/*
 * Returns the first value listed for a header name, or null when the name is missing or has an
 * empty list.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

public class HttpHeaders {
    public static String getFirstValue(Map<String, List<String>> headers, String headerName) {
        return headers.get(headerName) != null && headers.get(headerName).size() > 0 ?
                headers.get(headerName).get(0) : null;
    }
}
