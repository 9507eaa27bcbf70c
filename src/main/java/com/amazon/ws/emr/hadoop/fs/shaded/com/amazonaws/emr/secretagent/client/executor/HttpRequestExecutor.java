/*
 * Sends a SecretAgentRequest to the secret agent server over Apache HttpClient and turns the reply
 * into an Envelope of the request's response type. The request builds its own URI from the server
 * base. For GET and DELETE, a request that is not path-only is serialized with Gson into a "json"
 * query parameter. For POST and PUT, that JSON becomes the UTF-8 body instead. Both JSON headers
 * are set on every verb before the call runs. The response body is read as UTF-8 and passed with
 * the status code to Envelope. URI, network, parse and mapping failures are all rethrown as
 * SecretAgentClientException, with the URI included and, once a response exists, the status code.
 */
package com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.executor;

import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.adapter.GsonFactory;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.Envelope;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentClientException;
import com.amazon.ws.emr.hadoop.fs.shaded.com.amazonaws.emr.secretagent.client.model.SecretAgentRequest;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

public class HttpRequestExecutor implements RequestExecutor {
    /**
     * A single shared Gson from GsonFactory serializes every outgoing request.
     */
    private static final Gson GSON = GsonFactory.createGson();
    private final URI serverURI;
    private final HttpClient httpClient;

    public HttpRequestExecutor(URI serverURI, HttpClient httpClient) {
        this.serverURI = serverURI;
        this.httpClient = httpClient;
    }

    @Override
    public <T> Envelope<T> executeRequest(SecretAgentRequest<T> secretAgentRequest) {
        // Declared outside the try so the catch blocks can log it; it stays null if getURI itself
        // fails.
        URI fullUri = null;

        try {
            fullUri = secretAgentRequest.getURI(this.serverURI);
            URI finalUri = this.serializeToUriIfGetting(secretAgentRequest, fullUri);
            HttpUriRequest request = this.requestForVerb(secretAgentRequest, finalUri);
            request.setHeader("Content-Type", "application/json");
            request.setHeader("Accept", "application/json");
            HttpResponse httpResponse = this.httpClient.execute(request);
            // Passes fullUri, the URI before any json parameter is added, so error messages leave
            // out the serialized request.
            return this.parseAndHandlerrors(secretAgentRequest.getResponseType(), httpResponse, fullUri);
        } catch (URISyntaxException e) {
            throw new SecretAgentClientException("Failed to construct request URI: serverUri=" + this.serverURI + "fullUri=" + fullUri, e);
        } catch (IOException e) {
            throw new SecretAgentClientException("Request failed at network level fullUri=" + fullUri, e);
        }
    }

    @VisibleForTesting
    protected <T> Envelope<T> parseAndHandlerrors(Class<T> responseType, HttpResponse httpResponse, URI uriForLog) {
        // Read before the try so every exception below can carry the HTTP status.
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        try {
            String body = this.entityToString(httpResponse.getEntity());
            // The catch clauses below attribute ClassCastException, IllegalStateException and
            // JsonParseException from this step to Gson mapping the body to the response type.
            return new Envelope<>(body, responseType, httpResponse.getStatusLine().getStatusCode());
        } catch (ParseException e) {
            throw new SecretAgentClientException("Apache Http Client could not parse the body of the response uri=" + uriForLog, e, statusCode);
        } catch (ClassCastException | IllegalStateException | JsonParseException e) {
            throw new SecretAgentClientException("GSON could not map response to Java type uri=" + uriForLog, e, statusCode);
        } catch (IOException e) {
            throw new SecretAgentClientException("Request failed at network level reading response uri=" + uriForLog, e, statusCode);
        }
    }

    @VisibleForTesting
    protected String entityToString(HttpEntity httpEntity) throws IOException {
        return EntityUtils.toString(httpEntity, "UTF-8");
    }

    /**
     * Only POST and PUT ever get a body, and only when the request is not path-only. GET and
     * DELETE carry their data in the URI instead.
     */
    private HttpUriRequest requestForVerb(SecretAgentRequest secretAgentRequest, URI uri) throws UnsupportedEncodingException {
        switch(secretAgentRequest.getHttpVerb()) {
            case GET:
                return new HttpGet(uri);
            case POST:
                HttpPost httpPost = new HttpPost(uri);
                if(!secretAgentRequest.isPathOnly()) {
                    httpPost.setEntity(new StringEntity(GSON.toJson(secretAgentRequest), "UTF-8"));
                }

                return httpPost;
            case PUT:
                HttpPut httpPut = new HttpPut(uri);
                if(!secretAgentRequest.isPathOnly()) {
                    httpPut.setEntity(new StringEntity(GSON.toJson(secretAgentRequest), "UTF-8"));
                }

                return httpPut;
            case DELETE:
                return new HttpDelete(uri);
            default:
                // Reached only if HttpVerb gains a constant not handled above.
                throw new IllegalArgumentException("Unrecognized verb: " + secretAgentRequest.getHttpVerb());
        }
    }

    private URI serializeToUriIfGetting(SecretAgentRequest secretAgentRequest, URI uri) throws URISyntaxException {
        boolean isPathOnly = secretAgentRequest.isPathOnly();
        RequestExecutor.HttpVerb httpVerb = secretAgentRequest.getHttpVerb();
        // The URI is returned unchanged when the request is path-only or the verb is POST or PUT.
        // Otherwise it gets a json parameter; a non-path-only GET, for example, ends with ?json=
        // followed by the encoded request.
        return isPathOnly || !RequestExecutor.HttpVerb.GET.equals(httpVerb) && !RequestExecutor.HttpVerb.DELETE.equals(httpVerb)?uri:(new URIBuilder(uri)).addParameter("json", GSON.toJson(secretAgentRequest)).build();
    }
}
