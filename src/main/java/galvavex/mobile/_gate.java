/*
 * Pass-through screen that copies the param1 and param2 extras onto an intent for MainActivity,
 * starts it and finishes at once.
 */
package galvavex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class _gate extends Activity {
    /**
     * One static Intent is shared by every _gate instance; setClass and putExtra overwrite the
     * same target and keys on each launch.
     */
    private static Intent intent = new Intent();
    private String param1;
    private String param2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        param1 = getIntent().getStringExtra("param1");
        param2 = getIntent().getStringExtra("param2");
        Log.d("bb", "param11="+param1);

        intent.setClass(this, MainActivity.class);
        intent.putExtra("param1", param1);
        intent.putExtra("param2", param2);
        startActivity(intent);
        finish();
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
