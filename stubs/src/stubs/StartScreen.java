/*
 * The README's start command: starts the replacement server on this machine, points the app at it
 * and runs the launcher activity on Robolectric, printing what its first screen shows
 * (buttons in [brackets], fields as ____ hint, images as <description>):
 * mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
 * Another launcher: add -Dlauncher=com.pelmemex.fieldops.FlowActivity
 */
package stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @BeforeClass public static void startServer() throws Exception {
        DeviceKeyStore.install();
        System.setProperty("fieldops.origin", StubServer.shared().origin());
    }

    @Test public void launcher() throws Exception {
        String name = System.getProperty("launcher", "com.pelmemex.fieldops.SelfServiceFlowActivity");
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Replacement server: " + StubServer.shared().origin() + "\n" + name + " shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) System.out.println("  [" + ((Button) view).getText() + "]");
        else if (view instanceof EditText) System.out.println("  ____ " + ((EditText) view).getHint());
        else if (view instanceof ImageView && view.getContentDescription() != null) System.out.println("  <" + view.getContentDescription() + ">");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
