package com.example.serveranalytics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Holds the plugin's statistics in memory and mirrors them to three JSON files in the data
 * directory. Once initialize has loaded them, every record method rewrites all three files, so the
 * files always match memory after each call returns.
 */
public class DataManager {
    private final Path dataDirectory;
    private final Gson gson;

    // Data files
    private final Path playerDataFile;
    private final Path playerCountFile;
    private final Path playTimeFile;

    // In-memory data
    private Map<String, PlayerData> playerData = new ConcurrentHashMap<>();
    /**
     * The history is kept in insertion order, which is also timestamp order as long as entries
     * only arrive through recordPlayerCount; the unfiltered getter relies on that order.
     */
    private List<PlayerCountEntry> playerCountHistory = Collections.synchronizedList(new ArrayList<>());
    private Map<UUID, Long> totalPlayTimes = new ConcurrentHashMap<>();

    // Server stats
    private int peakPlayerCount = 0;
    /**
     * Stays null until a peak is loaded or recorded, and getPeakPlayerDate reports "N/A" in that
     * case.
     */
    private LocalDate peakPlayerDate;
    /**
     * Set when this object is built, so it marks plugin construction rather than the moment the
     * files were loaded.
     */
    private long serverStartTime;
    /**
     * Set when initialize has loaded every file. Until then saveData writes nothing, so files that
     * failed to load are not written over with empty data.
     */
    private boolean loaded;

    /**
     * Constructor
     */
    public DataManager(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();

        this.playerDataFile = dataDirectory.resolve("playerData.json");
        this.playerCountFile = dataDirectory.resolve("playerCounts.json");
        this.playTimeFile = dataDirectory.resolve("playTimes.json");

        // Wall-clock milliseconds since the epoch, the same unit as every stored timestamp.
        this.serverStartTime = System.currentTimeMillis();
    }

    /**
     * Initialize and load data from files
     */
    public void initialize() throws IOException {
        // Create data directory if it doesn't exist
        if (!Files.exists(dataDirectory)) {
            Files.createDirectories(dataDirectory);
        }

        // Load player data
        if (Files.exists(playerDataFile)) {
            try (Reader reader = Files.newBufferedReader(playerDataFile)) {
                // Gson picks its own map type here, so after loading, this field may no longer be
                // the concurrent map created at declaration. A file holding only "null" gives back
                // null, which the next check replaces.
                playerData = gson.fromJson(reader, new TypeToken<Map<String, PlayerData>>(){}.getType());
                if (playerData == null) {
                    playerData = new ConcurrentHashMap<>();
                }
            }
        }

        // Load player count history
        if (Files.exists(playerCountFile)) {
            try (Reader reader = Files.newBufferedReader(playerCountFile)) {
                // A loaded list is Gson's plain list, not the synchronized wrapper made at
                // declaration.
                playerCountHistory = gson.fromJson(reader, new TypeToken<List<PlayerCountEntry>>(){}.getType());
                if (playerCountHistory == null) {
                    playerCountHistory = Collections.synchronizedList(new ArrayList<>());
                }

                // Calculate peak player count from history
                Optional<PlayerCountEntry> peak = playerCountHistory.stream()
                        .max(Comparator.comparingInt(entry -> entry.count));

                // The peak is recomputed from the saved history only, so a peak older than the
                // one-year trim cannot be recovered after a restart.
                if (peak.isPresent()) {
                    peakPlayerCount = peak.get().count;
                    peakPlayerDate = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(peak.get().timestamp),
                            ZoneId.systemDefault()).toLocalDate();
                }
            }
        }

        // Load play times
        if (Files.exists(playTimeFile)) {
            try (Reader reader = Files.newBufferedReader(playTimeFile)) {
                // Gson reads UUID keys back from their string form, matching how saveData writes
                // them.
                totalPlayTimes = gson.fromJson(reader, new TypeToken<Map<UUID, Long>>(){}.getType());
                if (totalPlayTimes == null) {
                    totalPlayTimes = new ConcurrentHashMap<>();
                }
            }
        }
        loaded = true;
    }

    /**
     * Save all data to files
     */
    public void saveData() {
        if (!loaded) {
            return;
        }
        // The three writes run in order, and the first IOException skips the rest. That can leave
        // the files out of step with each other, and the error is only printed.
        try {
            // Save player data
            try (Writer writer = Files.newBufferedWriter(playerDataFile)) {
                gson.toJson(playerData, writer);
            }

            // Save player count history
            try (Writer writer = Files.newBufferedWriter(playerCountFile)) {
                gson.toJson(playerCountHistory, writer);
            }

            // Save play times
            try (Writer writer = Files.newBufferedWriter(playTimeFile)) {
                gson.toJson(totalPlayTimes, writer);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Record player join event
     */
    public void recordPlayerLogin(UUID playerId, String username) {
        String playerIdStr = playerId.toString();
        // A fresh record starts at loginCount 0, so the increment below makes a first login count
        // as 1.
        PlayerData data = playerData.getOrDefault(playerIdStr, new PlayerData(playerId, username));

        // Update last login time
        data.lastLogin = System.currentTimeMillis();
        data.loginCount++;

        // Update in memory
        playerData.put(playerIdStr, data);

        // Save immediately
        saveData();
    }

    /**
     * Record player session
     */
    public void recordPlayerSession(UUID playerId, String username, long sessionTimeSeconds) {

        // Log session details
        System.out.println("=== Recording Player Session ===");
        System.out.println("Player: " + username + " (UUID: " + playerId + ")");
        System.out.println("Session time: " + sessionTimeSeconds + " seconds");

        // The total is kept in seconds. For example, a stored 120 plus a session of 45 becomes
        // 165.
        Long currentTime = totalPlayTimes.getOrDefault(playerId, 0L);
        System.out.println("Current total time: " + currentTime + " seconds");

        // Update total play time
        totalPlayTimes.put(playerId, currentTime + sessionTimeSeconds);
        System.out.println("New total time: " + totalPlayTimes.get(playerId) + " seconds");

        System.out.println("Total playtimes map now has " + totalPlayTimes.size() + " entries");

        // Update player data
        String playerIdStr = playerId.toString();
        // Play time is tracked twice, here and in totalPlayTimes. Only totalPlayTimes feeds the
        // totals and rankings.
        PlayerData data = playerData.getOrDefault(playerIdStr, new PlayerData(playerId, username));
        data.totalPlayTime += sessionTimeSeconds;
        data.username = username; // Update username in case it changed

        // Update in memory
        playerData.put(playerIdStr, data);

        // Save immediately
        saveData();
    }

    /**
     * Record current player count
     */
    public void recordPlayerCount(int count) {
        long timestamp = System.currentTimeMillis();
        PlayerCountEntry entry = new PlayerCountEntry(timestamp, count);

        playerCountHistory.add(entry);

        // Update peak player count if needed
        if (count > peakPlayerCount) {
            peakPlayerCount = count;
            // This is the local date at the moment of recording. A peak loaded at startup instead
            // uses the date of that entry's own timestamp.
            peakPlayerDate = LocalDate.now();
        }

        // Limit history to 1 year of data
        long yearAgo = System.currentTimeMillis() - (365L * 24 * 60 * 60 * 1000);
        playerCountHistory.removeIf(e -> e.timestamp < yearAgo);

        // Save immediately
        saveData();
    }

    /**
     * Get player count history
     */
    public List<PlayerCountEntry> getPlayerCountHistory() {
        // Returns a copy, so callers can iterate it without holding the list's lock.
        return new ArrayList<>(playerCountHistory);
    }

    /**
     * Get player count history filtered by time period
     */
    public List<PlayerCountEntry> getPlayerCountHistory(String period) {
        long now = System.currentTimeMillis();
        long cutoff;

        switch (period.toLowerCase()) {
            case "day":
                // 86,400,000 ms still fits in an int. An unrecognised period also falls back to
                // this one-day window.
                cutoff = now - (24 * 60 * 60 * 1000); // 24 hours
                break;
            case "week":
                // 604,800,000 ms, which still fits in an int without the L suffix.
                cutoff = now - (7 * 24 * 60 * 60 * 1000); // 7 days
                break;
            case "month":
                cutoff = now - (30L * 24 * 60 * 60 * 1000); // 30 days
                break;
            case "year":
                cutoff = now - (365L * 24 * 60 * 60 * 1000); // 365 days
                break;
            default:
                cutoff = now - (24 * 60 * 60 * 1000); // Default to 24 hours
        }

        // Sorted by timestamp because a loaded file keeps whatever order it was saved in.
        return playerCountHistory.stream()
                .filter(entry -> entry.timestamp >= cutoff)
                .sorted(Comparator.comparingLong(entry -> entry.timestamp))
                .collect(Collectors.toList());
    }

    /**
     * Get top player play times
     */
    public Map<String, Long> getTopPlaytimes(int limit) {
        // If no play times recorded yet, return empty map
        if (totalPlayTimes.isEmpty()) {
            // Players whose names resolve to the same string collapse into one entry, and the
            // first, higher value wins. The LinkedHashMap keeps the descending order for callers.
            return new LinkedHashMap<>();
        }

        // Sort by playtime and take top entries
        return totalPlayTimes.entrySet().stream()
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .limit(limit)
                .collect(Collectors.toMap(
                        entry -> getPlayerNameById(entry.getKey()),
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new
                ));
    }

    /**
     * Get player name by UUID
     */
    private String getPlayerNameById(UUID id) {
        PlayerData data = playerData.get(id.toString());
        // Falls back to the first 8 characters of the UUID's string form when no username is
        // known.
        return (data != null && data.username != null) ? data.username : "Player_" + id.toString().substring(0, 8);
    }

    /**
     * Get total playtime across all players
     */
    public long getTotalPlaytime() {
        return totalPlayTimes.values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Get peak player count
     */
    public int getPeakPlayerCount() {
        return peakPlayerCount;
    }

    /**
     * Get date of peak player count
     */
    public String getPeakPlayerDate() {
        return peakPlayerDate != null
                ? peakPlayerDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
                : "N/A";
    }

    /**
     * Get current player count - the latest recorded count
     */
    public int getCurrentPlayerCount() {
        // If we have history, return the most recent entry
        if (!playerCountHistory.isEmpty()) {
            // Picks the newest entry by timestamp rather than the last position, so it does not
            // depend on list order.
            return playerCountHistory.stream()
                    .max(Comparator.comparing(entry -> entry.timestamp))
                    .map(entry -> entry.count)
                    .orElse(0);
        }
        return 0; // Default to 0 if no data
    }

    /**
     * Get server start time
     */
    public long getServerStartTime() {
        return serverStartTime;
    }

    /**
     * PlayerCountEntry class for storing timestamp and count
     */
    public static class PlayerCountEntry {
        /**
         * Stored as epoch milliseconds.
         */
        public long timestamp;
        public int count;

        public PlayerCountEntry(long timestamp, int count) {
            this.timestamp = timestamp;
            this.count = count;
        }
    }

    /**
     * PlayerData class for storing player information
     */
    public static class PlayerData {
        public UUID playerId;
        public String username;
        public long lastLogin;
        public int loginCount;
        public long totalPlayTime;

        public PlayerData(UUID playerId, String username) {
            this.playerId = playerId;
            this.username = username;
            // New records take the current time as their last login even before any login has been
            // recorded.
            this.lastLogin = System.currentTimeMillis();
            this.loginCount = 0;
            this.totalPlayTime = 0;
        }
    }
}
