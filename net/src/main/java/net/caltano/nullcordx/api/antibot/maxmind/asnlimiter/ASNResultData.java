package net.caltano.nullcordx.api.antibot.maxmind.asnlimiter;

import lombok.Data;
import net.caltano.nullcordx.api.antibot.maxmind.MaxMindResult;

/**
 * The result of an ASN look-up; the number is null unless it succeeded.
 */
@Data
public class ASNResultData {

    private final Long asn;
    private final MaxMindResult result;

    /**
     * Failure constructor: the ASN is left null, so callers must check result before reading the
     * number.
     */
    public ASNResultData(MaxMindResult result) {
        this(null, result);
    }

    public ASNResultData(Long asn, MaxMindResult result) {
        this.asn = asn;
        this.result = result;
    }
}
