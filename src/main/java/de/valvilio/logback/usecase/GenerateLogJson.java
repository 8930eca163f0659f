/*
 * Turns a logback event into a flat JSON object of string fields. Application name, event time,
 * application type and profile are always written. Level, message (with any exception text),
 * logger name and thread name are each added only when the matching LogConfiguration flag is on.
 * Gson serializes the map, and the LinkedHashMap keeps the keys in insertion order.
 */
package de.valvilio.logback.usecase;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;

import com.google.gson.Gson;

import de.valvilio.logback.config.LogConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class GenerateLogJson {

    /**
     * No zone is set, so event times are written in the JVM default zone with an offset such as
     * +0100.
     */
    private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final Gson gson = new Gson();

    public String execute(ILoggingEvent event){
        Map<String,String> logEvent = new LinkedHashMap<>();
        logEvent.put("ApplicationName", LogConfiguration.instance.getApplicationName());

        String timeGenerated = ISO_FORMAT.format(new Date(event.getTimeStamp()));
        logEvent.put("EventTimeStamp", timeGenerated);

        logEvent.put("ApplicationType", LogConfiguration.instance.getApplicationType().toString());
        logEvent.put("Profile", LogConfiguration.instance.getProfile());
        if(LogConfiguration.instance.isFieldLogLevel()){
            logEvent.put("Level", event.getLevel().toString());
        }
        if(LogConfiguration.instance.isFieldMessage()){
            // Falls back to the raw message when the formatted message is blank.
            if (StringUtils.isNotBlank(event.getFormattedMessage())) {
                logEvent.put("Message", event.getFormattedMessage());
            } else {
                logEvent.put("Message", event.getMessage());
            }

            // Exception text is written only inside the message-flag branch, so turning messages
            // off also drops it.
            if (event.getThrowableProxy() != null) {
                logEvent.put("ExceptionMessage", getThrowableMessage(event.getThrowableProxy()).concat(getThrowableStacktrace(event.getThrowableProxy())));
            }
        }
        if(LogConfiguration.instance.isFieldLoggerName()){
            logEvent.put("LoggerName", event.getLoggerName());
        }
        if(LogConfiguration.instance.isFieldThreadName()){
            logEvent.put("ThreadName", event.getThreadName());
        }

        return gson.toJson(logEvent);
    }

    /**
     * The stacktrace text is the reflective field dump of the proxy object from
     * ReflectionToStringBuilder, not a formatted trace.
     */
    public String getThrowableStacktrace(IThrowableProxy throwableProxy){
        return "\nStacktrace : ".concat(ReflectionToStringBuilder.toString(throwableProxy));
    }

    public String getThrowableMessage(IThrowableProxy throwableProxy){
        // String.valueOf turns a null exception message into the text "null" instead of failing.
        return "Message : ".concat(String.valueOf(throwableProxy.getMessage()));
    }

}
