/*
 * Stand-in for the game's content server, which is not here: a small HTTP server on localhost
 * that serves the files of a folder at /<file name> (Content-Length, Last-Modified, Range
 * requests), answers the resolver, GET /resolve/<type>/<resolution>, with the URL of the
 * archive <type>-<resolution>.zip where the folder has it, and 404 for anything else.
 */
package standin.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {
    private final File folder;
    private final int port;
    private volatile long delayPerKb = 0;
    private HttpServer server;
    private ExecutorService executor;

    public ContentServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    /** Makes each KB sent take this many milliseconds more, as a slow network does. */
    public void setDelayPerKb(long millis) {
        delayPerKb = millis;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", -1);
        if (path.length == 4 && path[1].equals("resolve") && served(path[2] + "-" + path[3] + ".zip")) {
            byte[] body = ("http://localhost:" + port + "/" + path[2] + "-" + path[3] + ".zip\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else if (path.length == 2 && served(path[1])) {
            send(exchange, new File(folder, path[1]));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private boolean served(String name) {
        return name.length() > 0 && new File(folder, name).isFile();
    }

    private void send(HttpExchange exchange, File file) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = file.length();
        long first = 0;
        long last = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // A header such as bytes=100-199 on a 1000-byte file gives first 100 and last 199, so
            // a 206 with 100 bytes; an open end, bytes=900-, keeps last at 999.
            String[] bounds = range.substring(6).split("-", -1);
            first = Long.parseLong(bounds[0]);
            if (bounds[1].length() > 0) {
                last = Math.min(last, Long.parseLong(bounds[1]));
            }
            if (first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
            exchange.sendResponseHeaders(206, last - first + 1);
        } else {
            // An empty file gets -1, which HttpExchange takes as no body, since 0 would mean a
            // chunked body.
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        }
        InputStream in = new FileInputStream(file);
        try {
            in.skip(first);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[1024];
            long left = last - first + 1;
            while (left > 0) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, count);
                out.flush();
                left -= count;
                // The sleep comes after each chunk of at most 1024 bytes, so a 3000-byte file at
                // 10 ms per KB takes three chunks and 30 ms more.
                Thread.sleep(delayPerKb);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            in.close();
        }
    }
}
