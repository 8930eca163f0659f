/*
 * Drives the configured appender end to end through SLF4J against a local collector server that is
 * started fresh for each test. Each test then reads back either the records that server stored or
 * the status messages logback kept. The send happens inside the logging call, so assertions follow
 * with no waiting. Failures are expected on the context's status list rather than as exceptions,
 * and each test clears that list afterwards so the next one sees only its own.
 */
package de.valvilio.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.valvilio.logback.config.LogConfiguration;
import de.valvilio.logback.gateway.http.LogAnalyticsDataCollectorApi;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.DataCollectorStandIn;

/** Logback configured from example/logback.xml, sending to the stand-in; pom.xml sets an Arabic locale. */
class LogAnalyticsAppenderTest {

    private static final String SHARED_KEY = "c2VjcmV0";

    private final Logger logger = LoggerFactory.getLogger(LogAnalyticsAppenderTest.class);
    private final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    private DataCollectorStandIn standIn;

    @BeforeEach
    void startStandIn() throws Exception {
        // The customer id and key must match the ones the appender signs with, or every post is
        // refused with 403. A new server binds port 443 in each test, which is why the previous
        // one is stopped after each test.
        standIn = new DataCollectorStandIn("00000000-0000-0000-0000-000000000001", SHARED_KEY);
    }

    @AfterEach
    void stopStandIn() {
        standIn.stop();
        context.getStatusManager().clear();
    }

    @SuppressWarnings("unchecked")
    private AppenderBase<ILoggingEvent> appender() {
        return (AppenderBase<ILoggingEvent>) context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("LOG_ANALYTICS");
    }

    private String statuses() {
        return context.getStatusManager().getCopyOfStatusList().toString();
    }

    @Test
    void shipsEachEventAsSignedRecordWithItsLogType() {
        logger.info("first");
        logger.warn("second");

        // getHighestLevel(0) covers statuses from time 0 on, so this fails on any warning or error
        // and prints the list.
        assertTrue(new StatusUtil(context).getHighestLevel(0) < Status.WARN, this::statuses);
        assertEquals(2, standIn.records.size());
        assertTrue(standIn.records.get(0).startsWith("ExampleLogs {"));
        JsonObject second = JsonParser.parseString(standIn.records.get(1).substring("ExampleLogs ".length())).getAsJsonObject();
        assertEquals("second", second.get("Message").getAsString());
        assertEquals("WARN", second.get("Level").getAsString());
        assertEquals("MICROSERVICE", second.get("ApplicationType").getAsString());
        // Java's \\d matches only ASCII digits, so under the Arabic test locale this also checks
        // that the stamp is not written with locale digits.
        assertTrue(second.get("EventTimeStamp").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT.*"));
    }

    @Test
    void failedSendsAreReportedOnStatusNotThrown() {
        LogConfiguration.instance.setSharedKey("b3RoZXI=");
        logger.info("refused");
        // Restored before asserting, because the configuration is a shared static object that no
        // teardown resets.
        LogConfiguration.instance.setSharedKey(SHARED_KEY);
        assertTrue(statuses().contains("HTTP Response Code: 403 - Response Body: Authorization is missing or its signature does not match"), this::statuses);

        // A blank body must show up as an error message on status, not as a thrown exception.
        new LogAnalyticsDataCollectorApi(appender()).postLogEvent(" ");
        assertTrue(statuses().contains("The json body cannot be blank or null."), this::statuses);

        standIn.stop();
        logger.info("no server");
        // With the server stopped, the send fails at connect. None of the three sends above
        // reached records.
        assertTrue(statuses().contains("Connection refused"), this::statuses);
        assertTrue(standIn.records.isEmpty());
    }

    @Test
    void postsThroughTheClientThatIsSet() {
        AtomicInteger requests = new AtomicInteger();
        LogAnalyticsDataCollectorApi api = new LogAnalyticsDataCollectorApi(appender());
        // The interceptor counts only requests made through this replacement client, so a count of
        // one shows that postLogEvent used the client that was set.
        api.setHttpClient(HttpClients.custom().addInterceptorFirst((HttpRequestInterceptor) (request, httpContext) -> requests.incrementAndGet()).build());

        api.postLogEvent("{\"Message\":\"through another client\"}");

        assertEquals(1, requests.get());
        assertEquals(Collections.singletonList("ExampleLogs {\"Message\":\"through another client\"}"), standIn.records);
    }
}
