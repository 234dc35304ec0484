package service;

/**
 * One queued device command with its attempt count, interrupt flag, queue time and id.
 */
public class RemoteDevCommand {
    public byte[] command;
    public int attempts;
    public boolean interrupt;
    public long queued;
    public long id;

    public RemoteDevCommand(byte[] command, int attempts, boolean interrupt, long queued, long id) {
        this.command = command;
        this.attempts = attempts;
        this.interrupt = interrupt;
        this.queued = queued;
        this.id = id;
    }

}
