package com.sytetra.android.BeMakeup.libapi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

// Stand-in for the app maker's server that LibNet talks to (the real one can't be had):
// a small HTTP server on localhost answering from the files of a folder.
//   GET /<app>/<name>          -> the file <folder>/<app>/<name> (version.json, promo.json, images...)
//   GET /<app>/launch?<query>  -> adds "<time> <query>" to <folder>/<app>/launch.log, answers <folder>/<app>/config.json
//   a missing file             -> 404
// Run: java ...LibNetServer <folder> [port]  (prints its address; give it to the app with -Dbemakeup.server=<address>
// or LibNet.serverUrl), or in-process: new LibNetServer(folder, 0).getUrl().
public class LibNetServer {
    private final File folder;
    private final HttpServer server;

    public LibNetServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (file.getName().equals("launch")) {
            try (FileWriter log = new FileWriter(new File(file.getParentFile(), "launch.log"), true)) {
                log.write(System.currentTimeMillis() + " " + exchange.getRequestURI().getRawQuery() + "\n");
            } catch (IOException ex) {
                // no such app folder: answered 404 below
            }
            file = new File(file.getParentFile(), "config.json");
        }
        int code = 200;
        byte[] body;
        if (file.getPath().startsWith(folder.getPath() + File.separator) && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            code = 404;
            body = "Not found".getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LibNetServer server = new LibNetServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getUrl());
    }
}
