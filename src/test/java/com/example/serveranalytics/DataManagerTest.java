/*
 * Checks DataManager against JSON files written straight into a temporary folder before
 * initialize() reads them: playerCounts.json for the count history and peak, playTimes.json plus
 * recorded sessions for ranking and totals, and files holding a bare null for an empty start. Each
 * test builds its own manager on its own folder, so no state passes between tests.
 */
package com.example.serveranalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the jobs: history by period, the peak from history, ranking and player names. */
class DataManagerTest {
    /**
     * One day in milliseconds, the unit the timestamps below are offset by.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    Path folder;

    private static List<Integer> counts(List<DataManager.PlayerCountEntry> entries) {
        return entries.stream().map(entry -> entry.count).collect(Collectors.toList());
    }

    @Test
    void historyIsFilteredByPeriodAndSortedAndThePeakComesFromIt() throws Exception {
        long now = System.currentTimeMillis();
        // Entries are written out of time order, so the expected lists show history comes back
        // oldest first; the 400-day entry falls outside even the year.
        Files.writeString(folder.resolve("playerCounts.json"), "[" +
                "{\"timestamp\": " + (now - 200 * DAY) + ", \"count\": 9}," +
                "{\"timestamp\": " + (now - DAY / 12) + ", \"count\": 1}," +
                "{\"timestamp\": " + (now - 20 * DAY) + ", \"count\": 3}," +
                "{\"timestamp\": " + (now - 3 * DAY) + ", \"count\": 2}," +
                "{\"timestamp\": " + (now - 400 * DAY) + ", \"count\": 5}]");
        DataManager manager = new DataManager(folder);
        manager.initialize();

        assertEquals(List.of(1), counts(manager.getPlayerCountHistory("day")));
        // Mixed-case "Week" filters like lower case, and the unknown "decade" below gives what
        // "day" gives: only the two-hour-old entry.
        assertEquals(List.of(2, 1), counts(manager.getPlayerCountHistory("Week")));
        assertEquals(List.of(3, 2, 1), counts(manager.getPlayerCountHistory("month")));
        assertEquals(List.of(9, 3, 2, 1), counts(manager.getPlayerCountHistory("year")));
        assertEquals(List.of(1), counts(manager.getPlayerCountHistory("decade")));

        // The peak is 9 from the 200-day-old entry, dated by that entry's local date in the system
        // zone; the current count is the newest entry's 1, not the 5 written last in the file.
        assertEquals(9, manager.getPeakPlayerCount());
        assertEquals(Instant.ofEpochMilli(now - 200 * DAY).atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                manager.getPeakPlayerDate());
        assertEquals(1, manager.getCurrentPlayerCount());

        // A new count of 4 becomes current and goes last in the year's list, but the peak stays 9.
        manager.recordPlayerCount(4);
        assertEquals(9, manager.getPeakPlayerCount());
        assertEquals(4, manager.getCurrentPlayerCount());
        assertEquals(List.of(9, 3, 2, 1, 4), counts(manager.getPlayerCountHistory("year")));
        assertEquals(5, manager.getPlayerCountHistory().size());
    }

    @Test
    void topPlaytimesAreRankedLimitedAndNamedWithFallback() throws Exception {
        UUID unnamed = UUID.fromString("0badcafe-0000-0000-0000-000000000000");
        Files.writeString(folder.resolve("playTimes.json"), "{\"" + unnamed + "\": 50}");
        DataManager manager = new DataManager(folder);
        manager.initialize();
        for (int player = 1; player <= 11; player++) {
            manager.recordPlayerSession(UUID.randomUUID(), "P" + player, player * 10L);
        }

        Map<String, Long> top = manager.getTopPlaytimes(10);
        // Sessions give P1 to P11 10 to 110 seconds; the unnamed file entry's 50 ties with P5 and
        // ranks ahead of it under a name built from its UUID's first eight hex digits, and the
        // limit of 10 drops P2 and P1.
        assertEquals(List.of("P11", "P10", "P9", "P8", "P7", "P6", "Player_0badcafe", "P5", "P4", "P3"),
                List.copyOf(top.keySet()));
        assertEquals(110L, top.get("P11"));
        // The total covers every player, not just the ten shown: 10 + 20 + … + 110 = 660, plus the
        // 50 loaded from the file.
        assertEquals(710L, manager.getTotalPlaytime());
    }

    @Test
    void filesHoldingNullStartEmpty() throws Exception {
        for (String file : new String[] {"playerData.json", "playerCounts.json", "playTimes.json"}) {
            // Each file holds JSON null, which must count as no data rather than fail, and a later
            // login must still be saved.
            Files.writeString(folder.resolve(file), "null");
        }
        DataManager manager = new DataManager(folder);
        manager.initialize();
        assertTrue(manager.getTopPlaytimes(10).isEmpty());
        assertEquals(0, manager.getPeakPlayerCount());
        assertEquals("N/A", manager.getPeakPlayerDate());
        assertEquals(0, manager.getCurrentPlayerCount());

        manager.recordPlayerLogin(UUID.randomUUID(), "Alice");
        assertTrue(Files.readString(folder.resolve("playerData.json")).contains("\"loginCount\": 1"));
    }
}
