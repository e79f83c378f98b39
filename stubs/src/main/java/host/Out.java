// Host stand-in: every effect a user would see, one line each; printed and kept for tests.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    public static boolean echo = true;

    private Out() {
    }

    public static synchronized void line(String text) {
        LINES.add(text);
        if (echo) {
            System.out.println(text);
        }
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }

    /** true when some line printed so far contains the text */
    public static synchronized boolean has(String text) {
        for (String l : LINES) {
            if (l.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
