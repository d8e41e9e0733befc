// Stand-in for the app's backend, which can't be had here: POST /videostatus.php with the form
// field category answers a JSON array of the .mp4 files in <folder>/<category> (the top folder
// without one), each with its name and the song_url at which this server sends the file.
// Start: java stubs/VideoStatusServer.java <folder> [port]   (port 8080 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

public class VideoStatusServer {
    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0]);
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/videostatus.php", exchange -> {
            String category = "";
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                if (pair.startsWith("category=")) {
                    category = URLDecoder.decode(pair.substring(9), "UTF-8");
                }
            }
            File dir = inside(folder, category);
            File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".mp4"));
            StringBuilder json = new StringBuilder("[");
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    String name = file.getName().substring(0, file.getName().length() - 4);
                    String path = (category.isEmpty() ? "" : URLEncoder.encode(category, "UTF-8") + "/") + URLEncoder.encode(file.getName(), "UTF-8");
                    json.append(json.length() > 1 ? "," : "")
                            .append("{\"name\":\"").append(name.replace("\\", "\\\\").replace("\"", "\\\""))
                            .append("\",\"song_url\":\"http://").append(exchange.getRequestHeaders().getFirst("Host"))
                            .append("/videos/").append(path).append("\"}");
                }
            }
            send(exchange, 200, json.append("]").toString().getBytes("UTF-8"));
        });
        server.createContext("/videos/", exchange -> {
            String path = exchange.getRequestURI().getRawPath().substring("/videos/".length());
            File file = inside(folder, URLDecoder.decode(path, "UTF-8"));
            if (file == null || !file.isFile()) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        return server;
    }

    /** The file at path under folder, or null when the path would leave it. */
    static File inside(File folder, String path) throws IOException {
        File file = new File(folder, path);
        String root = folder.getCanonicalPath();
        String canonical = file.getCanonicalPath();
        return canonical.equals(root) || canonical.startsWith(root + File.separator) ? file : null;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
