/*
 * Handles each push message by saving it to the local database, posting a status-bar notification
 * that opens MainActivity, and showing a banner drawn over other apps through WindowManager.
 * onMessage reloads the "key" preferences and calls createNotificationChannel, which stores the
 * message, shows a first banner and posts the notification. It then chooses between the overlay
 * banner (initScreenOn) and the full PushAlertActivity (initScreenOff), based on whether the
 * screen is on and whether PushAlertActivity is the top task. Each banner is timed on the main
 * looper: it is added after 1 s, starts fading at 3 s over 2 s, and is then removed while the
 * service stops itself. notiMessage is shared state, written by onMessage and read by both display
 * paths.
 */
package galvavex.mobile;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovex.android.FingerNotification;
import com.belnovex.android.BelnoVexFcmListener;
import com.belnovex.android.BelnoVexManager;

import org.json.JSONObject;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

public class IntentService_top_screen extends BelnoVexFcmListener {

    private final String CHECKED_ACTIVITY = "PushAlertActivity";        // onDestroy 수행시 해당 Activity로 처리 되었는지 확인
    private PowerManager pm;
    private LinearLayout backgroundView;
    private Display display;
    /**
     * Written by onMessage and read by initScreenOn, for the banner text, and by initScreenOff,
     * for the PushAlertActivity extra; it starts empty.
     */
    private String notiMessage = "";
    /**
     * Opened on the "key" preferences in every onMessage, before createNotificationChannel reads
     * the ad setting through it.
     */
    public static SharedPreferences prf;


    @Override
    public void onCreate() {
        super.onCreate();

    }


    /**
     * Also stores the PowerManager in pm; onMessage takes the full-screen path whenever this
     * returns false.
     */
    private boolean isScreenOn() {
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Log.d("bb", "===  isScreenOn ");
        return pm.isScreenOn();
    }

    private void initScreenOn() {
        Log.d("bb", "===  INITScreenON ");

        // Each call inflates a new a_gcm view into the backgroundView field, replacing the view
        // that the previous call put there.
        backgroundView = (LinearLayout) ((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.a_gcm, null);
        // 화면 상단에서 open되는것.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                , PixelFormat.TRANSLUCENT);

        // The banner is full width and as tall as its content; the NOT_FOCUSABLE and NOT_TOUCHABLE
        // flags let input reach whatever lies beneath it, and from API 26 the type is
        // TYPE_APPLICATION_OVERLAY, which apps must use for overlays on those versions.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);


        Handler mHandler2 = new Handler(Looper.getMainLooper());
        // The add runs one second later on the main looper, and the runnable reads the
        // backgroundView field at that moment, so it adds whatever view the latest initScreenOn
        // call inflated.
        mHandler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                /*
                 * BackgroundView는 Activity와 상관없이 LayoutInflater로 생성한 Linearlayout이다.
                 */
                try {
                    wm.addView(backgroundView, params);
                } catch (WindowManager.BadTokenException e) {
                    // No right to draw over other apps: no banner, and no fade to stop the service.
                    e.printStackTrace();
                    stopSelf();
                }
            }
        }, 1000);

        // The views are looked up and filled in right away, before the delayed add, so the text
        // set now is what the banner shows once it is attached.
        final RelativeLayout layout = backgroundView.findViewById(R.id.gcm_layout);
        TextView tv_title = backgroundView.findViewById(R.id.gcm_title);
        final TextView tv_message = backgroundView.findViewById(R.id.gcm_message);

        final String title = getString(R.string.app_name);

        tv_title.setText(title);
        // notiMessage is read as it stands when this runs; on the onMessage path it is assigned
        // only after createNotificationChannel, which calls this method, has returned.
        tv_message.setText(notiMessage);
        tv_title.setBackgroundColor(Color.TRANSPARENT);
        tv_message.setBackgroundColor(Color.TRANSPARENT);


        // Timeline from this call: the banner is added at 1 s, its fade starts at 3 s, and the 2 s
        // fade ends near 5 s, when fadeOutFinish removes it and stops the service.
        Handler mHandler = new Handler(Looper.getMainLooper());

        // 메인 스레드에서 실행되므로 Looper가 이미 준비되어 있다.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeOutFinish(layout, 2000);

            }
        }, 3000);

        int cnt = 5;

        final Context context = getApplicationContext();
        Resources resources = context.getResources();

        /*
         * 해상도에 따라 보여줘야 하는 경우가 다르기 때문에
         * Resource의 DisplayMetrics를 받아와서 사용한다.
         */
        DisplayMetrics disp = resources.getDisplayMetrics();
        int deviceWidth, deviceHeight, disWidth, disHeight, size;

        deviceWidth = disp.widthPixels;
        deviceHeight = disp.heightPixels;

        disWidth = deviceWidth/(9*cnt);
        disHeight = deviceHeight/(9*cnt);

        // Text size is in sp: a display 480 pixels wide gets 14 and a 1080-pixel one gets 16, and
        // the cut-off is 500 physical pixels, not dp.
        if(deviceWidth<500){
            size = 14;
        }
        else{
            size = 16;
        }
        tv_title.setTextSize(size);
        tv_message.setTextSize(size);

    }

    /**
     * Starts PushAlertActivity in a new task carrying notiMessage, since a service has no task to
     * start it in; used when the screen is off or that activity is already on top.
     */
    private void initScreenOff() {
        Log.d("bb", "===  INITScreenOFF ");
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
        // Only the front task is checked: the result is false if its top activity class name lacks
        // "PushAlertActivity", and true if it has it or if no task is returned. Each call queries
        // the system afresh.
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
        // This class's onCreate leaves prf unset, so it is opened here before
        // createNotificationChannel reads it.
        prf = getSharedPreferences("key", MODE_PRIVATE);
        // Storing, the first banner and the status-bar notification all happen in this call,
        // before the display choice below.
        createNotificationChannel(data);
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("msg", data.getString("data.message"));

        if(null != intent.getExtras()){

            Bundle b = intent.getExtras();
            if (b != null) {
                // A null "data.message" leaves notiMessage unchanged from the previous message.
                if (b.getString("msg") != null) {
                    notiMessage = b.getString("msg");
                }
            } else {
                this.stopSelf();
            }

            Log.d("bb", "=== start alert service");
            // With the screen off, initScreenOff runs once. With the screen on and
            // PushAlertActivity on top, initScreenOff runs three times on any API level. With it
            // not on top, initScreenOn runs once on API 23 and up and twice on API 22 and below,
            // in addition to the banner already shown from createNotificationChannel.
            if(!isScreenOn()){
                initScreenOff();
            }else {
                if(!CheckedTopActivity()){
                    initScreenOn();
                }else{
                    initScreenOff();
                }
                if(CheckedTopActivity()){
                    initScreenOff();
                }
                // 5.1.1
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
                    if(!CheckedTopActivity()){
                        initScreenOn();
                    }else{
                        initScreenOff();
                    }
                }else{
                    if(CheckedTopActivity()){
                        initScreenOff();
                    }
                }
            }
        }
    }


    private void createNotificationChannel(Bundle data) {

        // The notification opens MainActivity with SINGLE_TOP, CLEAR_TOP and CLEAR_TASK; the
        // extras mirror the message bundle except imgUrl, which goes only to the log and the
        // database.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("msgTag",data.getString("data.msgTag"));

        JSONObject objMsgCode = BelnoVexManager.getInstance(this).getReceiveCode(data.getString("data.code"));
        intent.putExtra("mode",objMsgCode.optString("PT"));
        intent.putExtra("lCode", data.getString("data.labelCode"));

        intent.putExtra("weblink",data.getString("data.weblink"));
        intent.putExtra("title",data.getString("data.title"));
        intent.putExtra("msg", data.getString("data.message"));
        intent.putExtra("badge",data.getString("data.badge"));
        intent.putExtra("sound",data.getString("data.sound"));

        Log.d("bb", "msgTag=" + data.getString("data.msgTag"));
        Log.d("bb", "weblink=" + data.getString("data.weblink"));
        Log.d("bb", "imgUrl=" + data.getString("data.imgUrl"));
        Log.d("bb", "title=" + data.getString("data.title"));
        Log.d("bb", "badge=" + data.getString("data.badge"));
        Log.d("bb", "sound=" + data.getString("data.sound"));

        // This path never checks for ads: every message is stored under the current date, whatever
        // ad_push_value holds.
        DBHelper dbHelper = new DBHelper(getApplicationContext(), "MoneyBook.db", null, 1);
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        //여기서 부터는 알림창의 설정을 위한 속성들
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy년 MM월 dd일");
        String date_ = simpleDateFormat.format(date);

        Boolean act_ad_push = false;

        Boolean is_ad_push = prf.getBoolean("ad_push_value", false);
        Log.d("bb", "nomal_push_value=" + prf.getBoolean("nomal_push_value", false));

        // A missing "data.sound" counts as not "1"; act_ad_push is not used later in this method.
        if("1".equalsIgnoreCase(data.getString("data.sound")) == true)
        {
            if(is_ad_push == true)      /// 소리, sound 체크 활성화 되야함
            {
                act_ad_push = true;
            }
        }

        dbHelper.insert(data.getString("data.message"),data.getString("data.title"),data.getString("data.imgUrl"),data.getString("data.weblink"),date_);
        Intent notificationIntent = new Intent(getBaseContext(), Received_listviewActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // First banner for this message, shown before onMessage makes its own display choice.
        initScreenOn();

        // The clock millis cast to int change from one message to the next, so each PendingIntent
        // gets its own request code; FLAG_CANCEL_CURRENT cancels a matching earlier one first.
        int RequestCode = (int)System.currentTimeMillis();
        PendingIntent pi = PendingIntent.getActivity(this, RequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        FingerNotification fingerNotification = new FingerNotification(this);
                /*
		     * 이아래 함수들은 notification을 사용자가 직접변경하고 싶을때 사용하는 함수들입니다.
		     * 원하는 부분만 추가해서 사용하시면 됩니다.
			 */

        fingerNotification.setNotificationIdentifier((int)System.currentTimeMillis());
        // The small icon here is always the launcher mipmap, on every API level.
        fingerNotification.setIcon(R.mipmap.ic_launcher);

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

        fingerNotification.showNotification(data, pi);  //상태표시줄에 표시하는 것
    }


    /**
     * Fades v from opaque to transparent over dur milliseconds, and setFillAfter keeps it
     * transparent afterwards; at the end, v.getRootView() climbs from gcm_layout to the inflated
     * a_gcm view, which is the view that was added to the window.
     */
    private void fadeOutFinish(final View v, int dur)  {

        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(dur);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        v.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Ending the fade takes the banner off the screen and stops the service.
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(v.getRootView());
                stopSelf();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

}
