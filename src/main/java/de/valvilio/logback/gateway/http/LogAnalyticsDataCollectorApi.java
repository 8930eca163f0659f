/*
 * Sends one JSON log payload per call to a Log Analytics workspace over HTTPS, signing each
 * request with a shared-key HMAC. The constructor that takes an appender builds a pooled Apache
 * HTTP client whose limits and timeouts come from LogConfiguration.instance, and it creates the
 * GenerateSignature helper. postLogEvent then builds the string to sign, the headers and the body,
 * and hands the request to doRequest, which checks the status and releases the response. Failures
 * are not thrown to the caller: both methods report the message through the appender's addError
 * and print the stack trace.
 */
package de.valvilio.logback.gateway.http;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import de.valvilio.logback.config.LogConfiguration;
import de.valvilio.logback.usecase.GenerateSignature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class LogAnalyticsDataCollectorApi {

    private static final String HTTP_METHOD = "POST";
    private static final String CONTENT_TYPE = "application/json";
    private static final String API_URL = "https://%s.ods.opinsights.azure.com/api/logs?api-version=2016-04-01";
    /**
     * Canonical text that gets HMAC-signed: the method, the body length in bytes, the content
     * type, the x-ms-date header value and the resource path, each on its own line. The server
     * rebuilds this text from the request, so each part must match what is actually sent.
     */
    private static final String BASE_HASH_STRING = "%s\n%d\n%s\nx-ms-date:%s\n/api/logs";
    private static final String BASE_SIGNATURE = "SharedKey %s:%s";
    /**
     * Formats the x-ms-date header; the literal 'GMT' in the pattern relies on the GMT zone that
     * both constructors set on this shared formatter.
     */
    private static SimpleDateFormat RFC_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    /**
     * No zone is set, so this uses the JVM default zone and the Z field prints its offset, such as
     * +0100.
     */
    private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Stays null after the no-arg constructor until setHttpClient supplies one.
     */
    private CloseableHttpClient httpClient;
    private GenerateSignature generateSignature;
    private AppenderBase<ILoggingEvent> appender;

    public LogAnalyticsDataCollectorApi(){
        RFC_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Pool limits and the connect, lease and read timeouts are read once here, so later changes to
     * LogConfiguration do not affect this client.
     */
    public LogAnalyticsDataCollectorApi(AppenderBase<ILoggingEvent> appender){
        RFC_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(LogConfiguration.instance.getMaxConnectionsTotal());
        cm.setDefaultMaxPerRoute(LogConfiguration.instance.getMaxConnectionsPerRoute());

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                .setConnectTimeout(LogConfiguration.instance.getConnectTimeout())
                .setConnectionRequestTimeout(LogConfiguration.instance.getConnectionRequestTimeout())
                .setSocketTimeout(LogConfiguration.instance.getSocketTimeout());

        httpClient = HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(requestConfigBuilder.build()).build();
        this.appender = appender;
        generateSignature = new GenerateSignature(appender);
    }

    /**
     * Any status other than 200, including other 2xx codes, becomes an error that carries the
     * response body. The finally block consumes the entity so the pooled connection can be reused
     * and then closes the response; only an IOException from close reaches the caller.
     */
    private void doRequest(HttpPost req) throws IOException{
        CloseableHttpResponse result = null;
        HttpEntity httpEntity = null;
        try {
            result = httpClient.execute(req);
            if (result == null) {
                throw new RuntimeException("An error occurred while trying to send the log event through the Rest API.");
            }
            httpEntity = result.getEntity();

            int responseCode = result.getStatusLine().getStatusCode();
            if (responseCode != 200) {
                String responseBody = EntityUtils.toString(httpEntity);
                throw new RuntimeException("An error occurred while trying to send the log event through the Rest API. HTTP Response Code: " + responseCode + " - Response Body: " + responseBody);
            }
        } catch (RuntimeException|IOException e) {
            appender.addError(e.getMessage());
            e.printStackTrace();
        } finally {
            if (httpEntity != null) {
                EntityUtils.consumeQuietly(httpEntity);
            }
            if (result != null) {
                result.close();
            }
        }
    }

    public void postLogEvent(String json){
        try{
            // Blank or null input is rejected before any request is built and is reported like
            // every other failure.
            if(StringUtils.isBlank(json)){
                throw new RuntimeException("The json body cannot be blank or null.");
            }

            String baseUrl = String.format(API_URL, LogConfiguration.instance.getCustomerId());
            // The signed length and the bytes sent come from the same UTF-8 array, so a multi-byte
            // character counts by its bytes: {"a":"é"} is 9 characters but 10 bytes.
            byte[] jsonBytes = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(json);
            int contentLength = jsonBytes.length;

            // One Date feeds both header timestamps, so x-ms-date and time-generated-field
            // describe the same instant.
            Date currentTimestamp = new Date();

            String formattedDateTime = RFC_FORMAT.format(currentTimestamp);
            String timestampFormattedDateTime = ISO_FORMAT.format(currentTimestamp);
            // Locale.US keeps the %d length in ASCII digits. For a 7-byte body, the signed text is
            // POST, 7, application/json, x-ms-date:<RFC date> and /api/logs joined by newlines.
            String stringToHash = String.format(Locale.US, BASE_HASH_STRING, HTTP_METHOD, contentLength, CONTENT_TYPE, formattedDateTime);
            String hashedString = generateSignature.execute(stringToHash, LogConfiguration.instance.getSharedKey());
            // The header value takes the form SharedKey <customer id>:<Base64 HMAC>.
            String signature = String.format(BASE_SIGNATURE, LogConfiguration.instance.getCustomerId(), hashedString);

            HttpPost req = new HttpPost(baseUrl);
            req.addHeader("Content-Type", CONTENT_TYPE);
            req.addHeader("Accept", "application/json");
            req.addHeader("Log-Type", LogConfiguration.instance.getLogType());
            req.addHeader("Authorization", signature);
            req.addHeader("x-ms-date", formattedDateTime);
            req.addHeader("time-generated-field", timestampFormattedDateTime);

            req.setEntity(new ByteArrayEntity(jsonBytes));

            doRequest(req);
        }catch(RuntimeException|IOException e){
            appender.addError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the client, so a caller can supply one when the no-arg constructor was used.
     */
    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
