// Stand-in for the host framework's API: only the members that the handler calls.
package com.ge.dspmicro.httpclient.api;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * HTTP client towards the cloud.
 */
public interface IHttpClient {

    HttpResponseWrapper sendRequest(HttpUriRequest request) throws Exception;
}
