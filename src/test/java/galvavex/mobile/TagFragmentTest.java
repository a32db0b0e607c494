package galvavex.mobile;

import static galvavex.mobile.PushTestSupport.press;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagFragmentTest {

    private MainActivity main;

    @Before
    public void setUp() {
        PushTestSupport.startServer();
        main = PushTestSupport.startMain(new Intent());
        press(main, R.id.main_btn_tag);
    }

    private void type(String tag) {
        ((EditText) main.findViewById(R.id.tag_edit_tag)).setText(tag);
    }

    private List<String> listedTags() {
        List<String> tags = new ArrayList<>();
        ListAdapter rows = ((ListView) main.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            tags.add(((TextView) rows.getView(i, null, null).findViewById(R.id.infoList_txt_content)).getText().toString());
        }
        return tags;
    }

    @Test
    public void addListDeleteAndCopyTags() {
        type("sale");
        press(main, R.id.tag_btn_save);
        type("news");
        press(main, R.id.tag_btn_save);
        press(main, R.id.tag_btn_device_tag);
        assertEquals(List.of("sale", "news"), listedTags());

        type("sale");
        press(main, R.id.tag_btn_del);
        press(main, R.id.tag_btn_device_tag);
        assertEquals(List.of("news"), listedTags());

        press(main, R.id.tag_btn_all_tag);
        ListView list = main.findViewById(R.id.listView);
        int row = listedTags().indexOf("news");
        list.performItemClick(null, row, row);
        assertEquals("news", ((EditText) main.findViewById(R.id.tag_edit_tag)).getText().toString());
    }

    @Test
    public void blankTagWarnsAndIsNotSent() {
        type("  ");
        press(main, R.id.tag_btn_save);
        assertEquals("태그 값을 입력해주세요.", ShadowToast.getTextOfLatestToast());

        press(main, R.id.tag_btn_device_tag);
        assertEquals(List.of(), listedTags());
    }
}
