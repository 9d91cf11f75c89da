/*
 * Queries the IpHub v2 API for one address, sending the license in the X-Key header. The integer
 * block field of the JSON reply is mapped to DETECTED or ALLOWED according to the configured
 * blockType. A non-200 status fails the check with ProxyServiceCheckFailedException. So does a
 * body that is not a JSON object or a reply without a block field. CachedProxyCheckerImpl turns
 * such a failure into an error result rather than a verdict.
 */
package net.caltano.nullcordx.antibot.antiproxy.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.antibot.antiproxy.ProxyResult;
import net.caltano.nullcordx.api.antibot.antiproxy.services.ProxyServiceCheckFailedException;
import net.caltano.nullcordx.utils.HttpUtils;

import org.apache.http.client.methods.HttpGet;

public class IpHubProxyService extends AbstractLicenseAntiProxyService {

    private static final String ENTRY_POINT = "https://v2.api.iphub.info/ip/";

    /**
     * -1 = detect every ip whose block value is not 0
     * any other value = detect ips whose block value equals it
     */
    private final int blockType;

    public IpHubProxyService(NullCordXImpl nullCordX, int timeout, String license, int blockType) {
        super("IpHub.info", nullCordX, timeout, license);
        this.blockType = blockType;
    }

    @Override
    public ProxyResult checkProxy(InetAddress address) throws ProxyServiceCheckFailedException {
        String apiUrl = ENTRY_POINT + address.getHostAddress();
        try {
            URI uri = URI.create(apiUrl);
            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader("Accept-Encoding", "UTF-8");
            httpGet.setHeader("Content-Type", "application/json");
            // The license goes only in this header, never in the URL, so the request path holds
            // nothing but the textual address.
            httpGet.setHeader("X-Key", license);

            try (HttpUtils.HttpByteArrayInputStream inputStream = HttpUtils.makeRequest(httpGet, timeout)) {
                int code = inputStream.getCode();

                if (code != 200) {
                    throw new ProxyServiceCheckFailedException("Expected response code 200 (HTTP_OK) but received: "
                            + code + ": '" + inputStream.getTextResponse() + "'");
                }

                try (JsonReader reader = GSON.newJsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    JsonElement element = JsonParser.parseReader(reader);
                    JsonObject jsonObject = element.getAsJsonObject();

                    // JsonObject.get returns null for an absent key, so a reply without block
                    // throws NullPointerException here, which the outer catch wraps as a failed
                    // check.
                    int block = jsonObject.get("block").getAsInt();
                    // Example: with blockType 1, a reply block of 1 is DETECTED by the second test
                    // and a block of 2 falls through to ALLOWED; with blockType -1, a block of 2
                    // is DETECTED by this first test.
                    if (blockType == -1 && block != 0) {
                        return ProxyResult.DETECTED;
                    }
                    if (blockType == block) {
                        return ProxyResult.DETECTED;
                    }

                    return ProxyResult.ALLOWED;
                }
            }
        } catch (Exception e) {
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
