// Stand-in for the game server: not the real server. Started from a folder, it loads each jar in
// plugins/, enables it, runs scheduled tasks at 20 ticks a second on its one main thread, and
// takes console commands there too: join NAME, quit NAME, stop (end of input stops it as well).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private static final long TICK_MILLIS = 50;

    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public Server(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        // Each new Server replaces the static one, so tests can start one server after another in
        // one JVM; real Bukkit refuses to set its server a second time.
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File(System.getProperty("user.dir")));
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.enable(server.load(jar));
        }
        LOGGER.info("Done. Commands: join NAME, quit NAME, stop");

        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Console closed", e);
            }
            console.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis();
        while (true) {
            for (String line; (line = console.poll()) != null; ) {
                if (!server.dispatchCommand(line)) {
                    System.exit(0);
                }
            }
            server.scheduler.tick();
            nextTick += TICK_MILLIS;
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
    }

    /** Loads a plugin jar (or classes folder); its data folder is plugins/NAME. */
    public JavaPlugin load(File jar) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(this, jar, pluginsFolder);
        plugins.add(plugin);
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        LOGGER.info("Enabling " + plugin.getName());
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
        }
    }

    /** Runs one console command; answers false once the server has stopped. */
    public boolean dispatchCommand(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> {
                if (words.length == 2 && !onlinePlayers.containsKey(words[1])) {
                    // The UUID is derived from the bare name, which the tests recompute; a real
                    // server uses the account's UUID, or in offline mode one derived from
                    // "OfflinePlayer:" plus the name.
                    Player player = new Player(UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)), words[1]);
                    onlinePlayers.put(player.getName(), player);
                    LOGGER.info(player.getName() + " joined the game");
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
            }
            case "quit" -> {
                Player player = words.length == 2 ? onlinePlayers.get(words[1]) : null;
                if (player != null) {
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    onlinePlayers.remove(player.getName());
                    LOGGER.info(player.getName() + " left the game");
                }
            }
            case "stop" -> {
                stop();
                return false;
            }
            case "" -> {
            }
            default -> LOGGER.info("Unknown command. Commands: join NAME, quit NAME, stop");
        }
        return true;
    }

    /** Disables every plugin, players still online. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        plugins.clear();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(onlinePlayers.values());
    }
}
