// Stand-in for the maker's OkHttp helper, which no registry serves: hands the requests on to OkHttp.
package Cav.ML.Utility.OkhttpConnection;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkhttpConnections {
    static final OkHttpClient client = new OkHttpClient();

    /** HTTP GET with the timeouts in ms and the headers, or null; returns the body. */
    public static String sendGetRequest(String url, int connectTimeout, int readTimeout, int writeTimeout,
            Map<String, String> headers) throws IOException {
        return send(new Request.Builder().url(url), connectTimeout, readTimeout, writeTimeout, headers);
    }

    /** HTTP POST of a JSON body; otherwise as sendGetRequest. */
    public static String sendPostRequest(String url, String body, int connectTimeout, int readTimeout,
            int writeTimeout, Map<String, String> headers) throws IOException {
        return send(new Request.Builder().url(url).post(RequestBody.create(body, MediaType.get("application/json"))),
                connectTimeout, readTimeout, writeTimeout, headers);
    }

    static String send(Request.Builder request, int connectTimeout, int readTimeout, int writeTimeout,
            Map<String, String> headers) throws IOException {
        if (headers != null) {
            headers.forEach(request::header);
        }
        OkHttpClient timed = client.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .build();
        try (Response response = timed.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }
}
