// Stand-in for the host proxy: its plugin manager, which the proxy changed (plugins added as objects,
// disabling one plugin, a plugin's listeners). Keeps commands, events, listeners and the loading and
// enabling of plugins from a folder of jars.
package net.md_5.bungee.api.plugin;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.event.EventBus;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class PluginManager {

    private final ProxyServer proxy;
    private final Yaml yaml;
    private final EventBus eventBus;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commandMap = new HashMap<>();
    private final Map<String, PluginDescription> toLoad = new LinkedHashMap<>();
    private final Multimap<Plugin, Command> commandsByPlugin = ArrayListMultimap.create();
    private final Multimap<Plugin, Listener> listenersByPlugin = ArrayListMultimap.create();

    public PluginManager(ProxyServer proxy) {
        this.proxy = proxy;
        LoaderOptions options = new LoaderOptions();
        options.setTagInspector(tag -> false);
        this.yaml = new Yaml(new Constructor(PluginDescription.class, options));
        this.eventBus = new EventBus(proxy.getLogger());
    }

    public void registerCommand(Plugin plugin, Command command) {
        commandMap.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commandMap.put(alias.toLowerCase(Locale.ROOT), command);
        }
        commandsByPlugin.put(plugin, command);
    }

    public void unregisterCommand(Command command) {
        while (commandMap.values().remove(command)) {
            // removes every name and alias of the command
        }
        commandsByPlugin.values().remove(command);
    }

    public void unregisterCommands(Plugin plugin) {
        for (Command command : new ArrayList<>(commandsByPlugin.get(plugin))) {
            unregisterCommand(command);
        }
    }

    private Command getCommandIfEnabled(String commandName, CommandSender sender) {
        String name = commandName.toLowerCase(Locale.ROOT);
        if (sender instanceof ProxiedPlayer && proxy.getDisabledCommands().contains(name)) {
            return null;
        }
        return commandMap.get(name);
    }

    public boolean isExecutableCommand(String commandName, CommandSender sender) {
        return getCommandIfEnabled(commandName, sender) != null;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return dispatchCommand(sender, commandLine, null);
    }

    /**
     * Runs the command the line names, or, when tabResults is given, adds its suggestions there.
     * False when no such command is registered.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine, List<String> tabResults) {
        String[] split = commandLine.split(" ", -1);
        if (split.length == 0 || split[0].isEmpty()) {
            return false;
        }
        Command command = getCommandIfEnabled(split[0], sender);
        if (command == null) {
            return false;
        }
        if (!command.hasPermission(sender)) {
            if (tabResults == null) {
                // Fixed English text; BungeeCord falls back to the proxy's "no_permission"
                // translation instead.
                sender.sendMessage(command.getPermissionMessage() != null ? command.getPermissionMessage() : ChatColor.RED + "You do not have permission to run this command.");
            }
            return true;
        }
        String[] args = Arrays.copyOfRange(split, 1, split.length);
        try {
            if (tabResults == null) {
                if (proxy.getConfig() != null && proxy.getConfig().isLogCommands()) {
                    proxy.getLogger().log(Level.INFO, "{0} executed command: /{1}", new Object[]{sender.getName(), commandLine});
                }
                command.execute(sender, args);
            } else if (command instanceof TabExecutor) {
                for (String suggestion : ((TabExecutor) command).onTabComplete(sender, args)) {
                    tabResults.add(suggestion);
                }
            }
        } catch (Exception ex) {
            sender.sendMessage(ChatColor.RED + "The command failed; see the console log.");
            proxy.getLogger().log(Level.WARNING, "Error in command /" + commandLine, ex);
        }
        return true;
    }

    public Collection<Plugin> getPlugins() {
        return plugins.values();
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Reads the description of every plugin jar in the folder; loadPlugins then loads them.
     */
    public void detectPlugins(File folder) {
        Preconditions.checkNotNull(folder, "folder");
        Preconditions.checkArgument(folder.isDirectory(), "Must load from a directory");
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".jar")) {
                continue;
            }
            try (JarFile jar = new JarFile(file)) {
                JarEntry entry = jar.getJarEntry("bungee.yml");
                if (entry == null) {
                    entry = jar.getJarEntry("plugin.yml");
                }
                Preconditions.checkNotNull(entry, "Plugin must have a plugin.yml or bungee.yml");
                try (InputStream in = jar.getInputStream(entry)) {
                    PluginDescription desc = yaml.loadAs(in, PluginDescription.class);
                    Preconditions.checkNotNull(desc.getName(), "Plugin from %s has no name", file);
                    Preconditions.checkNotNull(desc.getMain(), "Plugin from %s has no main", file);
                    desc.setFile(file);
                    toLoad.put(desc.getName(), desc);
                }
            } catch (Exception ex) {
                proxy.getLogger().log(Level.WARNING, "Could not load plugin from file " + file, ex);
            }
        }
    }

    /**
     * Loads the detected plugins, each after the plugins it depends on; a plugin whose hard
     * dependency is missing or fails is left out.
     */
    public void loadPlugins() {
        Map<PluginDescription, Boolean> states = new HashMap<>();
        for (PluginDescription desc : toLoad.values()) {
            loadPlugin(states, new HashSet<>(), desc);
        }
        toLoad.clear();
    }

    private boolean loadPlugin(Map<PluginDescription, Boolean> states, Set<PluginDescription> stack, PluginDescription desc) {
        if (states.containsKey(desc)) {
            return states.get(desc);
        }
        if (!stack.add(desc)) {
            proxy.getLogger().log(Level.WARNING, "Circular dependency detected for plugin {0}", desc.getName());
            states.put(desc, false);
            return false;
        }
        boolean ok = true;
        Set<String> dependencies = new HashSet<>();
        dependencies.addAll(desc.getDepends());
        dependencies.addAll(desc.getSoftDepends());
        for (String name : dependencies) {
            PluginDescription depend = toLoad.get(name);
            boolean loaded = depend != null && loadPlugin(states, stack, depend);
            if (!loaded && desc.getDepends().contains(name)) {
                proxy.getLogger().log(Level.WARNING, "{0} (required by {1}) is unavailable", new Object[]{name, desc.getName()});
                ok = false;
                break;
            }
        }
        stack.remove(desc);
        if (ok) {
            try {
                // Passes no library loader, so libraries a description lists are not fetched;
                // BungeeCord resolves them through its library loader.
                PluginClassloader loader = new PluginClassloader(proxy, desc, desc.getFile(), null);
                Plugin plugin = (Plugin) loader.loadClass(desc.getMain()).getDeclaredConstructor().newInstance();
                plugins.put(desc.getName(), plugin);
                plugin.onLoad();
                proxy.getLogger().log(Level.INFO, "Loaded plugin {0} version {1} by {2}", new Object[]{desc.getName(), desc.getVersion(), desc.getAuthor()});
            } catch (Throwable t) {
                proxy.getLogger().log(Level.WARNING, "Error loading plugin " + desc.getName(), t);
                ok = false;
            }
        }
        states.put(desc, ok);
        return ok;
    }

    public void enablePlugins() {
        for (Plugin plugin : new ArrayList<>(plugins.values())) {
            enablePlugin(plugin);
        }
    }

    private void enablePlugin(Plugin plugin) {
        try {
            plugin.onEnable();
            proxy.getLogger().log(Level.INFO, "Enabled plugin {0}", plugin.getDescription().getName());
        } catch (Throwable t) {
            proxy.getLogger().log(Level.WARNING, "Exception encountered when enabling plugin " + plugin.getDescription().getName(), t);
        }
    }

    /**
     * Adds a plugin that did not come from a jar; it is enabled now when asked, else with the
     * others by enablePlugins.
     */
    public void addAndEnablePlugin(Plugin plugin, boolean enable) {
        plugins.put(plugin.getDescription().getName(), plugin);
        if (enable) {
            enablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            proxy.getLogger().log(Level.WARNING, "Exception disabling plugin " + plugin.getDescription().getName(), t);
        }
        unregisterCommands(plugin);
        unregisterListeners(plugin);
        plugins.values().remove(plugin);
    }

    public <T extends Event> T callEvent(T event) {
        Preconditions.checkNotNull(event, "event");
        // No timing here; BungeeCord also logs a warning when posting an event takes over 250 ms.
        eventBus.post(event);
        event.postCall();
        return event;
    }

    public void registerListener(Plugin plugin, Listener listener) {
        // BungeeCord first rejects a listener with a Guava @Subscribe method; this stub registers
        // it without that check.
        eventBus.register(listener);
        listenersByPlugin.put(plugin, listener);
    }

    public void unregisterListener(Listener listener) {
        eventBus.unregister(listener);
        listenersByPlugin.values().remove(listener);
    }

    public void unregisterListeners(Plugin plugin) {
        for (Listener listener : new ArrayList<>(listenersByPlugin.get(plugin))) {
            unregisterListener(listener);
        }
    }

    public Collection<Listener> getListenersByPlugin(Plugin plugin) {
        return new ArrayList<>(listenersByPlugin.get(plugin));
    }

    public Collection<Map.Entry<String, Command>> getCommands() {
        return new ArrayList<>(commandMap.entrySet());
    }

    /**
     * Whether the plugin depends on the other, directly or through its dependencies.
     */
    boolean isTransitiveDepend(PluginDescription plugin, PluginDescription depend) {
        return isTransitiveDepend(plugin, depend, new HashSet<>());
    }

    private boolean isTransitiveDepend(PluginDescription plugin, PluginDescription depend, Set<String> seen) {
        Set<String> direct = new HashSet<>(plugin.getDepends());
        direct.addAll(plugin.getSoftDepends());
        if (direct.contains(depend.getName())) {
            return true;
        }
        for (String name : direct) {
            Plugin next = plugins.get(name);
            if (next != null && seen.add(name) && isTransitiveDepend(next.getDescription(), depend, seen)) {
                return true;
            }
        }
        return false;
    }
}
