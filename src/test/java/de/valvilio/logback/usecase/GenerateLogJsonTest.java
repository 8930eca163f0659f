/*
 * Builds one logging event by hand, turns it into JSON through GenerateLogJson and parses the
 * result. It then checks which keys appear as the field switches of the shared configuration
 * change. Because that configuration is the static instance, every switch turned off here is
 * turned back on after each test.
 */
package de.valvilio.logback.usecase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.valvilio.logback.config.LogConfiguration;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class GenerateLogJsonTest {

    private final Logger logger = (Logger) LoggerFactory.getLogger(GenerateLogJsonTest.class);
    private final LogConfiguration configuration = LogConfiguration.instance;

    @AfterEach
    void switchFieldsOn() {
        configuration.setFieldLogLevel(true);
        configuration.setFieldMessage(true);
        configuration.setFieldLoggerName(true);
        configuration.setFieldThreadName(true);
    }

    private JsonObject record(Throwable throwable) {
        // The pattern hello {} with the argument world gives the formatted message hello world,
        // which the Message key must carry. The throwable, when given, feeds ExceptionMessage.
        LoggingEvent event = new LoggingEvent(Logger.class.getName(), logger, Level.INFO, "hello {}", throwable, new Object[] {"world"});
        return JsonParser.parseString(new GenerateLogJson().execute(event)).getAsJsonObject();
    }

    @Test
    void eachFieldSwitchOffLeavesOnlyItsKeyOut() {
        Map<String, Consumer<Boolean>> switches = new LinkedHashMap<>();
        switches.put("Level", configuration::setFieldLogLevel);
        switches.put("Message", configuration::setFieldMessage);
        switches.put("LoggerName", configuration::setFieldLoggerName);
        switches.put("ThreadName", configuration::setFieldThreadName);
        // Each pass starts with all switches on and turns exactly one off. For example, Message
        // off must leave Level, LoggerName and ThreadName present and Message absent.
        for (Map.Entry<String, Consumer<Boolean>> off : switches.entrySet()) {
            switchFieldsOn();
            off.getValue().accept(false);
            Set<String> keys = record(null).keySet();
            for (String key : switches.keySet()) {
                assertEquals(!key.equals(off.getKey()), keys.contains(key), off.getKey() + " off gave " + keys);
            }
            // These four keys have no switch and must appear whatever is turned off.
            assertTrue(keys.containsAll(Arrays.asList("ApplicationName", "EventTimeStamp", "ApplicationType", "Profile")), keys::toString);
        }
    }

    @Test
    void exceptionIsCarriedOnlyWhileMessageIsOn() {
        JsonObject record = record(new IllegalStateException("boom"));
        assertEquals("hello world", record.get("Message").getAsString());
        assertTrue(record.get("ExceptionMessage").getAsString().startsWith("Message : boom\nStacktrace : "));

        configuration.setFieldMessage(false);
        // Message off must drop the exception text as well, even though the event still carries a
        // throwable.
        assertFalse(record(new IllegalStateException("boom")).has("ExceptionMessage"));
    }
}
