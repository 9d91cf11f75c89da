/*
 * Queries vpnapi.io for one address, with the license as the key query parameter. It reads the
 * four booleans vpn, proxy, tor and relay from the security object of the JSON reply. The
 * configured blockType then picks, through a fall-through switch, which of those flags count as a
 * detection. A non-200 code fails the check with ProxyServiceCheckFailedException, and so does a
 * reply missing the security object or any of the four flags.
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
 * Integration with <a href="https://vpnapi.io/">https://vpnapi.io/</a>
 */
public class VpnApiProxyService extends AbstractLicenseAntiProxyService {

    private static final String ENTRY_POINT = "https://vpnapi.io/api/";

    /**
     * 1 = block VPNs, proxies, TOR and relays
     * 2, 3, 4 = block VPNs and proxies
     * any other value = block nothing
     */
    private final int blockType;

    public VpnApiProxyService(NullCordXImpl nullCordX, int timeout, String license, int blockType) {
        super("VpnApi.io", nullCordX, timeout, license);
        this.blockType = blockType;
    }

    @Override
    public ProxyResult checkProxy(InetAddress address) throws ProxyServiceCheckFailedException {
        String apiUrl = ENTRY_POINT + address.getHostAddress() + "?key=" + license;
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
                    JsonObject jsonObject = element.getAsJsonObject();
                    // All four flags are read before the switch, so a reply missing tor or relay
                    // fails the check even when blockType 2 would never look at them.
                    element = jsonObject.get("security");

                    JsonObject values = element.getAsJsonObject();
                    boolean vpn = values.get("vpn").getAsBoolean();
                    boolean proxy = values.get("proxy").getAsBoolean();
                    boolean tor = values.get("tor").getAsBoolean();
                    boolean relay = values.get("relay").getAsBoolean();
                    // cases 1 to 4 fall through into the following checks
                    switch (blockType) {
                        // Case 1 falls into three tests that only check subsets of its own flags.
                        // Example: blockType 3 with vpn true and proxy false misses case 3 but is
                        // DETECTED in case 4, so types 2, 3 and 4 all detect either flag.
                        case 1:
                            if (vpn || proxy || tor || relay) return ProxyResult.DETECTED;
                        case 2:
                            if (vpn) return ProxyResult.DETECTED;
                        case 3:
                            if (proxy) return ProxyResult.DETECTED;
                        case 4:
                            if (vpn || proxy) return ProxyResult.DETECTED;
                            break;
                        // Values outside 1 to 4, such as 0, allow every address whose reply
                        // parsed.
                        default:
                            return ProxyResult.ALLOWED;
                    }

                    // Reached only through the break in case 4, when none of the tested flags was
                    // set.
                    return ProxyResult.ALLOWED;
                }
            }
        } catch (Exception e) {
            throw new ProxyServiceCheckFailedException(e);
        }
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
