/*
 * Stand-in for the app's version server: serves the version record that Tool.HttpGetVersions reads
 * ({"versions","update","update_hint","update_url"}) from a file, on 127.0.0.1, at any path.
 */
package versionserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VersionServer {
    private final HttpServer server;

    /** Serves file on 127.0.0.1:port (0 picks a free port); the file is read on every request. */
    public VersionServer(final Path file, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL to give Config.versions_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/versions";
    }

    public void stop() {
        server.stop(0);
    }

    /** java versionserver.VersionServer [file] [port] */
    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/versionserver/versions.json");
        VersionServer server = new VersionServer(file, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Version server: " + server.url());
    }
}
