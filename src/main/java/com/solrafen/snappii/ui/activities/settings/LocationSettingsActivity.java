/*
 * Lets the user choose between the device's current location and one of a saved list of addresses,
 * then stores the choice. The checkbox drives the mode through setUseCurrentLocation. Checking it
 * shows a progress state until CurrentLocationProvider reports a fix and that fix's address has
 * been looked up. Unchecking it selects a saved address from AddressAdapter, or opens
 * CustomLocationDialog to add one. Adding and deleting go to both the adapter and AppPrefs, and
 * the save button hands the chosen Location and Address to LocationProvider's strategy. Location
 * updates run only between onResume and onPause.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.application.location.CurrentLocationProvider;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.application.location.OnLocationUpdatedListener;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

public class LocationSettingsActivity extends Activity implements OnLocationUpdatedListener, CustomLocationDialog.CustomLocationDialogListener {

    private static final String TAG = LocationSettingsActivity.class.getSimpleName();

    private ViewGroup locationResultPanel;
    private CurrentLocationProvider locationProvider;
    private TextView locationText;
    private ProgressBar locationProgressBar;
    private CheckBox useCurrentLocationCheckbox;
    private Button addLocationButton;
    private Button saveLocationButton;
    private TextView currentLocationTitle;
    private AppPrefs appPrefs;
    /**
     * Last fix delivered by location updates; it is saved when the current-location mode is
     * chosen.
     */
    private Location currentLocation;
    private AddressAdapter addressAdapter;
    private TextView chooseLocationTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPrefs = PreferenceManager.getAppPrefs();

        addressAdapter = new AddressAdapter(this);
        // Saved addresses are loaded before the layout is set. Each is inserted at the top, so the
        // list shows the stored order reversed.
        addressAdapter.add(appPrefs.getAddresses());

        setContentView(R.layout.custom_location_settings_layout);

        currentLocationTitle = (TextView) findViewById(R.id.current_location_title);
        chooseLocationTitle = (TextView) findViewById(R.id.choose_location_title);
        locationText = (TextView) findViewById(R.id.current_location_result_text);
        locationProgressBar = (ProgressBar) findViewById(R.id.current_location_result_progress);
        locationResultPanel = (ViewGroup) findViewById(R.id.current_location_result);

        useCurrentLocationCheckbox = (CheckBox) findViewById(R.id.checkBox);
        useCurrentLocationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUseCurrentLocation(isChecked);
            }
        });
        addLocationButton = (Button) findViewById(R.id.add_location_button);
        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressAddDialog();
            }
        });
        saveLocationButton = (Button) findViewById(R.id.save_location_button);
        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location;
                Address address;
                // In current-location mode the pair stored by the last onLocationUpdated is saved.
                // Otherwise a network-provider Location is built from the checked address's
                // coordinates, and it becomes null when no address is checked.
                if (hasCurrentLocation) {
                    location = currentLocation;
                    address = currentAddress;
                } else {
                    address = addressAdapter.getCheckedAddress();
                    location = new Location(LocationManager.NETWORK_PROVIDER);
                    if (address != null) {
                        location.setLatitude(address.getLatitude());
                        location.setLongitude(address.getLongitude());
                    } else {
                        location = null;
                    }
                }
                // The mode flag is stored first, and the provider is initialized before its
                // strategy is asked to take the location.
                appPrefs.setUseCurrentLocation(hasCurrentLocation);
                LocationProvider.init(LocationSettingsActivity.this);
                LocationProvider.getStrategy().initLocation(location, address);
                finish();
            }
        });

        ListView addressList = (ListView) findViewById(R.id.custom_location_list);
        addressList.setAdapter(addressAdapter);
        addressList.setItemsCanFocus(false);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address address = addressAdapter.getItem(position);
                // Checking a saved row leads onCustomAddressChanged to uncheck the
                // current-location box, which switches the mode.
                addressAdapter.setCheckedAddress(address);
                onCustomAddressChanged(address);
            }
        });
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(addressList);

        // This local holds the stored selected address. It is shown as the result text, and it is
        // checked in the list only if a listed address matches it.
        Address currentAddress = appPrefs.getCurrentAddress();
        if (currentAddress != null) {
            addressAdapter.setCheckedAddress(currentAddress);
            onLocationSearchCompleted(currentAddress);
        }

        hasCurrentLocation = appPrefs.getUseCurrentLocation();
        // setChecked notifies the listener only when the state changes, so setUseCurrentLocation
        // is also called directly to apply the stored mode in every case.
        useCurrentLocationCheckbox.setChecked(hasCurrentLocation);
        setUseCurrentLocation(hasCurrentLocation);

        localize();
        // The provider is created last; its updates start in onResume.
        locationProvider = new CurrentLocationProvider(this);
        locationProvider.addLocationUpdateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onStopUpdate in onPause, so fixes arrive only while the screen is in front.
        locationProvider.onStartUpdate();
    }

    private void localize() {
        currentLocationTitle.setText(Utils.getLocalString("currentLocation"));
        addLocationButton.setText(Utils.getLocalString("chooseLocationaddLocationButton"));
        chooseLocationTitle.setText(Utils.getLocalString("chooseLocationTitle"));
        saveLocationButton.setText(Utils.getLocalString("saveButton", "Save"));
    }

    private void showAddressAddDialog() {
        CustomLocationDialog dialog = new CustomLocationDialog(this);
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * True while the current-location mode is selected; the save button reads it.
     */
    private boolean hasCurrentLocation;

    private void setUseCurrentLocation(boolean useCurrentLocation) {
        hasCurrentLocation = useCurrentLocation;
        // Turning the mode on disables saving until a fix and its address arrive, and it clears
        // the list check. Turning it off hides the result panel and falls back to a saved address.
        if (hasCurrentLocation) {
            onLocationSearchStarted();
            addressAdapter.setCheckedAddress(null);
        } else {
            onLocationSearchCanceled();
            setUseConstantLocation();
        }
    }

    private void setUseConstantLocation() {
        // An already checked address is kept. Otherwise the top row is checked, and with an empty
        // list the add dialog opens instead.
        Address address = addressAdapter.getCheckedAddress();
        if (address == null) {
            address = addressAdapter.getFirstAddress();
            if (address != null) {
                addressAdapter.setCheckedAddress(address);
                onCustomAddressChanged(address);
            } else {
                showAddressAddDialog();
            }
        } else {
            onCustomAddressChanged(address);
        }
    }

    /**
     * Ends the progress state and makes the save button usable again.
     */
    private void onLocationSearchCompleted(Address address) {
        locationProgressBar.setVisibility(View.GONE);
        locationText.setText(LocationUtils.addressToString(address));
        saveLocationButton.setEnabled(true);
    }

    private void onLocationSearchStarted() {
        locationResultPanel.setVisibility(View.VISIBLE);
        locationProgressBar.setVisibility(View.VISIBLE);
        locationText.setText(Utils.getLocalString("determiningText"));
        saveLocationButton.setEnabled(false);
    }

    private void onLocationSearchCanceled() {
        locationResultPanel.setVisibility(View.GONE);
        saveLocationButton.setEnabled(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the id that onContextItemSelected handles as a delete.
        menu.add(Menu.NONE, 1, Menu.FIRST, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The menu info gives the position of the long-pressed row in the adapter.
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                Address address = addressAdapter.getItem(menuInfo.position);
                deleteAddress(address);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The new address goes to the top of the list and is checked, and onCustomAddressChanged then
     * unchecks the current-location box. The adapter skips an address whose text matches one
     * already listed, but AppPrefs.addAddress is still called.
     */
    private void addAddress(Address address) {
        addressAdapter.add(address);
        addressAdapter.setCheckedAddress(address);
        appPrefs.addAddress(address);
        onCustomAddressChanged(address);
    }

    /**
     * Removing the checked row moves the check to the top row, or to none when the list empties. A
     * null check then checks the current-location box.
     */
    private void deleteAddress(Address address) {
        addressAdapter.remove(address);
        appPrefs.deleteAddress(address);
        address = addressAdapter.getCheckedAddress();
        onCustomAddressChanged(address);
    }

    @Override
    public void onCustomLocationDialogAddressSelected(Address address) {
        addAddress(address);
    }

    private void onCustomAddressChanged(Address address) {
        // A non-null address means a saved address is in use, so the box is unchecked; null
        // switches to the current-location mode. The box's listener runs only when its state
        // actually changes.
        useCurrentLocationCheckbox.setChecked(address == null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationProvider.onStopUpdate();
    }

    /**
     * Address looked up for currentLocation; onLocationUpdated sets the two together.
     */
    private Address currentAddress;

    @Override
    public void onLocationUpdated(final Location location) {
        // The fix and its reverse-looked-up address are stored together for the save button; the
        // lookup runs off the UI thread.
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                return LocationUtils.getAddressByLocation(location);
            }

            @Override
            protected void onPostExecute(Address address) {
                currentLocation = location;
                currentAddress = address;
                onLocationSearchCompleted(address);
            }
        }.execute();
    }

    @Override
    public void onError(Throwable t) {

    }

    /**
     * Saved-address list with at most one checked row, which is marked by an image. Duplicates are
     * detected by comparing Address.toString() texts.
     */
    public static class AddressAdapter extends ArrayAdapter<Address> {
        public AddressAdapter(Context context) {
            super(context, R.layout.custom_location_list_item, R.id.textView);
        }

        @Override
        public void add(Address address) {
            // New addresses go to index 0, so the newest appears first. An address whose text
            // matches a listed one is skipped.
            if (!contain(address)) {
                super.insert(address, 0);
            }
        }

        /**
         * Each address is inserted at the top in turn, so the list A, B ends up shown as B, A.
         */
        public void add(List<Address> addresses) {
            for (Address address : addresses) {
                add(address);
            }
        }

        @Override
        public void remove(Address address) {
            super.remove(address);
            // isAddressEquals is false when nothing is checked, so a removal in that case leaves
            // the check null.
            if (isAddressEquals(address, checkedAddress)) {
                address = getFirstAddress();
                setCheckedAddress(address);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view supplies a row from the item layout, and its text is then replaced
            // with the formatted address.
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            Address address = getItem(position);
            textView.setText(LocationUtils.addressToString(address));
            ImageView image = (ImageView) view.findViewById(R.id.imageView);
            if (isAddressEquals(checkedAddress, address)) {
                image.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the image's space in the row layout.
                image.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        /**
         * Only set to a listed address or to null, as setCheckedAddress enforces.
         */
        private Address checkedAddress;

        public Address getCheckedAddress() {
            return checkedAddress;
        }

        public void setCheckedAddress(Address checkedAddress) {
            // A non-null address that is not listed is ignored, and the old check stays; null
            // clears the check. The list is redrawn in every case, so the check images update.
            if (checkedAddress != null) {
                if (contain(checkedAddress)) {
                    this.checkedAddress = checkedAddress;
                }
            } else {
                this.checkedAddress = null;
            }
            notifyDataSetChanged();
        }

        public Address getFirstAddress() {
            // Returns the top row, which is the most recently inserted address, or null when the
            // list is empty.
            return isEmpty() ? null : getItem(0);
        }

        public boolean isAddressEquals(Address address1, Address address2) {
            // Two addresses match when both are non-null and their toString() texts are equal;
            // null never matches, not even another null.
            return address1 != null && address2 != null && address1.toString().equals(address2.toString());
        }

        public boolean contain(Address address) {
            // Linear scan over the rows; the result is false for null.
            boolean contain = false;
            int count = getCount();
            for (int i = 0; i < count; i++) {
                if (isAddressEquals(getItem(i), address)) {
                    contain = true;
                    break;
                }
            }
            return contain;
        }
    }
}
