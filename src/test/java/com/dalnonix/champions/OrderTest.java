/*
 * Runs the address and order screens as a customer would: picking a pickup point on the map,
 * filling in the address, choosing a day and slot, placing the order, listing, editing and
 * cancelling it, and browsing shops on a map. Each test registers a new customer through the
 * backend's create call and signs in, so orders from earlier tests never show up. PlaceBook
 * answers the screens' Geocoder calls from a fixed list, and device and fix supply the location.
 * placeOrder chains pickupFromHome, pickDate, the slot tap and confirm, and answers the reference
 * number. Tests then check both the local database, through row, and the backend, through post.
 */
package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AppConfig;
import app.core.AppUtils;
import com.google.android.gms.maps.GoogleMap;

/** The address and order jobs as a user runs them, against the replacement backend and the map stand-ins. */
@Config(shadows = OrderTest.PlaceBook.class)
public class OrderTest extends AppTest {

    /** The device's geocoder: a few known places (the nearest one answers a position). */
    @Implements(Geocoder.class)
    public static class PlaceBook {
        /**
         * Shared by every test; getFromLocation reads places.get(0), so the static block must
         * leave at least one entry.
         */
        static final List<Address> places = new ArrayList<>();

        static {
            place("Marina Walk - Dubai Marina - Dubai - United Arab Emirates", 25.0797, 55.1400);
            place("Mirdif City Centre - Mirdif - Dubai - United Arab Emirates", 25.2163, 55.4080);
        }

        static void place(String line, double latitude, double longitude) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, line);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            places.add(address);
        }

        /**
         * A linear scan by plain distance in degrees; the strict less-than keeps the earlier place
         * on ties, and maxResults is ignored, so exactly one address comes back. For a fix at
         * 25.2170, 55.4075 the second place is about 0.0009 away and the first about 0.30, so the
         * second answers.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address nearest = places.get(0);
            for (Address a : places)
                if (Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)
                        < Math.hypot(nearest.getLatitude() - latitude, nearest.getLongitude() - longitude)) nearest = a;
            List<Address> found = new ArrayList<>();
            found.add(nearest);
            return found;
        }

        /**
         * A case-insensitive substring match, capped at maxResults, with the bounding box
         * arguments ignored; "marina walk" finds only the first place, and a name matching none
         * gives an empty list.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults, double a, double b, double c, double d) {
            List<Address> found = new ArrayList<>();
            for (Address place : places)
                if (found.size() < maxResults && place.getAddressLine(0).toLowerCase().contains(name.toLowerCase())) found.add(place);
            return found;
        }
    }

    /**
     * Counts customers made in this run, giving each one a distinct phone suffix and email; the
     * first call gives suffix 01, and above 99 the suffix grows to three digits.
     */
    static int customers;

    /** Runs start-up (schema and settings) and signs in a customer new to the shop, registered with the backend. */
    static SQLiteDatabase signInNewCustomer() throws Exception {
        String phone = "05570000" + String.format(Locale.US, "%02d", ++customers);
        JSONObject customer = post("/MobileWebAPI/api/TbCustomer/TbCustomerCreate", new JSONObject().put("CS_PHONE_NO", phone)
                .put("CS_NAME", "Hana Saleh").put("CS_PASSWORD", "secret1").put("CS_EMAIL_ID", "hana" + customers + "@example.com"));
        // The create call answers the new customer in ReturnRow; its CS_SYS_ID is what AppTest's
        // signedIn stores for the session.
        return db(signedIn(phone, "Hana Saleh", customer.getJSONObject("ReturnRow").getString("CS_SYS_ID")));
    }

    /** The device: location on, permission granted. */
    static LocationManager device() {
        // Without the fine location permission and an enabled GPS provider, locations simulated on
        // the manager would not reach the map screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Sends only an ACTION_UP at 0,0, with no ACTION_DOWN before it, and then settles; the map's
     * confirm button is driven this way instead of with performClick.
     */
    static void touchUp(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        settle(0);
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, so the field
     * must be declared on that exact class.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    static List<Object> markers(GoogleMap map) throws Exception {
        // Reads the markers list of the GoogleMap class the tests run against; field.get answers
        // the list itself, so each call sees its current size.
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<Object>) field.get(map);
    }

    /**
     * Only the first row is read, with columns joined by " | ", as in "1 | Dubai Marina,Marina
     * Walk"; a query with no rows gives an empty string, and a NULL column appends "null".
     */
    static String row(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        StringBuilder text = new StringBuilder();
        if (c.moveToFirst())
            for (int i = 0; i < c.getColumnCount(); i++) text.append(i > 0 ? " | " : "").append(c.getString(i));
        c.close();
        return text.toString();
    }

    /** The row (child) of the laid out list that shows the text. */
    static View rowWith(ViewGroup list, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** The first day (from today for the weekly off day, else from tomorrow) that is or is not the weekly off day, and no holiday. */
    static Calendar day(SQLiteDatabase db, boolean weeklyOff) {
        String off = row(db, "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE='WEEKLYOFF'");
        String holidays = row(db, "SELECT UPPER(CS_VALUE) FROM CC_SETUP WHERE CS_CODE='HOLIDAYS'");
        Calendar day = Calendar.getInstance();
        if (!weeklyOff) day.add(Calendar.DATE, 1);
        while (weeklyOff != off.contains(new SimpleDateFormat("EEE", Locale.US).format(day.getTime()).toUpperCase())
                || holidays.contains(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(day.getTime()).toUpperCase()))
            day.add(Calendar.DATE, 1);
        return day;
    }

    static String date(Calendar day) {
        // The same pattern the holiday check uses, and the one the pickup and status screens are
        // compared against.
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(day.getTime());
    }

    /** Picks the day in the date picker that a tap on the view opens. */
    static void pickDate(Activity screen, int id, Calendar day) {
        click(screen, id);
        // The date picker that opened last; Calendar and the picker both count months from 0, so
        // the month passes straight through.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button sends the picked day to the screen's listener, which either shows it
        // or refuses it in a dialog.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
    }

    /** Saves the address as the address details screen does for a new customer whose pin is at Marina Walk. */
    static void savedAddress(SQLiteDatabase db) {
        ContentValues address = new ContentValues();
        address.put("PICK_USER_PHONE", AppConfig.getInstance(RuntimeEnvironment.getApplication()).getPhone());
        address.put("PICK_GEO_ADDRESS", "Dubai Marina,Marina Walk");
        address.put("PICK_ADDRESS1", "Villa 7");
        address.put("PICK_ADDRESS2", "Street 12");
        address.put("PICK_REMARK", "Dubai Marina,Marina Walk");
        address.put("PICK_TYPE", "Villa");
        address.put("PICK_LATT", "25.0797");
        address.put("PICK_LONG", "55.14");
        address.put("PICK_AREA_ID", "1");
        db.insert("CC_PICK_ADDRESS", null, address);
    }

    /** Home's pickup card opens the pickup screen for a saved address. */
    static ActivityAppPlaceOrder pickupFromHome() throws Exception {
        ActivityAppHome home = launch(ActivityAppHome.class);
        click(home, R.id.cvPickup);
        // next answers the screen that home started; the cast fails if home opened the map
        // instead, which happens when no saved address has an area.
        return (ActivityAppPlaceOrder) next(home);
    }

    /** Places a pickup for the day and slot with the promotions the screen applies; answers the order number. */
    static String placeOrder(Calendar day, String slot) throws Exception {
        ActivityAppPlaceOrder pickup = pickupFromHome();
        pickDate(pickup, R.id.rl_pickdate_edit, day);
        rowWith(pickup.findViewById(R.id.gdPickSlot), slot).findViewById(R.id.wrapper).performClick();
        settle(0);
        click(pickup, R.id.btnConfirm);
        Matcher ref = Pattern.compile("Ref - (\\d+)").matcher(dialogText());
        // The assertion comes before ref.group(1), which would throw if no reference was found, so
        // a failure shows the dialog's text.
        assertTrue(dialogText(), ref.find());
        // Done closes the confirmation dialog so the next order starts from a clean screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDone).performClick();
        settle(0);
        return ref.group(1);
    }

    static JSONArray orderPromotions(String orderNo) throws Exception {
        JSONObject search = new JSONObject().put("QueryColumn", "TRAN_ORDER_NO").put("SearchText", orderNo);
        // Promotions are searched by order number; ReturnRows is empty when none was applied to
        // the order.
        return post("/MobileWebAPI/api/TbCustomerPromo/TbCustomerPromoRead", new JSONObject().put("Search", new JSONArray().put(search))).getJSONArray("ReturnRows");
    }

    @Test
    public void newCustomerPicksTheLocationOnTheMapFromHomesPickupCard() throws Exception {
        SQLiteDatabase db = signInNewCustomer();
        LocationManager manager = device();
        ActivityAppHome home = launch(ActivityAppHome.class);
        click(home, R.id.cvPickup);
        ActivityPickAddressMap map = (ActivityPickAddressMap) next(home);
        // This fix lies nearest the second place in PlaceBook, so the pin shows its area and
        // street.
        shadowOf(manager).simulateLocation(fix(25.2170, 55.4075));
        settle(0);
        TextView pin = map.findViewById(R.id.tvPin);
        assertEquals("Mirdif,Mirdif City Centre", pin.getText().toString());

        // A pin in an area the shop does not cover is refused with a dialog and no screen is
        // started.
        touchUp(map.findViewById(R.id.btnConfirm));
        assertTrue(dialogText(), dialogText().contains("we are not covering this area"));

        // Child 0 of the search fragment's view is the query field and child 1 its search button.
        ViewGroup search = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment).getView();
        ((EditText) search.getChildAt(0)).setText("marina walk");
        search.getChildAt(1).performClick();
        settle(0);
        assertEquals("Dubai Marina,Marina Walk", pin.getText().toString());

        // Dragging the map down moves the camera, and the pin follows it when the camera stops.
        View surface = map.getSupportFragmentManager().findFragmentById(R.id.map).getView().findViewById(1);
        // The drag runs from y 100 to y 300, 200 pixels down, split over three events 100ms apart.
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 300, 0));
        settle(0);
        // The camera moved north of the first place's latitude of 25.0797; its target is read
        // through the map's private googleMap field.
        double target = ((GoogleMap) field(map, "googleMap")).getCameraPosition().target.latitude;
        assertTrue(String.valueOf(target), target > 25.0797);

        // Confirming now passes, and the camera target rather than the geocoded place's own
        // position is written to CC_CURRENT_ORDER, to within 1e-9.
        touchUp(map.findViewById(R.id.btnConfirm));
        assertEquals(ActivitySelectAddress.class, next(map).getClass());
        assertEquals(target, Double.parseDouble(row(db, "SELECT CO_LATT FROM CC_CURRENT_ORDER")), 1e-9);
        assertEquals("1 | Dubai Marina,Marina Walk", row(db, "SELECT CO_AREA_ID, CO_GEO_ADDRESS FROM CC_CURRENT_ORDER"));
    }

    @Test
    public void addressDetailsOfANewCustomerAreRequiredThenSavedForThePickup() throws Exception {
        SQLiteDatabase db = signInNewCustomer();
        // CC_CURRENT_ORDER as Home writes it for a customer without an address and the map then pins it.
        ContentValues order = new ContentValues();
        order.put("CO_NO", "0");
        order.put("CO_LATT", "25.0797");
        order.put("CO_LONG", "55.14");
        order.put("CO_GEO_ADDRESS", "Dubai Marina,Marina Walk");
        order.put("CO_ADD1", "");
        order.put("CO_ADD2", "");
        order.put("CO_ADD_TYPE", "");
        order.put("CO_REMARKS", "Dubai Marina,Marina Walk");
        order.put("CO_AREA_ID", "1");
        order.put("CO_PICK_DATE", "");
        order.put("CO_PICK_TIME_ID", "");
        db.insert("CC_CURRENT_ORDER", null, order);
        // NEW marks a customer without a saved address, so the form starts empty apart from the
        // area taken from CO_GEO_ADDRESS.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySelectAddress.class).putExtra("NEW", true);
        ActivitySelectAddress form = launch(intent, ActivitySelectAddress.class);
        assertEquals(dialogText(), "Dubai Marina,Marina Walk", text(form, R.id.etAprtArea));

        click(form, R.id.tvVilla);
        type(form, R.id.etAprtNo, "Villa 7");
        // With only the type and first address line filled in, the update is refused.
        click(form, R.id.btnUpdate);
        assertTrue(dialogText(), dialogText().startsWith("Please fill the address details."));

        type(form, R.id.etApartBuilding, "Street 12");
        click(form, R.id.btnUpdate);
        assertEquals(ActivityAppPlaceOrder.class, next(form).getClass());
        // The saved row takes Villa from the type tap, both typed lines, and area 1 carried over
        // from CC_CURRENT_ORDER.
        assertEquals("Villa | Villa 7 | Street 12 | 1", row(db, "SELECT PICK_TYPE, PICK_ADDRESS1, PICK_ADDRESS2, PICK_AREA_ID FROM CC_PICK_ADDRESS"));
    }

    @Test
    public void pickupIsPlacedForAValidDayAndSlotWithItsPromotionAndAWeeklyOffDayIsRefused() throws Exception {
        SQLiteDatabase db = signInNewCustomer();
        savedAddress(db);
        ActivityAppPlaceOrder pickup = pickupFromHome();
        // A weekly off day is refused with a dialog when it is picked.
        pickDate(pickup, R.id.rl_pickdate_edit, day(db, true));
        assertTrue(dialogText(), dialogText().startsWith("Choosen date is an off day."));

        Calendar day = day(db, false);
        pickDate(pickup, R.id.rl_pickdate_edit, day);
        assertEquals(date(day), text(pickup, R.id.tvDate));
        // laidOut lays the slot grid out first so its children exist; the day offers three slots.
        assertEquals(List.of("9-11 AM", "1-3 PM", "5-7 PM"), texts(laidOut(pickup.findViewById(R.id.gdPickSlot))));
        List<String> promotion = texts(laidOut(pickup.findViewById(R.id.rvPromoList)));
        // The promotion row shows exactly three texts: the promotion id, which is checked against
        // PR_ID below, one more text, and the Remove button.
        assertEquals(promotion.toString(), List.of("Remove"), promotion.subList(2, promotion.size()));
        rowWith(pickup.findViewById(R.id.gdPickSlot), "1-3 PM").findViewById(R.id.wrapper).performClick();
        settle(0);
        click(pickup, R.id.btnConfirm);
        Matcher ref = Pattern.compile("Ref - (\\d+)").matcher(dialogText());
        assertTrue(dialogText(), dialogText().startsWith("Order Confirmed") && ref.find());

        JSONObject search = new JSONObject().put("QueryColumn", "ORD_NO").put("SearchText", ref.group(1));
        JSONObject stored = post("/MobileWebAPI/api/TbCustomerOrder/TbCustomerOrderRead", new JSONObject().put("Search", new JSONArray().put(search))).getJSONObject("ReturnRow");
        // The stored order carries the chosen slot's time id, and the Villa type stored as V.
        assertEquals("102 V Villa 7", stored.getString("ORD_PICK_TIME_ID") + " " + stored.getString("ORD_ADD_TYPE") + " " + stored.getString("ORD_ADD1"));
        // formatApiDate turns the backend's date into the dd-MMM-yyyy form so it can be compared
        // with the picked day.
        assertEquals(date(day), AppUtils.formatApiDate(stored.getString("ORD_PICK_DATE")));
        JSONArray promotions = orderPromotions(ref.group(1));
        assertEquals(1, promotions.length());
        assertEquals(promotion.get(0), promotions.getJSONObject(0).getString("PR_ID"));
    }

    @Test
    public void pickupDayIsTakenWhenTheShopHasNoWeeklyOffOrHolidaySetting() throws Exception {
        SQLiteDatabase db = signInNewCustomer();
        savedAddress(db);
        // The day is chosen while the settings still exist, and they are deleted only after the
        // order screen has opened.
        Calendar day = day(db, false);
        ActivityAppPlaceOrder pickup = pickupFromHome();
        db.delete("CC_SETUP", "CS_CODE IN ('WEEKLYOFF','HOLIDAYS')", null);
        pickDate(pickup, R.id.rl_pickdate_edit, day);
        // With no weekly off or holiday rows the picker takes the day; the dialog text is passed
        // as the message in case it refuses.
        assertEquals(dialogText(), date(day), text(pickup, R.id.tvDate));
    }

    @Test
    public void orderStatusListsBothOrdersAndCancelsOneAsTheReopenedListShows() throws Exception {
        SQLiteDatabase db = signInNewCustomer();
        savedAddress(db);
        Calendar day = day(db, false);
        String first = placeOrder(day, "1-3 PM");
        String second = placeOrder(day, "9-11 AM");
        ActivityAppOrderStatus status = launch(ActivityAppOrderStatus.class);
        // The status list shows the newest order first, which is why the older one is the second
        // child.
        View newest = rowWith(status.recyclerView, "REF - " + second);
        assertTrue(texts(newest).toString(), texts(newest).containsAll(List.of("Confirmed", date(day) + " 9-11 AM")));
        View older = rowWith(status.recyclerView, "REF - " + first);
        assertEquals(status.recyclerView.getChildAt(1), older);
        assertTrue(texts(older).toString(), texts(older).containsAll(List.of("Confirmed", date(day) + " 1-3 PM")));

        // Cancelling from the list confirms with a toast; the list is launched again to show the
        // stored state.
        older.findViewById(R.id.img_cancel).performClick();
        settle(0);
        assertEquals("Your pickup Order(" + first + ") has been cancelled.", ShadowToast.getTextOfLatestToast());
        status = launch(ActivityAppOrderStatus.class);
        assertTrue(texts(rowWith(status.recyclerView, "REF - " + first)).contains("Cancelled"));
        // The confirmed filter hides the cancelled order, leaving only the second as the single
        // row.
        click(status, R.id.checkConfirmed);
        rowWith(status.recyclerView, "REF - " + second);
        assertEquals(1, status.recyclerView.getChildCount());
    }

    @Test
    public void onAWifiOnlyTabletTheOrdersLoadAndACancelledOneShowsCancelledAtOnce() throws Exception {
        SQLiteDatabase db = signInNewCustomer();
        savedAddress(db);
        String order = placeOrder(day(db, false), "1-3 PM");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the mobile network leaves a device with only Wi-Fi; orders still load and
        // cancel there.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        ActivityAppOrderStatus status = launch(ActivityAppOrderStatus.class);
        rowWith(status.recyclerView, "REF - " + order).findViewById(R.id.img_cancel).performClick();
        settle(0);
        View row = rowWith(status.recyclerView, "REF - " + order);
        // The cancelled row updates in place without relaunching the screen, and its edit control
        // is hidden.
        assertTrue(texts(row).toString(), texts(row).contains("Cancelled"));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tvEditDate).getVisibility());
    }

    @Test
    public void orderWithoutPromotionMovesToAnotherSlotAndOneWithAPromotionCanOnlyBeCancelled() throws Exception {
        SQLiteDatabase db = signInNewCustomer();
        savedAddress(db);
        Calendar day = day(db, false);
        String first = placeOrder(day, "1-3 PM");
        String second = placeOrder(day, "9-11 AM");
        // The promotion went to the first order, so the second has none and may be moved to
        // another slot.
        assertEquals(0, orderPromotions(second).length());
        ActivityAppOrderStatus status = launch(ActivityAppOrderStatus.class);
        rowWith(status.recyclerView, "REF - " + second).findViewById(R.id.tvEditDate).performClick();
        settle(0);
        // Peeked before next consumes the started intent, because receiveResult below needs that
        // same request intent.
        Intent editIntent = shadowOf(status).peekNextStartedActivityForResult().intent;
        ActivityAppOrderEdit edit = (ActivityAppOrderEdit) next(status);
        assertEquals("9-11 AM", text(edit, R.id.tvTime));
        click(edit, R.id.imgTime);
        Dialog slots = ShadowDialog.getLatestDialog();
        rowWith(slots.findViewById(R.id.listview), "5-7 PM").performClick();
        settle(0);
        // Select applies the slot chosen in the dialog to the edit screen, which Update then
        // sends.
        slots.findViewById(R.id.btnSelect).performClick();
        click(edit, R.id.tvUpdate);
        assertTrue(dialogText(), dialogText().startsWith("Order Modified"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDone).performClick();
        settle(0);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Passing the edit screen's own result back lets the status list refresh the moved order's
        // slot.
        shadowOf(status).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        settle(0);
        assertTrue(texts(status.recyclerView).toString(), texts(rowWith(status.recyclerView, "REF - " + second)).contains(date(day) + " 5-7 PM"));

        rowWith(status.recyclerView, "REF - " + first).findViewById(R.id.tvEditDate).performClick();
        settle(0);
        edit = (ActivityAppOrderEdit) next(status);
        click(edit, R.id.tvUpdate);
        // An order with a promotion cannot be edited, but cancelling it still asks for
        // confirmation and goes through.
        assertTrue(dialogText(), dialogText().startsWith("Option to edit is restricted for this order."));
        click(edit, R.id.tvCancel);
        assertTrue(dialogText(), dialogText().contains("Are you sure to cancel the order?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        settle(0);
        assertTrue(dialogText(), dialogText().startsWith("Order Cancelled"));
        status = launch(ActivityAppOrderStatus.class);
        assertTrue(texts(rowWith(status.recyclerView, "REF - " + first)).contains("Cancelled"));
    }

    @Test
    public void editTakesADayWithoutOffDaySettingsAndCancelsWithoutTheLocalOrderRow() throws Exception {
        SQLiteDatabase db = signInNewCustomer();
        savedAddress(db);
        Calendar day = day(db, false);
        String order = placeOrder(day, "1-3 PM");
        ActivityAppOrderStatus status = launch(ActivityAppOrderStatus.class);
        rowWith(status.recyclerView, "REF - " + order).findViewById(R.id.tvEditDate).performClick();
        settle(0);
        ActivityAppOrderEdit edit = (ActivityAppOrderEdit) next(status);
        // The settings are removed after the edit screen opened, so its date check runs without
        // them.
        db.delete("CC_SETUP", "CS_CODE IN ('WEEKLYOFF','HOLIDAYS')", null);
        pickDate(edit, R.id.imgDate, day);
        // dialogText staying empty shows the edit screen took the day without raising a dialog.
        assertEquals("", dialogText());

        // Emptying CC_ORDER_DETAILS shows that cancelling does not need the local order row.
        db.delete("CC_ORDER_DETAILS", null, null);
        click(edit, R.id.tvCancel);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        settle(0);
        assertTrue(dialogText(), dialogText().startsWith("Order Cancelled"));
    }

    @Test
    public void shopMapShowsTheShopsAndZoomsToTheChosenOne() throws Exception {
        signInNewCustomer();
        ActivityShopBranch shops = launch(ActivityShopBranch.class);
        settle(0);
        GoogleMap map = (GoogleMap) field(shops, "googleMap");
        // Both shops get a marker while no single shop is chosen.
        assertEquals(2, markers(map).size());
        Spinner spinner = shops.findViewById(R.id.spShops);
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("Champion Cleaners Al Quoz", spinner.getAdapter().getItem(2));

        spinner.setSelection(2);
        settle(0);
        // Choosing the shop at index 2 leaves only its marker and moves the camera to its latitude
        // at zoom 13.
        assertEquals(1, markers(map).size());
        assertEquals(25.1372, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(13f, map.getCameraPosition().zoom, 0f);

        spinner.setSelection(3);
        settle(0);
        // The shop at index 3 has no location, so a dialog shows instead of moving the map.
        assertTrue(dialogText(), dialogText().startsWith("Location data not available !!!"));
    }
}
