// Stands in for the maker's so.i18n.IntlMessageFormat: a translated MessageFormat pattern, choices included.
package so.i18n;

public final class IntlMessageFormat {

    private IntlMessageFormat() {
    }

    public static String createMessage(String base, String pattern, Object[] args) {
        return IntlFormat.createMessage(base, pattern, args);
    }
}
