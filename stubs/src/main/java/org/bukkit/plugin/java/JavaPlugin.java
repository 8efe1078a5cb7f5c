// Stand-in for the Paper/Bukkit API: the base class of a plug-in; the stand-in server binds it with init.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private Path dataFolder;
    private Function<String, URL> resources;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, String name, Path dataFolder, Function<String, URL> resources,
            Map<String, PluginCommand> commands, Logger logger) {
        this.server = server; this.name = name; this.dataFolder = dataFolder; this.resources = resources;
        this.commands = commands; this.logger = logger;
    }
    public void onEnable() { }
    public void onDisable() { }
    public final Server getServer() { return server; }
    public final String getName() { return name; }
    public final Logger getLogger() { return logger; }
    public final Path getDataFolder() { return dataFolder; }
    public final boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean value) { enabled = value; }
    public PluginCommand getCommand(String command) { return commands.get(command); }

    /** A file of the plug-in's own jar, or null. */
    public InputStream getResource(String file) {
        URL url = resources.apply(file);
        try { return url == null ? null : url.openStream(); } catch (IOException e) { return null; }
    }
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
    public void reloadConfig() {
        Path file = dataFolder.resolve("config.yml");
        // Takes the data-folder file if present, else the jar's config.yml, never layering one
        // under the other; Bukkit loads the file and sets the jar's copy as defaults, which
        // saveConfig does not write.
        try (InputStream in = Files.exists(file) ? Files.newInputStream(file) : getResource("config.yml")) {
            config = in == null ? new FileConfiguration() : FileConfiguration.load(in);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public void saveConfig() {
        try { getConfig().save(dataFolder.resolve("config.yml")); }
        catch (IOException e) { logger.severe("Could not save config.yml: " + e); }
    }
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream in = getResource("config.yml")) {
            // A missing jar resource just returns, where Bukkit's saveDefaultConfig throws.
            if (in == null) return;
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException e) { logger.severe("Could not save config.yml: " + e); }
    }
}
