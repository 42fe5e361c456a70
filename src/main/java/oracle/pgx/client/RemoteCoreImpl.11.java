package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.expansion.internal.GraphExpansionConfig;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.CoreGraphPersistenceApi;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.RedactionRulesTriggers;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.auth.PgxResourcePermission;
import oracle.pgx.common.auth.PgxRole;
import oracle.pgx.common.auth.PgxUser;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.AddRedactionRuleRequest;
import oracle.pgx.common.pojo.AlterGraphRequest;
import oracle.pgx.common.pojo.EntityProviderConfigContainer;
import oracle.pgx.common.pojo.GraphExpansionRequest;
import oracle.pgx.common.pojo.GraphPermissionRequest;
import oracle.pgx.common.pojo.PinGraphRequest;
import oracle.pgx.common.pojo.PublishGraphRequest;
import oracle.pgx.common.pojo.RemoveRedactionRuleRequest;
import oracle.pgx.common.pojo.RenameGraphRequest;
import oracle.pgx.common.types.AuthorizationType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.PgxRedactionRuleConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client-side Core that turns each call into one HTTP request against the server at baseUri. Every
 * method wraps its call in a CoreRequest and hands it to request(...), which returns the
 * PgxFuture.
 */
public class RemoteCoreImpl implements Core {

    /**
     * Root for every endpoint URL; each LinkTemplate builds its path from it with generateUrl.
     */
    private final URI baseUri;

    @Override
    public PgxFuture<Graph> alterGraphNewSnapshot(SessionContext sessionContext, PgxId graphId, boolean cascadeEdgeProviderRemovals,
        LinkedHashMap<String, EntityProviderConfig> addedVertexProviders,
        LinkedHashMap<String, EntityProviderConfig> addedEdgeProviders,
        LinkedHashMap<String, EntityProviderConfig> addedEmptyVertexProviders,
        LinkedHashMap<String, EntityProviderConfig> addedEmptyEdgeProviders, Set<String> removedVertexProviders,
        Set<String> removedEdgeProviders, String dataSourceVersion) {
        // The raw Marshaler cast only bypasses the generic check. GRAPH_RESULT_MARSHALER must
        // really produce a Graph, or the mismatch shows up later as a ClassCastException.
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {

            @Override
            RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                AlterGraphRequest alterGraphRequest = new AlterGraphRequest();
                // Here the graph id travels in the request body, not in the x-graph-id header that
                // the other endpoints use.
                alterGraphRequest.oldGraphId = graphId;
                // A new snapshot keeps the graph's name, so no new name is sent.
                alterGraphRequest.newGraphName = null;
                alterGraphRequest.cascadeEdgeProviderRemovals = cascadeEdgeProviderRemovals;
                // Each provider map is converted separately. A null map throws
                // NullPointerException in toEntityProviderConfigContainer before anything is sent;
                // an empty map is sent as an empty map.
                alterGraphRequest.addedVertexProviders = toEntityProviderConfigContainer(sessionContext, addedVertexProviders);
                alterGraphRequest.addedEdgeProviders = toEntityProviderConfigContainer(sessionContext, addedEdgeProviders);
                alterGraphRequest.addedEmptyVertexProviders = toEntityProviderConfigContainer(sessionContext, addedEmptyVertexProviders);
                alterGraphRequest.addedEmptyEdgeProviders = toEntityProviderConfigContainer(sessionContext, addedEmptyEdgeProviders);
                alterGraphRequest.removedVertexProviders = removedVertexProviders;
                alterGraphRequest.removedEdgeProviders = removedEdgeProviders;
                alterGraphRequest.dataSourceVersion = dataSourceVersion;
                return executor.post(alterGraphRequest,
                    LinkTemplate.ALTER_GRAPH_SNAPSHOT.generateUrl(baseUri));
            }

        });
    }

    // Wraps each provider config in a container obfuscated with the session id.
    private static LinkedHashMap<String, EntityProviderConfigContainer> toEntityProviderConfigContainer(SessionContext sessionContext,
        LinkedHashMap<String, EntityProviderConfig> providers) {
        // A LinkedHashMap keeps the callers' insertion order, so providers reach the server in the
        // order they were added.
        LinkedHashMap<String, EntityProviderConfigContainer> providerContainers = new LinkedHashMap<>();
        // Throws NullPointerException when providers is null; an empty map yields an empty result.
        providers.forEach((name, config) -> {
            EntityProviderConfigContainer obfuscated =
                EntityProviderConfigContainer.createObfuscated(config, sessionContext.getSessionId());
            providerContainers.put(name, obfuscated);
        });
        return providerContainers;
    }

    @Override
    public PgxFuture<Graph> expandGraph(SessionContext sessionContext, PgxId graphId,
        GraphExpansionConfig expansionConfig) {
        return request(new CoreRequest<Graph>(sessionContext, (Marshaler) Marshalers.GRAPH_RESULT_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Only the expansion config goes in the body; the target graph is identified by
                // the x-graph-id header.
                GraphExpansionRequest expansionRequest = new GraphExpansionRequest();
                expansionRequest.expansionConfig = expansionConfig;
                List<NameValuePair> headers = HeaderBuilder.singleHeader(
                    "x-graph-id", graphId.toString());
                return executor.post(
                    headers,
                    expansionRequest,
                    LinkTemplate.EXPAND_GRAPH.generateUrl(baseUri));
            }

        });
    }

    /**
     * Only renameGraph, publish and publishProperty lock this instance. They exclude each other
     * while request(...) runs, but not the unsynchronized methods.
     */
    @Override
    public synchronized PgxFuture<Void> renameGraph(SessionContext sessionContext, PgxId graphId, String newGraphName) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                RenameGraphRequest request = new RenameGraphRequest();
                request.newGraphName = newGraphName;
                List<NameValuePair> headers = HeaderBuilder.singleHeader(
                    "x-graph-id", graphId.toString());
                return executor.put(
                    headers,
                    LinkTemplate.RENAME_GRAPH.generateUrl(baseUri),
                    request);
            }

        });
    }

    @Override
    public PgxFuture<Void> addRedactionRule(
        SessionContext sessionContext,
        PgxId graphId,
        PgxRedactionRuleConfig ruleConfig,
        AuthorizationType type,
        String... names) {

        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // The rule, authorization type and names are sent as one body. The graph is named
                // only by the header.
                AddRedactionRuleRequest request = new AddRedactionRuleRequest();
                request.ruleConfig = ruleConfig;
                request.type = type;
                // The varargs array is stored as given; an empty call sends an empty array.
                request.names = names;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(headers, request, LinkTemplate.REDACTION.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> removeRedactionRule(
        SessionContext sessionContext,
        PgxId graphId,
        PgxRedactionRuleConfig ruleConfig,
        AuthorizationType type,
        String... names) {

        // Removal uses POST to a separate REDACTION_DELETE template rather than an HTTP DELETE, so
        // the rule can travel in a body.
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                RemoveRedactionRuleRequest request = new RemoveRedactionRuleRequest();
                request.ruleConfig = ruleConfig;
                request.type = type;
                request.names = names;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(
                    headers,
                    request,
                    LinkTemplate.REDACTION_DELETE.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<List<PgxRedactionRuleConfig>> getRedactionRules(
        SessionContext sessionContext,
        PgxId graphId,
        AuthorizationType type,
        String name) {

        return request(new CoreRequest<List<PgxRedactionRuleConfig>>(sessionContext, (Marshaler) Marshalers
            .PGX_REDACTION_RULE_CONFIG_LIST_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Listing uses the same REDACTION template as adding, but with GET. The type and
                // name filters go as query parameters.
                String url = PgxUrlEncoder.encodeUrl(LinkTemplate.REDACTION.generateUrl(baseUri));
                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("type", type.name()));
                parameters.add(new BasicNameValuePair("name", name));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, url, parameters);
            }
        });
    }

    /**
     * Shares the PUBLISH_GRAPH endpoint with publishWithSnapshots; only the withSnapshots flag
     * tells them apart.
     */
    @Override
    public synchronized PgxFuture<Void> publish(SessionContext sessionContext, final PgxId graphId,
        final Collection<PgxId> vertexPropIds, final Collection<PgxId> edgePropIds) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PublishGraphRequest publishRequest = new PublishGraphRequest();
                publishRequest.vertexPropIds = vertexPropIds;
                publishRequest.edgePropIds = edgePropIds;
                // false publishes the current snapshot only.
                publishRequest.withSnapshots = false;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(
                    headers,
                    publishRequest,
                    LinkTemplate.PUBLISH_GRAPH.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> publishWithSnapshots(SessionContext sessionContext, final PgxId graphId,
        final Collection<PgxId> vertexPropIds, final Collection<PgxId> edgePropIds) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                PublishGraphRequest publishRequest = new PublishGraphRequest();
                publishRequest.vertexPropIds = vertexPropIds;
                publishRequest.edgePropIds = edgePropIds;
                // true also publishes the graph's snapshots.
                publishRequest.withSnapshots = true;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.post(
                    headers,
                    publishRequest,
                    LinkTemplate.PUBLISH_GRAPH.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> isPublished(SessionContext sessionContext, final PgxId graphId) {
        return request(new CoreRequest<Boolean>(sessionContext, (Marshaler) Marshalers.BOOLEAN_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // The query value must match the flag publish sent, here "false". Otherwise the
                // check asks about a different publication mode.
                List<NameValuePair> param = Collections.singletonList((NameValuePair) new BasicNameValuePair("withSnapshots",
                    String.valueOf(false)));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.GRAPH_IS_PUBLISHED.generateUrl(baseUri), param);
            }

        });
    }

    @Override
    public PgxFuture<Boolean> isPublishedWithSnapshots(SessionContext sessionContext, final PgxId graphId) {
        return request(new CoreRequest<Boolean>(sessionContext, (Marshaler) Marshalers.BOOLEAN_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Asks about the mode set by publishWithSnapshots, sent as "true".
                List<NameValuePair> param = Collections.singletonList((NameValuePair) new BasicNameValuePair("withSnapshots",
                    String.valueOf(true)));

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.GRAPH_IS_PUBLISHED.generateUrl(baseUri), param);
            }

        });
    }

    @Override
    public PgxFuture<Void> setPinned(SessionContext sessionContext, PgxId graphId, CoreGraphPersistenceApi.PinTarget target, boolean pinned) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
                // The same endpoint both pins and unpins; value carries the requested state.
                PinGraphRequest pinGraphRequest = new PinGraphRequest();
                pinGraphRequest.target = target;
                pinGraphRequest.value = pinned;

                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());

                return httpExecutor.post(
                    headers,
                    pinGraphRequest,
                    LinkTemplate.CORE_PIN_GRAPH.generateUrl(baseUri));
            }

        });
    }

    @Override
    public PgxFuture<Boolean> isPinned(SessionContext sessionContext, PgxId graphId, CoreGraphPersistenceApi.PinTarget target) {
        return request(new CoreRequest<Boolean>(sessionContext, (Marshaler) Marshalers.BOOLEAN_MARSHALER) {

            @Override
            public RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                // The pin target is sent as its toString() form, so that form has to stay in step
                // with what the server parses.
                return httpExecutor.get(
                    headers,
                    LinkTemplate.GRAPH_IS_PINNED.generateUrl(baseUri),
                    "pinTarget", target.toString());
            }

        });
    }

    @Override
    public synchronized PgxFuture<Void> publishProperty(SessionContext sessionContext, final PgxId graphId,
        final PgxId propertyId, final EntityType entityType) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {

                // The property id is sent in the x-property-name header. Despite the header name,
                // it carries the id's string form, not a property name.
                List<NameValuePair> headers = new HeaderBuilder()
                    .addHeader("x-graph-id", graphId.toString())
                    .addHeader("x-property-name", propertyId.toString())
                    .build();
                // %s is a placeholder that encodeUrl fills with entityType.name().
                // isPropertyPublished sends the same value as a regular query parameter instead.
                String url = LinkTemplate.PUBLISH_PROPERTY.generateUrl(baseUri) + "?entityType=%s";
                return executor.post(headers, PgxUrlEncoder.encodeUrl(url, entityType.name()));
            }
        });
    }

    @Override
    public PgxFuture<Boolean> isPropertyPublished(SessionContext sessionContext, final PgxId graphId,
        final PgxId propertyId, final EntityType entityType) {
        return request(new CoreRequest<Boolean>(sessionContext, (Marshaler) Marshalers.BOOLEAN_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> queryParams = new ArrayList<>();
                queryParams.add(new BasicNameValuePair("entityType", entityType.name()));

                List<NameValuePair> headers = new HeaderBuilder()
                    .addHeader("x-graph-id", graphId.toString())
                    .addHeader("x-property-name", propertyId.toString())
                    .build();
                return executor.get(headers, LinkTemplate.PROPERTY_IS_PUBLISHED.generateUrl(baseUri), queryParams);
            }
        });
    }

    @Override
    public PgxFuture<PgxResourcePermission> getPermission(SessionContext sessionContext, final PgxId graphId) {
        // A fresh GenericMarshaler is built per call for PgxResourcePermission, which has no
        // shared marshaler in Marshalers.
        GenericMarshaler<PgxResourcePermission> marshaler = new GenericMarshaler<>(PgxResourcePermission.class);
        return request(new CoreRequest<PgxResourcePermission>(sessionContext, marshaler) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.get(headers, LinkTemplate.USER_GRAPH_PERMISSION.generateUrl(baseUri));
            }
        });
    }

    @Override
    public PgxFuture<Void> grantPermission(
        SessionContext sessionContext,
        PgxId graphId,
        PgxUser user,
        PgxResourcePermission permission) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Only userName is set; roleName keeps its default. The role overload sets the
                // reverse, so each request names exactly one grantee.
                GraphPermissionRequest request = new GraphPermissionRequest();
                request.userName = user.getName();
                request.permission = permission;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.put(headers, LinkTemplate.GRANT_GRAPH_PERMISSION.generateUrl(baseUri), request);
            }
        });
    }

    @Override
    public PgxFuture<Void> grantPermission(
        SessionContext sessionContext,
        PgxId graphId,
        PgxRole role,
        PgxResourcePermission permission) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // Only roleName is set, mirroring the user overload.
                GraphPermissionRequest request = new GraphPermissionRequest();
                request.roleName = role.getName();
                request.permission = permission;
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.put(headers, LinkTemplate.GRANT_GRAPH_PERMISSION.generateUrl(baseUri), request);
            }
        });
    }

    @Override
    public PgxFuture<Void> revokePermission(SessionContext sessionContext, final PgxId graphId, final PgxUser user) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                // No permission is set: revocation removes whatever the user holds. It uses PUT
                // like grant, only to the REVOKE template.
                GraphPermissionRequest request = new GraphPermissionRequest();
                request.userName = user.getName();
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.put(headers, LinkTemplate.REVOKE_GRAPH_PERMISSION.generateUrl(baseUri), request);
            }
        });
    }

    @Override
    public PgxFuture<Void> revokePermission(SessionContext sessionContext, final PgxId graphId, final PgxRole role) {
        return request(new CoreRequest<Void>(sessionContext, (Marshaler) Marshalers.VOID_MARSHALER) {
            @Override
            public RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException {
                GraphPermissionRequest request = new GraphPermissionRequest();
                request.roleName = role.getName();
                List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
                return executor.put(headers, LinkTemplate.REVOKE_GRAPH_PERMISSION.generateUrl(baseUri), request);
            }
        });
    }

    /**
     * Always throws; this check is never available through the remote client and never returns a
     * future.
     */
    @Override
    public PgxFuture<Void> checkDataAccessPermission(SessionContext sessionContext, PgxId graphId) {
        throw new IllegalStateException("checkDataAccessPermission(..) should not be called from clients");
    }

    /**
     * Always throws, like checkDataAccessPermission.
     */
    @Override
    public PgxFuture<RedactionRulesTriggers> getRedactionRulesTriggers(SessionContext sessionContext, PgxId graphId) {
        throw new IllegalStateException("getRedactionRulesTriggers(..) should not be called from clients");
    }

    /**
     * Base for all requests here. It binds the outer instance's context and baseUrl, so subclasses
     * only supply the HTTP call.
     */
    private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {

        CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
            super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
        }

        /**
         * final so subclasses cannot skip getHttpRequestExecutor(); they implement only the
         * executor-taking variant below.
         */
        @Override
        public final RemoteResponse request() throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
            return request(getHttpRequestExecutor());
        }

        abstract RemoteResponse request(HttpRequestExecutor executor) throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;

    };

}
