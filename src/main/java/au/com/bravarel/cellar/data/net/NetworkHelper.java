/*
 * Sends each remote call as an HTTP POST to one endpoint, with a JSON body holding the method name
 * and its params, the configured environment being added to params. getStream builds, signs and
 * executes the request; getJSON, getJSONStream and getString add parsing or reading on top of the
 * stream it returns. A non-200 reply's body is parsed into a RemoteCellarException, and I/O or
 * parse problems become the same unchecked exception with code 500. One HttpClient is created per
 * helper and used by every call until close.
 */
package au.com.bravarel.cellar.data.net;

import android.annotation.TargetApi;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.JSONArrayStream;
import au.com.bravarel.cellar.util.MD5;
import au.com.bravarel.cellar.util.StreamHelper;

import org.json.simple.JSONObject;

import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class NetworkHelper {
    /**
     * Unchecked, so callers catch it by type where they choose; code carries the server's error
     * number, or 500 when none is known.
     */
    public static class RemoteCellarException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;

        public RemoteCellarException() {
            super();
            code = 500;
        }

        public RemoteCellarException(int code, String message) {
            // For code 404 and message "Not found" the text becomes "Error code: 404" and "Not
            // found" on two lines.
            super(String.format("Error code: %d\n%s", code, message), null);
            this.code = code;
        }

        public RemoteCellarException(int code, String message, Throwable cause) {
            super(String.format("Error code: %d\n%s", code, message), cause);
            this.code = code;
        }
    }

    public static final String KEY_DATA = "data";

    public static final String KEY_LIST = "list";

    protected static final String ENVIRONMENT = "env";

    private static final boolean LOG_JSON_RESPONSE = false;

    protected static final String METHOD = "method";

    protected static final String PARAMS = "params";

    /**
     * The secret is never sent: the server is given the key and a whole-second timestamp, plus an
     * MD5 of secret, payload and timestamp joined in that order. With now at 12,345 ms the
     * timestamp is "12". payload must be the exact request body, or the digest will not match.
     */
    public static void authenticateCellar(HttpRequest request, String key, String secret, String payload) {
        long now = System.currentTimeMillis();
        String timestamp = Long.toString(now / 1000);
        request.addHeader(new BasicHeader("Cellar-Access-Key", key));
        request.addHeader(new BasicHeader("Cellar-Timestamp", timestamp));
        String verification = MD5.digest(secret + payload + timestamp);
        request.addHeader(new BasicHeader("Cellar-Verification", verification));
    }

    public static void authenticateUser(HttpRequest request, String user, String pass) {
        request.addHeader(new BasicHeader("Cellar-username", user));
        request.addHeader(new BasicHeader("Cellar-password", pass));
    }

    private final String cellarKey;
    /**
     * Null until setUser is called; only then are user headers added.
     */
    private String cellarPassword;
    private final String cellarSecret;
    private String cellarUsername;
    private final HttpClient httpClient;
    public final URI apiEndpoint;

    private final String apiEnvironment;

    public NetworkHelper(URI apiEndpoint, String apiEnvironment) {
        this(apiEndpoint, apiEnvironment, null, null);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public NetworkHelper(URI apiEndpoint, String apiEnvironment, String key, String secret) {
        this.apiEndpoint = apiEndpoint;
        this.apiEnvironment = apiEnvironment;
        cellarKey = key;
        cellarSecret = secret;
        // One client with the user agent "Cellar" is reused for every request until close.
        httpClient = AndroidHttpClient.newInstance("Cellar");
    }

    // Always throws a RemoteCellarException built from the server's error body.
    private void handleError(InputStream errorStream) {
        String content = null;
        try {
            content = StreamHelper.toString(errorStream);
            Object obj = Cellar.parse(content);
            if (obj instanceof Map) {
                Map<?, ?> map = (Map<?, ?>)obj;
                Object errorObject = map.get("error");
                // A missing or non-numeric error field falls back to 500.
                int errorCode = errorObject instanceof Number ? ((Number)errorObject).intValue() : 500;
                Object messageObject = map.get("message");
                String message = messageObject == null ? "No message" : messageObject.toString();
                throw new RemoteCellarException(errorCode, message);
            } else {
                throw new RemoteCellarException(500, "Could not parse error");
            }
        } catch (Exception e) {
            // Its own exception is rethrown unchanged so the server's code is not wrapped into a
            // generic 500.
            if (e instanceof RemoteCellarException) {
                throw (RemoteCellarException)e;
            }
            // content is still null here if reading the body failed.
            throw new RemoteCellarException(500, String.format("Could not parse error, full message: '%s'", content), e);
        } finally {
            try { errorStream.close(); } catch (IOException e) { }
        }
    }

    public void authenticate(HttpRequest request, String content) {
        // Key and secret must both be set; otherwise no signature headers are added.
        if (cellarKey != null && cellarSecret != null) {
            authenticateCellar(request, cellarKey, cellarSecret, content);
        }
        if (cellarUsername != null && cellarPassword != null) {
            authenticateUser(request, cellarUsername, cellarPassword);
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public void close() {
        if (httpClient instanceof AndroidHttpClient) {
            ((AndroidHttpClient)httpClient).close();
        }
    }

    @SuppressWarnings("unchecked")
    public JSONObject getJSON(String method, Map<String, Object> params, Collection<Header> headers) {
        JSONObject responseObject = null;
        InputStream is = null;
        try {
            is = getStream(method, params, headers);
            Object result = Cellar.parse(new InputStreamReader(is));
            // Normalises every reply to a JSONObject: a reply [1,2] becomes {"list":[1,2]}, and a
            // bare value such as "ok" becomes {"data":"ok"}.
            if (result instanceof JSONObject) {
                responseObject = (JSONObject)result;
            } else if (result instanceof Map) {
                responseObject = new JSONObject((Map<Object, Object>)result);
            } else {
                responseObject = new JSONObject();
                if (result instanceof List) {
                    responseObject.put(KEY_LIST, result);
                } else {
                    responseObject.put(KEY_DATA, result);
                }
            }
        } catch (IOException e) {
            throw new RemoteCellarException(500, "Problem reading remote stream", e);
        } catch (ParseException e) {
            throw new RemoteCellarException(500, "Problem parsing remote stream", e);
        } catch (ClassCastException e) {
            throw new RemoteCellarException(500, "Problem parsing remote stream", e);
        } finally {
            if (is != null) try { is.close(); } catch (IOException e) { }
        }
        return responseObject;
    }

    public JSONArrayStream getJSONStream(String method, Map<String, Object> params, Collection<Header> headers) {
        InputStream stream = getStream(method, params, headers);
        // The returned stream owns the response body, and the caller must close it.
        return stream == null ? null : new JSONArrayStream(stream);
    }

    public InputStream getStream(String method, Map<String, Object> params, Collection<Header> headers) {
        // A non-null params map belongs to the caller and gains the env key in place.
        if (params == null) {
            params = new JSONObject();
        }
        if (apiEnvironment != null) {
            params.put(ENVIRONMENT, apiEnvironment);
        }
        JSONObject object = new JSONObject();
        object.put(METHOD, method);
        object.put(PARAMS, params);
        // This one string is both the request body and the signing payload, so both must use the
        // same serialisation.
        String content = object.toJSONString();
        HttpPost request = new HttpPost();
        request.setURI(apiEndpoint);
        try {
            request.setEntity(new StringEntity(content, "text/plain", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            CL.log(7, "Unsupported encoding", e);
        }
        // Signing runs only after the body is fixed, because the digest covers it.
        authenticate(request, content);
        // Caller headers are added after the authentication headers.
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        try {
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The open body stream is handed to the caller, who must close it.
                return response.getEntity().getContent();
            }
            // handleError always throws, so a non-200 status never returns from this method.
            handleError(response.getEntity().getContent());
        } catch (ClientProtocolException e) {
            throw new RemoteCellarException(500, "Problem reading remote stream", e);
        } catch (IOException e) {
            throw new RemoteCellarException(500, "Problem reading remote stream", e);
        }
        return null;
    }

    public String getString(String method, Map<String, Object> params, Collection<Header> headers) {
        String toReturn = null;
        InputStream stream = null;
        try {
            stream = getStream(method, params, headers);
            if (stream != null) {
                // Reads the whole body into memory before the stream is closed.
                toReturn = StreamHelper.toString(stream);
            }
        } catch (IOException e) {
            throw new RemoteCellarException(500, "Problem reading remote stream", e);
        } finally {
            if (stream != null) try { stream.close(); } catch (IOException e) { }
        }
        return toReturn;
    }

    /**
     * Passing null for either value stops user headers from being sent.
     */
    public void setUser(String username, String password) {
        cellarUsername = username;
        cellarPassword = password;
    }
}
