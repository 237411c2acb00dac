package org.galvirio.ccs.subsystems.console.py4j;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A client of a py4j gateway, speaking its text protocol as the Python client does.
 */
class Py4jClient implements Closeable {

    private final Socket socket;
    private final BufferedReader in;

    Py4jClient(InetAddress address, int port) throws IOException {
        socket = new Socket(address, port);
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * @param lines a command's lines, before its end line
     * @return the answer line
     */
    String send(String... lines) throws IOException {
        socket.getOutputStream().write((String.join("\n", lines) + "\ne\n").getBytes(StandardCharsets.UTF_8));
        return in.readLine();
    }

    /**
     * @return the answer to the token, sent as the Python client sends it before any command
     */
    String authenticate(String token) throws IOException {
        socket.getOutputStream().write(("A\n" + token + "\n").getBytes(StandardCharsets.UTF_8));
        return in.readLine();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
