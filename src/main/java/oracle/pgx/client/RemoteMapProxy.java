/*
 * Gives the client read access to a map or set held on the server over HTTP GET requests. get and
 * containsKey both go through request, which sends the proxy UUID and the serialized key as
 * headers and returns the response body; get then parses that body's "value" field. entries and
 * keys return lazy iterables that build a fresh remote iterator each time one is asked for,
 * passing along prefetchSize and the key and value type information. size and the type getters
 * only return what the constructor received, with no server call.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.Self;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote proxy for a {@code java.util.Map} or a {@code java.util.Set} living in the server.
 *
 */
public class RemoteMapProxy<K, V> extends Self implements MapProxy<K, V> {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteMapProxy.class);

  /**
   * Held without a trailing slash so that appending "/entries" or "/keys" yields a single
   * separator, e.g. "maps/m1/" becomes "maps/m1" and then "maps/m1/entries".
   */
  private final String remoteMapProxyPath;
  private final Executor httpExecutor;
  /**
   * Fixed at construction; size() returns it as is and never re-queries the server.
   */
  private final int size;
  private final int prefetchSize;
  private final PropertyType keyType;
  private final PropertyType valueType;
  /**
   * Required when keyType is a node or edge type; the constructor rejects a null value in that
   * case.
   */
  private final IdType keyNodeEdgeValueType;
  private final IdType valueNodeEdgeValueType;
  private final URI baseURI;
  private final String mapName;
  private final String mapProxyUUID;

  /**
   * Creates a new remote map proxy.
   *
   * @param httpExecutor the HTTP executor with which the client will communicate with the remote map
   *                     proxy
   * @param path         path
   * @param baseUri      base URI of the server
   * @param size         size
   * @param prefetchSize prefetch size
   * @param keyType      Type of the keys
   * @param valueType    Type of the values
   */
  public RemoteMapProxy(Executor httpExecutor, String path, URI baseUri, int size, int prefetchSize,
                        PropertyType keyType, IdType keyNodeEdgeValueType, PropertyType valueType,
                        IdType valueNodeEdgeValueType, String mapName, String mapProxyUUID)
  {
    this.httpExecutor = httpExecutor;
    this.remoteMapProxyPath = RemoteUtils.stripTrailingSlash(path);
    this.size = size;
    this.prefetchSize = prefetchSize;
    this.keyType = keyType;
    this.valueType = valueType;
    this.mapProxyUUID = mapProxyUUID;
    this.baseURI = baseUri;
    this.mapName = mapName;
    // Checked after the other fields are set, so an invalid combination of key type and id type
    // fails construction rather than the first key serialization.
    if (keyType.isNodeOrEdge() && keyNodeEdgeValueType == null) {
      throw new IllegalArgumentException("if key is node/edge, keyNodeEdgeValueType must be set");
    }
    this.keyNodeEdgeValueType = keyNodeEdgeValueType;
    if (valueType.isNodeOrEdge() && valueNodeEdgeValueType == null) {
      throw new IllegalArgumentException("if value is node/edge, valueNodeEdgeValueType must be set");
    }
    this.valueNodeEdgeValueType = valueNodeEdgeValueType;
  }


  /**
   * Key lookups use a URL from LinkTemplate.MAP_PROXY_KEY and baseURI rather than
   * remoteMapProxyPath; the path suffix is "/value" for get and empty for containsKey.
   */
  private String request(String path, K key) throws ProxyException {
    try {
      String keyStr;
      // Vertex and edge keys go out as JSON, while other keys go through the temporal-aware string
      // conversion.
      if (keyType.isNodeOrEdge()) {
        keyStr = JsonUtil.toJson(key);
      } else {
        keyStr = TemporalTypeUtils.temporalTypeToString(key);
      }
      String url = LinkTemplate.MAP_PROXY_KEY.generateUrl(baseURI);
      URIBuilder builder = new URIBuilder(url + path);
      Request r = Request.Get(builder.build());
      if (LOG.isDebugEnabled()) {
        LOG.debug("Requesting " + r.toString());
      }
      // The map is identified by the proxy UUID and the key travels in a header rather than in the
      // URL.
      r.addHeader("x-proxy-id", mapProxyUUID);
      r.addHeader("x-map-key", keyStr);
      return RemoteUtils.getResponseContent(httpExecutor.execute(r));
    } catch (IOException | URISyntaxException | RemoteUtils.RequestPendingException e) {
      throw new ProxyException("could not get " + path + " for the key " + key, e);
    } catch (ExecutionException e) {
      throw new ProxyException(e.getCause());
    }
  }

  @Override
  public String getId() {
    throw new RuntimeException("getId() should never be called on RemoteMapProxy");
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  public V get(K key) throws ProxyException {
    String responseContent = request("/value", key);
    try {
      // For vertex or edge values, the id type's class is used instead, so an id-typed value is
      // read from the "value" field.
      Class<?> typeClass = valueType.getTypeClass();
      if (valueType.isNodeOrEdge()) {
        typeClass = valueNodeEdgeValueType.getTypeClass();
      }
      JsonNode node = JsonUtil.readTopLevelJsonToTree(responseContent);
      // toString re-serializes the "value" subtree to JSON text so that readValue can bind it to
      // the chosen class.
      String nodeValue = node.get("value").toString();
      @SuppressWarnings("unchecked") V value = (V) JsonUtil.readValue(nodeValue, typeClass);
      return value;
    } catch (IOException e) {
      // Fallback when the first parse fails: the "value" field is read again as a full Vertex if
      // valueType is VERTEX, otherwise as an Edge.
      JavaType itemClass;
      if (this.valueType == PropertyType.VERTEX) {
        itemClass = JsonUtil.getTypeFactory().constructType(Vertex.class);
      } else {
        itemClass = JsonUtil.getTypeFactory().constructType(Edge.class);
      }
      try {
        JsonNode node = JsonUtil.readTopLevelJsonToTree(responseContent);
        String nodeValue = node.get("value").toString();
        @SuppressWarnings("unchecked") V value = (V) JsonUtil.readValue(nodeValue, itemClass);
        return value;
      } catch (IOException er) {
        throw new ProxyException("failed to parse the value for the key " + key, er);
      }
    }
  }

  @Override
  public boolean containsKey(K key) throws ProxyException {
    try {
      String responseContent = request("", key);
      // Any response that parses as a KeyWrapper counts as present; a NotFoundException raised
      // during the request means the key is absent.
      JsonUtil.readTopLevelJson(responseContent, MapProxy.KeyWrapper.class);
      return true;
    } catch (NotFoundException e) {
      return false;
    } catch (IOException e) {
      throw new ProxyException("failed to parse the containsKey result for the key " + key, e);
    }
  }

  @Override
  public Iterable<Map.Entry<K, V>> entries() throws ProxyException {
    return getRemoteEntryIterable(remoteMapProxyPath + "/entries", mapProxyUUID);
  }

  @Override
  public Iterable<K> keys() throws ProxyException {
    return getRemoteKeyIterable(remoteMapProxyPath + "/keys");
  }

  /**
   * Returning a lambda means each iterator() call opens a new RemoteMapEntryIterator from the
   * start, so the iterable can be traversed more than once.
   */
  private Iterable<Map.Entry<K, V>> getRemoteEntryIterable(final String url, final String proxyId) {
    return () -> new RemoteMapEntryIterator<>(httpExecutor, url, proxyId, this.prefetchSize, this.keyType,
        this.keyNodeEdgeValueType, this.valueType, this.valueNodeEdgeValueType);
  }

  private Iterable<K> getRemoteKeyIterable(final String url) {
    return () -> {
      if (this.keyType.isNodeOrEdge()) {
        if (this.keyNodeEdgeValueType == null) {
          throw new IllegalArgumentException("if key is node/edge, keyNodeEdgeValueType cannot be null");
        }
        return new RemoteKeyIterator<>(httpExecutor, url, mapProxyUUID, this.prefetchSize, this.keyType,
            this.keyNodeEdgeValueType);
      } else {
        // Keys that are not nodes or edges need no id type, so null is passed.
        return new RemoteKeyIterator<>(httpExecutor, url, mapProxyUUID, this.prefetchSize, this.keyType, null);
      }
    };
  }

  @Override
  public PropertyType getKeyType() {
    return keyType;
  }

  @Override
  public IdType getKeyNodeEdgeValueType() {
    return keyNodeEdgeValueType;
  }

  @Override
  public PropertyType getValueType() {
    return valueType;
  }

  @Override
  public IdType getValueNodeEdgeValueType() {
    return valueNodeEdgeValueType;
  }

  @Override
  public String getMapName() {
    return mapName;
  }
}
