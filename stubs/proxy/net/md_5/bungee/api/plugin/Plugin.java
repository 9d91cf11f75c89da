// Stand-in for the host proxy's plugin base class, in the form the fork has it: a plugin that the
// proxy makes itself (the project's built-in modules) keeps the description it is made with.
// It takes the served class's place; the other members are as the served classes call them.
package net.md_5.bungee.api.plugin;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import lombok.Getter;
import net.md_5.bungee.api.ProxyServer;

@Getter
public class Plugin {

    private PluginDescription description;
    private ProxyServer proxy;
    private File file;
    private Logger logger;
    private ExecutorService executorService;

    public Plugin() {
        ClassLoader loader = getClass().getClassLoader();
        Preconditions.checkState(loader instanceof PluginClassloader, "Plugin requires " + PluginClassloader.class.getName());
        ((PluginClassloader) loader).init(this);
    }

    protected Plugin(ProxyServer proxy, PluginDescription description) {
        Preconditions.checkState(!(getClass().getClassLoader() instanceof PluginClassloader), "Cannot use initialization constructor at runtime");
        init(proxy, description);
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final File getDataFolder() {
        return new File(proxy.getPluginsFolder(), description.getName());
    }

    public final InputStream getResourceAsStream(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    final void init(ProxyServer proxy, PluginDescription description) {
        this.proxy = proxy;
        this.description = description;
        this.file = description.getFile();
        this.logger = new PluginLogger(this);
        this.executorService = Executors.newCachedThreadPool();
    }
}
