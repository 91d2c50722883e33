/*
 * Shows shop branches on a map and lets the user focus on one of them. onCreate binds the spinner
 * and header and requests the map asynchronously. onMapReady then builds a location request,
 * starts location updates and fetches the active shops from the server. The server rows replace
 * CC_SHOP_LOCATIONS, and populateShops draws their markers and fills the spinner with a blank
 * entry followed by the shop names. Picking an entry calls loadMarkers, which clears the map and
 * redraws one named shop or all of them. currentLocation, set by the first location result,
 * decides whether a "You are here" marker is added.
 */
package com.dalnonix.champions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

public class ActivityShopBranch extends AppCompatActivity implements OnMapReadyCallback {

    AppConfig dbManager;

    /**
     * onRequestPermissionsResult acts only on results that carry this code.
     */
    final int permissionRequestCode = 99;

    Spinner shopSpinner;
    TextView selectShopLabel;

    MapFragment mapFragment;
    private GoogleMap googleMap;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Changed by loadMarkers: 13 when one named shop is shown, 12 for all shops.
     */
    private Float zoomLevel = 13f;

    /**
     * Stays null until the location callback delivers a fix; populateShops and loadMarkers skip
     * the user marker while it is null.
     */
    Location currentLocation;
    Marker cameraCallback = null;

    Boolean hasLocations = false;

    /**
     * Needs googleMap set, so it runs only from the fetch callback that onMapReady starts. The
     * blank first entry lets the spinner stand for all shops, because a blank selection makes
     * loadMarkers show every branch.
     */
    private void populateShops() {
        ArrayList<String> shopNames = new ArrayList<String>();

        shopNames.add("");

        // The SQL keeps rows whose latitude casts to a positive number; a row whose latitude and
        // longitude are both the text "1.00" also gets no marker, but its name still goes into the
        // spinner.
        Cursor shopCursor = dbManager.getDatabaseFromContext(ActivityShopBranch.this).rawQuery("SELECT LOC_LATT,LOC_LONG,LOC_NAME,LOC_PHONE FROM CC_SHOP_LOCATIONS WHERE CAST(LOC_LATT as decimal) > 0" , null);

        if(shopCursor.getCount() > 0)
        {
            shopCursor.moveToFirst();

            String markrTitle = "";
            String markerSnippet = "";

            do {
                if (!shopCursor.getString(0).equals("1.00") || !shopCursor.getString(1).equals("1.00")) {

                    /**
                     * Draw marker on the Map
                     */

                    int height = 65;
                    // The icon is 52 by 65 pixels, because 65 × 0.8 = 52 after truncation to int.
                    int width = (int) (height * 0.8);
                    Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.png_map_locations)).getBitmap();
                    Bitmap markerIcon = Bitmap.createScaledBitmap(b, width, height, false);

                    LatLng latLng = new LatLng(Double.parseDouble(shopCursor.getString(0)), Double.parseDouble(shopCursor.getString(1)));

                    markrTitle = shopCursor.getString(2) + "\n" + shopCursor.getString(3);
                    markerSnippet = shopCursor.getString(3);

                    // Google Maps keeps a single info window open, so after the loop the window of
                    // the last drawn shop is the one showing.
                    this.googleMap.addMarker(new MarkerOptions().position(latLng).title(markrTitle).snippet(markerSnippet).icon(BitmapDescriptorFactory.fromBitmap(markerIcon))).showInfoWindow();
                }

                // Added for every queried row, including rows skipped for markers, so the spinner
                // positions follow the query order.
                shopNames.add(shopCursor.getString(2));
            }
            while (shopCursor.moveToNext());
        }

        shopCursor.close();

        String[] shopArray = shopNames.toArray(new String[shopNames.size()]);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivityShopBranch.this, R.layout.spinner, shopArray);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        shopSpinner.setAdapter(arrayAdapter);

        // When a fix is already known, the user marker is added and the camera moves to it at zoom
        // 10.
        if(currentLocation != null)
            this.showUserLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 10f, true);
    }

    /**
     * Asks the server for page 1 with 60 rows (5 × 12), filtered to rows whose IS_ACTIVE equals
     * "Y".
     */
    private void fetchShopLocations() {
        try{
            Integer pageCnt = 1;
            Integer rowCount = 5*12;

            JSONObject requestDict = new JSONObject();
            requestDict.put("PageNo", pageCnt);
            requestDict.put("RowCount", rowCount);

            // Add Search Array

            JSONArray filterArr = new JSONArray();

            JSONObject searchDict = new JSONObject();
            searchDict.put("ConditionRow", "WHERE");
            searchDict.put("QueryColumn", "IS_ACTIVE");
            searchDict.put("SearchTextList", new JSONArray());
            searchDict.put("SearchText","Y");
            searchDict.put("SearchText1","");
            searchDict.put("ConditionColumn","=");
            searchDict.put("DataType","STRING");

            filterArr.put(searchDict);
            requestDict.put("Search",filterArr);
            requestDict.put("OrderBy",new JSONArray());

            // The endpoint URL is the configured base URL, then the API path, then the
            // location-read route.
            String webURL = dbManager.getBaseUrl() + dbManager.getApiPath() + "TbChampLocation/TbChampLocationRead";

            new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // Extract the rows from the JSON

                        JSONObject jsonObject = new JSONObject(response);
                        // When ValidationSuccess is false, the server's ErrorString is thrown and
                        // shown, and the local table is left as it was, because the delete comes
                        // later.
                        Boolean isRequestSuccess = jsonObject.getBoolean("ValidationSuccess");

                        if(isRequestSuccess == false){
                            throw new Exception(jsonObject.getString("ErrorString"));
                        }

                        JSONArray responseArray = jsonObject.getJSONArray("ReturnRows");

                        // The old rows are cleared first, so the table mirrors the response. A row
                        // missing a key throws mid-loop, which leaves only the rows inserted so
                        // far and skips populateShops.
                        dbManager.getDatabaseFromContext(ActivityShopBranch.this).execSQL("DELETE FROM CC_SHOP_LOCATIONS ");

                        for (int j = 0; j < responseArray.length(); j++) {

                            // Loop through the rows to extract the JSON data of each shop
                            JSONObject shopDict = responseArray.getJSONObject(j);

                            ContentValues shopValues = new ContentValues();

                            shopValues.put("LOC_ID" , shopDict.getString("LOC_ID"));
                            shopValues.put("LOC_CODE", shopDict.getString("LOC_CODE"));
                            shopValues.put("LOC_NAME", shopDict.getString("LOC_NAME"));
                            shopValues.put("LOC_ADDRESS", shopDict.getString("LOC_ADDRESS"));
                            shopValues.put("LOC_PHONE", shopDict.getString("LOC_PHONE"));
                            // The server's LAT_VALUE and LONG_VALUE are stored as text under the
                            // local LOC_LATT and LOC_LONG columns, which the map code parses with
                            // Double.parseDouble.
                            shopValues.put("LOC_LATT", shopDict.getString("LAT_VALUE"));
                            shopValues.put("LOC_LONG", shopDict.getString("LONG_VALUE"));

                            dbManager.getDatabase().insert("CC_SHOP_LOCATIONS", null, shopValues);
                        }

                        // Markers and the spinner are built only after the fresh rows are stored.
                        ActivityShopBranch.this.populateShops();
                    } catch (Exception e) {
                        ActivityDialogs.showErrorDialog(ActivityShopBranch.this, "", e.getMessage());
                    }
                }

                @Override

                public void onError(String error) {

                    // Network or transport failures show the listener's message; the stored shops
                    // are not touched.
                    ActivityDialogs.showErrorDialog(ActivityShopBranch.this, "", error);
                }

            }, webURL, requestDict, HttpRequestTask.defaultRequestType).execute();
        }
        catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityShopBranch.this, "Champion Cleaners", ex.getMessage());
        }
    }

    /**
     * Adds a 65-by-65 red "You are here" marker at the given point. When centerMap is set, the
     * camera centres on currentLocation rather than on the parameter; every caller passes
     * currentLocation's coordinates and checks it is non-null first.
     */
    private void showUserLocation(LatLng location , Float zoomLevel , boolean centerMap){
        int height = 65;
        int width = 65;
        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.map_loc_red)).getBitmap();
        Bitmap markerIcon = Bitmap.createScaledBitmap(b, width, height, false);
        this.googleMap.addMarker(new MarkerOptions().position(location).title("You are here").snippet("").icon(BitmapDescriptorFactory.fromBitmap(markerIcon))).showInfoWindow();

        if(centerMap)
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), zoomLevel));
    }

    private void setupHeader() {
        try {
            ImageView btnBack = (ImageView) findViewById(R.id.imgBack);
            TextView tv_Header = (TextView) findViewById(R.id.tvTitle);

            tv_Header.setText(getString(R.string.title_activity_shop_location));

            btnBack.setOnClickListener((View v)-> this.onBackClicked(v));
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(this, "Champion Cleaners", ex.getMessage());
        }
    }

    /**
     * Finishes the screen and then sets the slide-out animation, which has to follow finish to
     * apply to the exit.
     */
    private void finishScreen(int resultCode) {
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    /**
     * Clearing the map removes the shop markers and the user marker alike, so both are redrawn
     * below as needed.
     */
    private void loadMarkers(String shopName){
        try
        {
            this.googleMap.clear();

            String condition = "";
            String[] conditionArgs = null;

            // A named shop is looked up with a bound argument and shown at zoom 13; an empty name
            // loads every row ordered by LOC_LATT at zoom 12.
            if(shopName.length() > 0)
            {
                condition = "SELECT LOC_LATT,LOC_LONG,LOC_PHONE,LOC_NAME FROM CC_SHOP_LOCATIONS WHERE LOC_NAME = ?";
                conditionArgs = new String[]{ shopName };
                this.zoomLevel = 13f;
            } else {
                condition = "SELECT LOC_LATT,LOC_LONG,LOC_PHONE,LOC_NAME FROM CC_SHOP_LOCATIONS ORDER BY LOC_LATT";
                this.zoomLevel = 12f;
            }

            Cursor cursor = dbManager.getDatabaseFromContext(this).rawQuery(condition, conditionArgs);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                String lattitude = "";
                String longitude = "";
                String phone     = "";
                String name      = "";

                this.hasLocations = true;

                do
                {
                    lattitude = cursor.getString(0);
                    longitude = cursor.getString(1);
                    phone     = cursor.getString(2);
                    name      = cursor.getString(3);

                    // A "1.00","1.00" row stops a single-shop view with "Location data not
                    // available !!!", but is silently skipped when all shops are shown.
                    if (lattitude.equals("1.00") && longitude.equals("1.00")) {
                        if(shopName.length() > 0) {
                            cursor.close();
                            throw new Exception("Location data not available !!!");
                        }
                    } else {

                        /**
                         * Draw marker on the Map
                         */

                        int height = 65;
                        int width = (int) (height * 0.8);
                        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.png_map_locations)).getBitmap();
                        Bitmap markerIcon = Bitmap.createScaledBitmap(b, width, height, false);

                        LatLng latLng = new LatLng(Double.parseDouble(lattitude), Double.parseDouble(longitude));

                        String markrTitle = name + "\n" + phone;
                        String markerSnippet = phone;

                        this.googleMap.addMarker(new MarkerOptions().position(latLng).title(markrTitle).snippet(markerSnippet).icon(BitmapDescriptorFactory.fromBitmap(markerIcon))).showInfoWindow();
                    }
                }
                while (cursor.moveToNext());

                // The camera moves to the coordinates of the last row read, which in the all-shops
                // view is the last one in LOC_LATT order.
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lattitude), Double.parseDouble(longitude)), zoomLevel));
            }

            cursor.close();

            // The user marker appears only in the all-shops view, and there centerMap is true, so
            // the camera then moves to the user at zoom 12 instead of the last shop.
            if(shopName.length() < 1 && currentLocation != null)
                this.showUserLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), zoomLevel, shopName.length() < 1);
        }
        catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityShopBranch.this, "Champion Cleaners", ex.getMessage());
        }
    }

    private void bindSpinnerListener(){
        shopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try
                {
                    // The blank first entry yields "", which makes loadMarkers show every shop.
                    String selectedShopName = shopSpinner.getSelectedItem().toString().length() > 0? shopSpinner.getSelectedItem().toString() :"";
                    loadMarkers(selectedShopName);
                }
                catch (Exception ex){
                    ActivityDialogs.showErrorDialog(ActivityShopBranch.this , "Champion Cleaners" , ex.getMessage());
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * checkLocationEnabled only raises a dialog and returns true, so the code always continues. On
     * Android M and later, missing fine-location permission returns without requesting updates.
     * Earlier versions request updates directly.
     */
    private void startLocationUpdates(){
        try {
            this.checkLocationEnabled();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(ContextCompat.checkSelfPermission(ActivityShopBranch.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                // Uses googleMap, so this method must run after onMapReady has stored the map.
                this.googleMap.setMyLocationEnabled(true);
            }
            else {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                this.googleMap.setMyLocationEnabled(true);
            }
        }
        catch (Exception ex){
            ActivityDialogs.showErrorDialog(this, "Champion Cleaners", ex.getMessage());
        }
    }

    private void onBackClicked(View v){
        finishScreen(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_branch);

        dbManager = AppConfig.getInstance(this);

        selectShopLabel = (TextView) findViewById(R.id.tvSelectShop);
        shopSpinner = (Spinner) findViewById(R.id.spShops);

        this.bindSpinnerListener();
        this.setupHeader();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, which starts location updates and the shop
        // fetch.
        mapFragment.getMapAsync(this);

        // Walks the map fragment's view tree by the numeric ids 1 and 2 to reach a child view,
        // then pins it to its parent's bottom with a 30-pixel right margin instead of the top.
        View btnCurrentLoc = ((View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) btnCurrentLoc.getLayoutParams();

        rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        int margin = 30;

        rlParams.setMargins(0,0,margin,0);
        TextView tv_Label = (TextView) findViewById(R.id.tvSelectShop);
        // Raises the shop label above its siblings so the map does not cover it.
        tv_Label.bringToFront();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationCallback exists only after onMapReady, so updates are removed only when they
        // could have been requested.
        if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishScreen(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Asks for fixes every 5 seconds at balanced power; the callback below stops after the
        // first usable result.
        this.locationRequest = new LocationRequest();
        this.locationRequest.setInterval(5000L);
        this.locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                List<Location> locationList = locationResult.getLocations();

                // An empty batch is ignored and updates keep running until a fix arrives.
                if (locationList.size() > 0) {
                    //The last location in the list is the newest
                    Location location = locationList.get(locationList.size() - 1);

                    currentLocation = location;

                    if(cameraCallback != null)
                        cameraCallback.remove();

                    // One fix is enough: updates stop here. Nothing is redrawn at this point; the
                    // user marker appears on the next populateShops or loadMarkers call.
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                }
            }
        };

        this.startLocationUpdates();
        // The fetch starts after the map is stored, because populateShops adds markers to
        // googleMap.
        this.fetchShopLocations();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == this.permissionRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // After a grant, updates resume with the stored request and callback; the
                    // map's own location layer is not enabled on this path.
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                }
            } else {
                Toast.makeText(getApplicationContext(), "This app requires location permissions to be granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks only the GPS provider; when it is off, offers to open the location settings, and "No"
     * just closes the dialog. The result is true in every case.
     */
    public Boolean checkLocationEnabled(){
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean  locationEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!locationEnabled)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Setting Dialog Message
            alertDialog.setMessage("Location service is currently disabled. Do you want to enable?");

            // Setting Dialog Title
            alertDialog.setTitle("Location Service");

            // On pressing Yes button
            alertDialog.setPositiveButton("Yes", (dialog, which)->this.openLocationSettings(dialog, which));

            // on pressing cancel button
            alertDialog.setNegativeButton("No", null);

            // Showing Alert Message
            alertDialog.create().show();
        }

        return true;
    }

    /**
     * Opens the system location-source settings; the dialog closes on its own after the positive
     * button is pressed.
     */
    private void openLocationSettings(DialogInterface dialog, int which){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
}
