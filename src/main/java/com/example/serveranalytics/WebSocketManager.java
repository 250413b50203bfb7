package com.example.serveranalytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class WebSocketManager {

    private final Plugin plugin;
    private final DataManager dataManager;
    private final Logger logger;
    private final Path webDirectory;

    private List<ClientConnection> connections = new ArrayList<>();
    private final int port;
    private final long serverStartTime;

    private HttpServer httpServer;
    private ExecutorService executor;


    public WebSocketManager(Path dataDirectory, Logger logger, Plugin plugin, DataManager dataManager, int port, long serverStartTime) {
        this.webDirectory = dataDirectory.resolve("web");
        this.logger = logger;
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.port = port;
        this.serverStartTime = serverStartTime;
    }

    public void start() {
        try {
            // 创建HTTP服务器
            httpServer = HttpServer.create(new InetSocketAddress(port), 0);
            executor = Executors.newCachedThreadPool();
            httpServer.setExecutor(executor);

            // 配置静态文件处理器
            httpServer.createContext("/", new FileHandler(webDirectory, "index.html", "text/html"));
            httpServer.createContext("/styles.css", new FileHandler(webDirectory, "styles.css", "text/css"));
            httpServer.createContext("/script.js", new FileHandler(webDirectory, "script.js", "text/javascript"));
            httpServer.createContext("/data.js", new DataJsHandler(dataManager, serverStartTime));

            httpServer.start();
            logger.info("WebSocket server started on port " + port);
            logger.info("Dashboard available at: http://localhost:" + port);

        } catch (IOException e) {
            logger.severe("Failed to start WebSocket server: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            executor.shutdown();
            logger.info("WebSocket server stopped");
        }
    }

    private static class FileHandler implements HttpHandler {
        private final Path webDirectory;
        private final String fileName;
        private final String contentType;

        public FileHandler(Path webDirectory, String fileName, String contentType) {
            this.webDirectory = webDirectory;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Path filePath = webDirectory.resolve(fileName);
            if (Files.exists(filePath)) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // 添加no-cache头，防止浏览器缓存
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");

                byte[] fileContent = Files.readAllBytes(filePath);
                exchange.sendResponseHeaders(200, fileContent.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(fileContent);
                }
            } else {
                String response = "File not found: " + fileName;
                exchange.sendResponseHeaders(404, response.length());
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(response.getBytes());
                }
            }
        }
    }

    private static class DataJsHandler implements HttpHandler {
        private final DataManager dataManager;
        private final long serverStartTime;

        public DataJsHandler(DataManager dataManager, long serverStartTime) {
            this.dataManager = dataManager;
            this.serverStartTime = serverStartTime;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", "text/javascript");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");

            String dataJs = generateDataJs();
            byte[] response = dataJs.getBytes(StandardCharsets.UTF_8);

            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response);
            }
        }

        private String generateDataJs() {
            // 获取玩家数量历史数据
            StringBuilder playerCountDataSb = new StringBuilder("[\n");
            List<DataManager.PlayerCountEntry> entries = dataManager.getPlayerCountHistory();

            if (entries.isEmpty()) {
                // 如果没有数据，添加一个默认的空数据点
                playerCountDataSb.append("  { \"time\": \"")
                        .append(java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                        .append("\", \"count\": 0 }");
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    DataManager.PlayerCountEntry entry = entries.get(i);
                    java.time.LocalDateTime dateTime = java.time.LocalDateTime.ofInstant(
                            java.time.Instant.ofEpochMilli(entry.timestamp),
                            java.time.ZoneId.systemDefault()
                    );
                    playerCountDataSb.append("  { \"time\": \"")
                            .append(dateTime.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                            .append("\", \"count\": ")
                            .append(entry.count)
                            .append(" }");

                    if (i < entries.size() - 1) {
                        playerCountDataSb.append(",\n");
                    } else {
                        playerCountDataSb.append("\n");
                    }
                }
            }
            playerCountDataSb.append("]");

            // 获取在线时长排行数据
            StringBuilder playtimeDataSb = new StringBuilder("[\n");
            Map<String, Long> topPlaytimes = dataManager.getTopPlaytimes(10);

            if (topPlaytimes.isEmpty()) {
                // 如果没有数据，添加一个默认值
                playtimeDataSb.append("  { \"player\": \"No player data\", \"time\": 0 }");
            } else {
                int i = 0;
                for (Map.Entry<String, Long> entry : topPlaytimes.entrySet()) {
                    // 对玩家名称进行转义
                    String escapedName = entry.getKey().replace("\"", "\\\"");
                    playtimeDataSb.append("  { ")
                            .append("\"player\": \"").append(escapedName).append("\", ")
                            .append("\"time\": ").append(entry.getValue()).append(" }");
                    if (i < topPlaytimes.size() - 1) {
                        playtimeDataSb.append(",\n");
                    } else {
                        playtimeDataSb.append("\n");
                    }
                    i++;
                }
            }

            playtimeDataSb.append("]");

            // 获取峰值日期
            String peakDate = dataManager.getPeakPlayerDate();
            if (peakDate == null || peakDate.equals("N/A")) {
                peakDate = "No data";
            }

            // 生成数据文件内容
            return "// Auto-generated data file - Do not edit manually\n" +
                    "const playerCountData = " + playerCountDataSb.toString() + ";\n\n" +
                    "const playerPlaytimeData = " + playtimeDataSb.toString() + ";\n\n" +
                    "const serverStats = {\n" +
                    "  currentPlayerCount: " + dataManager.getCurrentPlayerCount() + ",\n" +
                    "  totalPlaytime: " + dataManager.getTotalPlaytime() + ",\n" +
                    "  peakPlayerCount: " + dataManager.getPeakPlayerCount() + ",\n" +
                    "  peakPlayerDate: \"" + peakDate + "\",\n" +
                    "  lastRestartTime: " + serverStartTime + "\n" +
                    "};\n";
        }
    }

    private static class ClientConnection {
    }
}
