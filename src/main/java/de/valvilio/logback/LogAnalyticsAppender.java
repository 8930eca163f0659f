package de.valvilio.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import de.valvilio.logback.config.LogConfiguration;
import de.valvilio.logback.gateway.http.LogAnalyticsDataCollectorApi;
import de.valvilio.logback.usecase.GenerateLogJson;

/**
 * The appender named in logback.xml. Each event becomes one JSON record posted to the data
 * collector endpoint.
 */
public class LogAnalyticsAppender extends AppenderBase<ILoggingEvent> {

    private final GenerateLogJson generateLogJson = new GenerateLogJson();
    private LogAnalyticsDataCollectorApi logAnalyticsDataCollectorApi;

    /**
     * Called by logback with the nested logConfiguration element, before start.
     */
    public void setLogConfiguration(LogConfiguration logConfiguration) {
        LogConfiguration.instance = logConfiguration;
    }

    @Override
    public void start() {
        logAnalyticsDataCollectorApi = new LogAnalyticsDataCollectorApi(this);
        super.start();
    }

    @Override
    protected void append(ILoggingEvent event) {
        logAnalyticsDataCollectorApi.postLogEvent(generateLogJson.execute(event));
    }
}
