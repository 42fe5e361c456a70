/*
 * Turns a JSON response body of a remote key iteration into a collection of keys. The body holds
 * an items array whose elements carry a key field; all key values are collected and read as the
 * Java class of the property type. For vertex and edge keys, they are read as the id type's class,
 * or as Vertex or Edge objects when the keys carry a tableName. A null value type yields an empty
 * collection.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.client.fluent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteKeyIterator<K> extends AbstractRemoteIterator<K> {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteKeyIterator.class);

    /**
     * Decides how keys are decoded; null is taken to mean the iterated collection was empty.
     */
    private final PropertyType valueType;
    /**
     * Class used for vertex or edge keys that are plain ids rather than table-qualified objects.
     */
    private final IdType nodeEdgeValueType;

    public RemoteKeyIterator(
            final Executor httpExecutor,
            final String requestUrl,
            final String proxyId,
            final int prefetchSize,
            final PropertyType valueType,
            final IdType idType
    ) {
        super(httpExecutor, requestUrl, proxyId, prefetchSize);
        this.valueType = valueType;
        this.nodeEdgeValueType = idType;
    }

    @Override
    protected Collection<K> parseResults(String jsonString)
        throws JsonParseException, JsonMappingException, IOException {

        if (valueType != null) {
            if (valueType.isNodeOrEdge()) {
                return parseEntityResults(jsonString);
            } else {
                final JavaType collectionClass = JsonUtil.getTypeFactory()
                        .constructCollectionType(ArrayList.class, valueType.getTypeClass());
                JsonNode node = JsonUtil.readTopLevelJson(jsonString, JsonNode.class);
                // findValues collects every field named key under items, in document order, and
                // they are re-serialized as one JSON array, e.g. {"items":[{"key":1},{"key":2}]}
                // becomes [1,2], read as a list of the value type's class.
                return JsonUtil.readValue(node.get("items").findValues("key").toString(), collectionClass);
            }
        } else {
            //we don't know the type since the list was empty
            LOG.warn("valueType is null, I assume this means there was no entries in the List. Returning empty List.");
            return Collections.emptyList();
        }
    }

    protected Collection<K> parseEntityResults(String jsonString)
        throws IOException, IllegalEnumConstantException {
        final JavaType collectionClass;
        JsonNode node = JsonUtil.readTopLevelJson(jsonString, JsonNode.class);
        // A count of zero returns early, so the tableName probe below never runs when no key
        // exists and findValue would return null.
        if (node.get("count").asInt() == 0) {
            return Collections.emptyList();
        }
        // Only the first key found is checked, so the whole page is decoded as one kind: either
        // all plain ids or all Vertex or Edge objects.
        if (!node.get("items").findValue("key").has("tableName")) {
            // keys are plain ids rather than table-qualified entities
            collectionClass = JsonUtil.getTypeFactory()
                    .constructCollectionType(ArrayList.class, nodeEdgeValueType.getTypeClass());
            return JsonUtil.readValue(node.get("items").findValues("key").toString(), collectionClass);
        }
        switch (valueType) {
            case VERTEX:
                collectionClass = JsonUtil.getTypeFactory()
                        .constructCollectionType(ArrayList.class, Vertex.class);
                break;
            case EDGE:
                collectionClass = JsonUtil.getTypeFactory()
                        .constructCollectionType(ArrayList.class, Edge.class);
                break;
            default:
                // Reached for any value type that passes isNodeOrEdge but is neither VERTEX nor
                // EDGE.
                throw new IllegalEnumConstantException(valueType);
        }
        return JsonUtil.readValue(node.get("items").findValues("key").toString(), collectionClass);
    }

}
