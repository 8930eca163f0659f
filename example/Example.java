package example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each argument at INFO; example/logback.xml sends it through the appender.
 */
public class Example {

    private static final Logger LOGGER = LoggerFactory.getLogger(Example.class);

    public static void main(String[] args) {
        for (String arg : args) {
            LOGGER.info(arg);
        }
    }
}
