// Stands in for the maker's so.i18n.IntlFormat: a translated pattern formatted with its arguments.
package so.i18n;

public final class IntlFormat {

    private IntlFormat() {
    }

    public static String createMessage(String base, String name, Object... args) {
        return createIntlMessageObject(base, name, args).toString();
    }

    public static IntlObj createIntlMessageObject(String base, String name, Object... args) {
        // an array handed in as the one argument is the arguments themselves
        if (args != null && args.length == 1 && args[0] instanceof Object[]) {
            args = (Object[]) args[0];
        }
        return new IntlObj(base, name, args == null ? new Object[0] : args);
    }
}
