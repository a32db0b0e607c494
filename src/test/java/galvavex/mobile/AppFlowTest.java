/*
 * Drives the app's screens under Robolectric against the push server from PushTestSupport, which
 * is started before every test. The tests cover the app-link path from splash through _gate to
 * MainActivity, with the link's query copied into extras. They check that MainActivity opens
 * param1 and stores a device index once registration answers. They check that the Info tab lists
 * the app report one key per row, in report order. They also check that leaving a tab before its
 * answer arrives throws nothing, and that UtilActivity shows three titles.
 */
package galvavex.mobile;

import static galvavex.mobile.PushTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovex.android.GCMConstants;

import kr.co.dratelix.util.UtilActivity;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    @Before
    public void setUp() {
        PushTestSupport.startServer();
    }

    @Test
    public void appLinkGoesFromSplashThroughGateToMainActivity() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("galvavex://open?param1=https://example.com/sale&param2=7"));
        ActivityController<splash> controller = Robolectric.buildActivity(splash.class, link).create();
        // The animation is already set on the image after create alone, before the activity
        // starts.
        assertNotNull(controller.get().findViewById(R.id.imageView1).getAnimation());
        splash splash = controller.start().postCreate(null).resume().visible().get();
        // Nothing is started yet because the hop to _gate waits for main-looper time to pass.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Two seconds of looper time run the delayed start, and splash finishes itself as it
        // leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toGate = shadowOf(splash).getNextStartedActivity();
        assertEquals(_gate.class.getName(), toGate.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        _gate gate = Robolectric.buildActivity(_gate.class, toGate).setup().get();
        Intent toMain = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("https://example.com/sale", toMain.getStringExtra("param1"));
        assertEquals("7", toMain.getStringExtra("param2"));
    }

    @Test
    public void mainActivityRegistersTheDeviceAndOpensTheLink() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("param1", "https://example.com/sale");
        // setup runs onCreate, which sets SampleDetails.mainActivity and prf before any fragment
        // exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertSame(main, SampleDetails.getInstance().mainActivity);
        assertNotNull(MainActivity.prf);
        // The link is opened inside onCreate, before registration answers.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/sale"), opened.getData());

        PushTestSupport.awaitProgressHidden(main);
        // The device index is stored by the time the registration answer hides the progress view.
        assertTrue(GCMConstants.getDeviceIDX(main).length() > 0);
    }

    @Test
    public void infoTabShowsOneRowPerKeyOfTheAppReport() {
        // A fresh server: this test's install notice, sent without waiting, is the only one.
        PushTestSupport.restartServer();
        // An empty intent has no param1, so no link is opened.
        MainActivity main = startMain(new Intent());
        // This polls until the server counts this run's single install.
        PushTestSupport.await(() -> PushTestSupport.appReport(main).optInt("install_count") == 1);
        PushTestSupport.press(main, R.id.main_btn_info);
        JSONObject report = PushTestSupport.appReport(main);

        ListAdapter rows = ((ListView) main.findViewById(R.id.listView)).getAdapter();
        // There is one row per key. For {"install_count":1,"device_count":1}, that is two rows,
        // compared in keys() order.
        assertEquals(report.length(), rows.getCount());
        Iterator<String> keys = report.keys();
        for (int i = 0; keys.hasNext(); i++) {
            View row = rows.getView(i, null, null);
            String key = keys.next();
            assertEquals(key, ((TextView) row.findViewById(R.id.infoList_txt_content)).getText().toString());
            assertEquals(report.optString(key), ((TextView) row.findViewById(R.id.infoList_txt_sub_content)).getText().toString());
        }
        assertTrue(report.optInt("device_count") >= 1);
    }

    @Test
    public void aTabLeftBeforeItsAnswerArrivesIsLeftAlone() {
        MainActivity main = startMain(new Intent());
        // executePendingTransactions makes each replace happen at once. Info is attached and then
        // replaced by Tag before its report answer can arrive.
        main.findViewById(R.id.main_btn_info).performClick();
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.main_btn_tag).performClick();
        main.getFragmentManager().executePendingTransactions();
        // The test has no assertion. It passes when neither Info's late answer nor Tag's answer
        // throws.
        PushTestSupport.awaitProgressHidden(main);
        // Asked after the Info tab's report, so answered after it, as a rule.
        PushTestSupport.appReport(main);
    }

    @Test
    public void utilActivityListsItsTitles() {
        UtilActivity util = Robolectric.buildActivity(UtilActivity.class).setup().get();
        ViewGroup content = util.findViewById(android.R.id.content);
        // UtilActivity's first content child is a ListView holding three items.
        assertEquals(3, ((ListView) content.getChildAt(0)).getAdapter().getCount());
    }
}
