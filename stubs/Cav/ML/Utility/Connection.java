// Stand-in for the maker's plain HTTP helper, which no registry serves.
package Cav.ML.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Connection {

    /** HTTP GET; returns the body. */
    public static String sendhttpGetrequest(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
