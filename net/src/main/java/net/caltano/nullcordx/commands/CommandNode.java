package net.caltano.nullcordx.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A node of a command tree: the first argument picks a child node by name or alias, the rest is
 * handed to it; with no matching child the node runs itself. S is the sender type, M the type of
 * a description line.
 */
public abstract class CommandNode<S, M> {

    /**
     * The node this one hangs under; null for the top of the tree.
     */
    private final CommandNode<S, M> root;
    /**
     * Matched case-insensitively; an empty name is never offered as a suggestion.
     */
    private final String name;
    /**
     * Must not be null, since isCalled iterates it on every lookup.
     */
    private final List<String> aliases;
    /**
     * In the order added; on a name shared by several children the first one wins.
     */
    private final List<CommandNode<S, M>> nodes = new ArrayList<>();

    public CommandNode(CommandNode<S, M> root, String name, List<String> aliases) {
        this.root = root;
        this.name = name;
        this.aliases = aliases;
    }

    /**
     * No duplicate check; a child added later under a taken name or alias is never reached.
     */
    public void addNode(CommandNode<S, M> node) {
        this.nodes.add(node);
    }

    private CommandNode<S, M> getNode(String label) {
        for (CommandNode<S, M> node : this.nodes) {
            if (node.isCalled(label)) {
                return node;
            }
        }
        // Null means the label names no child, so the caller falls back to this node.
        return null;
    }

    private boolean isCalled(String label) {
        if (this.name.equalsIgnoreCase(label)) {
            return true;
        }
        for (String alias : this.aliases) {
            if (alias.equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }

    public void execute(S sender, String[] args) {
        try {
            // Permission is checked at every level before descending, so a child runs only when
            // each node on the path allows the sender.
            if (!hasPermission(sender)) {
                onPermissionFailedExecute(sender, args);
                return;
            }
            // The matched child receives only the arguments after its label; for ["toggle"] that
            // is an empty array.
            CommandNode<S, M> node = args.length == 0 ? null : getNode(args[0]);
            if (node != null) {
                node.execute(sender, Arrays.copyOfRange(args, 1, args.length));
                return;
            }
            // With no matching child, args still include the unmatched first argument.
            onExecute(sender, args);
        } catch (Exception e) {
            // A failure inside a child is handled by the child's own handler first, so this one
            // sees only its own errors.
            onExecuteException(sender, args, e);
        }
    }

    /**
     * While the first argument is being typed, the names of the children the sender may use that
     * start with it come first, then the node's own suggestions.
     */
    public Iterable<String> suggest(S sender, String[] args) {
        try {
            if (!hasPermission(sender)) {
                return onPermissionFailedSuggest(sender, args);
            }
            // Descends only with two or more arguments, so for ["to"] child names are completed
            // here, while ["toggle", ""] goes to the child.
            if (args.length > 1) {
                CommandNode<S, M> node = getNode(args[0]);
                if (node != null) {
                    return node.suggest(sender, Arrays.copyOfRange(args, 1, args.length));
                }
            }
            List<String> suggestions = new ArrayList<>();
            if (args.length <= 1) {
                // The prefix test ignores case but the name is suggested in its own case; aliases
                // are never suggested.
                String typed = args.length == 0 ? "" : args[0].toLowerCase();
                for (CommandNode<S, M> node : this.nodes) {
                    if (!node.name.isEmpty() && node.name.toLowerCase().startsWith(typed) && node.hasPermission(sender)) {
                        suggestions.add(node.name);
                    }
                }
            }
            suggestions.addAll(onSuggest(sender, args));
            return suggestions;
        } catch (Exception e) {
            return onSuggestException(sender, args, e);
        }
    }

    /**
     * The descriptions of every node of the whole tree that the sender may use, from the top.
     */
    public List<M> getDescriptionListFromRoot(S sender) {
        CommandNode<S, M> top = this;
        // Climbs the root links, so the result is the same whichever node of the tree it is called
        // on.
        while (top.root != null) {
            top = top.root;
        }
        List<M> descriptions = new ArrayList<>();
        top.addDescriptions(sender, descriptions);
        return descriptions;
    }

    private void addDescriptions(S sender, List<M> descriptions) {
        // A denied node hides its whole subtree, including children the sender could otherwise
        // use.
        if (!hasPermission(sender)) {
            return;
        }
        List<M> own = getDescription(sender);
        if (own != null) {
            descriptions.addAll(own);
        }
        for (CommandNode<S, M> node : this.nodes) {
            node.addDescriptions(sender, descriptions);
        }
    }

    /**
     * Null when the node has no description of its own.
     */
    public abstract List<M> getDescription(S sender);

    public abstract void onExecute(S sender, String[] args);

    public Collection<String> onSuggest(S sender, String[] args) {
        return Collections.emptyList();
    }

    public abstract void onExecuteException(S sender, String[] args, Exception e);

    public abstract Collection<String> onSuggestException(S sender, String[] args, Exception e);

    public abstract void onPermissionFailedExecute(S sender, String[] args);

    public abstract Collection<String> onPermissionFailedSuggest(S sender, String[] args);

    public abstract boolean hasPermission(S sender);
}
