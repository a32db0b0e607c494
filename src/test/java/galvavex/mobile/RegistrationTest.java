package galvavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.GCMConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Device registration as MainActivity starts it, through GCMDeviceRegistration.register. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Application app;
    private BelnoVexManager manager;
    private final String appKey = "app-" + UUID.randomUUID();

    @Before
    public void setUp() {
        PushTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        manager = BelnoVexManager.getInstance(app);
    }

    private String register() {
        PushTestSupport.Answer answer = new PushTestSupport.Answer();
        manager.registerDevice(appKey, "secret", "100200300400", answer);
        return answer.await().code;
    }

    /** GCM hands out a new push token. */
    private void renewPushToken() {
        app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void newDeviceGetsAnIdxAndTheSameCallAgainAnswers504WithAConnectedNotice() {
        assertEquals("200", register());
        String idx = GCMConstants.getDeviceIDX(app);
        assertTrue(idx.length() > 0);
        // The install notice is sent without waiting for it, after the listener's answer.
        PushTestSupport.await(() -> PushTestSupport.appReport(app).optInt("install_count") == 1);

        assertEquals("504", register());
        assertEquals(idx, GCMConstants.getDeviceIDX(app));
        PushTestSupport.await(() -> PushTestSupport.appReport(app).optInt("connect_count") == 1);
        assertEquals(1, PushTestSupport.appReport(app).optInt("device_count"));
    }

    @Test
    public void changedTokenKeepsTheIdx() {
        register();
        String idx = GCMConstants.getDeviceIDX(app);
        renewPushToken();

        assertEquals("200", register());
        assertEquals(idx, GCMConstants.getDeviceIDX(app));
        assertEquals(1, PushTestSupport.appReport(app).optInt("device_count"));
    }

    @Test
    public void deviceTheServerForgotIsRegisteredAnew() {
        register();
        PushTestSupport.restartServer();
        renewPushToken();

        assertEquals("200", register());
        PushTestSupport.Answer info = new PushTestSupport.Answer();
        manager.getDeviceInfo(info);
        assertEquals("200", info.await().code);
        assertEquals(1, PushTestSupport.appReport(app).optInt("device_count"));
    }

    @Test
    public void blankAppKeyAnswers904WithoutARequest() {
        PushTestSupport.Answer answer = new PushTestSupport.Answer();
        manager.registerDevice(" ", "secret", "100200300400", answer);
        assertEquals("904", answer.code);
        assertEquals("", GCMConstants.getDeviceIDX(app));
        assertEquals("", GCMConstants.getPushAppId(app));
    }

    @Test
    public void pushStateIsSentOnlyWhenItChanges() {
        register();
        PushTestSupport.Answer first = new PushTestSupport.Answer();
        manager.setPushAlive(true, first);
        assertEquals("200", first.await().code);

        PushTestSupport.Answer again = new PushTestSupport.Answer();
        manager.setPushAlive(true, again);
        assertEquals("201", again.code);
        assertNotEquals(null, again.message);
    }
}
