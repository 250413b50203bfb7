/*
 * Runs the built plugin end to end: each test starts a Server on a temporary folder, loads the
 * plugin from target/classes, drives it with join, quit and stop commands and manual scheduler
 * ticks, then checks the JSON files under plugins/ServerAnalytics and the dashboard over HTTP. The
 * helpers find a player's records by the same name-based UUID the Server gives each joining
 * player. Server.stop clears its plugin list, so tests that stop the server themselves are
 * unaffected by the second stop in stop().
 */
package com.example.serveranalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the stand-in server loads it from target/classes, driven by console commands. */
class ServerAnalyticsTest {
    @TempDir
    Path folder;
    private Server server;
    private Path data;

    private void start() throws Exception {
        server = new Server(folder.toFile());
        server.enable(server.load(new File("target/classes")));
        data = folder.resolve("plugins/ServerAnalytics");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * The dashboard is expected on fixed port 8580, so each test's server must have closed it
     * before the next one starts; a new HttpClient is built for every request.
     */
    private static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8580" + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private JsonObject player(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve("playerData.json"))).getAsJsonObject()
                .getAsJsonObject(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
    }

    private long playTime(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve("playTimes.json"))).getAsJsonObject()
                .get(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString()).getAsLong();
    }

    private JsonArray counts() throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve("playerCounts.json"))).getAsJsonArray();
    }

    private int lastCount() throws IOException {
        JsonArray counts = counts();
        return counts.get(counts.size() - 1).getAsJsonObject().get("count").getAsInt();
    }

    @Test
    void enableSetsUpDataFolderAndDashboard() throws Exception {
        start();
        assertTrue(Files.exists(data.resolve("config.yml")));
        for (String file : new String[] {"index.html", "styles.css", "script.js"}) {
            assertEquals(new String(getClass().getResourceAsStream("/web/" + file).readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(data.resolve("web/" + file)));
        }
        // Enabling alone records one count, zero with nobody online, and /data.js answers 200
        // although data.js is not yet on disk (the timer test shows it appears only at tick 100),
        // so the dashboard builds it from live data.
        assertEquals(0, lastCount());
        assertEquals(200, get("/data.js").statusCode());
    }

    @Test
    void joinRecordsLoginAndCount() throws Exception {
        start();
        long before = System.currentTimeMillis();
        server.dispatchCommand("join Alice");
        JsonObject alice = player("Alice");
        assertEquals(1, alice.get("loginCount").getAsInt());
        assertTrue(alice.get("lastLogin").getAsLong() >= before);
        assertEquals(1, lastCount());
    }

    @Test
    void quitAddsSessionAndCountsThePlayerOut() throws Exception {
        start();
        server.dispatchCommand("join Alice");
        server.dispatchCommand("join Bob");
        // Sleeping just over a second makes Alice's stored play time nonzero; Bob, still online,
        // has none yet.
        Thread.sleep(1100);
        server.dispatchCommand("quit Alice");
        assertTrue(playTime("Alice") >= 1);
        assertEquals(playTime("Alice"), player("Alice").get("totalPlayTime").getAsLong());
        assertEquals(0, player("Bob").get("totalPlayTime").getAsLong());
        // The quit event fires while Alice is still listed online, yet the recorded count is 1, so
        // the plugin leaves the quitting player out.
        assertEquals(1, lastCount());
    }

    @Test
    void timersRecordCountAndWriteDataJsEveryHundredTicks() throws Exception {
        start();
        server.dispatchCommand("join Alice");
        int recorded = counts().size();
        // Ticks 1 to 99 run nothing; tick 100 both appends a count and writes data.js, so both
        // timers repeat every 100 ticks, five seconds at 20 ticks a second.
        for (int tick = 1; tick < 100; tick++) {
            server.getScheduler().tick();
        }
        assertFalse(Files.exists(data.resolve("data.js")));
        server.getScheduler().tick();
        assertEquals(recorded + 1, counts().size());
        assertEquals(1, lastCount());
        String dataJs = Files.readString(data.resolve("data.js"));
        assertTrue(dataJs.contains("currentPlayerCount: 1,"));
        assertTrue(dataJs.contains("peakPlayerCount: 1,"));
        // The peak date is today because every count here comes from this run.
        assertTrue(dataJs.contains("peakPlayerDate: \"" + LocalDate.now() + "\""));

        // Deleting the file shows the next 100 ticks write it again, along with one more count.
        Files.delete(data.resolve("data.js"));
        for (int tick = 0; tick < 100; tick++) {
            server.getScheduler().tick();
        }
        assertTrue(Files.exists(data.resolve("data.js")));
        assertEquals(recorded + 2, counts().size());
    }

    @Test
    void dashboardServesLiveDataAndWebFolder() throws Exception {
        start();
        server.dispatchCommand("join Alice");
        server.dispatchCommand("quit Alice");
        server.dispatchCommand("join Bob");
        String dataJs = get("/data.js").body();
        assertTrue(dataJs.contains("currentPlayerCount: 1,"));
        // Alice's session is 0 because she quit right after joining; she still appears though
        // offline.
        assertTrue(dataJs.contains("{ \"player\": \"Alice\", \"time\": 0 }"));

        // Web folder files are read from disk on each request, so an edit shows at once and a
        // deleted file gives 404.
        Files.writeString(data.resolve("web/styles.css"), "h1 { color: red; }");
        assertEquals("h1 { color: red; }", get("/styles.css").body());
        Files.delete(data.resolve("web/script.js"));
        assertEquals(404, get("/script.js").statusCode());
    }

    @Test
    void pageLoadsItsStylesDataAndScript() throws Exception {
        start();
        String page = get("/").body();
        assertTrue(page.contains("<title>Minecraft Server Analytics</title>"));
        int styles = page.indexOf("href=\"styles.css\"");
        int dataJs = page.indexOf("src=\"data.js\"");
        int script = page.indexOf("src=\"script.js\"");
        // Checks the page links styles first, then data.js, then script.js.
        assertTrue(styles > 0 && styles < dataJs && dataJs < script);
        assertEquals(200, get("/styles.css").statusCode());
        assertTrue(get("/data.js").body().contains("const serverStats"));
        assertTrue(get("/script.js").body().contains("playerPlaytimeData"));
    }

    @Test
    void stopRecordsOnlineSessionsAndClosesDashboard() throws Exception {
        start();
        server.dispatchCommand("join Alice");
        Thread.sleep(1100);
        // Stopping with Alice online still saves her session, and the dashboard's port is closed
        // afterwards.
        server.stop();
        assertTrue(playTime("Alice") >= 1);
        assertThrows(ConnectException.class, () -> get("/data.js"));
    }

    @Test
    void restartContinuesFromSavedFiles() throws Exception {
        start();
        server.dispatchCommand("join Alice");
        server.dispatchCommand("join Bob");
        Thread.sleep(1100);
        server.stop();
        long firstTotal = playTime("Alice");

        start();
        // After restart the peak of 2 comes from the saved history, and Alice's second login adds
        // to the login count and play time kept from the first run.
        assertTrue(get("/data.js").body().contains("peakPlayerCount: 2,"));
        server.dispatchCommand("join Alice");
        server.dispatchCommand("quit Alice");
        assertEquals(2, player("Alice").get("loginCount").getAsInt());
        assertTrue(playTime("Alice") >= firstTotal);
        assertEquals(playTime("Alice"), player("Alice").get("totalPlayTime").getAsLong());
        server.stop();

        // A name saved in another encoding cannot be read: the plugin disables itself and keeps the files.
        Files.writeString(data.resolve("playerData.json"),
                Files.readString(data.resolve("playerData.json")).replace("Bob", "Zoë"), StandardCharsets.ISO_8859_1);
        // Snapshot of play times and counts, compared after the failed start to show neither join
        // nor stop wrote anything.
        String before = Files.readString(data.resolve("playTimes.json")) + counts();
        start();
        server.dispatchCommand("join Carol");
        server.stop();
        assertEquals(before, Files.readString(data.resolve("playTimes.json")) + counts());
        assertTrue(Files.readString(data.resolve("playerData.json"), StandardCharsets.ISO_8859_1).contains("Zoë"));
        assertThrows(ConnectException.class, () -> get("/data.js"));
    }
}
