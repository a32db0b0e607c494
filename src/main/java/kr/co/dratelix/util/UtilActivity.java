/*
 * Screen that only inflates the activity_util layout and keeps no state of its own.
 */
package kr.co.dratelix.util;

import android.app.Activity;
import android.os.Bundle;

import galvavex.mobile.R;

public class UtilActivity extends Activity {

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout lists the titles of R.array.pref_example_list_titles.
        setContentView(R.layout.activity_util);
    }

}
