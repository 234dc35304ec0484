package channelserver;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Ex {

    /**
     * The stack trace of t as text.
     */
    public static String stack(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
