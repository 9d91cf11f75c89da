package net.caltano.nullcordx.api.antibot.maxmind.countrylimiter;

import lombok.Data;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;

/**
 * The result of a country look-up; the ISO code is null unless it succeeded.
 */
@Data
public class CountryResultData {

    private final String countryISO;
    private final MaxMindResult result;

    /**
     * Failure constructor: countryISO is left null, so callers must check result before reading
     * the code.
     */
    public CountryResultData(MaxMindResult result) {
        this(null, result);
    }

    public CountryResultData(String countryISO, MaxMindResult result) {
        this.countryISO = countryISO;
        this.result = result;
    }
}
