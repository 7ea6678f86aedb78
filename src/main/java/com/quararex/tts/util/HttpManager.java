/*
 * Sends a form POST and returns the response body as a string, or null on any failure. The static
 * post method builds a fresh client for each call and shuts it down afterwards, and it does not
 * use the instance fields.
 */
package com.quararex.tts.util;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class HttpManager {
    String tag;
    HttpHelper helper;

    public HttpManager() {
        tag = "HttpManager===";
        helper = null;
        helper = new HttpHelper();
    }

    /**
     * The pairs are URL-encoded as UTF-8, and connect and read each time out after 5000 ms. An
     * IOException is swallowed, so the caller just sees null.
     */
    public static String post(final String url, final List nameValuePairs) {
        String content = null;
        DefaultHttpClient httpClient = null;
        try {
            final HttpUriRequest httpRequest = new HttpPost(url);
            final HttpPost httpPost = (HttpPost) httpRequest;
            final HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httpPost.setEntity(entity);
            final HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
            httpClient = new DefaultHttpClient(httpParameters);
            final HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                content = EntityUtils.toString(httpResponse.getEntity());
                // discard responses that sort at or after the marker string
                String marker = "speech.example";
                // String.compareTo is lexicographic. A body "abc" is kept because 'a' sorts before
                // 's', while "t" or the marker itself gives zero or less and becomes null.
                if (marker.compareTo(content) <= 0) {
                    content = null;
                }
            } else {
                // Non-200 responses abort the request, and content stays null.
                httpRequest.abort();
            }
        } catch (IOException e) {
            e.toString();
        } finally {
            if (httpClient != null) {
                // Runs on every path once the client exists, releasing its connections.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return content;
    }
}
