/*
 * Keeps a lower-cased copy of the configured nickname fragments between load and unload, and
 * reports whether a username contains any of them. isBlacklisted matches by substring, ignoring
 * case. isEnabled uses the configured mode to decide whether the check applies at all.
 */
package net.caltano.nullcordx.antibot;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.config.AntibotSettings;

public class AntiBotBlacklistedNames extends ManagerComponent {
    private String[] blacklist = null;

    public AntiBotBlacklistedNames(NullCordXImpl nullCordX) {
        super(nullCordX, "AntiBotBlacklistedNames");
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        List<String> configBlacklist = AntibotSettings.IMP.ANTIBOT.USERNAME_BLACKLIST_CHECK.BLACKLISTED_NICKNAMES;

        String[] bl = new String[configBlacklist.size()];

        for (int i = 0; i < configBlacklist.size(); i++) {
            bl[i] = configBlacklist.get(i).toLowerCase();
        }

        this.blacklist = bl;
    }

    @Override
    protected void onUnload() {
        this.blacklist = null;
    }

    /**
     * Returns false before onLoad and after onUnload. Matching is by substring, so with the
     * fragment "bot" the name "MyBot123" lowercases to "mybot123" and matches.
     */
    public boolean isBlacklisted(String name) {
        if (this.blacklist == null) return false;

        name = name.toLowerCase();

        for (String bName : this.blacklist) {
            if (name.contains(bName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mode -1 disables the check, 1 always enables it, and 0 enables it only during a bot attack.
     * Any other value disables it.
     */
    public boolean isEnabled() {
        if (AntibotSettings.IMP.ANTIBOT.USERNAME_BLACKLIST_CHECK.MODE == -1) return false;
        if (AntibotSettings.IMP.ANTIBOT.USERNAME_BLACKLIST_CHECK.MODE == 1) return true;

        return AntibotSettings.IMP.ANTIBOT.USERNAME_BLACKLIST_CHECK.MODE == 0 && this.nullCordX.isUnderBotAttack();
    }
}
