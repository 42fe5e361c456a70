package oracle.pgx.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.Function;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.Core;
import oracle.pgx.config.ClientConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client call tracing: when the configuration enables it, the Core or Control is wrapped so that
 * every call is logged with its arguments; otherwise it is handed on unchanged.
 */
public final class CcTrace {

  private static final Logger LOG = LoggerFactory.getLogger(CcTrace.class);

  private CcTrace() {
  }

  public static Function<Control, Control> enableControlTracingIfConfigured(ClientConfig config) {
    return control -> config.isEnableCctrace() ? trace(Control.class, control) : control;
  }

  public static Function<Core, Core> enableCoreTracingIfConfigured(ClientConfig config) {
    return core -> config.isEnableCctrace() ? trace(Core.class, core) : core;
  }

  private static <T> T trace(Class<T> type, T target) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      LOG.info("{}.{}{}", type.getSimpleName(), method.getName(), args == null ? "()" : Arrays.toString(args));
      try {
        return method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }));
  }
}
