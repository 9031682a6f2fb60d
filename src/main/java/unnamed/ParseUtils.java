/*
 * Wraps the JDK parsers so that a NumberFormatException becomes the caller's default, for example
 * parseInt("12x", 0) returns 0.
 */
package unnamed;

/**
 * Number parsing that gives the default for null or text that doesn't parse.
 */
public final class ParseUtils {
    private ParseUtils() {
    }

    public static int parseInt(final String text, final int defaultValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null and for values beyond int
            // range too, so both land in the catch.
            return Integer.parseInt(text);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(final String text, final long defaultValue) {
        try {
            return Long.parseLong(text);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }
}
