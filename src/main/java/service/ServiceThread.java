package service;

import channelserver.DBHelper;
import channelserver.Ex;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Level;

/**
 * Accepts service connections on one address and starts a SingleService thread for each client.
 * The static registries let other threads reach every open session.
 */
public class ServiceThread implements Runnable {

    private InetAddress IP = null;
    private final int PORT;
    private static ServerSocket serverSocket = null;
    /**
     * Concurrency level 2 sizes these maps for about two threads updating at once.
     */
    public static final ConcurrentHashMap<String, String> newDevices = new ConcurrentHashMap<String, String>(20, 0.75f, 2);
    public static final ConcurrentHashMap<String, String> newDescriptions = new ConcurrentHashMap<String, String>(20, 0.75f, 2);
    public static final ConcurrentHashMap<String, Integer> newTypes = new ConcurrentHashMap<String, Integer>(20, 0.75f, 2);
    /**
     * This class only adds to this queue. closeAll and the report notifiers walk every element as
     * a SingleService.
     */
    public static final ConcurrentLinkedQueue<Thread> singleThreads = new ConcurrentLinkedQueue<>();
    /**
     * closeAll casts every element to ForeignService, so only ForeignService threads may be added
     * here.
     */
    public static final ConcurrentLinkedQueue<Thread> foreignThreads = new ConcurrentLinkedQueue<Thread>();

    public ServiceThread(WorkerThread worker, String ip, int port) throws UnknownHostException {
        this.IP = InetAddress.getByName(ip);
        this.PORT = port;
    }

    /**
     * Closes foreign sessions first, then single sessions, then the listening socket. The queue
     * iterators are weakly consistent, so a session added during the walk may be skipped.
     */
    public static void closeAll() {
        if(foreignThreads != null) {
            Iterator<Thread> t = foreignThreads.iterator();
            while(t.hasNext()) {
                ((ForeignService)t.next()).close();
            }
        }
        
        if(singleThreads != null) {
            Iterator<Thread> t = singleThreads.iterator();
            while(t.hasNext()) {
                ((SingleService)t.next()).close();
            }
        }
      
        try { if(serverSocket!=null) serverSocket.close(); } catch (IOException e) { }
    }

    @Override
    public void run() {
        try {
            // The socket is static, so closeAll closes whichever instance bound last.
            serverSocket = new ServerSocket();
            SocketAddress sa = new InetSocketAddress(IP, PORT);
            serverSocket.bind(sa);

            System.out.println("service socket bound " + serverSocket.getInetAddress().getCanonicalHostName());
        } catch (IOException ex) {
            ex.printStackTrace();
            DBHelper.addEventMessage(DBHelper.language[55], Level.ERROR);
            NIOServer.log(java.util.logging.Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            return;
        }
        // wait until the listening socket is bound
        while (!serverSocket.isBound()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        while (true) {
            try {
                // The thread is registered before it starts, so the notifiers can already reach
                // the session while it runs.
                Socket clientSocket = serverSocket.accept();
                Thread t = new SingleService(clientSocket);
                singleThreads.add(t);
                t.start();
            } catch (IOException ex) {
                if (serverSocket.isClosed()) break;
                NIOServer.log(java.util.logging.Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            }
        }
    }
    
    /**
     * Writes the settings as text into slot 1 of the imei entry of every session holding that
     * imei, then marks it ready. UTF-8 is a standard charset, so the fallback does not run in
     * practice.
     */
    public static void settingsLoaded(String imei, byte[] settings) {
        Iterator it = singleThreads.iterator();
        SingleService ss;
        while(it.hasNext()) {
            ss = (SingleService)it.next();
            if(ss.imeiSettings.get(imei)!=null) {
                try {
                    ss.imeiSettings.get(imei)[1] = new String(settings, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ss.imeiSettings.get(imei)[1] = new String(settings);
                }
                ss.settingsReady = true;
            }
        }
    }
    
    /**
     * The ready flag is set and the need flag cleared together, so each request is answered once.
     * The other report methods below follow the same pattern.
     */
    public static void callReportReady() {
        Iterator it = singleThreads.iterator();
        SingleService ss;
        while(it.hasNext()) {
            ss = (SingleService)it.next();
            if(ss.needCallReport) {
                ss.callReportReady = true;
                ss.needCallReport = false;
            }
        }
    }
    
    public static void updReportReady() {
        Iterator it = singleThreads.iterator();
        SingleService ss;
        while(it.hasNext()) {
            ss = (SingleService)it.next();
            if(ss.needUpdReport) {
                ss.updReportReady = true;
                ss.needUpdReport = false;
            }
        }
    }
    
    public static void smsReportReady() {
        Iterator it = singleThreads.iterator();
        SingleService ss;
        while(it.hasNext()) {
            ss = (SingleService)it.next();
            if(ss.needSMSReport) {
                ss.SMSReportReady = true;
                ss.needSMSReport = false;
            }
        }
    }
    
    public static void settingsReportReady() {
        Iterator it = singleThreads.iterator();
        SingleService ss;
        while(it.hasNext()) {
            ss = (SingleService)it.next();
            if(ss.needSettingsReport) {
                ss.settingsReportReady = true;
                ss.needSettingsReport = false;
            }
        }
    }
    
    public static void rawSmsReportReady() {
        Iterator it = singleThreads.iterator();
        SingleService ss;
        while(it.hasNext()) {
            ss = (SingleService)it.next();
            if(ss.needRawSmsReport) {
                ss.rawSmsReportReady = true;
                ss.needRawSmsReport = false;
            }
        }
    }

}
