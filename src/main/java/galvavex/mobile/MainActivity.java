package galvavex.mobile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import org.json.JSONObject;

import galvavex.mobile.fragment.InfoFragment;
import galvavex.mobile.fragment.SettingsFragment;
import galvavex.mobile.fragment.TagFragment;

/**
 * Main screen: registers this device with the push server, then shows the Info, Tag and Settings
 * tabs one at a time. A "param1" link it is started with is opened.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Null until the first MainActivity has run onCreate.
     */
    public static SharedPreferences prf;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any fragment exists: the fragments read prf, and showProgress goes through
        // SampleDetails.
        prf = getSharedPreferences("key", MODE_PRIVATE);
        SampleDetails.getInstance().mainActivity = this;
        setContentView(R.layout.activity_main);
        progress = findViewById(R.id.progress);
        findViewById(R.id.main_btn_info).setOnClickListener(this);
        findViewById(R.id.main_btn_tag).setOnClickListener(this);
        findViewById(R.id.main_btn_settings).setOnClickListener(this);

        // Both outcomes open the Info tab. Its answer, not registration, is what hides the
        // progress.
        showProgress(true);
        BelnoVexManager.getInstance(this).registerDevice(getString(R.string.push_app_key),
                getString(R.string.push_app_secret), getString(R.string.push_project_id),
                new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String code, String message, JSONObject data) {
                        showTab(new InfoFragment());
                    }

                    @Override
                    public void onError(String code, String message) {
                        // 504 (already registered) also arrives here.
                        showTab(new InfoFragment());
                    }
                });

        // The link is opened at once, without waiting for registration to answer.
        String param1 = getIntent().getStringExtra("param1");
        if (!TextUtils.isEmpty(param1)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(param1)));
        }
    }

    @Override
    public void onClick(View v) {
        // Each click builds a new fragment, so every visit asks the server again.
        switch (v.getId()) {
            case R.id.main_btn_info:
                showTab(new InfoFragment());
                break;
            case R.id.main_btn_tag:
                showTab(new TagFragment());
                break;
            case R.id.main_btn_settings:
                showTab(new SettingsFragment());
                break;
        }
    }

    /**
     * Progress stays shown until the tab's server answer hides it.
     */
    private void showTab(Fragment fragment) {
        showProgress(true);
        // replace drops the previous tab's fragment. commit runs later, not before this returns.
        getFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    public void showProgress(boolean bShow) {
        progress.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
}
