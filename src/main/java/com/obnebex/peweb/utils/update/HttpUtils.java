/*
 * Performs a blocking HTTP GET and returns the body, or null if any step fails. The reader, the
 * stream and the connection are closed in finally whether or not the call succeeded.
 */
package com.obnebex.peweb.utils.update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Lines are appended without separators, so a body of "a\nb" comes back as "ab". Any exception
     * is logged and yields null, including a malformed URL or an error status that makes
     * getInputStream throw.
     */
    public static String get(String url) {
        HttpURLConnection con = null;
        String result = null;
        InputStream in = null;
        BufferedReader reader = null;
        try {
            URL _url = new URL(url);
            con = (HttpURLConnection) _url.openConnection();
            con.setRequestMethod("GET");
            in = con.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString();
        } catch (Exception e) {
            Log.e("UpdateChecker", "http post error");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

}
