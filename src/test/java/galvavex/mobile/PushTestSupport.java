package galvavex.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import pushserver.PushServer;

/** Runs the push server stand-in on 127.0.0.1 for every test of this JVM, and waits on answers. */
public final class PushTestSupport {

    static PushServer server;

    private PushTestSupport() {
    }

    /** Starts the server and points the app at it, before GCMConstants builds its URLs. */
    static synchronized void startServer() {
        if (server == null) {
            server = PushServer.start(0);
            System.setProperty("belnovex.baseUrl", server.baseUrl());
        }
    }

    /** Starts a fresh server on the same port: every device is forgotten. */
    static synchronized void restartServer() {
        int port = Integer.parseInt(server.baseUrl().substring(server.baseUrl().lastIndexOf(':') + 1));
        server.stop();
        server = PushServer.start(port);
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive there. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no answer in time");
    }

    /** MainActivity started as _gate starts it, after the tab's answer has arrived. */
    static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        awaitProgressHidden(main);
        return main;
    }

    static void awaitProgressHidden(Activity main) {
        await(() -> main.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    /** The server's report on the app, as the Info tab asks for it. */
    static JSONObject appReport(Context context) {
        Answer answer = new Answer();
        BelnoVexManager.getInstance(context).getAppReport(answer);
        return answer.await().data;
    }

    /** Presses a view and waits for the answer it asks for. */
    static void press(Activity main, int id) {
        main.findViewById(id).performClick();
        awaitProgressHidden(main);
    }

    /** Records the answer of one request. */
    static class Answer implements NetworkUtility.ObjectListener {
        String code;
        String message;
        JSONObject data;

        @Override
        public void onComplete(String code, String message, JSONObject data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }

        @Override
        public void onError(String code, String message) {
            this.code = code;
            this.message = message;
        }

        Answer await() {
            PushTestSupport.await(() -> code != null);
            return this;
        }
    }
}
