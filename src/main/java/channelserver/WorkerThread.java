package channelserver;

/**
 * A plain stand-in for the device worker that the start hands to the service port; the real
 * worker is not in this tree.
 */
public class WorkerThread {
}
