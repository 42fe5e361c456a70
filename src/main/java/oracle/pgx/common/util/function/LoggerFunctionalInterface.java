package oracle.pgx.common.util.function;

import org.slf4j.Logger;

/**
 * A logging call chosen by the caller, such as Logger::debug or Logger::trace.
 */
@FunctionalInterface
public interface LoggerFunctionalInterface {

  void log(Logger logger, String format, Object... args);
}
