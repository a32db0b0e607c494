/*
 * Shows a splash logo with an entrance animation and, after delay_time milliseconds, opens _gate
 * with the "param1" and "param2" query parameters of the launching URI. Depending on the SDK check
 * in onCreate, the hand-off is scheduled at once or only after a storage permission request. The
 * answer to that request, in onRequestPermissionsResult, schedules the same delayed hand-off
 * whether granted or denied. Every delayed runnable goes through mHandler, so onDestroy can cancel
 * whichever one is pending. When the granted path finds extras on the launch intent, it routes
 * through onNewIntent, which forwards only the extra param1.
 */
package galvavex.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

public class splash extends Activity {

    /**
     * Created with the activity on the main thread, so its posted runnables run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Request code matched in onRequestPermissionsResult to recognise this storage request.
     */
    int     MY_PERMISSION_REQUEST_STORAGE = 1;
    /**
     * Delay before leaving the splash, in milliseconds: 2000 ms is two seconds.
     */
    int delay_time = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
        long install_date = prefs.getLong("install_date", 0);
        Log.d("bbc", "x");

        if(Build.VERSION.SDK_INT >=23000){
            checkPermission();
        }else{
            // Permission 에 대한 asking 할 필요 없음

            mHandler.postDelayed(new Runnable() {
                // Both stay null unless the launch URI has them; for a link ending in ?param1=a,
                // _gate gets param1 "a" and param2 null.
                private String param1, param2;
                public void run() {
                    if (getIntent() != null) {
                        // 앱링크 스킴 정보

                        Uri uri = getIntent().getData();
                        if (uri != null) {
                            // 파라메터 정보를 가져온다.

                            param1 = uri.getQueryParameter("param1");
                            param2 = uri.getQueryParameter("param2");
                            Log.d("bb", uri.toString());
                            Log.d("bb", String.valueOf(uri.getQueryParameter("param1")));
                        }

                    }

                    Intent intent = new Intent();
                    intent.setClass(splash.this, _gate.class);

                    intent.putExtra("param1", param1);
                    intent.putExtra("param2", param2);

                    startActivity(intent);
                    // Called right after startActivity so the slide applies to this switch to
                    // _gate.
                    overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);

                    finish(); //액티비티 stack 메모리에서 제거
                }
            }, delay_time); // 2초 후에 self.run 실행

        }

        // The layout is set after scheduling, which works because the runnable only runs after
        // onCreate finishes on the same thread.
        setContentView(R.layout.splash);

        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.appear_from_left);
        ImageView myimageView= findViewById(R.id.imageView1);
        myimageView.startAnimation(myAnim);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before the delay ran out: the next screen is not opened.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * checkSelfPermission and requestPermissions need API 23; the annotation only silences lint,
     * so callers must do the version check.
     */
    @SuppressLint("NewApi")
    private void checkPermission()
    {

        Log.i("bb", "CheckPermission : " + checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Both branches request the same two permissions; they differ only in the rationale toast
        // shown first.
        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            Log.e("bb","permission deny");

            // The answer arrives asynchronously in onRequestPermissionsResult under
            // MY_PERMISSION_REQUEST_STORAGE.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_STORAGE);
        }

        else
        {

            // True when the user has denied before without choosing not to be asked again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                Toast.makeText(this, "이 앱이 저장매체 사용 읽고 쓰기를 허용 하시겠습니까?", Toast.LENGTH_SHORT).show();
            }

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_STORAGE);


        }

    }

    @Override
    public  void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode==MY_PERMISSION_REQUEST_STORAGE)
        {
            // Results follow the order requested, so index 0 is READ and index 1 is WRITE, and
            // both must be granted. An interrupted request gives an empty array, which falls to
            // the denied branch.
            if(grantResults.length >0  && grantResults[0]==PackageManager.PERMISSION_GRANTED && grantResults[1]==PackageManager.PERMISSION_GRANTED )
            {
                // Permission is granted

                mHandler.postDelayed(new Runnable() {
                    private String param1, param2;
                    public void run() {
                        if (getIntent() != null) {
                            // 앱링크 스킴 정보

                            Log.d("bb", "0");

                            Uri uri = getIntent().getData();
                            if (uri != null) {
                                Log.d("bb", "-1");
                                // 파라메터 정보를 가져온다.
                                param1 = uri.getQueryParameter("param1");
                                param2 = uri.getQueryParameter("param2");
                                Log.d("bb", uri.toString());
                                Log.d("bb", String.valueOf(uri.getQueryParameter("param1")));
                            }

                        }

                        // With extras on the launch intent, onNewIntent handles the hand-off and
                        // forwards only the extra param1; the URI values read above are not passed
                        // on.
                        if (getIntent().getExtras() != null) {
                            Log.d("bb", "1");
                            onNewIntent(getIntent());
                        } else {
                            Log.d("bb", "2");
                            Intent intent = new Intent();
                            intent.setClass(splash.this, _gate.class);

                            intent.putExtra("param1", param1);
                            intent.putExtra("param2", param2);
                            // Unlike the other hand-offs, this one sets no custom transition.
                            startActivity(intent);

                            finish(); //액티비티 stack 메모리에서 제거
                        }
                    }
                }, delay_time); // 2초 후에 self.run 실행

            }
            else
            {
                // permission denied

                Log.d("bb", "Permission always deny");
                // Denial does not stop the app: the same delayed hand-off to _gate follows the
                // toast.
                Toast.makeText(this, "거부하시어 파일다운로드 서비스는 불가능 합니다", Toast.LENGTH_SHORT).show();

                mHandler.postDelayed(new Runnable() {
                    private String param1, param2;
                    public void run() {
                        if (getIntent() != null) {
                            // 앱링크 스킴 정보

                            Uri uri = getIntent().getData();
                            if (uri != null) {
                                // 파라메터 정보를 가져온다.

                                param1 = uri.getQueryParameter("param1");
                                param2 = uri.getQueryParameter("param2");
                                Log.d("bb", uri.toString());
                                Log.d("bb", String.valueOf(uri.getQueryParameter("param1")));
                            }
                        }

                        Intent intent = new Intent();
                        intent.setClass(splash.this, _gate.class);

                        intent.putExtra("param1", param1);
                        intent.putExtra("param2", param2);

                        startActivity(intent);
                        overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);

                        finish(); //액티비티 stack 메모리에서 제거
                    }
                }, delay_time); // 2초 후에 self.run 실행
            }

        }
    }

    /**
     * 새로운 인텐트 받았을때 호출
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The guard checks getIntent() while param1 is read from the argument; from the call in
        // onRequestPermissionsResult both are the same intent.
        if (getIntent().getExtras() != null) {
// 넘어온 데이터를 꺼낸다.

            String param1 = intent.getExtras().getString("param1");
            Log.d("bb", "param1=" + param1);

            Intent mainAct = new Intent();
            mainAct.setClass(this, _gate.class);

// 넘어온 데이터를 전달한다.

            if (param1 != null) mainAct.putExtra("param1", param1);
            startActivity(mainAct);
            overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
            finish(); //액티비티 stack 메모리에서 제거
        }
    }
}
