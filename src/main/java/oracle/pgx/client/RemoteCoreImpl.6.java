package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxVect;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Entity;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.ScalarValue;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.Self;
import oracle.pgx.common.marshalers.AllPathsProxyMarshaler;
import oracle.pgx.common.marshalers.CollectionProxyMarshaler;
import oracle.pgx.common.marshalers.ComponentsProxyMarshaler;
import oracle.pgx.common.marshalers.GenericCollectionMarshaler;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.marshalers.PropertyProxyMarshaler;
import oracle.pgx.common.pojo.AllPathsProxyRequest;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.ContainsElementRequest;
import oracle.pgx.common.pojo.CreateCollectionProxyRequest;
import oracle.pgx.common.pojo.CreateCollectionRequest;
import oracle.pgx.common.pojo.CreateComponentsProxyRequest;
import oracle.pgx.common.pojo.CreateMapRequest;
import oracle.pgx.common.pojo.CreatePropertyProxyRequest;
import oracle.pgx.common.pojo.ExtractTopKRequest;
import oracle.pgx.common.pojo.IdTypedObject;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.pojo.PathProxyRequest;
import oracle.pgx.common.pojo.SetScalarValueRequest;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemoteAllPathsProxyFactory;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;
import oracle.pgx.common.util.RemotePropertyProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client-side Core that turns each operation into one HTTP call against endpoints built from
 * baseUri through LinkTemplate. Each call returns a PgxFuture that the matching marshaler
 * completes from the server response.
 */
public class RemoteCoreImpl implements Core {

  private final RemotePropertyProxyFactory centralityResultFactory;
  private final RemoteAllPathsProxyFactory allPathsProxyFactory;
  private final RemoteCollectionProxyFactory collectionProxyFactory;
  private final RemoteComponentsProxyFactory componentsProxyFactory;
  private final URI baseUri;

  /**
   * Base for every call in this class. Subclasses only build the HTTP call. Session context,
   * marshaler and connection settings are fixed here so they stay the same for every operation.
   */
  private abstract class CoreRequest<T> extends AbstractAsyncRequest<T> {

    CoreRequest(SessionContext sessionContext, Marshaler<T> marshaler) {
      super(RemoteCoreImpl.this.context, marshaler, RemoteCoreImpl.this.baseUrl, sessionContext, false);
    }

    /**
     * Final so that every subclass goes through the executor this request supplies and cannot
     * bypass it.
     */
    @Override
    public final RemoteResponse request()
        throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
      return request(getHttpRequestExecutor());
    }

    abstract RemoteResponse request(HttpRequestExecutor executor)
        throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
  }

  @Override
  public <V> PgxFuture<Void> setScalarValue(
      final SessionContext sessionContext, final String scalarName, final V value
  ) {
    // The scalar name travels in the x-scalar-name header, not in the URL or the body.
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        SetScalarValueRequest setScalarRequest = new SetScalarValueRequest();
        ScalarValue<V> scalarValue;
        // A PgxVect is sent with a null property type. Any other value is typed from its runtime
        // class. A null value fails at getClass with NullPointerException, since instanceof is
        // false for null.
        if (value instanceof PgxVect) {
          scalarValue = new ScalarValue<>(value, null);
        } else {
          scalarValue = new ScalarValue<>(value, PropertyType.getTypeFor(value.getClass()));
        }
        setScalarRequest.value = scalarValue;

        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-scalar-name", scalarName);
        return executor.put(headers, LinkTemplate.SCALAR_VALUE_SELF.generateUrl(baseUri), setScalarRequest);
      }
    });

  }

  @Override
  public PgxFuture<Void> destroyScalar(final SessionContext sessionContext, final String scalarName) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-scalar-name", scalarName);
        return executor.delete(headers, LinkTemplate.SCALAR_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Same call as the two-argument overload, plus an ignoreNotFound query parameter sent as the
   * string "true" or "false".
   */
  @Deprecated
  @Override
  public PgxFuture<Void> destroyScalar(
      final SessionContext sessionContext,
      final String scalarName,
      final boolean ignoreNotFound
  ) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-scalar-name", scalarName);
        return executor.delete(headers, LinkTemplate.SCALAR_SELF.generateUrl(baseUri),
            Collections.singletonList(
                new BasicNameValuePair("ignoreNotFound", String.valueOf(ignoreNotFound))));
      }
    });

  }

  /**
   * Graph-bound collection: graphId and elementType are set, and contentType is left unset.
   */
  @Override
  public PgxFuture<CollectionInfo> createCollection(
      final SessionContext sessionContext,
      final PgxId graphId,
      final CollectionType type,
      final EntityType elementType,
      final String name
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionRequest createCollectionRequest = new CreateCollectionRequest();
        createCollectionRequest.type = type;
        createCollectionRequest.elementType = elementType;
        createCollectionRequest.collectionName = name;
        createCollectionRequest.graphId = graphId;
        return executor.post(createCollectionRequest, LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Session-level scalar collection with no graph. elementType is derived from contentType and is
   * null when that type has no entity counterpart.
   */
  @Override
  public PgxFuture<CollectionInfo> createCollection(
      final SessionContext sessionContext,
      final CollectionType type,
      final PropertyType contentType,
      final String name
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionRequest createCollectionRequest = new CreateCollectionRequest();
        createCollectionRequest.type = type;
        createCollectionRequest.contentType = contentType;
        createCollectionRequest.elementType = contentType.toEntityType().orElse(null);
        createCollectionRequest.collectionName = name;
        createCollectionRequest.isScalarCollection = true;
        return executor.post(createCollectionRequest, LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Collection built on the server from a filter. fromFilter tells the server to use filter
   * instead of an element type, so elementType stays unset.
   */
  @Override
  public PgxFuture<CollectionInfo> createCollectionFromFilter(
      final SessionContext sessionContext,
      final PgxId graphId,
      final CollectionType type,
      final GraphFilter filter,
      final String name
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionRequest createCollectionRequest = new CreateCollectionRequest();
        createCollectionRequest.type = type;
        createCollectionRequest.filter = filter;
        createCollectionRequest.collectionName = name;
        createCollectionRequest.graphId = graphId;
        createCollectionRequest.fromFilter = true;
        return executor.post(createCollectionRequest, LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Graph-bound map. The response is decoded as a Self, unlike the session map overload, which
   * returns MapInfo.
   */
  @Override
  public PgxFuture<Self> createMap(
      final SessionContext sessionContext,
      final PgxId graphId,
      final PropertyType keyType,
      final PropertyType valType,
      final String mapName
  ) {
    return request(new CoreRequest<Self>(sessionContext, new GenericMarshaler<>(Self.class)) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateMapRequest createMapRequest = new CreateMapRequest();
        createMapRequest.keyType = keyType;
        createMapRequest.valType = valType;
        createMapRequest.mapName = mapName;
        createMapRequest.graphId = graphId;
        return executor.post(createMapRequest, LinkTemplate.MAPS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Session map: isSessionMap is set and graphId is left unset, so the server does not tie the map
   * to a graph.
   */
  @Override
  public PgxFuture<MapInfo> createMap(
      final SessionContext sessionContext,
      final PropertyType keyType,
      final PropertyType valType,
      final String mapName
  ) {
    return request(new CoreRequest<MapInfo>(sessionContext, Marshalers.MAP_INFO_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateMapRequest createMapRequest = new CreateMapRequest();
        createMapRequest.keyType = keyType;
        createMapRequest.valType = valType;
        createMapRequest.mapName = mapName;
        createMapRequest.isSessionMap = true;
        return executor.post(createMapRequest, LinkTemplate.MAPS_SELF.generateUrl(baseUri));
      }
    });
  }


  /**
   * The map is named in the x-map-name header, while the target collection id and k go in the
   * body.
   */
  @Override
  public PgxFuture<Void> extractTopKFromMap(
      final SessionContext sessionContext,
      final String mapName,
      final PgxId colName,
      final int k
  ) {
    return request(new CoreRequest<Void>(sessionContext, Marshalers.VOID_MARSHALER) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        ExtractTopKRequest extractTopKRequest = new ExtractTopKRequest();
        extractTopKRequest.collectionName = colName;
        extractTopKRequest.k = k;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-map-name", mapName);
        return executor.post(headers, extractTopKRequest, LinkTemplate.MAP_EXTRACT_TOPK.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<ComponentsProxy> getComponentsProxy(
      final SessionContext sessionContext,
      final PgxId graphId,
      final PgxId propId,
      final long numComponents
  ) {
    // Built once per call so the decoded response can be turned into a proxy bound to this session
    // through componentsProxyFactory.
    ComponentsProxyMarshaler marshaler = new ComponentsProxyMarshaler(sessionContext, componentsProxyFactory);
    return request(new CoreRequest<ComponentsProxy>(sessionContext, marshaler) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateComponentsProxyRequest request = new CreateComponentsProxyRequest();
        request.propId = propId;
        request.graphId = graphId;
        request.numComponents = numComponents;
        return executor.post(request, LinkTemplate.COMPONENTS_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  @Override
  public <T> PgxFuture<PropertyProxy<T>> getPropertyProxy(
      final SessionContext sessionContext,
      final PgxId graphId,
      final PgxId propertyId,
      final EntityType entityType,
      final boolean labelFlag
  ) {
    // With no entityType the marshaler gets a null property type, and the request below leaves its
    // entityType at the default.
    PropertyProxyMarshaler<T> marshaler = new PropertyProxyMarshaler<>(
        sessionContext,
        centralityResultFactory,
        entityType != null ? entityType.toPropertyType() : null
    );
    return request(new CoreRequest<PropertyProxy<T>>(sessionContext, marshaler) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreatePropertyProxyRequest request = new CreatePropertyProxyRequest();
        if (entityType != null) {
          //if entityType is null the property type is unknown
          request.entityType = entityType;
        }
        request.labelFlag = labelFlag;
        request.graphId = graphId;
        request.propertyId = propertyId;
        return executor.post(request, LinkTemplate.PROPERTY_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * src and dst may be Vertex objects or plain ids. The wrapped flags tell the server which form
   * each one is in. The graph id goes in the x-graph-id header, so a null graphId fails here with
   * NullPointerException.
   */
  @Override
  public PgxFuture<PathProxy> getPathProxy(
      final SessionContext sessionContext,
      final PgxId graphId, final Object src,
      final Object dst,
      final PgxId costId,
      final PgxId parentId,
      final PgxId parentEdgeId
  ) {
    return request(new CoreRequest<PathProxy>(sessionContext, Marshalers.PATH_PROXY_MARSHALER) {

      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        PathProxyRequest pathProxyRequest = new PathProxyRequest();
        pathProxyRequest.src = new IdTypedObject(src);
        pathProxyRequest.srcValWrapped = src instanceof Vertex;
        pathProxyRequest.dst = new IdTypedObject(dst);
        pathProxyRequest.dstValWrapped = dst instanceof Vertex;
        pathProxyRequest.costId = costId;
        pathProxyRequest.parentId = parentId;
        pathProxyRequest.parentEdgeId = parentEdgeId;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
        return executor.post(headers, pathProxyRequest, LinkTemplate.COMPUTE_PATH.generateUrl(baseUri));
      }
    });
  }

  /**
   * Path rebuilt from stored node and edge sequences. fromSequence is set and src/dst are left
   * unset. The graph id again goes in the x-graph-id header.
   */
  @Override
  public PgxFuture<PathProxy> getPathProxy(
      final SessionContext sessionContext,
      final PgxId graphId,
      final PgxId nodeSeqName,
      final PgxId edgeSeqName
  ) {
    return request(new CoreRequest<PathProxy>(sessionContext, Marshalers.PATH_PROXY_MARSHALER) {

      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        PathProxyRequest pathProxyRequest = new PathProxyRequest();
        pathProxyRequest.nodeSeqName = nodeSeqName;
        pathProxyRequest.edgeSeqName = edgeSeqName;
        pathProxyRequest.fromSequence = true;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-id", graphId.toString());
        return executor.post(headers, pathProxyRequest, LinkTemplate.COMPUTE_PATH.generateUrl(baseUri));
      }
    });
  }

  /**
   * Unlike getPathProxy, the graph id goes in the request body here and no header is sent.
   */
  @Override
  public PgxFuture<AllPathsProxy> getAllPathsProxy(
      final SessionContext sessionContext,
      final PgxId graphId,
      final Object src,
      final PgxId costId,
      final PgxId distId,
      final PgxId parentId,
      final PgxId parentEdgeId) {
    AllPathsProxyMarshaler marshaler = new AllPathsProxyMarshaler(sessionContext, allPathsProxyFactory);
    return request(new CoreRequest<AllPathsProxy>(sessionContext, marshaler) {

      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        AllPathsProxyRequest pathProxyRequest = new AllPathsProxyRequest();
        pathProxyRequest.src = new IdTypedObject(src);
        // True only when src is a Vertex object. A plain id is sent unwrapped.
        pathProxyRequest.srcValWrapped = src instanceof Vertex;
        pathProxyRequest.costId = costId;
        pathProxyRequest.distId = distId;
        pathProxyRequest.parentId = parentId;
        pathProxyRequest.parentEdgeId = parentEdgeId;
        pathProxyRequest.graphId = graphId;
        return executor.post(pathProxyRequest, LinkTemplate.ALLPATH_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * collectionId goes into the collectionName field of the request.
   */
  @Override
  public PgxFuture<CollectionProxy> getCollectionProxy(
      final SessionContext sessionContext,
      final PgxId collectionId
  ) {
    CollectionProxyMarshaler marshaler = new CollectionProxyMarshaler(sessionContext, collectionProxyFactory);
    return request(new CoreRequest<CollectionProxy>(sessionContext, marshaler) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionProxyRequest request = new CreateCollectionProxyRequest();
        request.collectionName = collectionId;
        return executor.post(request, LinkTemplate.COLLECTION_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Shares the collection-proxy endpoint with getCollectionProxy. isComponentCollection makes the
   * server look the collection up by namespace and numeric id instead of by name.
   */
  @Override
  public PgxFuture<CollectionProxy> getComponentCollectionProxy(
      final SessionContext sessionContext,
      final PgxId collectionNamespace,
      final long id
  ) {
    CollectionProxyMarshaler marshaler = new CollectionProxyMarshaler(sessionContext, collectionProxyFactory);
    return request(new CoreRequest<CollectionProxy>(sessionContext, marshaler) {
      @Override
      public RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionProxyRequest request = new CreateCollectionProxyRequest();
        request.isComponentCollection = true;
        request.collectionNamespace = collectionNamespace;
        request.id = id;
        return executor.post(request, LinkTemplate.COLLECTION_PROXIES_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Copies one component, picked by namespace and id, into a new named collection. The namespace
   * goes in componentStorageName.
   */
  @Override
  public PgxFuture<CollectionInfo> createCollectionFromComponent(
      final SessionContext sessionContext,
      final PgxId namespace,
      final long id,
      final String newName
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        CreateCollectionRequest createCollectionRequest = new CreateCollectionRequest();
        createCollectionRequest.collectionName = newName;
        createCollectionRequest.fromComponent = true;
        createCollectionRequest.componentId = id;
        createCollectionRequest.componentStorageName = namespace;
        return executor.post(createCollectionRequest, LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * wrapped is true only for Entity elements, so the server can tell an entity object from a raw
   * value. The collection is named in the x-collection-name header.
   */
  @Override
  public <E> PgxFuture<Boolean> containsElement(
      final SessionContext sessionContext,
      final PgxId collectionId,
      final E element
  ) {
    return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        ContainsElementRequest containsElementRequest = new ContainsElementRequest();
        containsElementRequest.element = element;
        containsElementRequest.wrapped = element instanceof Entity;
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
        return executor.post(headers, containsElementRequest, LinkTemplate.COLLECTION_CONTAINS.generateUrl(baseUri));
      }
    });
  }

  /**
   * Component collections have no name, so they are addressed by the x-component-storage-name and
   * x-id headers. The id is sent as its decimal string, for example 42 becomes "42".
   */
  @Override
  public <E> PgxFuture<Boolean> containsElementWrappedCollection(
      final SessionContext sessionContext,
      final PgxId collectionNamespace,
      final long id,
      final E element
  ) {
    return request(new CoreRequest<Boolean>(sessionContext, Marshalers.BOOLEAN_MARSHALER) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        ContainsElementRequest containsElementRequest = new ContainsElementRequest();
        containsElementRequest.element = element;
        containsElementRequest.wrapped = element instanceof Entity;
        List<NameValuePair> headers =
            new HeaderBuilder().addHeader("x-component-storage-name", collectionNamespace.toString())
                .addHeader("x-id", String.valueOf(id))
                .build();
        return executor.post(headers, containsElementRequest,
            LinkTemplate.COMPONENT_CONTAINS.generateUrl(baseUri));
      }
    });
  }

  /**
   * Sent as a GET with graphId as a query parameter. The response is decoded as a List of
   * CollectionInfo.
   */
  @Override
  public PgxFuture<Collection<CollectionInfo>> getCollections(
      SessionContext sessionContext, final PgxId graphId
  ) {
    GenericCollectionMarshaler<CollectionInfo> collectionInfoMarshaler =
        new GenericCollectionMarshaler<>(List.class, CollectionInfo.class);

    return request(new CoreRequest<Collection<CollectionInfo>>(sessionContext, collectionInfoMarshaler) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        return executor.get(LinkTemplate.COLLECTIONS_SELF.generateUrl(baseUri), "graphId", graphId.toString());
      }
    });
  }

  /**
   * Looks the collection up by the x-collection-name header against the collection-info endpoint.
   */
  @Override
  public PgxFuture<CollectionInfo> getCollection(
      SessionContext sessionContext, final PgxId collectionId
  ) {
    return request(new CoreRequest<CollectionInfo>(sessionContext, Marshalers.COLLECTION_INFO_MARSHALER) {
      @Override
      RemoteResponse request(final HttpRequestExecutor executor) throws IOException, ExecutionException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-collection-name", collectionId.toString());
        return executor.get(headers, LinkTemplate.COLLECTION_INFO_SELF.generateUrl(baseUri));
      }
    });
  }
}
