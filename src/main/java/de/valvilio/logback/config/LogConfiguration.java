/*
 * Holds the appender's settings as bean properties that logback fills from the nested
 * logConfiguration element, and exposes one shared object through the static instance field. The
 * appender's setter replaces that field, so the object logback filled is the one other code reads
 * afterwards. Tests change the same object in place and must restore whatever they change. Strings
 * start null, the four field switches start on, and pool and timeout values start at the numbers
 * below.
 */
package de.valvilio.logback.config;

import de.valvilio.logback.domain.ApplicationType;

/**
 * Settings of the appender, filled by logback from the nested logConfiguration element of
 * logback.xml. The appender makes the filled object the shared instance.
 */
public class LogConfiguration {

    /**
     * Starts as an unconfigured object, so code that reads settings before logback calls the
     * appender's setter sees null strings and the defaults. Being public, static and not final, it
     * is also what tests swap or mutate.
     */
    public static LogConfiguration instance = new LogConfiguration();

    private String customerId;
    /**
     * Used as a Base64 key when signing. The signature tests expect a key that is not Base64 to
     * give an empty signature and an error status rather than an exception.
     */
    private String sharedKey;
    /**
     * Sent as the Log-Type of each post. The appender test expects every stored record to start
     * with this value followed by a space.
     */
    private String logType;
    private String applicationName;
    private ApplicationType applicationType;
    private String profile;
    /**
     * Each switch, when false, leaves its key (Level, Message, LoggerName, ThreadName) out of
     * every record. The tests expect Message off to drop ExceptionMessage too.
     */
    private boolean fieldLogLevel = true;
    private boolean fieldMessage = true;
    private boolean fieldLoggerName = true;
    private boolean fieldThreadName = true;
    // Pool sizes and timeouts as in HttpClient's own defaults; a timeout of -1 means undefined.
    private int maxConnectionsTotal = 20;
    private int maxConnectionsPerRoute = 2;
    private int connectTimeout = -1;
    private int connectionRequestTimeout = -1;
    private int socketTimeout = -1;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public boolean isFieldLogLevel() {
        return fieldLogLevel;
    }

    public void setFieldLogLevel(boolean fieldLogLevel) {
        this.fieldLogLevel = fieldLogLevel;
    }

    public boolean isFieldMessage() {
        return fieldMessage;
    }

    public void setFieldMessage(boolean fieldMessage) {
        this.fieldMessage = fieldMessage;
    }

    public boolean isFieldLoggerName() {
        return fieldLoggerName;
    }

    public void setFieldLoggerName(boolean fieldLoggerName) {
        this.fieldLoggerName = fieldLoggerName;
    }

    public boolean isFieldThreadName() {
        return fieldThreadName;
    }

    public void setFieldThreadName(boolean fieldThreadName) {
        this.fieldThreadName = fieldThreadName;
    }

    public int getMaxConnectionsTotal() {
        return maxConnectionsTotal;
    }

    public void setMaxConnectionsTotal(int maxConnectionsTotal) {
        this.maxConnectionsTotal = maxConnectionsTotal;
    }

    public int getMaxConnectionsPerRoute() {
        return maxConnectionsPerRoute;
    }

    public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
