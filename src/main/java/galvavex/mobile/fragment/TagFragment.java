/*
 * Tag tab that lists tags from the server and lets the user save or remove one typed tag. Each
 * button press in onClick shows the shared progress indicator before dispatching, and every branch
 * hides it again, either in a request callback or in the blank-input early return. getAllTag and
 * getDeviceTag parse the same response shape into ListItem rows and pass them to setData, which
 * replaces the list's adapter. Tapping a row copies its tag into the edit field, from where it can
 * be removed or saved again.
 */
package galvavex.mobile.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.belnovex.android.dataset.TagList;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galvavex.mobile.R;
import galvavex.mobile.SampleDetails;

public class TagFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View                 inflateView;
    private View btn_save, btn_del;
    private ListView listView;
    /**
     * Stays null until the first non-empty list arrives, which is why the clear calls check it
     * first.
     */
    private ListViewAdapter      adapter;
    private EditText edit_tag;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        inflateView = inflater.inflate(R.layout.fragment_tag, container, false);
        listView = inflateView.findViewById(R.id.listView);
        View btn_all_tag = inflateView.findViewById(R.id.tag_btn_all_tag);
        View btn_device_tag = inflateView.findViewById(R.id.tag_btn_device_tag);
        btn_save = inflateView.findViewById(R.id.tag_btn_save);
        btn_del = inflateView.findViewById(R.id.tag_btn_del);
        edit_tag = inflateView.findViewById(R.id.tag_edit_tag);
        btn_all_tag.setOnClickListener(this);
        btn_device_tag.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_del.setOnClickListener(this);

        // The list loads all tags on creation; MainActivity shows the progress before it loads a
        // tab, and the callback hides it.
        getAllTag();

        listView.setOnItemClickListener(this);
        return inflateView;
    }

    /**
     * Loads every tag. On "200" with data, a positive total builds the rows and replaces the
     * adapter, and a zero total clears the current one; a non-200 result leaves the list
     * unchanged.
     */
    private void getAllTag() {
        BelnoVexManager.getInstance(getActivity()).getAllTag(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                SampleDetails.getInstance().showProgress(false);
                if (code.equals("200") && data != null && getActivity() != null) {
                    try {
                        // getInt throws if "total" is missing, and the catch then skips the
                        // update. When total is 0 the previous list is cleared, as in getDeviceTag.
                        int total = data.getInt("total");
                        if (total > 0) {
                            JSONArray jsonArray = data.getJSONArray(TagList.TAGLIST);
                            ArrayList<ListItem> arrayList = new ArrayList<>();
                            // Each array entry is one object. The TAG key gives the tag and any
                            // other key overwrites date, so with several extra keys the last one
                            // iterated wins; {tag:"a", d:"x"} gives ListItem("a", "x").
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Iterator keys = jsonObject.keys();
                                String tag = "";
                                String date = "";
                                while (keys.hasNext()) {
                                    String key = keys.next().toString();
                                    // getString turns numbers into text, so a numeric date is
                                    // still shown; a null value throws and the whole update is
                                    // skipped.
                                    String value = jsonObject.getString(key);
                                    if (key.equals(TagList.TAG)) {
                                        tag = value;
                                    } else {
                                        date = value;
                                    }
                                }
                                ListItem item = new ListItem(tag, date);
                                arrayList.add(item);
                            }
                            setData(arrayList);
                        } else if (adapter != null) {
                            adapter.clear();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String code, String message) {
                SampleDetails.getInstance().showProgress(false);
            }
        });
    }

    /**
     * Same parsing as getAllTag, but a non-200 code or missing data also clears the list, so the
     * view never keeps rows from the other query.
     */
    private void getDeviceTag() {
        BelnoVexManager.getInstance(getActivity()).getDeviceTag(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                SampleDetails.getInstance().showProgress(false);
                if (code.equals("200") && data != null && getActivity() != null) {
                    try {
                        int total = data.getInt("total");
                        if (total > 0) {
                            JSONArray jsonArray = data.getJSONArray(TagList.TAGLIST);
                            ArrayList<ListItem> arrayList = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Iterator keys = jsonObject.keys();
                                String tag = "";
                                String date = "";
                                while (keys.hasNext()) {
                                    String key = keys.next().toString();
                                    String value = jsonObject.getString(key);
                                    if (key.equals(TagList.TAG)) {
                                        tag = value;
                                    } else {
                                        date = value;
                                    }
                                }
                                ListItem item = new ListItem(tag, date);
                                arrayList.add(item);
                            }
                            setData(arrayList);
                        } else if (adapter != null) {
                            adapter.clear();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (adapter != null) {
                    adapter.clear();
                }
            }

            @Override
            public void onError(String code, String message) {
                SampleDetails.getInstance().showProgress(false);
            }
        });
    }

    /**
     * A blank tag only gets a warning; no request is sent.
     */
    private void setTag(String tag) {
        if (tag.trim().length() == 0) {
            Toast.makeText(getActivity(), "태그 값을 입력해주세요.", Toast.LENGTH_LONG).show();
            SampleDetails.getInstance().showProgress(false);
            return;
        }

        // Neither callback reloads the list; the new tag appears only after one of the list
        // buttons is pressed.
        BelnoVexManager.getInstance(getActivity()).setTag(tag, new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                SampleDetails.getInstance().showProgress(false);
            }

            @Override
            public void onError(String code, String message) {
                SampleDetails.getInstance().showProgress(false);
            }
        });
    }

    /**
     * A blank tag only gets a warning; otherwise the request removes that one tag.
     */
    private void removeTag(String tag) {
        if (tag.trim().length() == 0) {
            Toast.makeText(getActivity(), "태그 값을 입력해주세요.", Toast.LENGTH_LONG).show();
            SampleDetails.getInstance().showProgress(false);
            return;
        }

        // Also leaves the list as it is; the removed tag stays visible until the list is loaded
        // again.
        BelnoVexManager.getInstance(getActivity()).removeTag(tag, new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                SampleDetails.getInstance().showProgress(false);
            }

            @Override
            public void onError(String code, String message) {
                SampleDetails.getInstance().showProgress(false);
            }
        });
    }


    /**
     * Creates a new adapter on every load, backed by the given list, rather than updating the old
     * one.
     */
    private void setData(ArrayList<ListItem> list) {
        adapter = new ListViewAdapter(getActivity(), R.layout.row_info, list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Shown before the switch so that each branch, including a blank-tag early return, can
        // hide it when it ends.
        SampleDetails.getInstance().showProgress(true);
        switch (v.getId()) {
            case R.id.tag_btn_del:
                removeTag(edit_tag.getText().toString());
                break;
            case R.id.tag_btn_save:
                setTag(edit_tag.getText().toString());
                break;
            case R.id.tag_btn_all_tag:
                getAllTag();
                break;
            case R.id.tag_btn_device_tag:
                getDeviceTag();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter that is attached at tap time, so it matches the row that
        // was drawn.
        ListItem selItem = (ListItem) parent.getAdapter().getItem(position);
        edit_tag.setText(selItem.getTag());

    }

    /**
     * Passes the same list to the base class that arrayList refers to, so clear() empties the rows
     * getView reads.
     */
    private class ListViewAdapter extends ArrayAdapter<ListItem> {

        private ArrayList<ListItem> arrayList;

        public ListViewAdapter(Context context, int textViewResId, ArrayList<ListItem> objects) {
            super(context, textViewResId, objects);
            this.arrayList = objects;
        }

        public void setData(ArrayList<ListItem> list) {
            arrayList = list;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            // Reuses a recycled row when one is given and inflates row_info only when none is,
            // with no parent attached.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.row_info, null);
            }

            ListItem item = arrayList.get(position);

            // A null entry leaves the row's text views holding whatever they showed before.
            if (item != null) {
                TextView txtTitle = view.findViewById(R.id.infoList_txt_content);
                TextView txtDescription = view.findViewById(R.id.infoList_txt_sub_content);
                txtTitle.setText(item.getTag());
                txtDescription.setText(item.getDate());
            }

            return view;
        }
    }

    /**
     * Immutable pair of the tag text and the value of the entry's other key, shown as the row's
     * subtitle.
     */
    private class ListItem {
        private String tag;
        private String date;

        public String getTag() {
            return tag;
        }

        public String getDate() {
            return date;
        }

        public ListItem(String tag, String date) {
            this.tag = tag;
            this.date = date;
        }
    }
}
