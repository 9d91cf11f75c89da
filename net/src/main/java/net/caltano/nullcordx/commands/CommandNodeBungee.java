/*
 * Base for proxy command nodes: it binds the generic command tree to BungeeCord senders, answers
 * permission failures and exceptions with messages chosen by each sender's language, and supplies
 * help and paging output framed by the SEP separator line. Subclasses pass a name, optional
 * aliases and an optional permission through the constructors, and all of them funnel into the
 * four-argument one. The failure hooks split by case: a denied execute gets a message, while a
 * denied or failed suggestion yields an empty list. sendPageInfo is static, so callers can page
 * any string list with message settings passed in explicitly.
 */
package net.caltano.nullcordx.commands;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.caltano.nullcordx.api.config.messages.MessagesSettings;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;

public abstract class CommandNodeBungee extends CommandNode<CommandSender, ReadyComponentMessage> {

    /**
     * Shared separator line that opens and closes every framed output below; it is built once as
     * components, so each send reuses the same array.
     */
    public static final BaseComponent[] SEP =
            TextComponent.fromLegacyText("§c§m--------------------------------------");
    /**
     * Null means the node has no permission requirement; see hasPermission.
     */
    private final String permission;

    public CommandNodeBungee(CommandNodeBungee root, String name, List<String> aliases, String permission) {
        super(root, name, aliases);
        this.permission = permission;
    }

    public CommandNodeBungee(CommandNodeBungee root, String name, String permission) {
        this(root, name, Collections.emptyList(), permission);
    }

    public CommandNodeBungee(CommandNodeBungee root, String name, List<String> aliases) {
        this(root, name, aliases, null);
    }

    public CommandNodeBungee(CommandNodeBungee root, String name) {
        this(root, name, Collections.emptyList());
    }

    /**
     * Looks up message settings by the sender's language type on each call, so every message
     * follows the sender's current language.
     */
    public MessagesSettings getMessagesSettings(CommandSender sender) {
        return BungeeCord.getInstance().getNullCordX().getLanguageManager().getMessagesSettingsByLanguage(sender.getLanguageType());
    }

    /**
     * Tells the sender the command failed, then logs the full stack trace at SEVERE for the
     * operator; the exception is not rethrown.
     */
    @Override
    public void onExecuteException(CommandSender sender,
                                   String[] args, Exception e) {
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.COMMAND_EXECUTE_EXCEPTION);
        BungeeCord.getInstance().getNullCordX().getLogger()
                .log(Level.SEVERE, "Exception during command execute", e);
    }

    /**
     * Reports the error the same way as execute, and returns an empty list so the sender gets no
     * completions instead of an error.
     */
    @Override
    public Collection<String> onSuggestException(CommandSender sender,
                                                 String[] args, Exception e) {
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.COMMAND_SUGGEST_EXCEPTION);
        BungeeCord.getInstance().getNullCordX().getLogger()
                .log(Level.SEVERE, "Exception during command suggest", e);
        return Collections.emptyList();
    }

    @Override
    public void onPermissionFailedExecute(CommandSender sender, String[] args) {
        sender.sendMessage(getMessagesSettings(sender).MESSAGES.NULLCORDX.DO_NOT_HAVE_PERMISSION);
    }

    /**
     * Unlike a denied execute, a denied suggestion sends no message and offers nothing.
     */
    @Override
    public Collection<String> onPermissionFailedSuggest(CommandSender sender,
                                                        String[] args) {
        return Collections.emptyList();
    }

    @Override
    public boolean hasPermission(CommandSender sender) {
        // With no permission configured, every sender passes.
        if (permission == null) {
            return true;
        }
        return sender.hasPermission(permission);
    }

    /**
     * Prints only this node's own description lines; a null description prints nothing, not even
     * the separators.
     */
    public void sendCurrentHelp(CommandSender sender) {
        List<ReadyComponentMessage> descs = getDescription(sender);
        if (descs != null) {
            sender.sendMessage(SEP);
            for (ReadyComponentMessage text : descs) {
                sender.sendMessage(text);
            }
            sender.sendMessage(SEP);
        }
    }

    /**
     * Prints the full help collected from the root node, under a fixed title line and a blank
     * line.
     */
    public void sendHelp(CommandSender sender) {
        sender.sendMessage(SEP);
        sender.sendMessage(TextComponent.fromLegacyText("§9§lNull§b§lCord§f§lX §7» by §bproxyteam.example §c3.8.4"));
        sender.sendMessage(" ");
        for (ReadyComponentMessage text : getDescriptionListFromRoot(sender)) {
            sender.sendMessage(text);
        }
        sender.sendMessage(SEP);
    }

    public static void sendPageInfo(CommandSender sender, List<String> data,
                                    int page, int pageLimit, MessagesSettings messagesSettings) {
        // Pages are 1-based; zero or negative is rejected before any offset is computed.
        if (page <= 0) {
            sender.sendMessage(messagesSettings.MESSAGES.NULLCORDX.PAGE_MUST_BE_GREATER);
            return;
        }
        // Example: 23 entries with pageLimit 10 on page 3 gives offset 20; page 4 gives 30, which
        // is past the end and reports page not found. An empty list fails here for every page.
        // pageLimit must be positive because the next line divides by it.
        int offSet = (page - 1) * pageLimit;
        if (offSet >= data.size()) {
            sender.sendMessage(messagesSettings.MESSAGES.NULLCORDX.PAGE_NOT_FOUND);
            return;
        }
        // Ceiling division: 23 entries at 10 per page gives 2 full pages plus 1 partial, so 3.
        int maxPage = (data.size() / pageLimit) + (data.size() % pageLimit > 0 ? 1 : 0);

        sender.sendMessage(SEP);
        sender.sendMessage(new BaseComponent[]{messagesSettings.MESSAGES.NULLCORDX.TOTAL_OBJECTS.replace("count", data.size() + "")});
        sender.sendMessage(new BaseComponent[]{messagesSettings.MESSAGES.NULLCORDX.CURRENT_PAGE
                .replace("current_page", page + "").replace("max_page", maxPage + "")});
        // Stops early on a partial last page; for page 3 above, only indices 20 to 22 are sent,
        // shown as numbers 21 to 23.
        for (int i = 0; i < pageLimit; i++) {
            int newO = offSet + i;
            if (newO >= data.size()) {
                break;
            }
            sender.sendMessage(new BaseComponent[]{messagesSettings.MESSAGES.NULLCORDX.PAGE_DATA.replace("number", (newO + 1) + "").replace("data", data.get(newO))});
        }
        sender.sendMessage(SEP);
    }

}
