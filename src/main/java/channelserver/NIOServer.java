/*
 * Starts the service port from the IP and port arguments. It runs a ServiceThread on a thread
 * named "service", registers a shutdown hook that calls ServiceThread.closeAll, and returns
 * without waiting for the bind.
 */
package channelserver;

import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import service.ServiceThread;

/**
 * The program's start: serves the service port on the given IP and port.
 */
public class NIOServer {

    private static final Logger LOG = Logger.getLogger(NIOServer.class.getName());

    public static void main(String[] args) throws UnknownHostException {
        if (args.length < 2) {
            System.out.println("usage: NIOServer <ip> <port>");
            return;
        }
        // A port argument that is not a number throws NumberFormatException before any thread
        // starts.
        ServiceThread service = new ServiceThread(new WorkerThread(), args[0], Integer.parseInt(args[1]));
        new Thread(service, "service").start();
        Runtime.getRuntime().addShutdownHook(new Thread(ServiceThread::closeAll));
    }

    public static void log(Level level, String message, Object[] params) {
        LOG.log(level, message, params);
    }
}
