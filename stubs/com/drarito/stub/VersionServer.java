/*
 * Stands in for the card-reader maker's version server, which can't be had here. It listens on a free
 * loopback port; each connection sends one request line (the reader's JSON request) and gets back the
 * version this server publishes, then the server closes the connection.
 */
package com.drarito.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VersionServer extends Thread {
    private final ServerSocket server;
    private final String version;

    public VersionServer(String version) throws IOException {
        this.version = version;
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                String request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (request != null && request.startsWith("{")) {
                    client.getOutputStream().write(version.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
