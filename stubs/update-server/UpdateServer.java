/*
 * Stand-in for the update server (the real one is not reachable here). It serves one update
 * file over HTTP on 127.0.0.1 only, so "Check for updates" can be tried on this machine.
 *
 *   java stubs/update-server/UpdateServer.java <port> [update-file]
 *
 * The file defaults to update.txt beside this source. Point the program at it with
 * -Dbralalix.updateUrl=http://127.0.0.1:<port>/update.txt
 */

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = args.length > 1 ? Path.of(args[1])
                : Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/update-server/UpdateServer.java"))
                        .resolveSibling("update.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update.txt", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("serving " + file + " at http://127.0.0.1:" + server.getAddress().getPort() + "/update.txt");
    }
}
