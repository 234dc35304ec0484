package service;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Holds the connection of a client handed over on FOREIGNAUTH until the client goes away or
 * close() closes it.
 */
public class ForeignService extends Thread {

    private final Socket socket;

    public ForeignService(Socket socket) {
        this.socket = socket;
    }

    public void close() {
        try { socket.close(); } catch (IOException e) { }
    }

    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            while (in.read() >= 0) {
            }
        } catch (IOException ex) {
        } finally {
            close();
            ServiceThread.foreignThreads.remove(this);
        }
    }
}
