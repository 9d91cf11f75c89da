package net.caltano.nullcordx.blacklist;

import java.net.InetAddress;
import java.util.Set;

/**
 * An implementation is inert before load and after unload: every method returns early or returns
 * an empty or false result.
 */
public interface BlacklistHandler {

	void load();

	void unload();

	void blackList(final InetAddress address);

	void unBlacklist(final InetAddress address);

	void invalidateAll();

	boolean isBlacklisted(final InetAddress address);

	Set<InetAddress> getAllInetAddress();

	// Runs pending expiry and upkeep now; a no-op where nothing is kept in memory.
	void cleanUP();
}
