package kr.co.dratelix.util;

import android.app.Activity;
import android.os.Bundle;

import galvavex.mobile.R;

public class UtilActivity extends Activity {

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id passed here is taken from R.array, so the content view is set from an
        // array resource id, not a layout.
        setContentView(R.array.pref_example_list_titles);
    }

}
