/*
 * Sends a form-encoded POST of a user name and password to a login URL and picks the login cookie
 * out of the response's Set-Cookie headers. The public overloads fill in defaults and call the
 * package-private one. That method builds the body with getPostData, sends it through
 * getLoginCookies and scans the returned values. Finding no cookie yields null, which
 * BouncerLoginModule treats as a failed login.
 */
package syrenia.byauth.jaas;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

/**
 *
 * java.net.HttpURLConnection used for authentication
 */
public class HttpClientBouncerAuth {

    private static final Logger logger = Logger.getLogger(HttpClientBouncerAuth.class);

    private static final String URL_PARAM = "url";
    private static final String URL_PARAM_VALUE = "http://backyard.example";
    private static final String USERNAME_PARAM = "user_id";
    private static final String PASSWORD_PARAM = "pass_word";
    private static final String ACTION_PARAM = "action";
    private static final String ACTION_PARAM_VALUE = "login";
    private static final String COOKIE_NAME = "YBY";
    private static final String COOKIE_HEADER_NAME = "Set-Cookie";

    private static final String POST_DATA_COMMON = ACTION_PARAM + "=" + ACTION_PARAM_VALUE
            + "&" + URL_PARAM + "=" + URL_PARAM_VALUE + "&";

    /**
     * Method to authenticate and return cookie
     * 
     * @return null if authentication failed, a valid cookie otherwise
     */
    public String authenticate(String backyardUrl, String userName, char[] password) throws IOException { 
        // Defaults to following redirects with host name verification left in place.
        return authenticate(backyardUrl, userName, password, true, false);
    }

    public String authenticate(String backyardUrl, String userName, char[] password, boolean redirect) throws IOException { 
        return authenticate(backyardUrl, userName, password, redirect, false);
    }

    /**
     * Returns only the name=value part of the first Set-Cookie value starting with YBY=, so
     * "YBY=abc; path=/; secure" gives "YBY=abc" with the cookie name kept. Values for other
     * cookies are ignored.
     */
    String authenticate(String backyardUrl, String userName, char[] password, boolean redirect, boolean nocertCheck) throws IOException { 
  
        logger.debug("authenticating user: " + userName);

        List<String> cookieValues = getLoginCookies(backyardUrl, getPostData(userName, password), redirect, nocertCheck);
        logger.debug("received cookie values: " + (cookieValues != null ? cookieValues.size() : 0));

        if (cookieValues != null) {
            for (String value : cookieValues) {
                if (value != null && value.startsWith(COOKIE_NAME + "=")) {
                    String values[] = value.split(";\\s*");
                    return values[0];
                }
            }
        }

        return null;
    }

    private List<String> getLoginCookies(String backyardUrl, String postData, boolean redirect, boolean nocertCheck) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(backyardUrl).openConnection();

        // With redirects off, the headers read below belong to the first response, so a cookie set
        // on a 3xx reply is seen. With them on, only the final response's headers are.
        con.setInstanceFollowRedirects(redirect);

        con.setDoInput(true);
        con.setDoOutput(true);

        //nocertcheck is only for testing purposes and should not be used in production
        if (nocertCheck) {
            logger.error("BYPASSING SSL CERT CHECK, NOT TO BE USED IN PRODUCTION");
            System.err.println("******************************************************");
            System.err.println("BYPASSING SSL CERT CHECK, NOT TO BE USED IN PRODUCTION");
            System.err.println("******************************************************");
            ((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {

                public boolean verify(String string, SSLSession sslSession) {
                    return true;
                }
            });
        }
        //use post
         
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"); 
            
        BufferedOutputStream os = new BufferedOutputStream(con.getOutputStream());
        os.write(postData.getBytes());
        os.flush();
        os.close();

        // Reading the header fields completes the request and waits for the response. The
        // Set-Cookie lookup gives null when the response set no cookies.
        Map<String, List<String>> headers = con.getHeaderFields();
        logger.debug("received header: " + headers.keySet());

        return con.getHeaderFields().get(COOKIE_HEADER_NAME);
    }

    private String getPostData(String userName, char[] password) throws UnsupportedEncodingException {
        StringBuilder postData = new StringBuilder(300);
        postData.append(USERNAME_PARAM);
        postData.append("=");
        postData.append(URLEncoder.encode(userName, "UTF-8"));
        postData.append("&");
        postData.append(PASSWORD_PARAM);
        postData.append("=");
        postData.append(URLEncoder.encode(new String(password), "UTF-8"));
        postData.append("&");
        postData.append(POST_DATA_COMMON);

        return postData.toString();
    }
}
