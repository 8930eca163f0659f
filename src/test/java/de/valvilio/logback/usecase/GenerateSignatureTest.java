/*
 * Checks the HMAC signing against a value computed with openssl, and checks that a bad key is
 * reported on the appender's status instead of thrown.
 */
package de.valvilio.logback.usecase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;

import de.valvilio.logback.LogAnalyticsAppender;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenerateSignatureTest {

    private final LogAnalyticsAppender appender = new LogAnalyticsAppender();

    @BeforeEach
    void setContext() {
        // A fresh context per test gives the appender its own status manager, so the empty and
        // first-status checks see only this test's messages.
        appender.setContext(new LoggerContext());
    }

    @Test
    void signsAsOpensslDoes() {
        // printf '<text>' | openssl dgst -sha256 -mac HMAC -macopt key:secret -binary | base64
        String signature = new GenerateSignature(appender).execute("POST\n10\napplication/json\nx-ms-date:Fri, 18 Dec 2026 01:17:47 GMT\n/api/logs", "c2VjcmV0");
        assertEquals("Vu1NL9Ju5g6EfQzJOZNGGftS7oYl0CoPAxbv8cOqork=", signature);
        assertTrue(appender.getStatusManager().getCopyOfStatusList().isEmpty());
    }

    @Test
    void keyThatIsNotBase64GivesEmptyResultAndError() {
        // The result is expected to be an empty string, not null, and the error to be the first
        // status.
        assertEquals("", new GenerateSignature(appender).execute("text", "not base64!"));
        assertEquals(Status.ERROR, appender.getStatusManager().getCopyOfStatusList().get(0).getLevel());
    }
}
