// Stand-in for the audio server that holds the playlist's tracks, which can't be had here: serves
// the files of one folder (stubs/audio) over HTTP on this machine, each with the content type of
// its extension. Run: java stubs/audioserver/AudioServer.java stubs/audio 8765
package audioserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class AudioServer {
    private final HttpServer server;

    /** Serves folder on the loopback address at port (0 for any free port). */
    public AudioServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = Files.probeContentType(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AudioServer server = new AudioServer(new File(args.length > 0 ? args[0] : "stubs/audio"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Serving on http://localhost:" + server.port() + "/");
    }
}
