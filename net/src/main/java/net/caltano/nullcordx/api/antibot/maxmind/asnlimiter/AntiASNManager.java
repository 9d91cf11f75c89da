package net.caltano.nullcordx.api.antibot.maxmind.asnlimiter;

import net.caltano.nullcordx.api.antibot.maxmind.MaxMindManager;

/**
 * ASN lookups; isBlacklistedASN takes the number as a long.
 */
public interface AntiASNManager extends MaxMindManager<ASNResultData> {

    /**
     * Check provided ASN for blacklisted
     * @param asn to check
     * @return true if asn is blacklisted
     */
    boolean isBlacklistedASN(long asn);

}
