package galvavex.mobile;

import static galvavex.mobile.PushTestSupport.await;
import static galvavex.mobile.PushTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.dataset.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity main;
    private SharedPreferences sdkPrefs;

    @Before
    public void setUp() {
        PushTestSupport.startServer();
        main = PushTestSupport.startMain(new Intent());
        sdkPrefs = PreferenceManager.getDefaultSharedPreferences(main);
        press(main, R.id.main_btn_settings);
        // Seeding the push switch from the device record sends it back to the server.
        await(() -> sdkPrefs.contains("ENABLE"));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private JSONObject deviceRecord() {
        PushTestSupport.Answer answer = new PushTestSupport.Answer();
        BelnoVexManager.getInstance(main).getDeviceInfo(answer);
        return answer.await().data;
    }

    @Test
    public void deviceRecordFillsTheLabelsAndSwitchesReachTheServerAndPreferences() {
        assertEquals("1", text(R.id.settings_txt_description_version_code));
        assertEquals("1.0", text(R.id.settings_txt_description_version_name));
        assertEquals(Build.VERSION.RELEASE, text(R.id.settings_txt_description_os_version));
        assertEquals(deviceRecord().optString(DeviceInfo.COUNTRY), text(R.id.settings_txt_description_country));
        assertTrue(((Switch) main.findViewById(R.id.settings_swtich_push)).isChecked());
        assertTrue(sdkPrefs.getBoolean("ENABLE", false));

        main.findViewById(R.id.row_push).performClick();
        await(() -> !sdkPrefs.getBoolean("ENABLE", true));
        assertEquals("D", deviceRecord().optString(DeviceInfo.ACTIVITY));
        assertFalse(MainActivity.prf.getBoolean("nomal_push_value", true));

        main.findViewById(R.id.row_ad_push).performClick();
        assertTrue(main.getSharedPreferences("key", 0).getBoolean("ad_push_value", false));
    }

    private void saveIdentity(String identity, boolean unique) {
        main.findViewById(R.id.row_identity).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(identity);
        ((CheckBox) dialog.findViewById(R.id.chk_unique)).setChecked(unique);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(R.id.settings_txt_identity).equals(identity));
    }

    @Test
    public void identityIsSavedShownAndDeleted() {
        View delete = main.findViewById(R.id.settings_btn_del);
        assertEquals(View.GONE, delete.getVisibility());

        saveIdentity("kim", false);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals("kim", deviceRecord().optString(DeviceInfo.IDENTITY));

        saveIdentity("lee", true);
        assertEquals("lee", deviceRecord().optString(DeviceInfo.IDENTITY));

        // Opened again, the tab shows the identity the server keeps.
        press(main, R.id.main_btn_settings);
        assertEquals("lee", text(R.id.settings_txt_identity));
        View shownDelete = main.findViewById(R.id.settings_btn_del);
        assertEquals(View.VISIBLE, shownDelete.getVisibility());

        shownDelete.performClick();
        await(() -> shownDelete.getVisibility() == View.GONE);
        assertEquals("", text(R.id.settings_txt_identity));
        assertEquals("", deviceRecord().optString(DeviceInfo.IDENTITY));
    }
}
