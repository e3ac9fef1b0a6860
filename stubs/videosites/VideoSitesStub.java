/*
 * Stand-in for the two video sites that the browser fetches from, Dailymotion and Vimeo, which
 * this machine cannot reach. It serves the video files of a folder (one folder per video id, one
 * file per quality, named after the quality) and builds from them the two pages that the browser
 * reads: Dailymotion's embed page and Vimeo's player page. Plain HTTP serves the files and the
 * embed page; player.vimeo.com is reached over HTTPS through a CONNECT tunnel that routeHttpsHere()
 * makes the JVM's proxy, with a self-signed certificate that keytool makes at start.
 */
package videosites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class VideoSitesStub {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final File videos;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final SSLContext ssl;
    private SSLSocketFactory previousFactory;

    /**
     * Serves the folder videos on port (0: any free port) of this machine.
     */
    public VideoSitesStub(File videos, int port) throws Exception {
        this.videos = videos;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ssl = selfSignedContext();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        tunnel = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(this::acceptTunnels, "stub-tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The address of path on the plain HTTP side.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /**
     * Points this JVM's HTTPS traffic at the stand-in: its tunnel becomes the HTTPS proxy, and its
     * certificate the one that HttpsURLConnection trusts.
     */
    public void routeHttpsHere() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public void stop() throws IOException {
        if (previousFactory != null) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        }
        tunnel.close();
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String id = parts[parts.length - 1];
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/") && parts.length == 4) {
            send(exchange, "video/mp4", Files.readAllBytes(new File(new File(videos, parts[2]), id).toPath()));
        } else if (path.contains("/embed/video/")) {
            send(exchange, "text/html", dailymotionEmbedPage(id).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/video/")) {
            send(exchange, "text/html", vimeoPlayerPage(id).getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The quality files of video id, sorted by name; none for an id the stand-in does not have.
     */
    private File[] qualities(String id) {
        File[] files = new File(videos, id).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String quality(File file) {
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private String fileUrl(String id, File file) {
        return url("/files/" + id + "/" + file.getName());
    }

    private String entry(String type, String id, File file) {
        return "{\"type\":\"" + type + "\",\"url\":\"" + fileUrl(id, file) + "\"}";
    }

    /**
     * Each quality lists a stream entry, then its file if that is an mp4; "auto" lists the first
     * file's stream.
     */
    private String dailymotionEmbedPage(String id) {
        StringBuilder config = new StringBuilder("{\"metadata\":{\"id\":\"").append(id).append('"');
        File[] files = qualities(id);
        if (files.length > 0) {
            config.append(",\"qualities\":{\"auto\":[").append(entry("application/x-mpegURL", id, files[0])).append(']');
            for (File file : files) {
                config.append(",\"").append(quality(file)).append("\":[").append(entry("application/x-mpegURL", id, file));
                if (file.getName().endsWith(".mp4")) {
                    config.append(',').append(entry("video/mp4", id, file));
                }
                config.append(']');
            }
            config.append('}');
        }
        config.append(",\"title\":\"").append(id).append("\"}}");
        return "<html><head><title>Dailymotion Video Player - " + id + "</title></head><body>"
                + "<script>var config = " + config + ";</script></body></html>";
    }

    private String vimeoPlayerPage(String id) {
        StringBuilder progressive = new StringBuilder("[");
        for (File file : qualities(id)) {
            if (progressive.length() > 1) {
                progressive.append(',');
            }
            progressive.append("{\"quality\":\"").append(quality(file)).append("\",\"url\":\"")
                    .append(fileUrl(id, file)).append("\"}");
        }
        progressive.append(']');
        String config = "{\"request\":{\"files\":{\"progressive\":" + progressive + "},\"lang\":\"en\"},"
                + "\"video\":{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"owner\":{}},"
                + "\"player_url\":{\"base\":\"" + url("/video/") + "\"}}";
        return "<html><head><title>" + id + "</title></head><body>"
                + "<script>var config = " + config + ";</script></body></html>";
    }

    /**
     * Answers each CONNECT with a tunnel to the HTTPS side, whatever host it names.
     */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                int matched = 0;
                while (matched < 4) {
                    int b = in.read();
                    if (b < 0) {
                        break;
                    }
                    matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
                }
                Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, server);
                pipe(server.getInputStream(), client);
            } catch (IOException e) {
                // The tunnel was closed, or one connection failed; the loop decides.
            }
        }
    }

    private static void pipe(InputStream from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to.getOutputStream());
            } catch (IOException e) {
                // The other side closed.
            } finally {
                try {
                    to.close();
                } catch (IOException ignored) {
                }
            }
        }, "stub-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A key and certificate for player.vimeo.com made by the JDK's keytool, used both to serve
     * HTTPS and to trust it.
     */
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("video-sites-stub", ".p12");
        store.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=player.vimeo.com", "-ext",
                "SAN=dns:player.vimeo.com", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        process.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /**
     * Serves a folder by hand: VideoSitesStub FOLDER [PORT]. It runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        VideoSitesStub stub = new VideoSitesStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Dailymotion pages: " + stub.url("/dailymotion/video/<id>"));
        System.out.println("Vimeo player over the HTTPS proxy 127.0.0.1:" + stub.tunnel.getLocalPort());
    }
}
