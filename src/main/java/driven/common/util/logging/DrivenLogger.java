/*
 * Wraps an slf4j Logger: one shared root instance, plus factory methods that make child loggers by
 * appending a dotted suffix to a parent's name. The level methods pass the message and arguments
 * straight through to slf4j.
 */
package driven.common.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's logger: slf4j's {} formatting, a trailing Throwable logged with its stack trace.
 * Named loggers sit under the root "driven" logger, nested ones under their parent.
 */
public class DrivenLogger {

    public static final DrivenLogger LOG = new DrivenLogger(LoggerFactory.getLogger("driven"));

    private final Logger logger;

    private DrivenLogger(Logger logger) {
        this.logger = logger;
    }

    public static DrivenLogger Log() {
        return LOG;
    }

    /**
     * as and the one-argument asNested behave the same: both nest under the root, so "rest" gives
     * the logger "driven.rest".
     */
    public static DrivenLogger as(String name) {
        return asNested(name, LOG);
    }

    public static DrivenLogger asNested(String name) {
        return asNested(name, LOG);
    }

    public static DrivenLogger asNested(String name, DrivenLogger parent) {
        // Names chain, so nesting "client" under the "driven.rest" logger gives
        // "driven.rest.client".
        return new DrivenLogger(LoggerFactory.getLogger(parent.logger.getName() + "." + name));
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(String message, Object... args) {
        logger.trace(message, args);
    }

    public void debug(String message, Object... args) {
        logger.debug(message, args);
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }
}
