// Stand-in for the host framework's API: only the members that the handler calls.
package com.ge.dspmicro.httpclient.api;

/**
 * The answer to a request sent through an IHttpClient.
 */
public class HttpResponseWrapper {

    private final int statusCode;

    public HttpResponseWrapper(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
