package service;

import enums.ServiceMessageType;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one service client: takes its requests and sends the notices that other threads make
 * ready through ServiceThread. Every message is the int ordinal of its ServiceMessageType; the
 * strings that follow it are UTF strings.
 */
public class SingleService extends Thread {

    private final Socket socket;
    /**
     * imei to {imei, settings text}; the text is null until the settings are loaded.
     */
    public final ConcurrentHashMap<String, String[]> imeiSettings = new ConcurrentHashMap<>();
    public volatile boolean settingsReady;
    public volatile boolean needCallReport, callReportReady;
    public volatile boolean needUpdReport, updReportReady;
    public volatile boolean needSMSReport, SMSReportReady;
    public volatile boolean needSettingsReport, settingsReportReady;
    public volatile boolean needRawSmsReport, rawSmsReportReady;

    public SingleService(Socket socket) {
        this.socket = socket;
    }

    public void close() {
        try { socket.close(); } catch (IOException e) { }
    }

    /**
     * Waits for requests in steps of 100 ms and sends the ready notices between them. Ends when
     * the client goes away, on close(), or after handing the client over on FOREIGNAUTH.
     */
    @Override
    public void run() {
        try {
            socket.setSoTimeout(100);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            ServiceMessageType[] types = ServiceMessageType.values();
            while (true) {
                int kind;
                String imei = null;
                // room for the kind and the longest UTF string, so a request cut by the timeout is read again whole
                in.mark(65541);
                try {
                    kind = in.readInt();
                    if (kind == ServiceMessageType.GETDEVSETTINGS.ordinal()) {
                        imei = in.readUTF();
                    }
                } catch (SocketTimeoutException e) {
                    in.reset();
                    sendNotices(out);
                    continue;
                }
                switch (kind >= 0 && kind < types.length ? types[kind] : ServiceMessageType.REJECT) {
                    case CALLDEVICES: needCallReport = true; break;
                    case FIRMWAREUPDATE: needUpdReport = true; break;
                    case SMSDEVICES:
                    case PDUSMSDEVICES: needSMSReport = true; break;
                    case REMOTESETTINGS: needSettingsReport = true; break;
                    case RAWSMSREPORT: needRawSmsReport = true; break;
                    case GETDEVSETTINGS: imeiSettings.put(imei, new String[]{imei, null}); break;
                    case FOREIGNAUTH:
                        socket.setSoTimeout(0);
                        Thread foreign = new ForeignService(socket);
                        ServiceThread.foreignThreads.add(foreign);
                        foreign.start();
                        return;
                    default: out.writeInt(ServiceMessageType.REJECT.ordinal());
                }
            }
        } catch (IOException ex) {
            close();
        } finally {
            ServiceThread.singleThreads.remove(this);
        }
    }

    /**
     * Sends each ready notice once, and the loaded settings of every imei that has them.
     */
    private void sendNotices(DataOutputStream out) throws IOException {
        if (callReportReady) { callReportReady = false; out.writeInt(ServiceMessageType.CALLREPORTREADY.ordinal()); }
        if (updReportReady) { updReportReady = false; out.writeInt(ServiceMessageType.UPDREPORTREADY.ordinal()); }
        if (SMSReportReady) { SMSReportReady = false; out.writeInt(ServiceMessageType.SMSREPORTREADY.ordinal()); }
        if (settingsReportReady) { settingsReportReady = false; out.writeInt(ServiceMessageType.SETTINGSREPORTREADY.ordinal()); }
        if (rawSmsReportReady) { rawSmsReportReady = false; out.writeInt(ServiceMessageType.RAWSMSREPORTREADY.ordinal()); }
        if (settingsReady) {
            settingsReady = false;
            for (String[] entry : imeiSettings.values()) {
                if (entry[1] != null) {
                    out.writeInt(ServiceMessageType.DEVSETTINGSLOADED.ordinal());
                    out.writeUTF(entry[0]);
                    out.writeUTF(entry[1]);
                    imeiSettings.remove(entry[0]);
                }
            }
        }
    }
}
