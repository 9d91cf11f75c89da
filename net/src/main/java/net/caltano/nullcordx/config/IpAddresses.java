/*
 * Expands a configured list of IP strings into an InetAddressSet. Each entry is either a single
 * address or an IPv4 CIDR block, and every address in a block is added one by one, including the
 * network and broadcast addresses. Bad entries are logged and skipped. The total count and the
 * time taken are logged at the end.
 */
package net.caltano.nullcordx.config;

import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import net.caltano.nullcordx.libs.apache.commons.net.util.SubnetUtils;
import net.caltano.nullcordx.utils.InetAddressSet;
import net.caltano.nullcordx.utils.InetSocketUtil;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
@ToString
@EqualsAndHashCode
public class IpAddresses {

    List<String> originalList;

    public IpAddresses(List<String> originalList) {
        this.originalList = originalList;
    }

    public InetAddressSet calculateAddresses(Logger logger, String name) {
        logger.log(Level.INFO, "Loading " + name + "...");
        long start = System.currentTimeMillis();
        InetAddressSet inetAddressSet = new InetAddressSet();
        for (String address : originalList) {
            // Any entry without exactly one slash is treated as a single address, including
            // entries with two or more slashes.
            String[] split = address.split("/");
            if (split.length != 2) {
                InetAddress inetAddress = InetSocketUtil.getAddressSafe(address);
                if (inetAddress == null) {
                    logger.log(Level.WARNING, "Failed to parse ip address '" + address + "' for " + name + "!");
                    continue;
                }
                inetAddressSet.add(inetAddress);
                continue;
            }
            String sameAddress = split[0];
            // Only IPv4 CIDR blocks are expanded; an IPv6 prefix is rejected with a warning.
            if (!InetSocketUtil.isIPv4(sameAddress)) {
                logger.log(Level.WARNING, "Ip address '" + sameAddress + "' should be an IPv4 for " + name + "!");
                continue;
            }
            try {
                SubnetUtils subnetUtils = new SubnetUtils(address);
                subnetUtils.setInclusiveHostCount(true);
                // Every address becomes a separate element, so a /8 block adds 16,777,216 entries;
                // time and memory grow with the size of the block.
                for (String subnet : subnetUtils.getInfo().getAllAddresses()) {
                    InetAddress inetAddress = InetSocketUtil.getAddressSafe(subnet);
                    if (inetAddress != null) {
                        inetAddressSet.add(inetAddress);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to parse addresses for " + name, e);
            }
        }
        long end = System.currentTimeMillis();
        logger.log(Level.INFO, "Found " + inetAddressSet.size() + " addresses for " + name + " in " + (end - start) + "ms");
        return inetAddressSet;
    }
}
