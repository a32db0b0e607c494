/*
 * Handles each incoming push message: it builds a popup intent from the message bundle, treats the
 * message as an ad when its title or body contains "광고", stores the messages that are not blocked
 * in the local database with the day's date, and shows them. onMessage first passes the bundle to
 * createNotificationChannel, which does the filtering, storing and display. It then raises a
 * running message count in the "key" shared preferences and broadcasts that count as a launcher
 * badge. The "ad_push_value" preference decides whether ad messages are stored and shown. onCreate
 * must run before onMessage, because it opens the preferences and the editor that the counter
 * uses.
 */
package galvavex.mobile;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.widget.LinearLayout;

import com.belnovex.android.FingerNotification;
import com.belnovex.android.BelnoVexFcmListener;
import com.belnovex.android.BelnoVexManager;

import org.json.JSONObject;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

public class IntentService extends BelnoVexFcmListener {


    private final String CHECKED_ACTIVITY = "PushAlertActivity";        // onDestroy 수행시 해당 Activity로 처리 되었는지 확인
    private PowerManager pm;
    private LinearLayout backgroundView;
    private Display display;
    private SharedPreferences.Editor editor;
    SharedPreferences prefs;
    /**
     * Holds the badge count from the last onMessage call; the copy stored under "msg_count" in the
     * "key" preferences is the one that outlives the service.
     */
    private int msg_count;
    private String notiMessage = "";
    /**
     * Opens the same "key" preferences file as prefs; createNotificationChannel reads the ad and
     * normal push settings through it, and because it is static each onCreate reassigns it.
     */
    public static SharedPreferences prf;
    /**
     * Set afresh for each message by createNotificationChannel and read only there.
     */
    private boolean ad_finded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // prefs and prf both open the "key" file, and editor is made once here and reused for
        // every message, so onMessage depends on onCreate having run first.
        prefs = getSharedPreferences("key", MODE_PRIVATE);
        editor = prefs.edit();
        prf = getSharedPreferences("key", MODE_PRIVATE);
    }

    /**
     * Starts PushAlertActivity with the current notiMessage; FLAG_ACTIVITY_NEW_TASK is required
     * because a service context has no task of its own to start an activity in.
     */
    private void open_app() {
        Intent i = new Intent(getApplicationContext(), PushAlertActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("msg", notiMessage);
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * 스테이크가 Push Alert를 보이려는 Activity 인지 확인 한다.
     */
    private boolean CheckedTopActivity() {
        // getRunningTasks(1) asks for at most the front task; the method returns false when that
        // task's top activity class name lacks "PushAlertActivity", and true when it contains it
        // or when the list comes back empty.
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);

        Iterator<ActivityManager.RunningTaskInfo> iterator = info.iterator();

        while(iterator.hasNext()){
            ActivityManager.RunningTaskInfo runningTaskInfo = iterator.next();
            if (!runningTaskInfo.topActivity.getClassName().contains(CHECKED_ACTIVITY)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onMessage(Context context, Bundle data) {
        // Display and storage run first, so a message with no body throws inside
        // createNotificationChannel before the counter below is touched, while a blocked ad
        // returns normally and is still counted.
        createNotificationChannel(data);

        editor.putBoolean("is_my_msg", true);

    // A stored 0 or an absent key gives 1; otherwise the stored value plus one is used, so a
    // stored 4 becomes 5 both in the editor and in msg_count.
    if(prefs.getInt("msg_count", 0) == 0){
        editor.putInt("msg_count", 1);
        msg_count = 1;
    }

    else {
        msg_count = prefs.getInt("msg_count", 0);
        editor.putInt("msg_count", msg_count+1);
        msg_count += 1;
    }

        // commit writes the flag and the count together and synchronously, so the log read on the
        // next line already sees the new flag.
        editor.commit();

        Log.d("bb", "is_my_msg2=" + prefs.getBoolean("is_my_msg", false));
        // The badge shows the running total of messages received, blocked ads included.
        updateIconBadgeCount(getApplicationContext(), msg_count);
    }


    /**
     * Sends the count with the package and launcher activity names under the BADGE_COUNT_UPDATE
     * action; the badge changes only where a launcher receives that broadcast.
     */
    public void updateIconBadgeCount(Context mContext, int count){

        final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        intent.putExtra("badge_count_package_name", mContext.getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherClassName(mContext));
        intent.putExtra("badge_count", count);

        sendBroadcast(intent);
    }
    /**
     * Launcher Class Name을 확인한다.
     * @param mContext:Context
     */
    private String getLauncherClassName(Context mContext) {

        String result = "";

        // Asks the package manager for this package's own MAIN/LAUNCHER activities and returns the
        // first one's class name, or an empty string when none resolves.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(getPackageName());

        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);

        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            Log.d("bb", "getpackagemanager");
            return resolveInfoList.get(0).activityInfo.name;

        } else {
            Log.d("bb", "no getpackagemanager");

            return result;

        }
    }


    private void createNotificationChannel(Bundle data) {

        // Every extra on the popup intent is copied from a "data."-prefixed bundle key, and a
        // missing key becomes a null extra rather than an error.
        Intent intent = new Intent(this, message_popup_Activity.class);
        intent.putExtra("msgTag",data.getString("data.msgTag"));

        // getReceiveCode turns the message code into a JSON object; optString gives an empty
        // string when that object has no "PT" field.
        JSONObject objMsgCode = BelnoVexManager.getInstance(this).getReceiveCode(data.getString("data.code"));
        intent.putExtra("mode",objMsgCode.optString("PT"));
        intent.putExtra("lCode", data.getString("data.labelCode"));

        intent.putExtra("weblink",data.getString("data.weblink"));
        intent.putExtra("title",data.getString("data.title"));
        intent.putExtra("imgUrl", data.getString("data.imgUrl"));
        intent.putExtra("msg", data.getString("data.message"));
        intent.putExtra("badge",data.getString("data.badge"));
        intent.putExtra("sound",data.getString("data.sound"));


        Log.d("bb", "msgTag=" + data.getString("data.msgTag"));
        Log.d("bb", "message=" + data.getString("data.message"));
        Log.d("bb", "weblink=" + data.getString("data.weblink"));
        Log.d("bb", "imgUrl=" + data.getString("data.imgUrl"));
        Log.d("bb", "title=" + data.getString("data.title"));
        Log.d("bb", "badge=" + data.getString("data.badge"));
        Log.d("bb", "sound=" + data.getString("data.sound"));

        long now = System.currentTimeMillis();
        Date date = new Date(now);
        //여기서 부터는 알림창의 설정을 위한 속성들
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy년 MM월 dd일");
        // The stored date has a four-digit year and a two-digit month and day with Korean unit
        // suffixes, formatted in the device's default time zone.
        String date_ = simpleDateFormat.format(date);




        // 메시지마다 광고 여부를 새로 판단한다.
        ad_finded = false;
        // matches needs the whole string to match, so ".*광고.*" means the word appears anywhere; a
        // missing message throws here, a missing title counts as empty.
        if(data.getString("data.message").matches(".*광고.*"))
        {
            ad_finded = true;
        }
        if(data.getString("data.title", "").matches(".*광고.*"))
        {
            ad_finded = true;
        }

        Boolean is_ad_push = prf.getBoolean("ad_push_value", false);
        Log.d("bb", "now_ad_finded=" + ad_finded);

        Boolean act_ad_push = false;

        // Three cases follow: an ad with ad pushes allowed is stored and shown; an ad with them
        // off is neither stored nor shown; anything else is stored and shown whatever the setting
        // is. For example, a title containing "광고" with ad_push_value false leaves act_ad_push
        // false, so nothing is saved or displayed.
        if((ad_finded)&&(true == is_ad_push))
        {
            DBHelper dbHelper = new DBHelper(getApplicationContext(), "MoneyBook.db", null, 1);
            dbHelper.insert(data.getString("data.message"),data.getString("data.title"),data.getString("data.imgUrl"),data.getString("data.weblink"),date_);
            act_ad_push = true;
        }
        else if(ad_finded)
        {
            if(false == is_ad_push)
            {
                act_ad_push = false;
            }
        }

        else{
            DBHelper dbHelper = new DBHelper(getApplicationContext(), "MoneyBook.db", null, 1);
            dbHelper.insert(data.getString("data.message"),data.getString("data.title"),data.getString("data.imgUrl"),data.getString("data.weblink"),date_);
            act_ad_push = true;
        }

        Log.d("bb", "nomal_push_value=" + prf.getBoolean("nomal_push_value", false));

        // A missing "data.sound" counts as not "1"; with sound "1" and ads allowed, the message is
        // shown even if it is an ad.
        if("1".equalsIgnoreCase(data.getString("data.sound")) == true)
        {
            if(is_ad_push == true)      /// 소리, sound 체크 활성화 되야함
            {
                act_ad_push = true;
            }
        }

        Intent notificationIntent = new Intent(getBaseContext(), Received_listviewActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Casting the clock millis to int gives a request code that changes from one message to
        // the next, and FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent before
        // making the new one.
        int RequestCode = (int)System.currentTimeMillis();
        // pi wraps intent, the popup intent, not notificationIntent, so tapping the notification
        // opens message_popup_Activity with the message extras.
        PendingIntent pi = PendingIntent.getActivity(this, RequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        FingerNotification fingerNotification = new FingerNotification(this);
              /*
		     * 이아래 함수들은 notification을 사용자가 직접변경하고 싶을때 사용하는 함수들입니다.
		     * 원하는 부분만 추가해서 사용하시면 됩니다.
			 */

        fingerNotification.setNotificationIdentifier((int)System.currentTimeMillis());
        fingerNotification.setIcon(getNotificationIcon());

        fingerNotification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)); // big icon 변경하고 싶을때

        // 21 버전 이상부터 색을 사용할수있게 되었습니다. 기존의 회색이 하얗게 보이는 느낌을 제거할수있습니다.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            fingerNotification.setColor(Color.rgb(0,114,162));
        }

        // 8버전 부터 channel 기반으로 푸시가 제어되기 때문에, 새로운 channel 값을 만듭니다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fingerNotification.createChannel("channel_id", "channel_name");
        }

        fingerNotification.setVibrate(new long[]{ 0,500, 600, 1000 });

        fingerNotification.setLights(Color.parseColor("#ffff00ff"), 500, 500); // 색상, 켜는 텀, 끄는 텀

        // On API 24 and up the popup opens directly and no notification is posted; below that the
        // notification is posted and the popup opens. A blocked ad (act_ad_push false) shows neither.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) && (act_ad_push == true)) {
                // Starting an activity from outside an activity context needs
                // FLAG_ACTIVITY_NEW_TASK; setFlags replaces any flags already on the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getApplication().startActivity(intent);
        }
        else {
            if(act_ad_push == true) {
                fingerNotification.showNotification(data, pi);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getApplication().startActivity(intent);
            }
        }


    }

    /**
     * API 21 and up get R.drawable.ic_stat_name as the small icon and older versions get the
     * launcher mipmap; the large icon is the launcher mipmap either way.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_name : R.mipmap.ic_launcher;
    }
}
