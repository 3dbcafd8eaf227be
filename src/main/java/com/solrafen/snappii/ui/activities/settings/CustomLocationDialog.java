/*
 * Shows a dialog where the user types a place, searches with the keyboard's search action and
 * picks one of the addresses found. The search runs in an AsyncTask, and its result replaces the
 * contents of the inner LocationsAdapter on the UI thread. Tapping a row passes that Address to
 * the listener set through setListener and closes the dialog. If no listener has been set, the tap
 * only closes the dialog.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CustomLocationDialog extends AlertDialog {

    private static final String TAG = CustomLocationDialog.class.getSimpleName();

    private final EditText locationSearchInput;
    /**
     * Receives the picked address; it may stay null, and then a tap only dismisses the dialog.
     */
    private CustomLocationDialogListener listener;

    /**
     * Construct a dialog for searching and picking a location.
     *
     * @param context  The context the dialog is to run it.
     */
    public CustomLocationDialog(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setIcon(null);
        // The search layout holds the input field and the result list, which are looked up below
        // by id.
        View view = inflater.inflate(R.layout.location_search_layout, getListView());
        setView(view);

        locationSearchInput = (EditText) view.findViewById(R.id.editText);
        final ListView list = (ListView) view.findViewById(R.id.listView);
        // The adapter starts empty; rows appear only after a search completes.
        list.setAdapter(new LocationsAdapter(context));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds only Address items added in onPostExecute, so the cast matches
                // them.
                Address item = (Address)parent.getAdapter().getItem(position);
                if (listener != null) {
                    listener.onCustomLocationDialogAddressSelected(item);
                }
                // The dialog is dismissed whether or not a listener received the address.
                dismiss();
            }
        });

        locationSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                final boolean handled;
                // Only the keyboard search action starts a lookup; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The text is read on the UI thread before the task starts, so the background
                    // code never touches the view.
                    final String text = locationSearchInput.getText().toString();
                    new AsyncTask<Void, Void, List<Address>>() {
                        @Override
                        protected List<Address> doInBackground(Void... params) {
                            try {
                                // The lookup runs off the UI thread, with 10 passed as the count;
                                // a failed lookup clears the earlier results.
                                return LocationUtils.getAddressFromString(text, 10);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                                return Collections.emptyList();
                            }
                        }

                        @Override
                        protected void onPostExecute(List<Address> addresses) {
                            // onPostExecute runs on the UI thread, so the adapter can be changed
                            // here; clearing first keeps only the latest search's results.
                            LocationsAdapter adapter = (LocationsAdapter) list.getAdapter();
                            adapter.clear();
                            adapter.add(addresses);
                        }
                    }.execute();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });
        // Localization runs after the input field is bound, because it sets that field's hint.
        localize();
    }

    private void localize() {
        locationSearchInput.setHint(Utils.getLocalString("specifyLocationButton"));
    }

    public void setListener(CustomLocationDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Adapter of search results; it is an inner class so that getView can use the enclosing
     * dialog's layout inflater.
     */
    public class LocationsAdapter extends ArrayAdapter<Address> {
        public LocationsAdapter(Context context) {
            super(context, R.layout.location_list_item, R.id.textView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the list offers one, and the item layout is inflated
            // only otherwise.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.location_list_item, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.textView);
            Address address = getItem(position);
            text.setText(LocationUtils.addressToString(address));
            return convertView;
        }

        /**
         * Appends in the given order, so the first result becomes the top row.
         */
        public void add(List<Address> addresses) {
            for (Address address : addresses) {
                super.add(address);
            }
        }

        @Override
        public void clear() {
            // Removes from the last index down to zero, so each getItem(i) still points at a
            // present row; for three items it removes indexes 2, 1, then 0.
            for (int i = getCount()-1; i > -1; i--) {
                remove(getItem(i));
            }
        }
    }

    /**
     * Called once per tapped row, before the dialog is dismissed.
     */
    public interface CustomLocationDialogListener {
        void onCustomLocationDialogAddressSelected(Address address);
    }
}
