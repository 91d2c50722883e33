// Stand-in for the Places SDK's AutocompleteSupportFragment: an androidx Fragment with a search field;
// the typed text is resolved with android.location.Geocoder and the first match goes to the listener.
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AutocompleteSupportFragment extends Fragment {
    private PlaceSelectionListener listener;
    private List<Place.Field> placeFields;
    private EditText searchText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        searchText = new EditText(inflater.getContext());
        searchText.setHint("Search");
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        layout.addView(searchText, new LinearLayout.LayoutParams(0, -2, 1f));
        Button searchButton = new Button(inflater.getContext());
        searchButton.setText("Search");
        searchButton.setOnClickListener(v -> search());
        layout.addView(searchButton);
        return layout;
    }

    public void setPlaceFields(List<Place.Field> fields) {
        placeFields = fields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener placeSelectionListener) {
        listener = placeSelectionListener;
    }

    private void search() {
        String text = searchText.getText().toString().trim();
        if (listener == null || text.length() == 0) {
            return;
        }
        if (!Places.isInitialized() || placeFields == null) {
            listener.onError(new Status(8, "Places is not initialized"));
            return;
        }
        try {
            // The text is geocoded on the calling thread and the first address is taken at once,
            // where the real fragment lists Places predictions for the user to pick from.
            List<Address> found = new Geocoder(requireContext(), Locale.getDefault()).getFromLocationName(text, 1);
            if (found == null || found.isEmpty() || !found.get(0).hasLatitude()) {
                listener.onError(new Status(13, "No place found for " + text));
                return;
            }
            Address address = found.get(0);
            if (address.getMaxAddressLineIndex() >= 0) {
                searchText.setText(address.getAddressLine(0));
            }
            // The Place carries only the position, whatever setPlaceFields asked for; unlike the
            // real one, it has no ID, name or address.
            listener.onPlaceSelected(new Place(new LatLng(address.getLatitude(), address.getLongitude())));
        } catch (IOException e) {
            listener.onError(new Status(7, e.getMessage()));
        }
    }
}
