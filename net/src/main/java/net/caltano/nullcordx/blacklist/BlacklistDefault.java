/*
 * Keeps blacklisted addresses in memory in a Caffeine cache, which drops each entry a configured
 * number of seconds after it was added. Until load builds the cache, and again after unload
 * discards it, every method does nothing or returns false or an empty set.
 */
package net.caltano.nullcordx.blacklist;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.Caffeine;
import net.caltano.nullcordx.libs.benmanes.caffeine.cache.LoadingCache;

public class BlacklistDefault implements BlacklistHandler {

	private LoadingCache<InetAddress, InetAddress> cache = null;

	@Override
	public void load() {
		if (cache != null) return;

		// The loader maps an address to itself, so a get both inserts the address and marks it
		// present; MAX_TIME is read only here, so a changed value takes effect on the next load.
		this.cache = Caffeine.newBuilder().executor(NullCordXImpl.GLOBAL_CACHE_EXECUTOR).scheduler(NullCordXImpl.GLOBAL_CACHE_SCHEDULER).initialCapacity(1000).expireAfterWrite(ConfigSettings.IMP.PROTECTION.BLACKLIST.MAX_TIME, TimeUnit.SECONDS).build((address) -> address);
	}

	@Override
	public void unload() {
		if (cache == null) return;

		this.cache.invalidateAll();
		this.cache = null;
	}

	@Override
	public void blackList(final InetAddress address) {
		if (cache == null) return;

		// For an address that is already present, get returns it without rewriting it, so the
		// expiry is not pushed back.
		cache.get(address);
	}

	@Override
	public void unBlacklist(final InetAddress address) {
		if (cache == null) return;

		cache.invalidate(address);
	}

	@Override
	public void invalidateAll() {
		if (cache == null) return;

		cache.invalidateAll();
	}

	@Override
	public boolean isBlacklisted(InetAddress address) {
		if (cache == null) return false;

		return cache.getIfPresent(address) != null;
	}

	@Override
	public Set<InetAddress> getAllInetAddress() {
		if (cache == null) return new HashSet<>();

		return cache.asMap().keySet();
	}

	@Override
	public void cleanUP() {
		if (cache == null) return;

		cache.cleanUp();
	}
}
