/*
 * Shared, stateless marshalers, one for each result type a request can complete with. Most of them
 * are a GenericMarshaler over a class; the collection marshalers build Jackson collection types; a
 * few are lambdas that walk a JSON tree. They hold no per-request state, so any number of requests
 * can use the same instance. The private constructor means the class is only a set of constants.
 */
package oracle.pgx.common.marshalers;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.api.internal.mllib.GnnExplanationMetaData;
import oracle.pgx.api.internal.mllib.ModelMetadata;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.api.internal.mllib.SupervisedEdgeWiseModelMetadata;
import oracle.pgx.api.internal.mllib.SupervisedGnnExplanationMetaData;
import oracle.pgx.api.internal.mllib.SupervisedGraphWiseModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedEdgeWiseModelMetadata;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.Self;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.PgxRedactionRuleConfig;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The marshalers shared by all requests, one per result type.
 */
public final class Marshalers {

  /**
   * Ignores the body entirely, so any text, even an empty body, yields null.
   */
  public static final Marshaler<Void> VOID_MARSHALER = json -> null;
  public static final Marshaler<Boolean> BOOLEAN_MARSHALER = new GenericMarshaler<>(Boolean.class);
  public static final Marshaler<Double> DOUBLE_MARSHALER = new GenericMarshaler<>(Double.class);
  public static final Marshaler<Long> LONG_MARSHALER = new LongMarshaler();
  public static final Marshaler<String> STRING_MARSHALER = new GenericMarshaler<>(String.class);
  /**
   * A string the server sends wrapped in an object, {"value": "..."}.
   */
  public static final Marshaler<String> WRAPPED_STRING_MARSHALER =
      json -> JsonUtil.readTopLevelJsonToTree(json).get("value").asText();
  public static final Marshaler<List<String>> STRING_LIST_MARSHALER = listOf(String.class);
  /**
   * Jackson fills an abstract Set with a HashSet, so duplicates are dropped and the server's order
   * is not kept.
   */
  public static final Marshaler<Set<String>> STRING_SET_MARSHALER =
      json -> JsonUtil.readValue(json, JsonUtil.getTypeFactory().constructCollectionType(Set.class, String.class));
  public static final Marshaler<PgxId> PGX_ID_MARSHALER = new GenericMarshaler<>(PgxId.class);
  public static final Marshaler<AsyncStatus> ASYNC_STATUS_MARSHALER = new GenericMarshaler<>(AsyncStatus.class);
  public static final Marshaler<Self> SELF_MARSHALER = new GenericMarshaler<>(Self.class);
  public static final Marshaler<FrameMetaData> FRAME_METADATA_MARSHALER = new GenericMarshaler<>(FrameMetaData.class);
  public static final Marshaler<Graph> GRAPH_RESULT_MARSHALER = new GenericMarshaler<>(Graph.class);
  public static final Marshaler<GraphConfig> GRAPH_CONFIG_MARSHALER = new GenericMarshaler<>(GraphConfig.class);
  public static final Marshaler<EntityProviderConfig> PROVIDER_CONFIG_MARSHALER =
      new GenericMarshaler<>(EntityProviderConfig.class);
  /**
   * An ArrayDeque is filled in array order, so the first graph the server lists is at the head.
   */
  public static final Marshaler<Deque<GraphMetaData>> GRAPH_META_DATA_LIST_MARSHALER =
      json -> JsonUtil.readValue(json, JsonUtil.getTypeFactory().constructCollectionType(ArrayDeque.class,
          GraphMetaData.class));
  public static final Marshaler<Property> PROPERTY_RESULT_MARSHALER = new GenericMarshaler<>(Property.class);
  public static final Marshaler<List<Property>> PROPERTY_LIST_MARSHALER = listOf(Property.class);
  public static final Marshaler<Vertex> VERTEX_MARSHALER = new GenericMarshaler<>(Vertex.class);
  public static final Marshaler<Edge> EDGE_MARSHALER = new GenericMarshaler<>(Edge.class);
  public static final Marshaler<CollectionInfo> COLLECTION_INFO_MARSHALER = new GenericMarshaler<>(CollectionInfo.class);
  public static final Marshaler<MapInfo> MAP_INFO_MARSHALER = new GenericMarshaler<>(MapInfo.class);
  public static final Marshaler<PathProxy> PATH_PROXY_MARSHALER = new GenericMarshaler<>(PathProxy.class);
  public static final Marshaler<CompilationResult> COMPILATION_RESULT_MARSHALER =
      new GenericMarshaler<>(CompilationResult.class);
  public static final Marshaler<CompiledProgramMetaData> COMPILED_PROGRAM_META_DATA_MARSHALER =
      new GenericMarshaler<>(CompiledProgramMetaData.class);
  public static final Marshaler<List<PgxRedactionRuleConfig>> PGX_REDACTION_RULE_CONFIG_LIST_MARSHALER =
      listOf(PgxRedactionRuleConfig.class);
  public static final Marshaler<ModelMetadata> MODEL_METADATA_MARSHALER = new GenericMarshaler<>(ModelMetadata.class);
  public static final Marshaler<Pg2vecModelMetadata> PG2VEC_METADATA_MARSHALER =
      new GenericMarshaler<>(Pg2vecModelMetadata.class);
  public static final Marshaler<DeepWalkModelMetadata> DEEPWALK_METADATA_MARSHALER =
      new GenericMarshaler<>(DeepWalkModelMetadata.class);
  public static final Marshaler<SupervisedGraphWiseModelMetadata> GRAPHWISE_METADATA_MARSHALER =
      new GenericMarshaler<>(SupervisedGraphWiseModelMetadata.class);
  public static final Marshaler<UnsupervisedGraphWiseModelMetadata> UNSUPERVISED_GRAPHWISE_METADATA_MARSHALER =
      new GenericMarshaler<>(UnsupervisedGraphWiseModelMetadata.class);
  public static final Marshaler<SupervisedEdgeWiseModelMetadata> EDGEWISE_METADATA_MARSHALER =
      new GenericMarshaler<>(SupervisedEdgeWiseModelMetadata.class);
  public static final Marshaler<UnsupervisedEdgeWiseModelMetadata> UNSUPERVISED_EDGEWISE_METADATA_MARSHALER =
      new GenericMarshaler<>(UnsupervisedEdgeWiseModelMetadata.class);
  public static final Marshaler<GnnExplanationMetaData> GNN_EXPLANATION_METADATA_MARSHALER =
      new GenericMarshaler<>(GnnExplanationMetaData.class);
  public static final Marshaler<SupervisedGnnExplanationMetaData> SUPERVISED_GNN_EXPLANATION_METADATA_MARSHALER =
      new GenericMarshaler<>(SupervisedGnnExplanationMetaData.class);

  /**
   * Rebuilds the exception a server names in its error body, {"type": class name, "message": text}:
   * the named Throwable built with its message, or a RuntimeException naming the type when that
   * class is not a Throwable known here.
   */
  public static final Marshaler<Throwable> EXCEPTION_MARSHALER = json -> {
    // The whole body is parsed as one tree first, so both fields are read from the same node.
    JsonNode error = JsonUtil.readTopLevelJsonToTree(json);
    // path never returns null; an absent type gives empty text, which names no class, so the
    // fallback below applies.
    String type = error.path("type").asText();
    // A JSON null and an absent key both give a null message; other values give their text.
    String message = error.path("message").isNull() ? null : error.path("message").asText(null);
    try {
      // asSubclass throws ClassCastException when the name is a real class that is not a
      // Throwable, for example java.lang.String, and the catch below handles it.
      Class<? extends Throwable> exceptionClass = Class.forName(type).asSubclass(Throwable.class);
      // Needs a public constructor with exactly one String parameter. NotFoundException has one
      // and is rebuilt as itself, while IllegalEnumConstantException takes Object, so this throws
      // NoSuchMethodException and the fallback is used.
      Constructor<? extends Throwable> constructor = exceptionClass.getConstructor(String.class);
      // An abstract class or a constructor that throws ends in InstantiationException or
      // InvocationTargetException; both are ReflectiveOperationExceptions and go to the fallback.
      return constructor.newInstance(message);
    } catch (ReflectiveOperationException | ClassCastException e) {
      // Keeps the type and message as text: type x.Y with message "boom" gives "x.Y: boom", and a
      // null message prints as "null".
      return new RuntimeException(type + ": " + message);
    }
  };

  private Marshalers() {
  }

  /**
   * Jackson fills an abstract List with an ArrayList, which keeps the server's order and
   * duplicates.
   */
  private static <E> Marshaler<List<E>> listOf(Class<E> elementType) {
    return json -> JsonUtil.readValue(json, JsonUtil.getTypeFactory().constructCollectionType(List.class,
        elementType));
  }
}
