package com.example.serveranalytics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks joins, quits and online counts for the server and keeps a dashboard data file up to date.
 */
public class ServerAnalytics extends JavaPlugin implements Listener {

    private WebSocketManager webSocketManager;
    private static final int DEFAULT_WEB_PORT = 8580;

    private final DataManager dataManager;
    private final long startTimeMs;
    /**
     * Holds the join instant of each online player. It is filled on join and cleared on quit.
     */
    private Map<UUID, Instant> playerJoinTimes = new ConcurrentHashMap<>();

    public ServerAnalytics() {
        this.startTimeMs = System.currentTimeMillis();
        // getDataFolder is called in the constructor, before onEnable runs, so the manager's paths
        // are fixed at load time.
        this.dataManager = new DataManager(getDataFolder().toPath());
    }

    @Override
    public void onEnable() {
        try {
            // Create plugin folder if it doesn't exist
            Path dataDirectory = getDataFolder().toPath();
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            // Save default config
            saveDefaultConfig();

            // Register events
            getServer().getPluginManager().registerEvents(this, this);

            // Log the data directory path for debugging
            getLogger().info("Data directory path: " + dataDirectory.toAbsolutePath());

            // Log server start time
            getLogger().info("Server start time: " + new Date(startTimeMs) + " (" + startTimeMs + ")");

            // Copy HTML, CSS, and JS files from JAR resources to web folder
            copyResources();

            // Initialize data
            dataManager.initialize();

            // Start the WebSocket server
            webSocketManager = new WebSocketManager(dataDirectory, getLogger(), this, dataManager, DEFAULT_WEB_PORT, startTimeMs);
            webSocketManager.start();

            // Record initial player count
            updatePlayerCount();

            // Schedule periodic player count updates (every 5 seconds)
            Bukkit.getScheduler().runTaskTimer(this, this::updatePlayerCount, 100L, 100L);

            // Regenerate the dashboard data file periodically
            Bukkit.getScheduler().runTaskTimer(this, this::generateWebPage, 100L, 100L); // Update every 5 seconds

            getLogger().info("ServerAnalytics initialized!");
            getLogger().info("ServerAnalytics dashboard available at: http://localhost:" + DEFAULT_WEB_PORT);

        } catch (IOException | RuntimeException e) {
            // If any step fails, the steps after it are skipped and the plugin disables itself,
            // so it does not go on with data that failed to load.
            getLogger().severe("Failed to initialize ServerAnalytics: " + e.getMessage());
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        playerJoinTimes.put(player.getUniqueId(), Instant.now());

        // Record login
        dataManager.recordPlayerLogin(player.getUniqueId(), player.getName());

        // Update player count immediately on join
        updatePlayerCount();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // A quit with no recorded join, for example a player already online before the plugin was
        // enabled, adds no session and no count update.
        if (playerJoinTimes.containsKey(playerId)) {
            Instant joinTime = playerJoinTimes.get(playerId);
            Instant leaveTime = Instant.now();
            // Whole seconds only, so sessions shorter than one second add 0.
            long sessionTime = Duration.between(joinTime, leaveTime).getSeconds();

            // Record session
            dataManager.recordPlayerSession(playerId, player.getName(), sessionTime);

            playerJoinTimes.remove(playerId);

            // Update player count immediately on leave; the server still lists the leaving player
            // during this event, so it is left out of the count.
            dataManager.recordPlayerCount(Bukkit.getOnlinePlayers().size() - 1);
        }
    }

    @Override
    public void onDisable() {
        // Record sessions for players still online
        for (Player player : getServer().getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            // Entries are left in playerJoinTimes here because the plugin is shutting down.
            if (playerJoinTimes.containsKey(playerId)) {
                Instant joinTime = playerJoinTimes.get(playerId);
                Instant leaveTime = Instant.now();
                long sessionTime = Duration.between(joinTime, leaveTime).getSeconds();

                dataManager.recordPlayerSession(playerId, player.getName(), sessionTime);
            }
        }

        // Stop the WebSocket server first
        if (webSocketManager != null) {
            // The socket server is stopped before the final save, so no request can read while the
            // files are being written.
            webSocketManager.stop();
        }

        // Save all data
        dataManager.saveData();

        getLogger().info("ServerAnalytics shutting down!");
    }

    /**
     * Update player count in the data manager
     */
    private void updatePlayerCount() {
        int currentCount = Bukkit.getOnlinePlayers().size();
        dataManager.recordPlayerCount(currentCount);
    }

    /**
     * Generate the dashboard data file
     */
    private void generateWebPage() {
        // A new generator is built on every tick. It reads live data from the shared manager.
        WebGenerator webGenerator = new WebGenerator(getDataFolder().toPath(), dataManager, startTimeMs);
        webGenerator.generateDashboard();
    }

    /**
     * Copy web resources from JAR to plugin's data folder
     */
    private void copyResources() {
        try {
            // Create web directory
            File webDir = new File(getDataFolder(), "web");
            if (!webDir.exists()) {
                webDir.mkdirs();
            }

            // Check if the 'web' folder exists inside the JAR
            boolean webFolderExists = getResource("web/index.html") != null;

            if (webFolderExists) {
                // Copy files from web subfolder
                saveResource("web/index.html", false);
                saveResource("web/styles.css", false);
                saveResource("web/script.js", false);
                getLogger().info("Resources copied from web subfolder");
            } else {
                // Copy files from root and then move them to web folder
                try {
                    // Each resource that is missing from the JAR throws here, which sends control
                    // to the fallback files.
                    saveResource("index.html", false);
                    saveResource("styles.css", false);
                    saveResource("script.js", false);

                    // Move files to the web directory
                    Files.move(new File(getDataFolder(), "index.html").toPath(),
                            new File(webDir, "index.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(new File(getDataFolder(), "styles.css").toPath(),
                            new File(webDir, "styles.css").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(new File(getDataFolder(), "script.js").toPath(),
                            new File(webDir, "script.js").toPath(), StandardCopyOption.REPLACE_EXISTING);

                    getLogger().info("Resources copied from root and moved to web folder");
                } catch (Exception e) {
                    getLogger().warning("Could not find resources: " + e.getMessage());
                    // Create minimal web files if resources are missing
                    createEmptyWebFiles(webDir);
                }
            }
        } catch (Exception e) {
            getLogger().severe("Error copying resources: " + e.getMessage());
            e.printStackTrace();
        }

        // Tell users where to find the web files
        getLogger().info("Resources should be available at: " + new File(getDataFolder(), "web").getAbsolutePath());
    }

    /**
     * Create minimal web files if resources are missing
     */
    private void createEmptyWebFiles(File webDir) throws IOException {
        // Create minimal index.html
        File indexFile = new File(webDir, "index.html");
        try (FileWriter writer = new FileWriter(indexFile)) {
            writer.write("<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<title>Minecraft Server Analytics</title>\n" +
                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"styles.css\">\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "<h1>Minecraft Server Analytics</h1>\n" +
                    "<p>Server is running. Web interface initialization in progress...</p>\n" +
                    "<script src=\"script.js\"></script>\n" +
                    "</body>\n" +
                    "</html>");
        }

        // Create minimal styles.css
        File cssFile = new File(webDir, "styles.css");
        try (FileWriter writer = new FileWriter(cssFile)) {
            writer.write("body { font-family: Arial, sans-serif; margin: 20px; }\n" +
                    "h1 { color: #333; }");
        }

        // Create minimal script.js
        File jsFile = new File(webDir, "script.js");
        try (FileWriter writer = new FileWriter(jsFile)) {
            writer.write("console.log('Server analytics initializing...');");
        }

        getLogger().info("Created basic web files as fallback");
    }

    /**
     * Uptime in seconds
     */
    public long getUptimeSeconds() {
        // Measured from plugin construction, not from the real start of the server.
        return Duration.between(Instant.ofEpochMilli(startTimeMs), Instant.now()).getSeconds();
    }
}
