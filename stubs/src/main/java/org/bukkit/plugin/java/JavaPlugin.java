// Stand-in for the game server's API: not the real server. The base class of a plugin: load()
// reads plugin.yml from the plugin's jar (or classes folder) and builds its main class, with the
// server, name, data folder and class loader already in place for the constructor.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private record Context(Server server, String name, File dataFolder, URLClassLoader classLoader) {
    }

    private static Context loading;

    private final Context context = loading;
    private final Logger logger = Logger.getLogger(context.name());

    public static JavaPlugin load(Server server, File jar, File pluginsFolder) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                JavaPlugin.class.getClassLoader());
        URL descriptor = classLoader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(jar + " has no plugin.yml");
        }
        Map<String, String> description = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    description.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        // A plugin.yml lacking name or main goes on with null here, where real Bukkit rejects the
        // description as invalid; only flat key: value lines are read, not full YAML.
        String name = description.get("name");
        loading = new Context(server, name, new File(pluginsFolder, name), classLoader);
        try {
            return classLoader.loadClass(description.get("main")).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } finally {
            loading = null;
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return context.name();
    }

    public Server getServer() {
        return context.server();
    }

    public File getDataFolder() {
        return context.dataFolder();
    }

    public Logger getLogger() {
        return logger;
    }

    /** Opens a file of the plugin's own jar, or answers null when the jar has none by that path. */
    public InputStream getResource(String filename) {
        URL url = context.classLoader().findResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The plugin's jar has no resource " + resourcePath);
        }
        Path target = getDataFolder().toPath().resolve(resourcePath);
        try (in) {
            // An existing file with replace false is left without a word, where real Bukkit also
            // logs a warning that it already exists.
            if (replace || !Files.exists(target)) {
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + resourcePath + " to " + target, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }
}
