package galvavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagePopupTest {

    private Activity popup;
    private String image;

    @Before
    public void setUp() {
        PushTestSupport.startServer();
        image = PushTestSupport.server.baseUrl() + "/sale.png";
    }

    private Dialog open(Class<? extends Activity> popupClass, Intent extras) {
        popup = Robolectric.buildActivity(popupClass, extras.setClass(RuntimeEnvironment.getApplication(), popupClass)).setup().get();
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent push() {
        return new Intent().putExtra("msg", "%EC%98%A4%EB%8A%98+%EC%84%B8%EC%9D%BC").putExtra("title", "")
                .putExtra("weblink", "https://example.com/sale").putExtra("imgUrl", image);
    }

    @Test
    public void popupShowsThePushAndOpensMainActivityWithItsLink() {
        Dialog dialog = open(message_popup_Activity.class, push());
        assertTrue(dialog.isShowing());
        assertEquals("Galvavex", text(dialog, R.id.tv_subject));
        assertEquals("오늘 세일", text(dialog, R.id.tv_message));
        assertEquals("https://example.com/sale", text(dialog, R.id.tv_weblink));

        dialog.findViewById(R.id.hello).performClick();
        assertTrue(popup.isFinishing());
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://example.com/sale", main.getStringExtra("param1"));
    }

    @Test
    public void closeAndImageTapFromTheSamePopupShownByPushAlertActivity() {
        Dialog dialog = open(PushAlertActivity.class, push());
        assertEquals("오늘 세일", text(dialog, R.id.tv_message));

        dialog.findViewById(R.id.img).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(image), opened.getData());

        dialog.findViewById(R.id.close).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void textThatIsNotUrlEncodedIsShownAsItCame() {
        Dialog dialog = open(message_popup_Activity.class, push().putExtra("msg", "30% 할인"));
        assertEquals("30% 할인", text(dialog, R.id.tv_message));
    }
}
