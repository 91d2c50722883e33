/*
 * Lets the user pin one location on a map and, once a server confirms that the point lies in a
 * served area, stores it either as the profile pick-up address or on the current order. The pin
 * comes from one of four sources: coordinates saved on the current order row, fused location
 * updates, a Places autocomplete choice, or the camera target after the map settles. showLocation
 * is the single routine that reverse-geocodes, labels and draws the pin and records
 * selectedLatLng, which the confirm button later sends. awaitingLocation tracks whether location
 * fixes should still move the pin; a Places choice, a map drag and onPause remove the updates and
 * clear it. The screen ends through finishWithResult, either directly or after
 * ActivitySelectAddress returns RESULT_OK.
 */
package com.dalnonix.champions;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

/**
 * The activity is its own map-ready callback and its own camera move-started and idle listener; it
 * passes itself to getMapAsync and to both camera listener setters.
 */
public class ActivityPickAddressMap extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {


    private GoogleMap googleMap;
    SupportMapFragment mapFragment;
    AppConfig database;
    Display display=null;
    /**
     * Read from the "NEW" extra in onCreate and only forwarded to ActivitySelectAddress.
     */
    Boolean isNewAddress=true;
    Button confirmButton;
    TextView pinText;
    /**
     * Read from the "EDIT_PROFILE" extra; handleAreaResponse uses it to choose between updating
     * the pick-up address table and updating the current order.
     */
    Boolean isEditProfile=false;
    /**
     * Written only inside showLocation and null until the first pin, so the confirm listener
     * refuses to submit before anything has been pinned.
     */
    LatLng selectedLatLng=null;
    Marker selectedMarker;

    private FusedLocationProviderClient fusedLocationClient;

    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    Location lastLocation;

    String areaPrefix="";
    /**
     * True while fused updates are registered, and also set after a saved order position is
     * pinned, which makes loadCurrentLocation skip starting updates.
     */
    Boolean awaitingLocation=false;
    /**
     * Set by onPause only when it stopped live updates, which tells onResume to reload the
     * location.
     */
    Boolean isPaused=false;
    

    /**
     * Reverse-geocodes one point into a comma-joined string, or returns an empty string when the
     * geocoder returns null, throws, or finds no address (an empty list makes get(0) throw, which
     * the generic catch absorbs). An IOException also shows an error dialog; other exceptions are
     * only printed.
     */
    private String getAddress(double latitude, double longitude) {
        String addressString = "";
        Geocoder geocoder = new Geocoder(this,
                Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                if(returnedAddress.getMaxAddressLineIndex()>0) {
                    for (int i = 0; i < returnedAddress.getMaxAddressLineIndex();
                         i++) {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(",");
                    }
                    addressString = strReturnedAddress.toString();
                    if(addressString!=null && addressString.length()>0 && addressString.charAt(addressString.length()-1)==','){
                        addressString=addressString.substring(0,addressString.length()-1);
                    }
                }
                else{
                    if(addresses.size()>0){
                        // With a single address line, splits it on "-" and keeps at most the first
                        // two pieces, never the last, each trimmed and followed by a comma: "X - Y
                        // - Z - W" gives "X,Y,", "X - Y" gives "X,", and a line without "-" gives
                        // an empty string. The trailing comma is left for showLocation, whose
                        // split drops it.
                        String[] tempAddress=addresses.get(0).getAddressLine(0).split("-");
                        StringBuilder strAddress = new StringBuilder("");
                        for (int i= 0; i <tempAddress.length-1 && i!=2;
                             i++) {
                            strAddress.append(tempAddress[i].trim()).append(",");
                        }
                        addressString = strAddress.toString();
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            ActivityDialogs.showErrorMessage(this,"Fresh Fold",e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return addressString;
    }

    /**
     * Sets up the Places autocomplete box using a key read from the local setup table; when no row
     * exists or the value is blank, Places is not initialized and the search fragment gets no
     * listener.
     */
    private void initPlacesSearch(){

        try {
            String placesKey = "";
            Cursor cursor = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='ANDROID_KEY'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                placesKey = cursor.getString(0);
            }
            cursor.close();
            if (placesKey.trim().length() != 0) {
                Places.initialize(getApplicationContext(), placesKey);
                AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
                // LAT_LNG is among the requested fields because onPlaceSelected reads
                // place.getLatLng() to pin the choice.
                autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG));
                autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                    @Override
                    public void onPlaceSelected(Place place) {
                        try {
                            // Live updates are stopped first, so a later location fix cannot
                            // replace the place the user just chose.
                            if(awaitingLocation){
                                fusedLocationClient.removeLocationUpdates(locationCallback);
                                awaitingLocation=false;
                            }
                            showLocation(place.getLatLng().latitude, place.getLatLng().longitude);
                        } catch (Exception e) {
                            ActivityDialogs.showErrorMessage(ActivityPickAddressMap.this,"Fresh Fold",e.getMessage());
                        }
                    }

                    // Autocomplete errors are ignored and leave the current pin as it was.
                    @Override
                    public void onError(Status status) {

                    }
                });
            }

        }catch (Exception e){
            ActivityDialogs.showErrorMessage(this,"Fresh Fold",e.getMessage());
        }
    }

    /**
     * Reacts only to ACTION_UP, and returning true consumes every touch event, so the button's own
     * click handling never runs.
     */
    private void setupConfirmButton(){
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if(event.getAction()==MotionEvent.ACTION_UP) {
                        // Touch events reach this listener only while the button is enabled, and
                        // isSubmitting is a second guard, so one area lookup runs at a time. Both
                        // are reset in the finally block of handleAreaResponse, in onError or in
                        // the catch below.
                        if(!isSubmitting){
                            setConfirmEnabled(false);
                            isSubmitting=true;
                            if(selectedLatLng==null){
                                // Throwing here lands in the catch below, which clears
                                // isSubmitting and re-enables the button before showing the
                                // message.
                                throw  new Exception("Please mark the pick up location on the Map");
                            }
                            // The request body holds only the pinned Latitude and Longitude;
                            // handleAreaResponse reads ValidationSuccess and the AREA_ID from the
                            // reply.
                            JSONObject jsonMain=new JSONObject();
                            jsonMain.put("Latitude",selectedLatLng.latitude);
                            jsonMain.put("Longitude",selectedLatLng.longitude);

                            String baseUrl=database.getBaseUrl()+database.getApiPath();

                            // The request runs through execute(); a success goes to
                            // handleAreaResponse, while a failure never reaches it, so onError
                            // must reset the guards itself.
                            HttpRequestTask request=new HttpRequestTask(ActivityPickAddressMap.this, new HttpRequestTask.ResponseListener() {
                                @Override
                                public void onSuccess(String result) {
                                    handleAreaResponse(result);
                                }

                                @Override
                                public void onError(String error) {
                                    isSubmitting=false;
                                    setConfirmEnabled(true);
                                    ActivityDialogs.showErrorMessage(ActivityPickAddressMap.this, "", error);
                                }
                            },baseUrl+"TbGeoArea/TbGeoArea_Find", jsonMain,HttpRequestTask.defaultRequestType);
                            request.execute();
                        }
                    }
                }catch (Exception e){
                    isSubmitting=false;
                    setConfirmEnabled(true);
                    ActivityDialogs.showErrorMessage(ActivityPickAddressMap.this,"Fresh Fold",e.getMessage());
                }
                return true;
            }
        });
    }

    /**
     * Swaps the background drawable together with the enabled state, so the grey look always
     * matches a disabled button.
     */
    private void setConfirmEnabled(Boolean isEnabled){
        confirmButton.setBackgroundResource(isEnabled?R.drawable.shape_corners_curved:R.drawable.shape_corners_curved_back_grey);
        confirmButton.setEnabled(isEnabled);
    }

    private void setupBackButton(){
        try {
            ImageView backButton=(ImageView)findViewById(R.id.imgBack);
            TextView headerText=(TextView)findViewById(R.id.tvTitle);
            headerText.setText("Pick Location");
            // The back arrow cancels the screen in the same way the hardware back key does in
            // onKeyDown.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult(RESULT_CANCELED,"");
                }
            });
        }catch (Exception e){
            ActivityDialogs.showErrorMessage(this,"Fresh Fold",e.getMessage());
        }
    }

    /**
     * The back arrow, the back key, the edit-profile confirm and a successful
     * ActivitySelectAddress all exit through here; params goes under the "result" extra, as an
     * empty string for cancels and as "latitude,longitude" for the edit-profile path.
     */
    private void finishWithResult(Integer resultCode,String params) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result",params);
        setResult(resultCode,returnIntent);
        finish();
        // Called after finish(), this override plays slide_to_right_full as the exit animation
        // with no enter animation.
        overridePendingTransition(0, R.anim.slide_to_right_full);  //animate
    }


    /**
     * Request code for ActivitySelectAddress; onActivityResult matches on it.
     */
    final int activityRequestCode=5000;


    /**
     * Asks for fine location only when it is not yet granted. When the system says a rationale
     * should be shown, the request waits until the user taps OK in an explanation dialog. The code
     * 99 is the one onRequestPermissionsResult checks for.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //Ask the user for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(ActivityPickAddressMap.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        99);
                            }
                        })
                        .create()
                        .show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_pick_adress_latest);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            database=AppConfig.getInstance(this);
            // Both flags default to false when the extra is absent.
            isNewAddress=getIntent().hasExtra("NEW") ? getIntent().getExtras().getBoolean("NEW"):false;
            isEditProfile=getIntent().hasExtra("EDIT_PROFILE") ? getIntent().getExtras().getBoolean("EDIT_PROFILE"):false;
            confirmButton=findViewById(R.id.btnConfirm);
            pinText=findViewById(R.id.tvPin);

            mapFragment=(SupportMapFragment) getSupportFragmentManager().findFragmentById
                    (R.id.map);
            // Location handling starts in onMapReady, not here, because every location path needs
            // the map.
            mapFragment.getMapAsync(this);
            fusedLocationClient= LocationServices.getFusedLocationProviderClient(this);


            // Finds a view inside the map fragment's own layout (the view with id 2 among the
            // siblings of the view with id 1) and re-anchors it to the top of its RelativeLayout
            // parent with a 300 px top margin and a 180 px right margin. The first addRule with 0
            // clears the rule before it is set to TRUE.
            View locationButton = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                 rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                 rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                 rlp.setMargins(0, 300, 180, 0);

            setupConfirmButton();
            initPlacesSearch();
            setupBackButton();
            // Confirm stays disabled until onMapReady finishes and enables it.
            setConfirmEnabled(false);

            // Keeps the soft keyboard hidden when the screen opens, even though the autocomplete
            // box is present.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }catch (Exception e){
            Log.d("TESTER", "onCreate: "+e.getMessage());
            ActivityDialogs.showErrorMessage(this,"Fresh Fold",e.getMessage());
        }

    }

    /**
     * Records the zoom on every camera move, so showLocation re-centres at the user's current zoom
     * instead of resetting it; mapZoom starts at 15.
     */
    private void setupCameraListener(){
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                mapZoom=googleMap.getCameraPosition().zoom;
            }
        });
    }

    private Float mapZoom=15f;

    Marker pendingCameraCallback=null;

    /**
     * Pins a point: builds the label from the reverse-geocoded address, replaces any marker with
     * one at the point, stores the point in selectedLatLng and animates the camera there. Any
     * exception shows an error dialog.
     */
    private void showLocation(Double latitude,Double longitude){

        try {
            String location=getAddress(latitude,longitude);
            String tempArea[]=location.split(",");
            String strArea="";
            // Reverses the comma-separated parts, skipping any part that equals "Unnamed Road",
            // and joins them with commas, so "X,Y," from getAddress becomes "Y,X" once the last
            // comma is cut. An empty address splits into one empty part, which gives "," and then
            // an empty label.
            for(int i=(tempArea.length-1);i>=0;i--){
                if(!tempArea[i].equalsIgnoreCase("Unnamed Road")){
                    strArea+=tempArea[i]+",";
                }
            }
            strArea=strArea.substring(0,strArea.length()-1);

            // When areaPrefix is set, only its text before the first "-" is put in front of the
            // label; the field is cleared at the end of the try, so it affects a single pin.
            if(areaPrefix.length()>0){
                pinText.setText(areaPrefix.substring(0, areaPrefix.indexOf("-"))+strArea);
            }
            else{
                pinText.setText(strArea);
            }

            
            Drawable drawable=getResources().getDrawable(R.drawable.png_map_locations);
            // The icon is scaled to 65 px high and (int)(65*0.8) = 52 px wide.
            final int markerHeight=65;
            Bitmap b=((BitmapDrawable)drawable).getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(b, (int)(markerHeight*0.8), markerHeight, false);

            // Clearing the map first keeps at most one marker on it.
            googleMap.clear();

            final String markerName=latitude+" : "+longitude;

            selectedLatLng=null;
            selectedLatLng=new LatLng(latitude,longitude);
            final MarkerOptions markerOptions=new MarkerOptions()
                    .position(selectedLatLng)
                    .title(markerName)
                    .snippet(selectedLatLng+"")
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
            selectedMarker=googleMap.addMarker(markerOptions);
            selectedMarker.showInfoWindow();
            // This animation starts a camera move with the API-animation reason, and
            // onCameraMoveStarted then attaches the idle listener, which re-pins at the camera
            // target.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng,mapZoom));
            areaPrefix="";

        }catch (Exception e){
            ActivityDialogs.showErrorMessage(this,"Fresh Fold",e.getMessage());
        }
    }

    /**
     * Checks the location setting and the permission, then pins the saved order coordinates if
     * there are any, and otherwise starts fused updates. Without the permission it only requests
     * it; onRequestPermissionsResult starts the updates once it is granted.
     */
    private void loadCurrentLocation(){
        try {
            checkLocationEnabled();
            boolean isMissingPermission = false;
            // Runtime permissions exist only from API 23 (M); on older versions the permission is
            // treated as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(ActivityPickAddressMap.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    isMissingPermission=true;
                }
            }
            if(isMissingPermission){
                requestLocationPermission();
            }
            else{
                // The CASE expressions turn a stored '0' into an empty string, so an order with
                // zero coordinates counts as having no saved position.
                Cursor cursor = database.getDatabaseFromContext(this).rawQuery("SELECT CO_NO ," +
                        "CASE  WHEN CO_LATT = '0' THEN '' ELSE CO_LATT END CO_LATT , " +
                        "CASE WHEN CO_LONG ='0' THEN '' ELSE  CO_LONG END CO_LONG FROM CC_CURRENT_ORDER"
                        , null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cursor.getString(0);
                    String latitude = cursor.getString(1);
                    String longitude = cursor.getString(2);

                    // A saved position is pinned and awaitingLocation is set, which makes the
                    // block below skip starting updates, so saved order coordinates take priority
                    // over the device location.
                    if(latitude.length()>0 && longitude.length()>0){
                        showLocation(Double.valueOf(latitude),Double.valueOf(longitude));
                        awaitingLocation=true;
                    }
                }
                else{
                    // With no order row, the cursor is closed before the throw, and the catch
                    // shows the message in an error dialog.
                    cursor.close();
                    throw  new Exception("Invalid data... please re-open the app");
                }
                cursor.close();

                if(!awaitingLocation){
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    awaitingLocation=true;
                    googleMap.setMyLocationEnabled(true);
                }

                googleMap.setMyLocationEnabled(true);
            }
        }catch (Exception e){
            ActivityDialogs.showErrorMessage(this,"Fresh Fold",e.getMessage());
        }
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // While i is REASON_GESTURE, confirm stays disabled and location updates stop. onCameraIdle() re-enables confirm
        // after pinning the camera target.
        if(i==REASON_GESTURE) {
            setConfirmEnabled(false);
            googleMap.setOnCameraIdleListener(this);
            if (awaitingLocation) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
                awaitingLocation = false;
            }
        }
        else if(i==REASON_API_ANIMATION){
            // A move started by code, such as showLocation's animateCamera, only attaches the idle
            // listener; location updates keep running and confirm is left as it is.
            googleMap.setOnCameraIdleListener(this);
        }
    }

    @Override
    public void onCameraIdle() {
        // Pins the camera target, then passes null to googleMap.setOnCameraIdleListener and re-enables confirm.
        showLocation(googleMap.getCameraPosition().target.latitude,googleMap.getCameraPosition().target.longitude);
        // Detaching after one call gives one re-pin for each started move, rather than one on
        // every later idle.
        googleMap.setOnCameraIdleListener(null);
        setConfirmEnabled(true);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        try {
            // The location request and callback are built before loadCurrentLocation, because that
            // method and onRequestPermissionsResult both pass them to requestLocationUpdates.
            googleMap = map;
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            setupCameraListener();
            locationRequest = new LocationRequest();
            // Updates are requested every 50 s, accepted as often as every 5 s, at balanced power
            // accuracy.
            locationRequest.setInterval(50000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    List<Location> locationList = locationResult.getLocations();
                    // Fixes are ignored once awaitingLocation is false, so results delivered after
                    // a gesture, a place choice or a pause do not move the pin.
                    if (locationList.size() > 0 && awaitingLocation) {
                        //The last location in the list is the newest
                        Location location = locationList.get(locationList.size() - 1);

                        lastLocation = location;

                        if(pendingCameraCallback!=null){
                            pendingCameraCallback.remove();
                        }

                        // Each accepted fix re-pins, so until the user drags or searches, the pin
                        // follows the device.
                        showLocation(location.getLatitude(),location.getLongitude());

                    }
                }
            };

            loadCurrentLocation();
            googleMap.setOnCameraMoveStartedListener(this);

            // Confirm is enabled here even if nothing has been pinned yet; the null check in the
            // touch listener handles that case.
            setConfirmEnabled(true);

        } catch (Exception e) {
            ActivityDialogs.showErrorMessage(this,"Fresh Fold",e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code 99 from requestLocationPermission is handled. A grant starts fused updates
        // directly; a denial shows a short toast and leaves the map without a device pin.
        if (requestCode == 99) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Permission granted



                if (ContextCompat.checkSelfPermission(ActivityPickAddressMap.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {

                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    awaitingLocation = true;



                }
            } else {
                //Permission denied

                Toast.makeText(getApplicationContext(),"This app requires location permissions to be granted",Toast.LENGTH_SHORT).show();
            }
        }
    }

    Boolean isSubmitting=false;

    /**
     * Handles the area lookup reply. A true ValidationSuccess with ReturnRow.AREA_ID saves the
     * pin; a false flag or any parse error shows a message. The finally block clears isSubmitting
     * and re-enables confirm on both paths, even when the screen is finishing.
     */
    public Void handleAreaResponse(String result){
        try {
            JSONObject mainObject=new JSONObject(result);
            if(mainObject.getBoolean("ValidationSuccess")){
                JSONObject rowObject=mainObject.getJSONObject("ReturnRow");

                if(isEditProfile){
                    ContentValues updatePickAddress=new ContentValues();
                    updatePickAddress.put("PICK_LATT",selectedLatLng.latitude);
                    updatePickAddress.put("PICK_LONG",selectedLatLng.longitude);
                    updatePickAddress.put("PICK_AREA_ID",rowObject.getString("AREA_ID"));
                    // In edit-profile mode, the pick-up address rows for the stored phone number
                    // receive the coordinates and the area, and the screen returns
                    // "latitude,longitude" as its result.
                    database.getDatabase().update("CC_PICK_ADDRESS",updatePickAddress,"PICK_USER_PHONE= ?",new String[]{String.valueOf(database.getPhone())});
                    String latLng=selectedLatLng.latitude+","+selectedLatLng.longitude;
                    finishWithResult(RESULT_OK,latLng);
                }
                else {
                    String coAddress = pinText.getText().toString();
                    // Labels longer than 100 characters are cut to their first 99: a 120-character
                    // label is stored as 99 characters, while one of exactly 100 is kept whole.
                    if (coAddress.length() > 100) {
                        coAddress = coAddress.substring(0, 99);
                    }

                    ContentValues updateOrder = new ContentValues();
                    updateOrder.put("CO_LATT", selectedLatLng.latitude);
                    updateOrder.put("CO_LONG", selectedLatLng.longitude);
                    updateOrder.put("CO_GEO_ADDRESS", coAddress);
                    updateOrder.put("CO_AREA_ID", rowObject.getString("AREA_ID"));
                    // The address lines are emptied and the label is stored both as CO_GEO_ADDRESS
                    // and as CO_REMARKS, so the order row holds only the address derived from the
                    // pin.
                    updateOrder.put("CO_ADD1", "");
                    updateOrder.put("CO_ADD2", "");
                    updateOrder.put("CO_REMARKS", coAddress);

                    database.getDatabase().update("CC_CURRENT_ORDER", updateOrder, "", null);

                    // The order path does not finish here; it opens ActivitySelectAddress for a
                    // result, and this screen stays underneath until that one returns RESULT_OK.
                    Intent intent = new Intent(ActivityPickAddressMap.this, ActivitySelectAddress.class);
                    intent.putExtra("NEW", isNewAddress);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent, activityRequestCode, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.slide_to_left).toBundle());
                }
            }
            else{
                // A false ValidationSuccess is turned into an exception, so the catch shows its
                // message in the usual error dialog.
                throw new Exception("Our Valued Customer, Kindly note we are not covering this area in our service.  Your area will go live in the coming weeks.  Thank you for your understanding and patience.  We can arrange for your pickup and delivery through Toll Free 8001234 or just order through our website http://www.freshfold.example/order");
            }
        }catch (Exception e){
            ActivityDialogs.showErrorMessage(this,"Fresh Fold",e.getMessage());
        }finally {
            isSubmitting=false;
            setConfirmEnabled(true);
        }
        // Returns null because the return type is Void, so callers have nothing to read.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK from ActivitySelectAddress leaves this screen open for
        // another pick; RESULT_OK finishes it with RESULT_OK and an empty result.
        if(requestCode==activityRequestCode){
            if(resultCode==RESULT_OK){
                finishWithResult(resultCode,"");
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Neither hard-keyboard case does anything, so the override only adds the superclass
        // handling.
        switch (newConfig.hardKeyboardHidden) {
            case Configuration.HARDKEYBOARDHIDDEN_NO:
                // Hard keyboard is visible
                break;
            case Configuration.HARDKEYBOARDHIDDEN_YES:
                // Hard keyboard is hidden
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key cancels with an empty result and the slide-out animation, and returning
            // true consumes it; other keys get the default handling.
            finishWithResult(RESULT_CANCELED,"");
            return true;
        } else {
            return super.onKeyDown(keyCode,
                    event);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while paused so callbacks don't re-pin the map in the background, and
        // marks them for onResume to start again.
        if(awaitingLocation){
            fusedLocationClient.removeLocationUpdates(locationCallback);
            awaitingLocation=false;
            isPaused=true;
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when onPause stopped live updates. Because loadCurrentLocation prefers
        // saved order coordinates, a resumed screen can re-pin those instead of the device
        // position. isPaused is cleared on every resume.
        if(!awaitingLocation && isPaused){
            loadCurrentLocation();
        }
        isPaused=false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the saved state, so a recreated screen starts again from onCreate and
        // onMapReady with no pin.
        super.onSaveInstanceState(outState);
    }

    //Checking Location Service is enabled or not
    public Boolean checkLocationEnabled() {
//Getting system service for location
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
//Checking for GPS on or Off
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // A disabled GPS provider only brings up a dialog offering the system location settings;
        // the dialog does not block, so loadCurrentLocation carries on at once.
        if (!isGpsEnabled) {
//Creating an alertdialog passing context
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
//Alert dialog title
            alertDialog.setMessage("Location service is currently disabled. Do you want to enable?");
            alertDialog.setTitle("Location Service");
//Setting click listener for yes button dialog interface and starting setting activity
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
//Intent to start setting activity
                    Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(settings);
                }
            });
//For cancel button of dialog interface
            alertDialog.setNegativeButton("No", null);
            alertDialog.create().show();
        }
        // The result is true in every case, and loadCurrentLocation ignores it.
        return true;
    }
}
