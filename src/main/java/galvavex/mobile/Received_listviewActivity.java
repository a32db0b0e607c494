package galvavex.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the received push messages stored in MoneyBook.db.
 */
public class Received_listviewActivity extends Activity {

    private DBHelper dbHelper;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_listview);

        dbHelper = new DBHelper(getApplicationContext(), "MoneyBook.db", null, 1);
        cursor = dbHelper.getMessages();
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row_received, cursor,
                new String[]{"title", "message", "date"},
                new int[]{R.id.received_txt_title, R.id.received_txt_message, R.id.received_txt_date}, 0);
        ((ListView) findViewById(R.id.received_list)).setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cursor.close();
        dbHelper.close();
    }
}
