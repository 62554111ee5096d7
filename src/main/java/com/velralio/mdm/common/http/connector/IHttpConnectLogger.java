package com.velralio.mdm.common.http.connector;

/**
 * Logger for the HTTP connector.
 */
public interface IHttpConnectLogger {
    /**
     * Set log level.
     *
     * @param level log level
     */
    void setLevel(Object level);

    /**
     * debug is enabled or not.
     *
     * @return yes:true, no:false
     */
    boolean isDebugEnabled();

    /**
     * info this message.
     *
     * @param info logging message
     */
    void info(String info);

    /**
     * debug this message.
     *
     * @param debug logging message
     */
    void debug(String debug);

    /**
     * warn this message.
     *
     * @param warn logging message
     */
    void warn(String warn);

    /**
     * error this message.
     *
     * @param error logging message
     */
    void error(String error);

    /**
     * error this message with exception.
     *
     * @param error logging message
     * @param t exception
     */
    void error(String error, Throwable t);
}
