package net.caltano.nullcordx.api.antibot.maxmind.countrylimiter;

import net.caltano.nullcordx.api.antibot.maxmind.MaxMindManager;

/**
 * Country lookups; the blacklist test takes a country ISO code string.
 */
public interface AntiCountryManager extends MaxMindManager<CountryResultData> {

    /**
     * Check if country which is given is not be allowed
     * @param countryISO ISO of country to check
     * @return true if country is blacklisted
     */
    boolean isBlacklistedCountryISO(String countryISO);

}
