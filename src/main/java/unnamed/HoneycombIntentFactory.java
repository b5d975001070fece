/*
 * A LegacyIntentFactory whose createIntent delegates entirely to IntentFactory.fromComponent,
 * replacing the parent's version.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Builds the intent through IntentFactory.fromComponent for the given component.
 */
class HoneycombIntentFactory extends LegacyIntentFactory
{
    @Override
    public Intent createIntent(ComponentName componentname)
    {
        return IntentFactory.fromComponent(componentname);
    }
}
