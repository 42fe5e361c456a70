/*
 * Sends JSON POST, PATCH and PUT requests, and GET and DELETE requests with optional headers and
 * query parameters, through one shared Apache fluent Executor, and turns each reply into a
 * RemoteResponse. Every public method ends in executeRequest, which reads the whole body, throws
 * the server's error for any status of 400 or more, and otherwise builds the response against a
 * fixed futures URI under the base URL. The methods that send a body write the stored CSRF token
 * into the payload before serializing it, DELETE passes the token as the _csrf_token query
 * parameter, and GET sends no token. The isControl flag picks the control or the core futures
 * path.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(HttpRequestExecutor.class);
    /**
     * Runs every request built by this instance, synchronously, in executeRequest.
     */
    private final Executor httpExecutor;
    /**
     * Written into every POST, PATCH and PUT payload and added to every DELETE query; most of
     * those methods assert that it is non-null before using it.
     */
    private final String csrfToken;
    /**
     * Selects whether executeRequest points the future location at the control API or the core
     * API.
     */
    private final boolean isControl;
    /**
     * Concatenated with a fixed path after each successful reply, e.g. base B gives B +
     * "/core/v1/futures/x-future-id/" when isControl is false.
     */
    private final String baseUrl;

    public HttpRequestExecutor(
            Executor httpExecutor,
            String csrfToken,
            boolean isControl,
            String baseUrl) {

        this.httpExecutor = httpExecutor;
        this.csrfToken = csrfToken;
        this.isControl = isControl;
        this.baseUrl = baseUrl;
    }

    /**
     * Posts the payload with no extra headers by delegating to the three-argument overload with an
     * empty list.
     */
    public RemoteResponse post(
            final UnsafeHttpMethodRequest payload,
            final String url) throws IOException, ExecutionException {

        return post(Collections.<NameValuePair>emptyList(), payload, url);
    }

    /**
     * Posts a fresh default payload, which still gets the CSRF token set on it, together with the
     * caller's headers.
     */
    public RemoteResponse post(
            final List<NameValuePair> headers,
            final String url) throws IOException, ExecutionException {

        return post(headers, new UnsafeHttpMethodRequest(), url);
    }

    public RemoteResponse post(
            final List<NameValuePair> headers,
            final UnsafeHttpMethodRequest payload,
            final String url) throws IOException, ExecutionException {

        assert csrfToken != null;
        // The token is written into the caller's payload object itself, so the object still
        // carries it after the call; it has to be set before toJson, or the serialized body would
        // lack it.
        payload.csrfToken = csrfToken;
        final String jsonPayload = JsonUtil.toJson(payload);
        final Request request = Request.Post(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        LOG.debug("Requesting {} with payload {}", request, jsonPayload);
        // Headers are added after the body is set; addHeader appends rather than replaces, so a
        // name given twice in the list is sent twice.
        headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
        return executeRequest(request);
    }

    /**
     * PATCH counterpart of the payload-only post: JSON body with the token and no extra headers.
     */
    public RemoteResponse patch(
            final UnsafeHttpMethodRequest payload,
            final String url) throws IOException, ExecutionException {

        assert csrfToken != null;
        payload.csrfToken = csrfToken;
        final String jsonPayload = JsonUtil.toJson(payload);
        final Request request = Request.Patch(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        LOG.debug("Requesting {} with payload {}", request, jsonPayload);
        return executeRequest(request);
    }

    /**
     * PATCH variant that also appends the caller's headers to the request.
     */
    public RemoteResponse patch (
            final List<NameValuePair> headers,
            final UnsafeHttpMethodRequest payload,
            final String url) throws IOException, ExecutionException {

        payload.csrfToken = csrfToken;
        final String jsonPayload = JsonUtil.toJson(payload);
        final Request request = Request.Patch(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        LOG.debug("Requesting {} with payload {}", request, jsonPayload);
        headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
        return executeRequest(request);
    }

    /**
     * The URL comes before the payload in this signature, unlike in post and patch.
     */
    public RemoteResponse put(
            final List<NameValuePair> headers,
            final String url,
            final UnsafeHttpMethodRequest payload) throws IOException, ExecutionException {

        assert csrfToken != null;
        payload.csrfToken = csrfToken;
        final String jsonPayload = JsonUtil.toJson(payload);
        final Request request = Request.Put(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);
        LOG.debug("Requesting {} with payload {}", request, jsonPayload);
        headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
        return executeRequest(request);
    }

    /**
     * DELETE whose only query parameter is the CSRF token.
     */
    public RemoteResponse delete(
            final List<NameValuePair> headers,
            final String url) throws IOException, ExecutionException {

        return delete(headers, url, Collections.emptyList());
    }

    /**
     * Adds one query parameter after the token, e.g. name "id" and value "7" yield
     * ?_csrf_token=<token>&id=7.
     */
    public RemoteResponse delete(
            final List<NameValuePair> headers,
            final String url,
            final String name,
            final String value) throws IOException, ExecutionException {

        return delete(headers, url, Collections.singletonList(new BasicNameValuePair(name, value)));
    }

    public RemoteResponse delete(
            final List<NameValuePair> headers,
            final String url,
            final List<NameValuePair> queryParams) throws IOException, ExecutionException {

        assert csrfToken != null;
        try {
            // The URL is parsed so that parameters can be appended; a malformed URL raises
            // URISyntaxException, which is rethrown as ExecutionException so callers only handle
            // the declared exceptions.
            URIBuilder builder = new URIBuilder(url);
            // A DELETE here carries no JSON body, so the token goes in the query; it is added
            // first and therefore precedes the caller's parameters.
            builder.addParameter("_csrf_token", csrfToken);
            builder.addParameters(queryParams);
            Request request = Request.Delete(builder.build());
            LOG.debug("Requesting {}", request.toString());
            headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
            return executeRequest(request);
        } catch (URISyntaxException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * Plain GET that delegates with an empty parameter list and sets no headers.
     */
    public RemoteResponse get(String url) throws IOException, ExecutionException {

        return get(url, Collections.emptyList());
    }

    /**
     * GET with one query parameter and no headers.
     */
    public RemoteResponse get(
            final String url,
            final String paramName,
            final String paramValue) throws IOException, ExecutionException {

        return get(url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
    }

    public RemoteResponse get(
            final List<NameValuePair> headers,
            final String url,
            final String paramName,
            final String paramValue) throws IOException, ExecutionException  {

        return get(headers, url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));

    }

    /**
     * URIBuilder appends the parameters to any query already in the URL; no CSRF token is added
     * for GET.
     */
    public RemoteResponse get(
            final List<NameValuePair> headers,
            final String url,
            final List<NameValuePair> queryParams) throws IOException, ExecutionException {

        try {
            Request request = Request.Get(new URIBuilder(url).addParameters(queryParams).build());
            LOG.debug("Requesting {}", request.toString());
            headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
            return executeRequest(request);
        } catch (URISyntaxException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * Same as the header overload above, without headers.
     */
    public RemoteResponse get(
            final String url,
            final List<NameValuePair> queryParams) throws IOException, ExecutionException {

        try {
            Request request = Request.Get(new URIBuilder(url).addParameters(queryParams).build());
            LOG.debug("Requesting {}", request.toString());
            return executeRequest(request);
        } catch (URISyntaxException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * Passes the URL string directly instead of going through URIBuilder, so this overload never
     * raises URISyntaxException.
     */
    public RemoteResponse get(
            final List<NameValuePair> headers,
            final String url) throws IOException, ExecutionException {

        Request request = Request.Get(url);
        LOG.debug("Requesting {}", request.toString());
        headers.forEach(header -> request.addHeader(header.getName(), header.getValue()));
        return executeRequest(request);
    }

    /**
     * The name and value here become a request header, not a query parameter.
     */
    public RemoteResponse getWithHeaders(
            final String url,
            final String paramName,
            final String paramValue) throws IOException, ExecutionException {

        return getWithHeaders(url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
    }

    public RemoteResponse getWithHeaders(
            final String url,
            final List<NameValuePair> headerParams) throws IOException, ExecutionException {

        try {
            Request request = Request.Get(new URIBuilder(url).build());
            LOG.debug("Requesting {}", request.toString());
            // setHeader replaces any earlier header of the same name, so of two pairs sharing a
            // name only the last is sent, unlike the addHeader calls in the other methods.
            headerParams.forEach(nameValuePair -> request.setHeader(nameValuePair.getName(), nameValuePair.getValue()));
            return executeRequest(request);
        } catch (URISyntaxException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * Processes a {@link Request} request.
     *
     * @param request The request to process
     */
    private RemoteResponse executeRequest(final Request request) throws IOException, ExecutionException {
        // Network failures surface here as IOException, before any status has been read.
        final Response response = httpExecutor.execute(request);
        HttpEntity entity = null;
        try {
            // returnResponse hands back the reply with its entity, so both the status and the body
            // can be read below.
            final HttpResponse httpResponse = response.returnResponse();
            final int status = httpResponse.getStatusLine().getStatusCode();
            LOG.debug("received HTTP status {}", status);
            entity = httpResponse.getEntity();
            // The whole body is read as a string before the status check, so the error parsing
            // below can use both the raw entity and its text.
            final String json = EntityUtils.toString(entity);
            if (LOG.isDebugEnabled()) {
                // Debug output is capped at 2500 characters; a 3000-character body logs only its
                // first 2500.
                LOG.debug(json.length() < 2500 ? json : json.substring(0, 2500));
            }
            // Any 4xx or 5xx status becomes the exception built by RemoteUtils and is thrown;
            // statuses below 400 go on to build a response.
            if (status >= 400) {
                throw RemoteUtils.parseExceptionalResponse(status, httpResponse, entity, json);
            }
            URI remoteFutureLocation;
            // The future location does not depend on the request; PgxRemoteFuture resolves
            // "status" against it to get .../x-future-id/status and sends the actual future id as
            // the x-future-id header.
            if (isControl) {
                remoteFutureLocation  = URI.create(baseUrl + "/control/v1/futures/x-future-id/");
            } else {
                remoteFutureLocation  = URI.create(baseUrl + "/core/v1/futures/x-future-id/");
            }
            return RemoteUtils.buildRemoteResponse(httpResponse, remoteFutureLocation);
        } finally {
            // The entity is consumed in finally even when an error is thrown; it is still null
            // only if reading the reply failed before it was obtained.
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        }
    }
}
