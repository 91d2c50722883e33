/*
 * Lets the user edit the delivery address of the in-progress order kept in CC_CURRENT_ORDER.
 * onCreate reads the NEW extra, finds the views and wires the listeners, then loadCurrentOrder
 * fills the three fields and highlights the saved address type among the children of the ll_type
 * container. A type counts as chosen when its child's tag is "1", which selectAddressType sets on
 * click. The update button reads that tag, validates the fields and writes the order row. When the
 * order's CO_NO is "0", or no order row exists, it also replaces the user's CC_PICK_ADDRESS row.
 * Every exit runs through finishWithResult.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ActivityDialogs;
import app.core.AppConfig;

public class ActivitySelectAddress extends AppCompatActivity {

    /**
     * onActivityResult compares incoming results with this code, and a RESULT_OK under it closes
     * this screen with RESULT_OK as well.
     */
    final int requestCode = 1000;
    AppConfig dbManager;
    Button updateButton;
    TextView apartmentOption;
    TextView villaOption;
    TextView officeOption;
    EditText aptNoField;
    EditText apartmentBuildingField;
    EditText aptAreaField;
    /**
     * When true, a save that rewrites the pick-up address also starts ActivityAppPlaceOrder before
     * this screen closes.
     */
    Boolean isNew = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_address);

        dbManager = AppConfig.getInstance(this);

        // A missing NEW extra gives false; a present one gives its own boolean value.
        isNew = getIntent().hasExtra("NEW")? getIntent().getExtras().getBoolean("NEW") : false ;

        this.updateButton = (Button) this.findViewById(R.id.btnUpdate);
        this.apartmentOption = (TextView) this.findViewById(R.id.tvApartment);
        this.villaOption = (TextView) this.findViewById(R.id.tvVilla);
        this.officeOption = (TextView) this.findViewById(R.id.tvOffice);
        this.aptNoField = (EditText) this.findViewById(R.id.etAprtNo);
        this.apartmentBuildingField = (EditText) this.findViewById(R.id.etApartBuilding);
        this.aptAreaField = (EditText) this.findViewById(R.id.etAprtArea);

        // The listeners are bound once the views are found, because each binder dereferences one
        // of the fields assigned above.
        this.setupHeader();
        this.bindApartmentListener();
        this.bindVillaListener();
        this.bindOfficeListener();
        this.bindUpdateListener();

        // Runs last because it writes into the fields and resets the tags and colours of the
        // ll_type children that were just looked up.
        this.loadCurrentOrder();
    }

    private void setupHeader() {
        try {
            ImageView btnBack = (ImageView) findViewById(R.id.imgBack);
            TextView tv_Header = (TextView) findViewById(R.id.tvTitle);

            tv_Header.setText("Address");

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult(RESULT_CANCELED, "");
                }
            });
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivitySelectAddress.this, "Champion Cleaners", ex.getMessage());
        }
    }

    /**
     * The apartment, villa and office listeners are identical: each passes the clicked view to
     * selectAddressType, and any exception becomes an error dialog.
     */
    public void bindApartmentListener(){
        this.apartmentOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    selectAddressType((TextView) v);
                }
                catch (Exception ex){
                    ActivityDialogs.showErrorDialog(ActivitySelectAddress.this , "Champion Cleaners" , ex.getMessage());
                }
            }
        });
    }

    public void bindVillaListener(){
        this.villaOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    selectAddressType((TextView) v);
                }
                catch (Exception ex){
                    ActivityDialogs.showErrorDialog(ActivitySelectAddress.this , "Champion Cleaners" , ex.getMessage());
                }
            }
        });
    }

    private void bindOfficeListener(){
        this.officeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    selectAddressType((TextView) v);
                }
                catch (Exception ex){
                    ActivityDialogs.showErrorDialog(ActivitySelectAddress.this , "Champion Cleaners" , ex.getMessage());
                }
            }
        });
    }

    public void bindUpdateListener(){
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // The raw text is kept; only the emptiness checks below trim it, so
                    // surrounding spaces are saved as typed.
                    String aptNo = aptNoField.getText().toString();
                    String apartBuilding = apartmentBuildingField.getText().toString();
                    String apartArea = aptAreaField.getText().toString();
                    String addressType = "";
                    Boolean needsResolve = true ;

                    LinearLayout ll_Container = (LinearLayout) findViewById(R.id.ll_type);

                    // The type is the text of a child whose tag is "1"; if several matched, the
                    // last one in layout order would win.
                    for (int idx = 0; idx < ll_Container.getChildCount(); idx++) {
                        if( ll_Container.getChildAt(idx).getTag().toString().equalsIgnoreCase("1") ){
                            addressType = ((TextView) ll_Container.getChildAt(idx)).getText().toString();
                        }
                    }

                    // No tagged child leaves addressType empty, and the thrown message reaches the
                    // user through the catch block's dialog.
                    if(addressType.length() <= 0)
                        throw new Exception("Select the address type");

                    // Checks run as type, flat number, then building; focus moves to the empty
                    // field before throwing, so the dialog leaves the cursor where input is
                    // missing. The area field is optional.
                    if(aptNo.trim().length() <= 0)
                    {
                        aptNoField.requestFocus();
                        throw new Exception("Please fill the address details.");
                    }

                    if(apartBuilding.trim().length() <= 0)
                    {
                        apartmentBuildingField.requestFocus();
                        throw new Exception("Please fill the address details.");
                    }

                    // Area text is capped at 99 characters, so a 120-character entry is stored as
                    // its first 99.
                    if(apartArea.length() > 99){
                        apartArea = apartArea.substring(0, 99);
                    }

                    ContentValues basketValues = new ContentValues();

                    basketValues.put("CO_ADD1", aptNo);
                    basketValues.put("CO_ADD2", apartBuilding);
                    basketValues.put("CO_REMARKS", apartArea);
                    basketValues.put("CO_ADD_TYPE", addressType);

                    // The empty where clause updates every row of CC_CURRENT_ORDER; the reads in
                    // this screen only look at the first row.
                    dbManager.getDatabase().update("CC_CURRENT_ORDER", basketValues, "", null);

                    /**
                     * Update Pick up Database INFO
                     */

                    Cursor geoCursor = dbManager.getDatabaseFromContext(ActivitySelectAddress.this).rawQuery("SELECT CO_LATT , CO_LONG,CO_GEO_ADDRESS,CO_NO,CO_AREA_ID FROM CC_CURRENT_ORDER" , null);

                    String latitude="";
                    String longitude="";
                    String geoAddress="";
                    String areaId = "";

                    // With no order row the coordinate strings stay empty and needsResolve stays
                    // true, so a pick-up row is still written with blank location data.
                    if(geoCursor.getCount() > 0)
                    {
                        geoCursor.moveToFirst();
                        latitude = geoCursor.getString(0);
                        longitude = geoCursor.getString(1);
                        geoAddress = geoCursor.getString(2);
                        areaId = geoCursor.getString(geoCursor.getColumnIndexOrThrow("CO_AREA_ID"));
                        // Only a CO_NO equal to "0", ignoring case, leads to the pick-up rewrite;
                        // any other value saves the order row alone.
                        needsResolve = geoCursor.getString(3).equalsIgnoreCase("0");
                    }

                    geoCursor.close();

                    if(needsResolve){

                        // The user's earlier pick-up row is deleted before the insert, so one row
                        // per phone remains after a save.
                        String query = "DELETE FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE ='" + dbManager.getPhone() + "'" ;
                        dbManager.getDatabaseFromContext(ActivitySelectAddress.this).execSQL(query);

                        ContentValues pickValues = new ContentValues();

                        pickValues.put("PICK_USER_PHONE", dbManager.getPhone() );
                        pickValues.put("PICK_GEO_ADDRESS", geoAddress );
                        pickValues.put("PICK_ADDRESS1", aptNo );
                        pickValues.put("PICK_ADDRESS2", apartBuilding );
                        pickValues.put("PICK_REMARK", apartArea );
                        pickValues.put("PICK_TYPE", addressType );
                        pickValues.put("PICK_LATT", latitude);
                        pickValues.put("PICK_LONG", longitude );
                        pickValues.put("PICK_AREA_ID", areaId );

                        dbManager.getDatabase().insert("CC_PICK_ADDRESS", null, pickValues);

                        // The place-order screen is started, and this screen still finishes with
                        // RESULT_OK on the next step.
                        if(isNew == true) {
                            Intent intent = new Intent(ActivitySelectAddress.this, ActivityAppPlaceOrder.class);
                            Bundle bndlAnimation =
                                    ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.slide_to_left).toBundle();
                            startActivity(intent, bndlAnimation);
                        }
                    }

                    // Reached after every successful save, whether or not the pick-up address was
                    // rewritten.
                    finishWithResult(RESULT_OK, "");
                }
                catch (Exception ex){
                    ActivityDialogs.showErrorDialog(ActivitySelectAddress.this , "Champion Cleaners" , ex.getMessage());
                }
            }
        });
    }

    /**
     * Reads the first CC_CURRENT_ORDER row into the form; with no row the fields and tags stay as
     * laid out. Errors show a dialog with an empty title.
     */
    private void loadCurrentOrder(){
        try{
            Cursor dbCursor = dbManager.getDatabaseFromContext(this).rawQuery("SELECT * FROM CC_CURRENT_ORDER", null);

            if(dbCursor.getCount() > 0)
            {
                dbCursor.moveToFirst();

                String addressType = dbCursor.getString(dbCursor.getColumnIndexOrThrow("CO_ADD_TYPE"));
                String address1 = dbCursor.getString(dbCursor.getColumnIndexOrThrow("CO_ADD1"));
                String address2 = dbCursor.getString(dbCursor.getColumnIndexOrThrow("CO_ADD2"));
                String remarks  = dbCursor.getString(dbCursor.getColumnIndexOrThrow("CO_REMARKS"));

                // A blank saved remark falls back to CO_GEO_ADDRESS, so the area field shows the
                // geocoded address until the user saves a remark.
                if(remarks.trim().length() <= 0){
                    remarks = dbCursor.getString(dbCursor.getColumnIndexOrThrow("CO_GEO_ADDRESS"));
                }

                LinearLayout ll_Container = (LinearLayout) findViewById(R.id.ll_type);

                // Children are matched on the first letter, ignoring case: a saved type "Villa"
                // marks the child whose text starts with "V" with a red background, white text and
                // tag "1"; the others get white, green and "0". An empty saved type leaves every
                // child untouched.
                for (int idx = 0; idx < ll_Container.getChildCount(); idx++) {
                    if(addressType.length() > 0) {
                        ((TextView) ll_Container.getChildAt(idx)).setBackgroundColor(getResources().getColor(addressType.substring(0, 1).equalsIgnoreCase(((TextView) ll_Container.getChildAt(idx)).getText().toString().substring(0, 1)) ? R.color.btnred : R.color.white));
                        ((TextView) ll_Container.getChildAt(idx)).setTag(addressType.substring(0, 1).equalsIgnoreCase(((TextView) ll_Container.getChildAt(idx)).getText().toString().substring(0, 1)) ? "1" : "0");
                        ((TextView) ll_Container.getChildAt(idx)).setTextColor(getResources().getColor(addressType.substring(0, 1).equalsIgnoreCase(((TextView) ll_Container.getChildAt(idx)).getText().toString().substring(0, 1)) ? R.color.white : R.color.btngreen));
                    }
                }

                this.aptNoField.setText(address1);
                this.apartmentBuildingField.setText(address2);
                this.aptAreaField.setText(remarks);
            }

            dbCursor.close();
        }
        catch (Exception ex){
            ActivityDialogs.showErrorDialog(this , "" , ex.getMessage());
        }
    }

    /**
     * Matches by view id, so exactly the clicked child gets red, white and tag "1" and every other
     * child gets white, green and "0"; the update button reads those tags.
     */
    private void selectAddressType(TextView tv_Selected){
        try
        {
            LinearLayout ll_Container = (LinearLayout) findViewById(R.id.ll_type);

            for (int idx = 0; idx < ll_Container.getChildCount(); idx++) {
                ((TextView) ll_Container.getChildAt(idx)).setBackgroundColor(getResources().getColor(tv_Selected.getId() == ll_Container.getChildAt(idx).getId() ? R.color.btnred : R.color.white ));
                ((TextView) ll_Container.getChildAt(idx)).setTextColor(getResources().getColor(tv_Selected.getId() == ll_Container.getChildAt(idx).getId() ? R.color.white : R.color.btngreen ));
                ((TextView) ll_Container.getChildAt(idx)).setTag(tv_Selected.getId() == ll_Container.getChildAt(idx).getId() ? "1" : "0" );
            }
        }
        catch (Exception ex){
            ActivityDialogs.showErrorDialog(this , "Champion Cleaners" , ex.getMessage());
        }
    }

    /**
     * The header arrow and the back key pass RESULT_CANCELED. The transition is set after finish so
     * the exit uses the right-slide animation.
     */
    public void finishWithResult(int resultCode , String result){
        // The caller always receives the "result" extra: empty after a save or cancel, and "Done"
        // from onActivityResult.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result",result);
        setResult(resultCode ,returnIntent);

        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results under other request codes, or not RESULT_OK, leave the screen open.
        if(requestCode == this.requestCode && resultCode == RESULT_OK){
            try
            {
                finishWithResult(RESULT_OK , "Done");
            }
            catch (Exception ex){
                ActivityDialogs.showErrorDialog(this , "Champion Cleaners" , ex.getMessage());
            }
        }
    }

    /**
     * Back finishes the screen and returns true, or false only if finishing throws. Other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                finishWithResult(RESULT_CANCELED, "");
            }
            catch (Exception ex) {
                return false;
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
