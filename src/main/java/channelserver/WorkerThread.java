package channelserver;

/**
 * The device worker that the start hands to the service port.
 */
public class WorkerThread {
}
