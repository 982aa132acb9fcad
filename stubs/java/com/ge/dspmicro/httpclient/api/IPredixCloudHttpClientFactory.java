// Stand-in for the host framework's API: only the members that the handler calls.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and releases the HTTP clients towards the cloud.
 */
public interface IPredixCloudHttpClientFactory {

    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    void deleteHttpClient(IHttpClient client);
}
