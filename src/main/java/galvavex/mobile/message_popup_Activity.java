/*
 * Shows a message in a custom dialog built from the launch intent's extras "msg", "title",
 * "weblink" and "imgUrl". When an image URL is given, RetrieveImageTask downloads and decodes it
 * off the main thread and places the bitmap in the dialog's ImageView once done. The detail button
 * forwards the message data to MainActivity and the close button only closes. Both buttons cancel
 * the dialog and finish the activity, and onDestroy dismisses the dialog.
 */
package galvavex.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;

public class message_popup_Activity extends AppCompatActivity {

    private  String p_message=null;
    private Dialog MyDialog=null;
    private  String subject;
    private  String weblink;
    private  String arg1;
    private String imgUrl;
    private ImageView img;
    private Bitmap imgBitmap;
    private URL url;

    private SharedPreferences prefs;
    private String TAG=message_popup_Activity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_popup_);

        // The launch intent must carry extras; any of these keys that is absent reads as null.
        p_message= getIntent().getExtras().getString("msg");
        subject= getIntent().getExtras().getString("title");
        weblink= getIntent().getExtras().getString("weblink");
        imgUrl= getIntent().getExtras().getString("imgUrl");
        if(imgUrl!=null) {
            // The task starts before the dialog exists, but onPostExecute runs on the main thread
            // after onCreate returns, so img is already assigned when the bitmap is applied.
            new RetrieveImageTask().execute(imgUrl);
        }
        this.MyPushCustomAlertDialog();
    }
    private void MyPushCustomAlertDialog()

    {

        MyDialog =new Dialog(this);
        MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyDialog.setContentView(R.layout.customdialog);
        MyDialog.setTitle("메시지");
        // Not cancelable: the back key and outside touches leave it open, so only the two buttons
        // close it.
        MyDialog.setCancelable(false);

        // Set Animation for the Dialog.

        MyDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlide;
        Button hello = MyDialog.findViewById(R.id.hello);
        Button close= MyDialog.findViewById(R.id.close);
        TextView tv_subject= MyDialog.findViewById(R.id.tv_subject);
        TextView tv_message= MyDialog.findViewById(R.id.tv_message);
        TextView tv_weblink= MyDialog.findViewById(R.id.tv_weblink);
        img= MyDialog.findViewById(R.id.img);

        // A null or empty title falls back to the app name.
        if(TextUtils.isEmpty(subject)) subject=getResources().getString(R.string.app_name);

        Log.d("bb", "subject=" + subject);

        try {
            // The message arrives URL-encoded, so "%20" or "+" become spaces here; if decoding
            // throws, the text is shown as it came.
            p_message= URLDecoder.decode(p_message, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        tv_subject.setText(subject);
        tv_message.setText(p_message);
        tv_weblink.setText(weblink);

        Log.d(TAG,"imgUrl<==>"+imgUrl);
        if(imgUrl!=null){
            // The download has usually not finished yet, so imgBitmap may still be null here;
            // onPostExecute sets the image again when it arrives.
            img.setImageBitmap(imgBitmap);
        }else{
            img.setVisibility(View.GONE);
        }

        hello.setEnabled(true);
        close.setEnabled(true);


        hello.setText("자세히 보기");

        hello.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // param1 is only added when there is a web link, while the title, the decoded
                // message and the image URL are always sent.
                if (weblink!=null){
                    intent.putExtra("param1", weblink);
                }
                intent.putExtra("title", subject);
                intent.putExtra("message", p_message );
                intent.putExtra("arg1", arg1);
                intent.putExtra("file_url", imgUrl);
                MyDialog.cancel();
                finish();
                // finish() only marks the activity to close, so starting MainActivity after it
                // still works from this context.
                startActivity(intent);
            }

        });

        close.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                MyDialog.cancel();
                finish();
            }

        });

        MyDialog.show();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving its activity, which Android
        // reports as a leaked window.
        MyDialog.dismiss();

    }

    public class RetrieveImageTask extends AsyncTask<String, Void, HttpResponse> {

        @Override
        protected HttpResponse doInBackground(String... urls) {

            try {

                // Reads the imgUrl field instead of the urls argument; onCreate passes that same
                // value in.
                url = new URL(imgUrl);

                URLConnection conn = url.openConnection();

                conn.connect();

                try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream())) {

                    // decodeStream returns null when the data is not a decodable image, and the
                    // ImageView then gets no picture.
                    imgBitmap = BitmapFactory.decodeStream(bis);
                }

                Log.d(TAG,"noti image pass1");


            } catch (MalformedURLException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }
            // The result is not used: the bitmap reaches the UI through the imgBitmap field
            // instead.
            return null;
        }

        @Override

        protected void onPostExecute(HttpResponse result) {

            super.onPostExecute(result);

            if(imgUrl!=null){
                img.setImageBitmap(imgBitmap);
            }

        }

    }

    public void go_img_url(View v) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imgUrl));
        startActivity(webIntent);
    }


}
