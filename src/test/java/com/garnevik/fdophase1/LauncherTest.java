/*
 * Checks that the app's launcher entry is DemoActivity and that its screen opens with the title
 * text, finding the activity by resolving the launcher intent through the package manager rather
 * than by naming the class.
 */
package com.garnevik.fdophase1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts what Android's launcher starts: the manifest's MAIN/LAUNCHER activity. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // get(0) takes the first activity declared for MAIN and LAUNCHER; with none it throws
        // IndexOutOfBoundsException.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The resolved class is set on the intent, so the activity is built with the
        // launcher-style intent it resolved from.
        return Robolectric.buildActivity(cls, intent.setClassName(context, cls.getName())).setup().get();
    }

    @Test
    public void launcherOpensDemoActivityWithItsLayout() throws Exception {
        Activity activity = launch();
        assertEquals(DemoActivity.class, activity.getClass());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The layout's root, first child of the content view, must be a TextView with this title.
        assertEquals("FDO Phase 1", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
