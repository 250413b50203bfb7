package com.example.serveranalytics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * WebGenerator writes the data file for the dashboard
 */
public class WebGenerator {
    private final Path dataDirectory;
    private final DataManager dataManager;
    private final long serverStartTime;

    public WebGenerator(Path dataDirectory, DataManager dataManager, long serverStartTime) {
        this.dataDirectory = dataDirectory;
        this.dataManager = dataManager;
        this.serverStartTime = serverStartTime;
    }

    /**
     * Generate only the data.js file for the dashboard
     */
    public void generateDashboard() {
        try {
            // Generate data arrays for charts
            String playerCountData = generatePlayerCountData();
            String playtimeData = generatePlaytimeData();

            // Save data.js
            Path dataJsPath = dataDirectory.resolve("data.js");
            String dataJs = generateDataJs(playerCountData, playtimeData);
            Files.writeString(dataJsPath, dataJs);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate player count data as a JavaScript array
     */
    private String generatePlayerCountData() {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");

        List<DataManager.PlayerCountEntry> entries = dataManager.getPlayerCountHistory();

        if (entries.isEmpty()) {
            // Provide a starting data point at the server start time
            LocalDateTime startDateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(serverStartTime), ZoneId.systemDefault());

            sb.append("  { \"time\": \"").append(startDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                    .append("\", \"count\": 0 }");
        } else {
            // Add a zero point at server start if the first data point is after it
            if (entries.get(0).timestamp > serverStartTime) {
                LocalDateTime startDateTime = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(serverStartTime), ZoneId.systemDefault());

                sb.append("  { \"time\": \"").append(startDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                        .append("\", \"count\": 0 },\n");
            }

            for (int i = 0; i < entries.size(); i++) {
                DataManager.PlayerCountEntry entry = entries.get(i);

                LocalDateTime dateTime = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(entry.timestamp), ZoneId.systemDefault());

                sb.append("  { \"time\": \"").append(dateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                        .append("\", \"count\": ").append(entry.count).append(" }");

                if (i < entries.size() - 1) {
                    sb.append(",\n");
                } else {
                    sb.append("\n");
                }
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Generate playtime data as a JavaScript array
     */
    private String generatePlaytimeData() {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");

        Map<String, Long> topPlaytimes = dataManager.getTopPlaytimes(10);

        if (topPlaytimes.isEmpty()) {
            sb.append("  { \"player\": \"No player data\", \"time\": 0 }");
        } else {
            int i = 0;
            for (Map.Entry<String, Long> entry : topPlaytimes.entrySet()) {
                // Escape quotes in player name for JSON
                String escapedName = entry.getKey().replace("\"", "\\\"");

                sb.append("  { \"player\": \"").append(escapedName).append("\", \"time\": ")
                        .append(entry.getValue()).append(" }");

                if (i < topPlaytimes.size() - 1) {
                    sb.append(",\n");
                } else {
                    sb.append("\n");
                }
                i++;
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Generate the data.js content
     */
    private String generateDataJs(String playerCountData, String playtimeData) {
        String peakDate = dataManager.getPeakPlayerDate();
        if (peakDate == null || peakDate.equals("N/A")) {
            peakDate = "No data";
        }

        // Generate data.js content
        return "// Auto-generated data file - Do not edit manually\n" +
                "const playerCountData = " + playerCountData + ";\n\n" +
                "const playerPlaytimeData = " + playtimeData + ";\n\n" +
                "const serverStats = {\n" +
                "  currentPlayerCount: " + dataManager.getCurrentPlayerCount() + ",\n" +
                "  totalPlaytime: " + dataManager.getTotalPlaytime() + ",\n" +
                "  peakPlayerCount: " + dataManager.getPeakPlayerCount() + ",\n" +
                "  peakPlayerDate: \"" + peakDate + "\",\n" +
                "  lastRestartTime: " + serverStartTime + "\n" +
                "};\n";
    }
}
