/*
 * Inflates the info layout and immediately asks BelnoVexManager for the app report, handing the
 * inflated view to the callback so it can find the ListView later. Both callbacks turn off the
 * progress shown through SampleDetails. Only a successful result turns each top-level key and its
 * value into a ListItem and binds them through ListViewAdapter, which fills each row_info row with
 * the item's title and description.
 */
package galvavex.mobile.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import galvavex.mobile.R;
import galvavex.mobile.SampleDetails;

/**
 * Lists every key and value of the app report returned by BelnoVexManager as rows of titles and
 * descriptions.
 */
public class InfoFragment extends Fragment {
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_info, container, false);
        // The request is asynchronous, so the view is returned empty first; the callback later
        // looks up the ListView on this same view rather than through getView().
        getAppReport(v);
		return v;
	}

    private void getAppReport(final View inflateView) {
        BelnoVexManager.getInstance(getActivity()).getAppReport(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject jsonReport) {
                SampleDetails.getInstance().showProgress(false);
                // Only code "200" with a report fills the list, and only while the tab is still
                // shown; otherwise the list is left without an adapter.
                if (code.equals("200") && jsonReport != null && getActivity() != null) {
                    Iterator iterator = jsonReport.keys();
                    ArrayList<ListItem> itemArrays = new ArrayList<ListItem>();
                    while (iterator.hasNext()) {
                        String keys = iterator.next().toString();
                        // optString turns every value into text, so {"version":"1.2","count":3}
                        // yields the rows version/1.2 and count/3, in the order keys() returns
                        // them.
                        String jsonValues = jsonReport.optString(keys);

                        ListItem listItem = new ListItem(keys, jsonValues);
                        itemArrays.add(listItem);
                    }

                    // getActivity() was checked above, so the adapter's context is live when it is
                    // built.
                    ListAdapter listAdapter = new ListViewAdapter(getActivity(), R.layout.row_info, itemArrays);
                    ListView listView = inflateView.findViewById(R.id.listView);
                    listView.setAdapter(listAdapter);
                }
            }

            @Override
            public void onError(String code, String message) {
                // On error the ListView gets no adapter and stays empty.
                SampleDetails.getInstance().showProgress(false);
            }
        });
    }

    /**
     * Keeps its own reference to the same list handed to ArrayAdapter, and getView reads items
     * from that reference.
     */
    private class ListViewAdapter extends ArrayAdapter<ListItem> {
        private ArrayList<ListItem> arrayList;

        public ListViewAdapter(Context context, int viewResource, ArrayList<ListItem> arrayList) {
            super(context, viewResource, arrayList);
            this.arrayList = arrayList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only inflates a new row when no recycled view is offered; a reused row is simply
            // rebound with new texts.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a null parent, the root layout parameters from row_info are not applied.
                v = vi.inflate(R.layout.row_info, null);
            }
            ListItem listItem = arrayList.get(position);
            if (listItem != null) {
                TextView txtTitle = v.findViewById(R.id.infoList_txt_content);
                TextView txtDescription = v.findViewById(R.id.infoList_txt_sub_content);
                txtTitle.setText(listItem.getTitle());
                txtDescription.setText(listItem.getDescription());
            }
            return v;
        }
    }

    /**
     * Key/value pair shown as one row: the report key as title, its text value as description.
     */
    private class ListItem {
        private String title;
        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public ListItem(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }
}
