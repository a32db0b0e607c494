package galvavex.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Lists the received push messages stored in MoneyBook.db. Messages are stored as they arrive,
 * often URL-encoded, so the message column is shown decoded as the popup decodes it.
 */
public class Received_listviewActivity extends Activity {

    private DBHelper dbHelper;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_listview);

        // Version 1 matches DBHelper; onUpgrade does nothing, so a higher version would keep the
        // old table as it is.
        dbHelper = new DBHelper(getApplicationContext(), "MoneyBook.db", null, 1);
        cursor = dbHelper.getMessages();
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_received, cursor,
                new String[]{"title", "message", "date"},
                new int[]{R.id.received_txt_title, R.id.received_txt_message, R.id.received_txt_date}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor row, int columnIndex) {
                // Returning false lets the adapter bind title, date and null messages itself.
                if (view.getId() != R.id.received_txt_message || row.isNull(columnIndex)) return false;
                String message = row.getString(columnIndex);
                try {
                    message = URLDecoder.decode(message, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // A message that does not decode is shown as it is stored.
                }
                ((TextView) view).setText(message);
                return true;
            }
        });
        ((ListView) findViewById(R.id.received_list)).setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor backs the adapter for the activity's whole life, so it is closed only here,
        // before the helper.
        cursor.close();
        dbHelper.close();
    }
}
