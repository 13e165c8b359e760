package shop.grupoipear.ipearflix;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Media on 127.0.0.1: a path ending in .wav gets 20 s of silence as WAV, a path with "stall" in it
 * only its first 4 s and then nothing more, a path registered with text() gets that text, and
 * any other path a body that is no media, which players fail on at once.
 * Every request is recorded with its headers.
 */
final class MediaServer implements AutoCloseable {
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<Headers> headers = new CopyOnWriteArrayList<>();
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final CountDownLatch closed = new CountDownLatch(1);

    MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    MediaServer text(String path, String body) {
        texts.put(path, body);
        return this;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        headers.add(exchange.getRequestHeaders());
        byte[] body = texts.containsKey(path) ? texts.get(path).getBytes("UTF-8")
                : path.endsWith(".wav") ? silentWav(20 * 8000) : "no media here".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.contains("stall")) {
                out.write(body, 0, 44 + 4 * 16000);
                out.flush();
                closed.await();
            } else {
                out.write(body);
            }
        } catch (InterruptedException | IOException ignored) {
            // The player or the test went away.
        }
    }

    /** 8 kHz 16-bit mono silence. */
    private static byte[] silentWav(int samples) {
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        return wav.array();
    }

    @Override
    public void close() {
        closed.countDown();
        server.stop(0);
    }
}
