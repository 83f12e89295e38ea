// Stands in for the maker's so.i18n.IntlObj: a name translated when shown. No translations
// exist here, so a name is shown as itself, formatted with its arguments where it has any.
package so.i18n;

import java.text.MessageFormat;

public class IntlObj {

    private final String base;
    private final String name;
    private final Object[] args;

    public IntlObj(String base, String name) {
        this(base, name, null);
    }

    IntlObj(String base, String name, Object[] args) {
        this.base = base;
        this.name = name;
        this.args = args;
    }

    public static String createMessage(String base, String name) {
        return name;
    }

    @Override
    public String toString() {
        return args == null ? createMessage(base, name) : MessageFormat.format(createMessage(base, name), args);
    }
}
