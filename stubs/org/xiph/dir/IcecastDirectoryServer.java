// Replacement for the Icecast stream directory (http://dir.xiph.org), which cannot be reached here: a small HTTP
// server on a free port of this machine that the app reaches as the JVM's HTTP proxy (http.proxyHost/http.proxyPort).
// It keeps its own station list (stations.tsv beside this file), answers the front page with every station and
// /search?search=<term> with the stations whose name, genre or description hold each word of the term, in the
// table rows SongController reads, and serves /listen/<n>/listen.m3u, whose first line is station n's stream URL.
package org.xiph.dir;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcecastDirectoryServer implements Closeable {

    private static final String HOST = "dir.xiph.org";
    private static final Pattern PLAYLIST = Pattern.compile("/listen/(\\d+)/listen\\.m3u");

    /** Each station: name, genre, description, stream URL. */
    private final List<String[]> stations = new ArrayList<>();
    private final ServerSocket socket;

    public IcecastDirectoryServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                IcecastDirectoryServer.class.getResourceAsStream("stations.tsv"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    stations.add(line.split("\t"));
                }
            }
        }
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "icecast-directory");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts a server and makes it the JVM's HTTP proxy, so requests for the directory reach it. */
    public static IcecastDirectoryServer startAsProxy() throws IOException {
        IcecastDirectoryServer server = new IcecastDirectoryServer();
        // Only the http.* properties are set, so https requests to the directory bypass this
        // server.
        System.setProperty("http.proxyHost", server.socket.getInetAddress().getHostAddress());
        System.setProperty("http.proxyPort", Integer.toString(server.socket.getLocalPort()));
        return server;
    }

    /** Stops answering; the serving thread ends. */
    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(5000);
                answer(client);
            } catch (IOException | RuntimeException e) {
                // the socket was closed, or this one request failed: the next one is served
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        // A proxy's request line names the whole URL, host included.
        URI uri = URI.create(in.readLine().split(" ")[1]);
        // The rest of the request's head is read before answering.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        }
        Matcher playlist = PLAYLIST.matcher(uri.getPath());

        // Every other host gets 502, so while this is the JVM's proxy, other plain HTTP requests
        // routed through it fail.
        if (!HOST.equalsIgnoreCase(uri.getHost())) {
            respond(client, "502 Bad Gateway", "text/plain", uri.getHost() + " cannot be reached here\n");
        } else if ("/".equals(uri.getPath())) {
            respond(client, "200 OK", "text/html", page(null));
        } else if ("/search".equals(uri.getPath())) {
            respond(client, "200 OK", "text/html", page(parameter(uri.getRawQuery(), "search")));
        } else if (playlist.matches() && Integer.parseInt(playlist.group(1)) < stations.size()) {
            respond(client, "200 OK", "audio/x-mpegurl", stations.get(Integer.parseInt(playlist.group(1)))[3] + "\n");
        } else {
            respond(client, "404 Not Found", "text/plain", uri.getPath() + " not found\n");
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The stations holding every word of the term (all of them for no term) as directory table rows. */
    private String page(String term) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Icecast Stream Directory</title></head><body>\n")
                .append("<h2>").append(term == null ? "Streams" : "Streams matching " + escape(term)).append("</h2>\n")
                .append("<table class=\"servers-list\">\n");
        String[] words = term == null ? new String[0] : term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        int row = 0;
        for (int i = 0; i < stations.size(); i++) {
            String[] station = stations.get(i);
            String text = (station[0] + " " + station[1] + " " + station[2]).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : words) {
                match &= text.contains(word);
            }
            if (!match) {
                continue;
            }
            html.append("<tr class=\"row").append(row++ % 2).append("\"><td class=\"description\">")
                    .append("<p><span class=\"name\"><a href=\"").append(escape(station[3])).append("\">")
                    .append(escape(station[0])).append("</a></span></p>")
                    .append("<p class=\"stream-description\">").append(escape(station[2])).append("</p>")
                    .append("<p>Genre: ").append(escape(station[1])).append("</p></td>")
                    .append("<td class=\"tune-in\"><p><a href=\"/listen/").append(i).append("/listen.m3u\">M3U</a></p></td></tr>\n");
        }
        return html.append("</table>\n</body></html>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(Socket client, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
