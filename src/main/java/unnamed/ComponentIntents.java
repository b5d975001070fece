/*
 * Picks one intent factory once, at class load, from the device SDK level, and delegates every
 * createIntent call to it.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

public class ComponentIntents {
    private static ComponentIntentFactory factory;

    static {
        // Checks run from newest to oldest: ICE_CREAM_SANDWICH_MR1 and above get the modern
        // factory, HONEYCOMB up to that gets the Honeycomb one, and anything older gets the legacy
        // one.
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            factory = new ModernIntentFactory();
        } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            factory = new HoneycombIntentFactory();
        } else {
            factory = new LegacyIntentFactory();
        }
    }

    public static Intent createIntent(ComponentName component) {
        return factory.createIntent(component);
    }
}
