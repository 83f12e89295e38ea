// Stands in for the maker's so.util.DebugOutput: the debug level of a setting.
package so.util;

public final class DebugOutput {

    private DebugOutput() {
    }

    public static int parseLevel(String level) {
        if (level == null) {
            return 0;
        }
        try {
            return Integer.parseInt(level.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
