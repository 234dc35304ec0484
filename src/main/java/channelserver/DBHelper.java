/*
 * Loads the numbered message texts once, when the class initializes, and passes event messages to
 * a log4j logger at the level the caller gives.
 */
package channelserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DBHelper {

    private static final Logger LOG = Logger.getLogger(DBHelper.class);
    /**
     * The program's message texts by number, from language.properties.
     */
    public static String[] language = loadLanguage();

    private static String[] loadLanguage() {
        Properties p = new Properties();
        try (InputStream in = DBHelper.class.getResourceAsStream("/language.properties")) {
            p.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // The length is the largest key plus one, so keys 0, 2 and 55 give 56 slots and the
        // unlisted ones stay null. An empty file gives length 0, and a key that is not a number
        // throws NumberFormatException.
        String[] texts = new String[p.stringPropertyNames().stream().mapToInt(Integer::parseInt).max().orElse(-1) + 1];
        for (String key : p.stringPropertyNames()) {
            texts[Integer.parseInt(key)] = p.getProperty(key);
        }
        return texts;
    }

    /**
     * Records an event through log4j at the given level.
     */
    public static void addEventMessage(String message, Level level) {
        LOG.log(level, message);
    }
}
