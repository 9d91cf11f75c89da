/*
 * Blacklists IP addresses by adding them to a kernel ipset whose entries expire after the
 * configured maximum time, with an iptables rule that drops TCP packets from any source in that
 * set. load must run first: it creates the single-thread executor, removes any earlier rule and
 * set, then recreates both. Add, delete and flush commands are then queued on that executor, so
 * callers don't wait on the external processes, and after unload these calls do nothing.
 */
package net.caltano.nullcordx.blacklist;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.caltano.nullcordx.config.ConfigSettings;

import static net.caltano.nullcordx.blacklist.BlacklistManager.executeCommandSafe;

public class BlacklistIpset implements BlacklistHandler {

    private static final String IPSET_BLACK_LIST_NAME = "nullcordx_blacklist";

    private ExecutorService executor = null;

    @Override
    public void load() {
        // A second load while already loaded returns here, so the drop rule is not inserted twice.
        if (executor != null) return;

        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("NullCordX-BlackList-thread-%d").build());

        // Unload possible old iptables configuration from last instance of the plugin
        executeCommandSafe("iptables", "-D", "INPUT", "-p", "tcp", "-m", "set", "--match-set",
                IPSET_BLACK_LIST_NAME, "src", "-j", "DROP");

        // The old rule is deleted above first because ipset refuses to destroy a set that an
        // iptables rule still references.
        executeCommandSafe("ipset", "flush", IPSET_BLACK_LIST_NAME);
        executeCommandSafe("ipset", "destroy", IPSET_BLACK_LIST_NAME);

        // Create new ipset list
        executeCommandSafe("ipset", "create", IPSET_BLACK_LIST_NAME, "hash:ip", "timeout", "" + ConfigSettings.IMP.PROTECTION.BLACKLIST.MAX_TIME);

        // -I puts the rule at the head of INPUT, so blacklisted sources are dropped before later
        // rules are checked.
        executeCommandSafe("iptables", "-I", "INPUT", "-p", "tcp", "-m", "set", "--match-set",
                IPSET_BLACK_LIST_NAME, "src", "-j", "DROP");
    }

    @Override
    public void unload() {
        if (executor == null) return;
        try {
            executor.shutdown();
            // Queued commands get up to 5 seconds to finish, and the executor is cleared even if
            // some are still pending.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executor = null;
    }

    @Override
    public void blackList(InetAddress address) {
        if (executor == null) return;
        // getHostAddress passes the literal IP text, so no name lookup happens here.
        executor.execute(() -> executeCommandSafe("ipset", "add", IPSET_BLACK_LIST_NAME, address.getHostAddress()));
    }

    @Override
    public void unBlacklist(InetAddress address) {
        if (executor == null) return;
        executor.execute(() -> executeCommandSafe("ipset", "del", IPSET_BLACK_LIST_NAME, address.getHostAddress()));
    }

    @Override
    public void invalidateAll() {
        if (executor == null) return;
        executor.execute(() -> executeCommandSafe("ipset", "flush", IPSET_BLACK_LIST_NAME));
    }

    @Override
    public boolean isBlacklisted(InetAddress address) {
        return false;
    }

    @Override
    public Set<InetAddress> getAllInetAddress() {
        // The entries are kept in the kernel's set only, so none are listed here.
        return new HashSet<>();
    }

    @Override
    public void cleanUP() {
    }
}
