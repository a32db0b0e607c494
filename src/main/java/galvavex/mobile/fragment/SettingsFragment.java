/*
 * Settings tab that shows the server's device record and lets the user switch push and ad-push
 * flags and set or remove an identity. onCreateView inflates the layout, caches the views, takes a
 * preferences editor from MainActivity.prf and starts getDeviceInfo, whose callback fills the
 * labels and switches later. Row taps flip a switch, and each switch change goes through
 * onCheckedChanged to pushEnable or adEnable, which store the flag through that editor; pushEnable
 * also reports it to the server. The current identity is kept in identityValue, shown in
 * txtIdentity, and showIdentity shows or hides the delete button whenever it is saved or removed.
 */
package galvavex.mobile.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.belnovex.android.dataset.DeviceInfo;

import org.json.JSONObject;

import galvavex.mobile.MainActivity;
import galvavex.mobile.R;
import galvavex.mobile.SampleDetails;

/**
 * One instance handles both clicks and switch changes, so onClick and onCheckedChanged tell their
 * sources apart by view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private View row_push, row_ad_push;
    private View row_identity;
    private TextView txtIdentity;
    private Switch settings_swtich_push;
    private Switch settings_swtich_ad_push;
    private Button settings_btn_del;
    private View row_msg;
    
    /**
     * Starts empty, so the identity dialog opens with a blank field until getDeviceInfo or a save
     * fills it.
     */
    private String     identityValue = "";
    
    /**
     * Created once in onCreateView; pushEnable and adEnable write through it without a null check,
     * so it must exist before any switch can change.
     */
    SharedPreferences.Editor edit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        row_push = v.findViewById(R.id.row_push);
        row_ad_push = v.findViewById(R.id.row_ad_push);

        // Taken before the switch listeners are attached below, so the first checked change
        // already finds an editor.
        edit = MainActivity.prf.edit();

        settings_swtich_push = v.findViewById(R.id.settings_swtich_push);
        settings_swtich_ad_push = v.findViewById(R.id.settings_swtich_ad_push);

        row_identity = v.findViewById(R.id.row_identity);
        txtIdentity = v.findViewById(R.id.settings_txt_identity);
        settings_btn_del = v.findViewById(R.id.settings_btn_del);

        row_push.setOnClickListener(this);
        row_ad_push.setOnClickListener(this);
        row_identity.setOnClickListener(this);
        settings_btn_del.setOnClickListener(this);
        
        // Returns at once; the labels, switches and identity are filled only when the response
        // arrives.
        getDeviceInfo(v);

        // From here on, any change of checked state, including one made by setChecked in code,
        // calls onCheckedChanged.
        settings_swtich_push.setOnCheckedChangeListener(this);
        settings_swtich_ad_push.setOnCheckedChangeListener(this);
        
        return v;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.row_push:
                // Flipping through setChecked fires onCheckedChanged, so a row tap stores the flag
                // exactly as a tap on the switch itself does.
                settings_swtich_push.setChecked(!settings_swtich_push.isChecked());
                break;
            case R.id.row_ad_push:
                settings_swtich_ad_push.setChecked(!settings_swtich_ad_push.isChecked());
                break;
            case R.id.row_identity:
                setIdentity();
                break;
            case R.id.settings_btn_del:
                removeIdentity();
                break;
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.settings_swtich_push:
                pushEnable(isChecked);
                break;
            case R.id.settings_swtich_ad_push:
                adEnable(isChecked);
                break;
        }
    }
    
    /**
     * Fills the version, OS and country labels and both switches from the server's device record.
     * Only a "200" code with a non-null body is applied, and only while the tab is still shown; any
     * other result only hides the progress indicator and leaves the views as inflated.
     */
    private void getDeviceInfo(final View inflateView) {
        BelnoVexManager.getInstance(getActivity()).getDeviceInfo(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                SampleDetails.getInstance().showProgress(false);
                if (code.equals("200") && data != null && getActivity() != null) {
                    String strCountry = data.optString(DeviceInfo.COUNTRY);
                    String strVerCode = data.optString(DeviceInfo.VERCODE);
                    String strVerName = data.optString(DeviceInfo.VERNAME);
                    String strOS = data.optString(DeviceInfo.OSVER);
                    // The push switch is on only when the field is exactly "A"; optString gives an
                    // empty string for a missing field, which counts as off.
                    boolean isPushEnable = data.optString(DeviceInfo.ACTIVITY).equals("A");
                    // The ad switch is read from the local "ad_push_value" preference, default
                    // false, not from the server data, since adEnable only stores it locally.
                    boolean isAdEnable  = MainActivity.prf.getBoolean("ad_push_value",false);
                    SettingsFragment.this.identityValue = data.optString(DeviceInfo.IDENTITY);

                    TextView vVCode = inflateView.findViewById(R.id.settings_txt_description_version_code);
                    vVCode.setText(strVerCode);
                    TextView vVName = inflateView.findViewById(R.id.settings_txt_description_version_name);
                    vVName.setText(strVerName);
                    TextView vOS = inflateView.findViewById(R.id.settings_txt_description_os_version);
                    vOS.setText(strOS);
                    TextView vCountry = inflateView.findViewById(R.id.settings_txt_description_country);
                    vCountry.setText(strCountry);
                    settings_swtich_push.setChecked(isPushEnable);
                    settings_swtich_ad_push.setChecked(isAdEnable);

                    
                    // A blank identity leaves the label and delete button as inflated; for example
                    // " " trims to length 0 and is skipped.
                    if(identityValue.trim().length() > 0){
                        txtIdentity.setText(identityValue);
                        showIdentity(true);
                    }
                    // Registers this fragment again on both switches, the same listener set in
                    // onCreateView.
                    settings_swtich_push.setOnCheckedChangeListener(SettingsFragment.this);
                    settings_swtich_ad_push.setOnCheckedChangeListener(SettingsFragment.this);
                }
            }
            
            @Override
            public void onError(String code, String message) {
                SampleDetails.getInstance().showProgress(false);
            }
        });
    }
    

    
    /**
     * Stores "nomal_push_value" locally and then sends the same flag through setPushAlive. Both
     * callbacks are empty, so the stored value stays even when the request fails.
     */
    private void pushEnable(boolean enable) {

        // Replaces the shared MainActivity.prf with the "key" preferences file; the log line reads
        // through this instance, while the writes go through the editor taken in onCreateView.
        MainActivity.prf = getActivity().getSharedPreferences("key", Context.MODE_PRIVATE);

        if (enable) {
            edit.putBoolean("nomal_push_value",true);
            // commit writes synchronously and returns whether it succeeded; the result is not
            // checked.
            edit.commit();
        }else{
            edit.putBoolean("nomal_push_value",false);
            edit.commit();
        }
        
        Log.d("bb","nomal_push_value ="+ MainActivity.prf.getBoolean("nomal_push_value",false));


        BelnoVexManager.getInstance(getActivity()).setPushAlive(enable, new NetworkUtility.ObjectListener() {

            @Override
            public void onComplete(String code, String message, JSONObject data) {
            
            }
        
            @Override
            public void onError(String code, String message) {
            
            }
        });
    }
    
    /**
     * Only stores "ad_push_value"; no request is sent, and getDeviceInfo reads this key back to
     * set the ad switch.
     */
    private void adEnable(boolean enable) {
        MainActivity.prf = getActivity().getSharedPreferences("key", Context.MODE_PRIVATE);

        if (enable) {
             edit.putBoolean("ad_push_value",true);
             edit.commit();
        }else{
            edit.putBoolean("ad_push_value",false);
            edit.commit();
        }

        Log.d("bb","ad_push_value ="+MainActivity.prf.getBoolean("ad_push_value",false));

    }

    /**
     * Only a "200" response clears the stored identity, empties the label and hides the delete
     * button; any other code or an error leaves all three unchanged.
     */
    private void removeIdentity(){
        BelnoVexManager.getInstance(getActivity()).removeIdentity(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                if (code.equals("200")) {
                    identityValue = "";
                    txtIdentity.setText(identityValue);
                    showIdentity(false);
                }
            }
        
            @Override
            public void onError(String code, String message) {
        
            }
        });
    }
    
    
    /**
     * VISIBLE when an identity is present and GONE otherwise, so the hidden button takes no space
     * in the layout.
     */
    private void showIdentity(boolean isShow){
        if(isShow){
            settings_btn_del.setVisibility(View.VISIBLE);
        } else {
            settings_btn_del.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds and shows the identity dialog. Saving takes one of two requests: a unique identity
     * with a receive flag and an optional message, or a plain identity.
     */
    private void setIdentity(){

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.edit_dialog, null);
        mBuilder.setView(dialogView);
        mBuilder.setTitle("Identity를 입력하세요");
        
        // This local EditText shadows the preferences editor field of the same name inside this
        // method.
        final EditText edit = dialogView.findViewById(R.id.edit1);
        final EditText editMessage = dialogView.findViewById(R.id.edit2);
        edit.setText(identityValue);
        final CheckBox chkUnique = dialogView.findViewById(R.id.chk_unique);
        final CheckBox chkReceive = dialogView.findViewById(R.id.chk_receive);
        final CheckBox chkChgMsg = dialogView.findViewById(R.id.chk_chg_msg);
        
        // The checkboxes cascade: unique shows receive and message-change, receive shows
        // message-change, and message-change shows the message field. Hiding a box does not
        // uncheck it, so its checked state is still read at save time.
        chkUnique.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    chkReceive.setVisibility(View.VISIBLE);
                    chkChgMsg.setVisibility(View.VISIBLE);
                } else {
                    chkReceive.setVisibility(View.GONE);
                    chkChgMsg.setVisibility(View.GONE);
                }
            }
        });
        
        chkReceive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    chkChgMsg.setVisibility(View.VISIBLE);
                } else {
                    chkChgMsg.setVisibility(View.GONE);
                }
            }
        });
    
        chkChgMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    editMessage.setVisibility(View.VISIBLE);
                } else {
                    editMessage.setVisibility(View.GONE);
                }
            }
        });
        // Makes unique mode the starting choice each time the dialog opens.
        chkUnique.setChecked(true);

        mBuilder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The text is sent as typed; blank input is not checked here.
                final String strIden = edit.getText().toString();

                if(chkUnique.isChecked()){
                    // Stays null unless the message-change box is checked, so the unique request
                    // gets a message only in that case.
                    String message = null;
                    if(chkChgMsg.isChecked()){
                        message = editMessage.getText().toString();
                    }
                    BelnoVexManager.getInstance(getActivity()).setUniqueIdentity(strIden, chkReceive.isChecked(), message, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(String code, String message, JSONObject data) {
                            // Applies strIden whatever the response code, unlike removeIdentity,
                            // which acts only on "200"; an error changes nothing.
                            identityValue = strIden;
                            txtIdentity.setText(identityValue);
                            showIdentity(true);
                        }
    
                        @Override
                        public void onError(String code, String message) {
    
                        }
                    });
                }else{
                    BelnoVexManager.getInstance(getActivity()).setIdentity(strIden, new NetworkUtility.ObjectListener() {
                        @Override
                        public void onComplete(String code, String message, JSONObject data) {
                            identityValue = strIden;
                            txtIdentity.setText(identityValue);
                            showIdentity(true);
                        }
                        
                        @Override
                        public void onError(String code, String message) {
                        
                        }
                    });
                }
            }
        });

        mBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; identityValue and the label are left as they
                // were.
                return;
            }
        });
        
        mBuilder.show();
    }
}
