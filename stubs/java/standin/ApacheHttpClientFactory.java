// Working replacement for the host's HTTP client service: requests are really sent with
// Apache HttpClient, and the answer's status code is handed back.
package standin;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

final class ApacheHttpClientFactory implements IPredixCloudHttpClientFactory {

    @Override
    public IHttpClient createPredixCloudHttpClient() {
        return new ApacheHttpClient();
    }

    @Override
    public void deleteHttpClient(IHttpClient client) {
        try {
            ((ApacheHttpClient) client).client.close();
        } catch (IOException e) {
            System.err.println("HTTP client not closed: " + e);
        }
    }

    private static final class ApacheHttpClient implements IHttpClient {

        private final CloseableHttpClient client = HttpClients.createDefault();

        @Override
        public HttpResponseWrapper sendRequest(HttpUriRequest request) throws IOException {
            try (CloseableHttpResponse response = client.execute(request)) {
                EntityUtils.consume(response.getEntity());
                return new HttpResponseWrapper(response.getStatusLine().getStatusCode());
            }
        }
    }
}
