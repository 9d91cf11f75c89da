/*
 * Carries out blacklisting by running configured external commands instead of keeping a list. Load
 * starts a fixed thread pool and runs the on-load commands, and each blacklist, unblacklist or
 * clear request queues its commands on that pool. No address state is kept, so lookups report
 * nothing blacklisted. Requests made before load or after unload are dropped.
 */
package net.caltano.nullcordx.blacklist;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.caltano.nullcordx.config.ConfigSettings;

public class BlacklistExternal implements BlacklistHandler {

	private final Logger logger;
	private final BlacklistManager blacklistManager;
	private ExecutorService executor = null;

	@Override
	public void load() {
		if (executor != null) return;

		int threads = ConfigSettings.IMP.PROTECTION.BLACKLIST.EXTERNAL.THREAD_POOL_SIZE;
		// A configured pool size of zero or less falls back to one thread, so 0 becomes 1.
		if (threads <= 0) {
			threads = 1;
		}

		executor = Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder().setNameFormat("NullCordX-BlackListExternal-thread-%d").build());

		// On-load commands run on the calling thread, not on the pool, with %max_time% replaced by
		// the blacklist duration in seconds.
		for (String command : ConfigSettings.IMP.PROTECTION.BLACKLIST.EXTERNAL.ON_LOAD_EXECUTE) {
			command = command.replace("%max_time%", String.valueOf(ConfigSettings.IMP.PROTECTION.BLACKLIST.MAX_TIME));

			// Splitting on single spaces means no argument can contain a space; the pieces are
			// passed to the process as separate arguments, not through a shell.
			String[] args = command.split(" ");
			blacklistManager.executeCommandSafe(args);
		}
	}

	@Override
	public void unload() {
		if (executor == null) return;

		try {
			executor.shutdown();
			// Waits at most five seconds for queued commands; the field is cleared whether or not
			// they finished, so later requests are ignored.
			executor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, "Error during shutdown executor", e);
		}
		executor = null;
	}

	@Override
	public void blackList(final InetAddress address) {
		if (executor == null) return;

		executor.execute(() -> {
			for (String command : ConfigSettings.IMP.PROTECTION.BLACKLIST.EXTERNAL.ON_BLACKLIST_EXECUTE) {
				command = command.replace("%address%", address.getHostAddress());
				String[] args = command.split(" ");

				blacklistManager.executeCommandSafe(args);
			}
		});
	}

	@Override
	public void unBlacklist(InetAddress address) {
		if (executor == null) return;

		executor.execute(() -> {
			for (String command : ConfigSettings.IMP.PROTECTION.BLACKLIST.EXTERNAL.ON_UNBLACKLIST_EXECUTE) {
				command = command.replace("%address%", address.getHostAddress());
				String[] args = command.split(" ");

				blacklistManager.executeCommandSafe(args);
			}
		});
	}

	@Override
	public void invalidateAll() {
		if (executor == null) return;

		executor.execute(() -> {
			for (String command : ConfigSettings.IMP.PROTECTION.BLACKLIST.EXTERNAL.ON_UNBLACKLIST_ALL_EXECUTE) {
				String[] args = command.split(" ");

				blacklistManager.executeCommandSafe(args);
			}
		});
	}

	@Override
	public boolean isBlacklisted(InetAddress address) {
		return false;
	}

	@Override
	public Set<InetAddress> getAllInetAddress() {
		return new HashSet<>();
	}

	@Override
	public void cleanUP() {
	}

	public BlacklistExternal(Logger logger, BlacklistManager blacklistManager) {
		this.logger = logger;
		this.blacklistManager = blacklistManager;
	}
}
