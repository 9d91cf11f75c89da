/*
 * Checks an address against an HTTP endpoint configured by the user. The address is put into the
 * URL template and the header values, and a GET request is sent with the configured timeout. A
 * non-200 status fails the check. A 200 body is tested against a regular expression, and any match
 * means the address is detected. Every failure, including a malformed URL or an I/O error, reaches
 * the caller as a ProxyServiceCheckFailedException.
 */
package net.caltano.nullcordx.antibot.antiproxy.services;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;
import net.caltano.nullcordx.api.antibot.antiproxy.services.AbstractAntiProxyService;
import net.caltano.nullcordx.api.antibot.antiproxy.services.ProxyServiceCheckFailedException;
import net.caltano.nullcordx.utils.HttpUtils;

import org.apache.http.client.methods.HttpGet;

public class CustomProxyService extends AbstractAntiProxyService {

    private final String apiUrl;
    private final Map<String, String> requestProperties;
    private final Pattern detectedPattern;

    public CustomProxyService(NullCordXImpl nullCordX, int timeout, String apiUrl, Map<String, String> requestProperties, Pattern detectedPattern) {
        super("Custom", nullCordX, timeout);
        this.apiUrl = apiUrl;
        this.requestProperties = requestProperties;
        this.detectedPattern = detectedPattern;
    }

    @Override
    public ProxyResult checkProxy(InetAddress address) throws ProxyServiceCheckFailedException {
        // Each %ip% is replaced with the textual address, so a template ending in /check/%ip% ends
        // in /check/ followed by the address; a template without the placeholder is requested
        // unchanged.
        String replacedApi = apiUrl.replace("%ip%", address.getHostAddress());
        try {
            URI uri = URI.create(replacedApi);
            HttpGet httpGet = new HttpGet(uri);

            // setHeader replaces any earlier header of the same name, so each configured property
            // yields exactly one header; its value gets the same %ip% substitution as the URL.
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                httpGet.setHeader(property.getKey(), property.getValue().replace("%ip%", address.getHostAddress()));
            }

            try (HttpUtils.HttpByteArrayInputStream inputStream = HttpUtils.makeRequest(httpGet, timeout)) {
                int code = inputStream.getCode();

                if (code != 200) {
                    throw new ProxyServiceCheckFailedException("Expected response code 200 (HTTP_OK) but received: "
                            + code + ": '" + inputStream.getTextResponse() + "'");
                }

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    // Lines are rejoined with \n and find() matches anywhere in the body, so a
                    // pattern true matches a body {"proxy":true}, and it also matches a true found
                    // in any other field.
                    String response = reader.lines().collect(Collectors.joining("\n"));
                    if (detectedPattern.matcher(response).find()) {
                        return ProxyResult.DETECTED;
                    }

                    return ProxyResult.ALLOWED;
                }
            }
        } catch (Exception e) {
            // This also catches the non-200 exception thrown above, so callers receive that one
            // wrapped inside a second ProxyServiceCheckFailedException, just as they do for URI,
            // network and parse errors.
            throw new ProxyServiceCheckFailedException(e);
        }
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onUnload() {

    }
}
