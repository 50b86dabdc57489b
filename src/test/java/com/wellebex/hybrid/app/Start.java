package com.wellebex.hybrid.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The README's start: Robolectric creates the Application from the manifest and runs its start; then the
 * launcher activity (if the manifest has one) is opened and what it shows is printed.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingletonManagerApplication.class) // the manifest's Application, not the tests' one
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric runs no service, and this test uses the manifest's Application rather than
        // the test one, so the config service is bound here.
        TestSingletonManagerApplication.connectServices(app);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("HybridCore: " + HybridCore.getInstance());
        System.out.println("PageManager: " + HybridCore.getInstance().getPageManager());
        System.out.println("GmuManager context: " + GmuManager.getInstance().getContext());
        System.out.println("gmu files in the sandbox: " + Arrays.toString(GmuUtils.getSandBoxFile("gmu").list()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Without a launcher activity, nothing more can be opened or printed.
        if (launch == null) {
            System.out.println("no launcher activity in the manifest");
            return;
        }
        // The launcher is built from the manifest's class name, since Robolectric opens no
        // activity by itself.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs the work the launcher posted during setup before its views are printed.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("launcher: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        // The launcher may start another page; that page is built by hand the same way, with the
        // same intent.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Activity page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("then opened: " + page.getClass().getName());
            print(page.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped, and so are all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views print their text and web views their URL; other views print only their class
        // name.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof android.webkit.WebView ? " " + ((android.webkit.WebView) view).getUrl() : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
