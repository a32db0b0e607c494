/*
 * main starts the push server and puts its URL in the belnovex.baseUrl property. It then runs this
 * class through JUnitCore so Robolectric hosts the app, prints any failure traces, and exits 0 or
 * 1. run turns the starting intent into an activity and builds it through its lifecycle. It prints
 * the activity's visible views, then follows the next activity it started. The walk ends when
 * nothing more is started or an intent has no handler inside the app. MainActivity is walked
 * differently: its tabs are clicked one by one, and each is printed once its answer hides the
 * progress view.
 */
package galvavex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import pushserver.PushServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in its host, Robolectric, against the push server stand-in: launches splash as the
 * launcher does (or as the app link in the start.link property does), follows each activity the app starts, and
 * prints every screen it reaches. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // This is set only when absent, so a value given on the command line wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // The URL is read back from the server rather than built here, because 0 is passed instead
        // of a fixed port.
        PushServer server = PushServer.start(0);
        // The property is set before runClasses, so code reading belnovex.baseUrl during the run
        // sees this server.
        System.setProperty("belnovex.baseUrl", server.baseUrl());
        System.out.println("push server stand-in: " + server.baseUrl());
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String link = System.getProperty("start.link");
        // Without start.link, the launcher intent is limited to this app's package. With it, a
        // VIEW intent lets the manifest's filters choose the activity.
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        while (intent != null) {
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // A link that no activity in the app handles, such as an https address opened by
            // MainActivity, ends the walk here.
            if (target == null) {
                System.out.println("== opens " + intent.getData() + " outside the app");
                return;
            }
            // The intent is made explicit, so the activity built from it sees the component it was
            // launched as.
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
            // setup runs create, start, postCreate, resume and visible in order.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            if (activity instanceof MainActivity) {
                showTabs(activity);
            } else {
                // Two seconds of main-looper time lets delayed posts run before printing, such as
                // splash's hop to _gate.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                print(activity);
            }
            // Only the first started activity is followed; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private void showTabs(Activity main) throws InterruptedException {
        awaitAnswer(main);
        print(main);
        // Info is already shown after registration, so only Tag and Settings are clicked.
        for (int tab : new int[]{R.id.main_btn_tag, R.id.main_btn_settings}) {
            main.findViewById(tab).performClick();
            awaitAnswer(main);
            print(main);
        }
    }

    /** Waits until the progress view is hidden again. */
    private void awaitAnswer(Activity main) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds, are spent here. After that it returns
        // anyway and whatever is on screen gets printed.
        for (int i = 0; i < 500; i++) {
            // Idling runs the main-thread callbacks that NetworkUtility posts, and the sleep gives
            // its background threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            if (main.findViewById(R.id.progress).getVisibility() != View.VISIBLE) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private void print(View view, String indent) {
        // A hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // Each adapter row is built and printed with a "-", whether or not the list has laid
            // it out.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                collect(adapter.getView(i, null, (ViewGroup) view), row);
                System.out.println(indent + "-" + row);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else {
            StringBuilder text = new StringBuilder();
            collect(view, text);
            // A view with no visible text prints nothing.
            if (text.toString().trim().length() > 0) {
                System.out.println(indent + text.toString().trim());
            }
        }
    }

    /** Appends what a view shows: its text, and a switch's or box's state. */
    private void collect(View view, StringBuilder out) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(' ').append(((TextView) view).getText());
            // CompoundButton extends TextView, so its on or off state follows its label.
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
        }
    }
}
