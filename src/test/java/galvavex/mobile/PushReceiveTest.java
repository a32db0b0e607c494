package galvavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** Pushes delivered as GCM delivers them: a RECEIVE intent starting the app's listener service. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Intent push(String title, String message) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "100200300400")
                .putExtra("data.msgTag", UUID.randomUUID().toString())
                .putExtra("data.code", "CD:1;IM:0;PT:DEFT")
                .putExtra("data.title", title)
                .putExtra("data.message", message)
                .putExtra("data.weblink", "https://example.com/sale")
                .putExtra("data.sound", "0");
    }

    private <T extends Service> T deliver(Class<T> service, Intent push) {
        T started = Robolectric.buildService(service, push.setClass(app, service)).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private int storedMessages() {
        DBHelper db = new DBHelper(app, "MoneyBook.db", null, 1);
        try (Cursor messages = db.getMessages()) {
            return messages.getCount();
        } finally {
            db.close();
        }
    }

    private int lastBadgeCount() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        return badge.getIntExtra("badge_count", 0);
    }

    @Test
    public void pushIsStoredCountedAndOpensThePopup() {
        deliver(IntentService.class, push("세일", "%EC%98%A4%EB%8A%98+%EC%84%B8%EC%9D%BC"));
        assertEquals(1, storedMessages());
        assertEquals(1, lastBadgeCount());
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(message_popup_Activity.class.getName(), popup.getComponent().getClassName());
        assertEquals("%EC%98%A4%EB%8A%98+%EC%84%B8%EC%9D%BC", popup.getStringExtra("msg"));
        assertEquals("DEFT", popup.getStringExtra("mode"));

        // A push may come without a title or a sound.
        Intent bare = push("세일", "둘째");
        bare.removeExtra("data.title");
        bare.removeExtra("data.sound");
        deliver(IntentService.class, bare);
        assertEquals(2, lastBadgeCount());
    }

    @Test
    public void pushOffAndARepeatedTagDeliverNothing() {
        Intent repeated = push("세일", "하나");
        deliver(IntentService.class, repeated);
        deliver(IntentService.class, repeated);
        assertEquals(1, storedMessages());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ENABLE", false).commit();
        deliver(IntentService.class, push("세일", "둘"));
        assertEquals(1, storedMessages());
    }

    @Test
    public void adIsStoredOnlyWhileAdPushesAreOn() {
        deliver(IntentService.class, push("광고 세일", "오늘"));
        assertEquals(0, storedMessages());
        assertNull(shadowOf(app).getNextStartedActivity());

        app.getSharedPreferences("key", Context.MODE_PRIVATE).edit().putBoolean("ad_push_value", true).commit();
        deliver(IntentService.class, push("세일", "광고 오늘"));
        assertEquals(1, storedMessages());
    }

    @Test
    public void topScreenPushIsStoredNotifiedAndShownAsAFadingBanner() {
        Intent push = push("세일", "%EC%98%A4%EB%8A%98");
        push.removeExtra("data.sound");
        IntentService_top_screen service = deliver(IntentService_top_screen.class, push);
        assertEquals(1, storedMessages());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(PushAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("%EC%98%A4%EB%8A%98", alert.getStringExtra("msg"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("세일", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("오늘", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("%EC%98%A4%EB%8A%98", opens.getStringExtra("msg"));

        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        View banner = shown.get(shown.size() - 1);
        assertEquals(app.getString(R.string.app_name), ((TextView) banner.findViewById(R.id.gcm_title)).getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) banner.getLayoutParams()).type);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(banner));

        // Text that is not URL-encoded is shown as it came.
        deliver(IntentService_top_screen.class, push("세일", "30% 할인"));
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "30% 할인".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void receivedMessagesAreListed() {
        deliver(IntentService.class, push("세일", "%EB%B0%B0%EC%86%A1+%EC%8B%9C%EC%9E%91"));
        Received_listviewActivity list = Robolectric.buildActivity(Received_listviewActivity.class).setup().get();
        View row = ((ListView) list.findViewById(R.id.received_list)).getAdapter().getView(0, null, null);
        assertEquals("세일", ((TextView) row.findViewById(R.id.received_txt_title)).getText().toString());
        assertEquals("배송 시작", ((TextView) row.findViewById(R.id.received_txt_message)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.received_txt_date)).getText().length() > 0);
    }
}
