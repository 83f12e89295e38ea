package so.ems.cshared.util;

import so.i18n.IntlFormat;
import so.i18n.IntlObj;

/**
 * Class represents interface for translate methods.
 * All translation methods should base on static methods in this class.
 */
public final class I18N {

    /** Base resource for translated messages. */
    public static final String BASE = "EMS";

    /**
     * Private constructor.
     */
    private I18N() {
    }

    /**
     * Translate name to string.
     * 
     * @param name name which should be translated
     * @return translated name
     */
    public static String translate(final String name) {
        return IntlObj.createMessage(BASE, name);
    }

    /**
     * Translate name with arguments to string. Arguments are used in translation
     * pattern.
     * 
     * @param name name which should be translated
     * @param args translation arguments used if pattern is used in
     * translated name
     * @return translated name
     */
    public static String translate(final String name, final Object... args) {
        return IntlFormat.createMessage(BASE, name, args);
    }

    /**
     * Creates lazy translation object. To get the translated name, the "toString"
     * method should be invoked.
     * 
     * @param name name which should be translated
     * @return translation object to translate name
     */
    public static IntlObj lng(final String name) {
        return new IntlObj(BASE, name);
    }

    /**
     * Creates lazy translation object with the name and arguments. Arguments are used in translation
     * pattern. To get the translated name, the "toString" method should be invoked.
     * @param name name which should be translated
     * @param args translation arguments used if pattern is used in
     * translated name
     * @return translation object to translate name
     */
    public static IntlObj lng(final String name, final Object... args) {
        return IntlFormat.createIntlMessageObject(BASE, name, args);
    }
}
