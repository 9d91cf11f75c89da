/*
 * Queries proxycheck.io v2 for one address, passing the license, the configured vpn flag and
 * risk=1 as query parameters. It decides in two stages: first the reply's risk score is compared
 * with the configured risk threshold, then the proxy and vpn yes/no fields are read. getIpJson
 * checks the top-level status and extracts the per-address object before checkProxy reads any
 * field. Rejected statuses, non-200 codes and malformed replies all reach the caller as
 * ProxyServiceCheckFailedException.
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

/**
 * Integration with <a href="https://proxycheck.io/">https://proxycheck.io/</a>
 */
public class ProxyCheckProxyService extends AbstractLicenseAntiProxyService {

    private static final String ENTRY_POINT = "https://proxycheck.io/v2/";

    private final int vpnType;
    private final int risk;

    public ProxyCheckProxyService(NullCordXImpl nullCordX, int timeout, String license, int vpnType, int risk) {
        super("ProxyCheck.io", nullCordX, timeout, license);
        this.vpnType = vpnType;
        this.risk = risk;
    }

    @Override
    public ProxyResult checkProxy(InetAddress address) throws ProxyServiceCheckFailedException {
        // The configured risk field is not sent. The query always carries risk=1, and the field
        // serves only as the local threshold below.
        String apiUrl = ENTRY_POINT + address.getHostAddress() + "?key=" + license + "&vpn=" + vpnType + "&risk=1";
        try {
            URI uri = URI.create(apiUrl);
            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader("Accept-Encoding", "UTF-8");
            httpGet.setHeader("Content-Type", "application/json");

            try (HttpUtils.HttpByteArrayInputStream inputStream = HttpUtils.makeRequest(httpGet, timeout)) {
                int code = inputStream.getCode();

                if (code != 200) {
                    throw new ProxyServiceCheckFailedException("Expected response code 200 (HTTP_OK) but received: "
                            + code + ": '" + inputStream.getTextResponse() + "'");
                }

                try (JsonReader reader = GSON.newJsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    JsonElement element = JsonParser.parseReader(reader);
                    JsonObject jsonObject = getIpJson(address, element);

                    JsonElement riskElement = jsonObject.get("risk");
                    // A missing risk score counts as 0. Example: with risk 60, a reply risk of 66
                    // is DETECTED at the threshold test, while an absent score passes it and
                    // leaves the yes/no fields as the only signal.
                    int riskResult = 0;
                    if (riskElement != null) { //Sometimes is null
                        riskResult = riskElement.getAsInt();
                    }
                    //Return if risk is >= then config value
                    if (riskResult >= risk)
                        return ProxyResult.DETECTED;

                    // proxy and vpn default to "no" when absent, and equalsIgnoreCase below
                    // accepts yes in any letter case.
                    String proxyResult = "no";
                    JsonElement proxyJsonElement = jsonObject.get("proxy");
                    if (proxyJsonElement != null) {
                        proxyResult = proxyJsonElement.getAsString();
                    }

                    String vpnResult = "no";
                    JsonElement vpnJsonElement = jsonObject.get("vpn");
                    if (vpnJsonElement != null) {
                        vpnResult = vpnJsonElement.getAsString();
                    }

                    //detect proxy or vpn only if risk = 0
                    if ((proxyResult.equalsIgnoreCase("yes") || vpnResult.equalsIgnoreCase("yes")) && riskResult == 0)
                        return ProxyResult.DETECTED;

                    // Example: with risk 60, a reply with risk 30 and proxy yes is ALLOWED,
                    // because the yes/no test applies only when the risk score is 0.
                    return ProxyResult.ALLOWED;
                }
            }
        } catch (Exception e) {
            throw new ProxyServiceCheckFailedException(e);
        }
    }

    /**
     * Only the statuses denied and error, in any case, are rejected, and the message is attached
     * to the exception; without one the text reads null. Any other status goes on. The verdict
     * sits in an object keyed by the address's textual form. If that key or status is missing, a
     * NullPointerException is thrown, which checkProxy's catch wraps.
     */
    private static JsonObject getIpJson(InetAddress address, JsonElement element) throws ProxyServiceCheckFailedException {
        JsonObject jsonObject = element.getAsJsonObject();

        JsonElement statusJson = jsonObject.get("status");
        String status = statusJson.getAsString();

        JsonElement messageElement = jsonObject.get("message");
        String message = null;
        if (messageElement != null) { //Sometimes is null
            message = messageElement.getAsString();
        }

        if (status.equalsIgnoreCase("denied"))
            throw new ProxyServiceCheckFailedException("Rate limited: " + message);

        if (status.equalsIgnoreCase("error"))
            throw new ProxyServiceCheckFailedException("Error: " + message);

        return jsonObject.get(address.getHostAddress()).getAsJsonObject();
    }

    @Override
    public void onLoad() {
        //not used
    }

    @Override
    public void onUnload() {
        //not used
    }
}
