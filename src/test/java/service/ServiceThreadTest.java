/*
 * Tests the service port end to end over loopback sockets, starting it through NIOServer.main on a
 * newly chosen port in each test. Sessions use ServiceMessageType ordinals as ints and UTF
 * strings. Because an unserved kind is answered with REJECT, assertNextIsReject shows that no
 * notice was waiting ahead of it. The tests cover a failed bind, a report notice sent to only the
 * client that asked, settings sent for only the imei that was loaded, and closeAll ending plain
 * sessions, handed-over sessions and the listening port. ServiceThread.foreignThreads is static,
 * so its contents carry over between tests in one run.
 */
package service;

import static enums.ServiceMessageType.*;
import static org.junit.Assert.*;

import channelserver.DBHelper;
import channelserver.NIOServer;
import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class ServiceThreadTest {

    /** Starts the server through NIOServer.main on a free port of 127.0.0.1 and returns the port. */
    private static int start() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed before main runs
        // so that the service can bind the same port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // main returns as soon as the service thread starts, so the port may not be bound yet;
        // connect retries to cover that.
        NIOServer.main(new String[]{"127.0.0.1", String.valueOf(port)});
        return port;
    }

    private static Socket connect(int port) throws Exception {
        // Retries a refused connection every 100 ms and rethrows on the 51st failure, about 5 s in
        // all.
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                // The 5 s read timeout makes a missing message fail the test instead of hanging
                // it.
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static DataOutputStream out(Socket s) throws Exception {
        return new DataOutputStream(s.getOutputStream());
    }

    private static DataInputStream in(Socket s) throws Exception {
        return new DataInputStream(s.getInputStream());
    }

    /** After a pause, the session's next message must be the REJECT of an unserved kind sent now. */
    private static void assertNextIsReject(Socket s) throws Exception {
        // The pause lets the session handle earlier requests and run its 100 ms poll, so a notice
        // that is already due is written before the REJECT.
        Thread.sleep(300);
        // OK has no case in SingleService's switch, so it takes the default branch and draws a
        // REJECT.
        out(s).writeInt(OK.ordinal());
        assertEquals(REJECT, ServiceMessageType.values()[in(s).readInt()]);
    }

    @Test
    public void takenPortRecordsLanguage55AndWarns() throws Exception {
        StringWriter events = new StringWriter();
        // The "%p %m" layout lets the check below match the level and DBHelper's text together.
        org.apache.log4j.Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%p %m%n"), events));
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(warnings, new SimpleFormatter());
        java.util.logging.Logger.getLogger("").addHandler(handler);
        // Records the threads that exist before main, so the new service thread can be picked out
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Keeping this socket open holds the port, so main's bind is bound to fail.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            NIOServer.main(new String[]{"127.0.0.1", String.valueOf(taken.getLocalPort())});
            // Polls for up to 5 s. StreamHandler buffers its output, so it is flushed before each
            // check.
            for (int i = 0; i < 50 && !warnings.toString().contains("BindException"); i++) {
                Thread.sleep(100);
                handler.flush();
            }
        }
        assertTrue(events.toString().contains("ERROR " + DBHelper.language[55]));
        assertTrue(warnings.toString().contains("BindException"));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().equals("service")) {
                // The service thread must end by itself after the failed bind.
                t.join(2000);
                assertFalse("the service thread waits forever for a bind", t.isAlive());
            }
        }
    }

    @Test
    public void reportNoticeGoesOnceToTheClientThatAsked() throws Exception {
        int port = start();
        try (Socket asked = connect(port); Socket idle = connect(port)) {
            out(asked).writeInt(CALLDEVICES.ordinal());
            // Shows that nothing is queued for either session before the report is ready.
            assertNextIsReject(asked);
            assertNextIsReject(idle);
            ServiceThread.callReportReady();
            assertEquals(CALLREPORTREADY.ordinal(), in(asked).readInt());
            // The notice is sent only once, so REJECT is the next message again.
            assertNextIsReject(asked);
            assertNextIsReject(idle);
        }
    }

    @Test
    public void loadedSettingsGoOnlyForTheImeiLoaded() throws Exception {
        try (Socket client = connect(start())) {
            for (String imei : new String[]{"111", "222"}) {
                out(client).writeInt(GETDEVSETTINGS.ordinal());
                out(client).writeUTF(imei);
            }
            assertNextIsReject(client);
            // Only "111" is loaded; "222" stays requested with no settings.
            ServiceThread.settingsLoaded("111", "apn=internet".getBytes("UTF-8"));
            // The notice is the kind, then the imei and the settings text as UTF strings, the
            // order sendNotices writes them in.
            assertEquals(DEVSETTINGSLOADED.ordinal(), in(client).readInt());
            assertEquals("111", in(client).readUTF());
            assertEquals("apn=internet", in(client).readUTF());
            assertNextIsReject(client);
        }
    }

    @Test
    public void closeAllClosesPlainAndForeignSessionsAndThePort() throws Exception {
        int port = start();
        try (Socket plain = connect(port); Socket foreign = connect(port)) {
            assertNextIsReject(plain);
            // FOREIGNAUTH makes SingleService hand its socket to a ForeignService and add that
            // thread to foreignThreads.
            out(foreign).writeInt(FOREIGNAUTH.ordinal());
            for (int i = 0; i < 50 && ServiceThread.foreignThreads.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertFalse(ServiceThread.foreignThreads.isEmpty());
            ServiceThread.closeAll();
            // read returns -1 once the server side has closed each socket.
            assertEquals(-1, plain.getInputStream().read());
            assertEquals(-1, foreign.getInputStream().read());
        }
        // a thread blocked in accept() lets the port go a moment after close() returns
        int taken = 0;
        // Up to 20 tries, 100 ms apart; the first refused connection ends the loop.
        for (; taken < 20; taken++) {
            try {
                new Socket("127.0.0.1", port).close();
                Thread.sleep(100);
            } catch (ConnectException closed) {
                break;
            }
        }
        assertTrue("the port still takes connections", taken < 20);
    }
}
