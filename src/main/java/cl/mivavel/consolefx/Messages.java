/*
 * Provides a single INSTANCE that returns UI text from the bundle <package>.i18n.Messages and
 * formats it with String.format. When the bundle or key is missing, or formatting fails, the
 * unformatted text or the key itself is returned instead.
 */
package cl.mivavel.consolefx;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

final class Messages {

    private final ResourceBundle bundle;

    private Messages() {
        super();

        // If the bundle cannot be found the field is null, and getText then uses the keys as the
        // text.
        this.bundle = loadBundle(getClass().getPackageName() + ".i18n.Messages");
    }

    private static ResourceBundle loadBundle(final String bname) {
        try {
            return ResourceBundle.getBundle(bname);
        } catch (final MissingResourceException ex) {
            return null;
        }
    }

    final String getText(String key, final Object... params) {
        if (this.bundle != null) {
            try {
                key = this.bundle.getString(key);
            } catch (final Throwable ignored) {
            }
        }

        if (params.length > 0) {
            try {
                key = String.format(key, params);
            } catch (final Throwable ignored) {
            }
        }

        return key;
    }

    static final Messages INSTANCE = new Messages();
}
