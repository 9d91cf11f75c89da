// Stand-in for the host proxy: the served CommandSender with the proxy's addition, the sender's
// language.
package net.md_5.bungee.api;

import java.util.Collection;

import net.md_5.bungee.api.chat.BaseComponent;
import net.caltano.nullcordx.api.config.messages.LanguageType;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    void sendMessages(String... messages);

    void sendMessage(BaseComponent... message);

    void sendMessage(BaseComponent message);

    Collection<String> getGroups();

    void addGroups(String... groups);

    void removeGroups(String... groups);

    boolean hasPermission(String permission);

    void setPermission(String permission, boolean value);

    Collection<String> getPermissions();

    /**
     * The language messages to this sender are written in.
     */
    LanguageType getLanguageType();
}
