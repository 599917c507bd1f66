/*
 * An activity whose platform back handling can be run from outside: performBackPressed calls
 * Activity.onBackPressed for it, bypassing any override. This is the back press that DeferredAction
 * kind 4 runs as a back dispatcher's fallback; ComponentActivity reaches it through a synthetic
 * accessor that javac cannot see.
 */
package activities;

import android.app.Activity;

public class ActivityBase extends Activity {
    public static void performBackPressed(ActivityBase activity) {
        activity.platformBackPressed();
    }

    private void platformBackPressed() {
        super.onBackPressed();
    }
}
