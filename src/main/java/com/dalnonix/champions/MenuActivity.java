/*
 * Hosts the main screen. It combines a four-page ViewPager tied to an icon-only TabLayout, a
 * toolbar whose left icon and title follow the current page, and a navigation drawer holding a
 * grid and a list of entries. onCreate wires these in a fixed order, because the tab icons need
 * the tabs built from the pager adapter and the click listeners need the grid that setupDrawerMenu
 * looks up. Drawer entries either switch pages or open other screens through startScreen, some
 * after reading a link or flag from the local CC_SETUP table. Each time the drawer opens, the
 * profile name is refreshed and the wallet amount is requested from the server. A stored
 * notification-click preference can open the notifications page once at start-up.
 */
package com.dalnonix.champions;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.AppUtils;
import app.core.AppConfig;
import app.core.ActivityDialogs;

public class MenuActivity extends AppCompatActivity {

    ViewPager viewPager;
    TabLayout tabs;
    DrawerLayout drawerLayout;
    GridView drawerMenu;
    TextView profileName;
    /**
     * Cleared when startScreen fails to launch a screen and when a defaultRequestCode result
     * arrives.
     */
    Boolean resultPending = false;
    ImageView backImage;

    /**
     * Request code for screens launched through startScreen; onActivityResult reacts only to this
     * code, so a result under listRequestCode (change password) just goes to super.
     */
    final int defaultRequestCode = 9999;
    final int listRequestCode = 2000;

    /**
     * Pager adapter that keeps fragments and their titles in two parallel lists, so index i of
     * each list belongs to page i; addFragment appends to both lists together, which keeps them
     * aligned.
     */
    class SectionsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SectionsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return  fragments.get(position);
        }

        @Override
        public int getCount() {
            return  fragments.size();
        }

        /**
         * Returning null leaves the tab labels empty, so the tabs show only the icons from
         * setupTabIcons, and the titles reach the toolbar through getTitle instead.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        /**
         * A position with no page throws IndexOutOfBoundsException; updateToolbar calls this only
         * with the positions of the four pages.
         */
        public String getTitle(int position){
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title){
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Row adapter shared by the drawer grid and the drawer list; any layout passed in must contain
     * imgMenuLogo, tvMenuName and tvMenuName2, or getView fails on a null view.
     */
    public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
        private int layoutRes;
        List<MenuItem> items;

        public MenuItemAdapter(Context context, int resource, List<MenuItem> items) {
            super(context, resource, items);
            layoutRes = resource;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = getItem(position);
            MenuItemAdapter.ViewHolder holder;

            // A new row is inflated and its three views cached in a ViewHolder stored as the tag;
            // a recycled row reuses that tag and skips the findViewById lookups.
            if (convertView == null) {
                holder = new MenuItemAdapter.ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutRes, parent, false);
                holder.logo = (ImageView) convertView.findViewById(R.id.imgMenuLogo);
                holder.title = (TextView) convertView.findViewById(R.id.tvMenuName);
                holder.code = (TextView) convertView.findViewById(R.id.tvMenuName2);
                convertView.setTag(holder);
            } else {
                holder = (MenuItemAdapter.ViewHolder) convertView.getTag();
            }

            // All three views are rebound on every call because a recycled row still shows the
            // previous item's values.
            holder.code.setText(item.code);
            holder.title.setText(item.title);
            holder.logo.setImageResource(item.iconRes);
            return convertView;
        }

        class ViewHolder {
            ImageView logo;
            TextView title;
            TextView code;
        }

    }

    /**
     * Drawer entry: id drives the grid click switch (1000 to 1005) and code drives the list click
     * checks, so both must match what setupDrawerMenu assigns.
     */
    public class MenuItem {
        public Integer id;
        public Integer iconRes;
        public String title;
        public String code;

        public MenuItem(Integer id, Integer iconRes, String title, String code) {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
            this.code = code;
        }
    }

    /**
     * Called each time the drawer opens, so the name shows AppConfig's current first name; a
     * failure opens an error dialog.
     */
    private void updateProfileName(){
        try {
            AppConfig config = AppConfig.getInstance(this);
            profileName.setText(config.getFirstName());
        }catch (Exception e){
            ActivityDialogs.showErrorMessage(MenuActivity.this, "Example Laundry", e.getMessage());
        }
    }
    /**
     * getTabAt returns null for tabs that do not exist, so this needs the four tabs that
     * setupWithViewPager built from the four-page adapter; Home starts green and the rest grey,
     * matching the tints the tab listener applies later.
     */
    private void setupTabIcons() {
        tabs.getTabAt(0).setIcon(R.drawable.png_home_green);
        tabs.getTabAt(1).setIcon(R.drawable.png_doller_grey);
        tabs.getTabAt(2).setIcon(R.drawable.png_inbox_grey);
        tabs.getTabAt(3).setIcon(R.drawable.png_profile_grey);
    }

    private void setupDrawerMenu(){

        try {
            drawerMenu = (GridView) findViewById(R.id.gdDrawerMenu);
            // Grid ids count up from 1000 in the order of these adds, which fixes the ids the grid
            // click switch expects: Order 1000, Shops 1001, Payment 1002, Promotions 1003,
            // Services 1004, Contacts 1005.
            Integer itemId = 1000;

            List<MenuItem> byList = new ArrayList<>();
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_orders, "Order Status","ORDER"));
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_shops, "Shops","SHOPS"));
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_payments, "Payment","PAY"));
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_promos, "Promotions","PROMO"));
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_services, "Services","SERVICES"));
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_contacts, "Contacts","CONTACT"));
            MenuItemAdapter adapter = new MenuItemAdapter(this, R.layout.list_menu_grid, byList);
            drawerMenu.setAdapter(adapter);

            // The list entries get ids from 2000, but the list click handler matches on code, so
            // their ids are not used in dispatch.
            itemId = 2000;
            byList = new ArrayList<>();
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_faq, "FAQ's","FAQ"));
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_pricing, "Pricing","PRICE"));
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_feedback, "Customer Feedback","FEEDBACK"));
            byList.add(new MenuItem(itemId++, R.drawable.png_menu_terms, "Terms & conditions","TERMS"));
            adapter = new MenuItemAdapter(this, R.layout.list_menu, byList);
            ListView listView = (ListView) findViewById(R.id.list);
            listView.setAdapter(adapter);

        }catch (Exception e){
            ActivityDialogs.showErrorMessage(MenuActivity.this, "", e.getMessage());
        }
    }

    private void updateToolbar(int position){

        try {
            // Page 0 puts the smaller padding_5 around the menu icon; every other page uses
            // padding_10 around the back icon.
            int logoPadding = (int) (getResources().getDimension(position == 0 ? R.dimen.padding_5 : R.dimen.padding_10));
            // The position is stored on the view because the click listener reads it from the tag,
            // not from this call's argument.
            backImage.setTag(position);
            TextView titleCrrent = (TextView) findViewById(R.id.tvTitle);
            SectionsAdapter adapter = (SectionsAdapter) viewPager.getAdapter();
            // The title comes from the adapter's titles list; for example, position 2 gives
            // "Notifications".
            titleCrrent.setText(adapter.getTitle(position));
            backImage.setImageDrawable(getResources().getDrawable(position == 0 ? R.drawable.png_menu_select : R.drawable.png_back));
            backImage.setPadding(logoPadding, logoPadding, logoPadding, logoPadding);
            TextView iconWord = (TextView) findViewById(R.id.tvIconWord);
            iconWord.setText(position == 0 ? "Menu" : "Back");
            iconWord.setTextColor(ContextCompat.getColor(this, position == 0 ? R.color.text_dark : R.color.white));

            // on the first tab the icon toggles the drawer, elsewhere it goes back to the first tab
            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position from the most recent updateToolbar call; each
                    // call also installs a new listener in place of the old one.
                    int index = (int) v.getTag();
                    if (index == 0) {
                        if (drawerLayout.isDrawerOpen(Gravity.START)) {
                            drawerLayout.closeDrawers();
                        } else
                            drawerLayout.openDrawer(Gravity.LEFT);

                    } else {
                        viewPager.setCurrentItem(0);
                    }

                }
            });
        }catch (Exception e){
            ActivityDialogs.showErrorMessage(MenuActivity.this, "Example Laundry", e.getMessage());
        }
    }

    /**
     * Page order fixes the positions used elsewhere: 0 Welcome, 1 Price List (the PRICE entry), 2
     * Notifications (handleNotifyClick), and 3 Profile (which opens ActivityAppProfile from the
     * tab listener). Each fragment receives this activity in its constructor.
     */
    private void setupViewPager(ViewPager viewPager) {
        SectionsAdapter adapter = new SectionsAdapter(getSupportFragmentManager());
        adapter.addFragment(new HomeFragment(this), "Welcome");
        adapter.addFragment(new PriceListFragment(this),"Price List");
        adapter.addFragment(new NotificationsFragment(this),"Notifications");
        adapter.addFragment(new PriceListFragment(this),"Profile");
        viewPager.setAdapter(adapter);
    }

    /**
     * Starts a screen for a result with a slide-in animation; extras may be null. A launch
     * failure, such as an activity missing from the manifest, shows a dialog instead of crashing.
     */
    private void startScreen(Class activity, Bundle extras, int requestCode){
        try{
            Intent intent = new Intent(MenuActivity.this, activity);
            if(extras != null)  intent.putExtras(extras);
            startActivityForResult(intent, requestCode, ActivityOptions.makeCustomAnimation(getApplicationContext(),
                    R.anim.slide_from_right, R.anim.no_movement).toBundle());
        }
        catch (Exception e){
            resultPending = false;
            ActivityDialogs.showErrorMessage(MenuActivity.this, "Example Laundry", e.getMessage());
        }
    }

    private void setupDrawerListener(){
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Runs every time the drawer finishes opening, so each open refreshes the name and
                // sends another wallet request.
                updateProfileName();
                loadWalletAmount();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    private void setupItemClickListeners(){
        try {
            drawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {

                        // The grid adapter holds MenuItem objects, so this cast matches, and the
                        // item's id selects the action below.
                        final MenuItem selectedItem = (MenuItem) parent.getItemAtPosition(position);
                        if (drawerLayout.isDrawerOpen(Gravity.START))
                            drawerLayout.closeDrawers();

                        // selectedItem.id is an Integer unboxed for the switch, and each of the
                        // six grid ids 1000 to 1005 has a case.
                        switch (selectedItem.id) {
                            case 1000:
                            case 1001:
                            case 1003:
                                // The nested choice maps 1000 to order status, 1001 to shops and
                                // 1003 to promotions.
                                startScreen(selectedItem.id == 1000 ? ActivityAppOrderStatus.class :
                                                (selectedItem.id == 1001 ? ActivityShopBranch.class :
                                                        (selectedItem.id == 1003 ? ActivityAppPromoGrid.class : MenuActivity.class)),
                                        null, defaultRequestCode);
                                break;
                            case 1002:
                                AppConfig config = AppConfig.getInstance(MenuActivity.this);
                                // Payment stays available when CC_SETUP has no PAYOPTION row; a
                                // stored value other than Y or y throws, and the message appears
                                // in the dialog from the catch below.
                                String payOption = "Y";
                                SQLiteDatabase db = config.getDatabase();
                                @SuppressLint("Recycle")
                                Cursor cursor = db.rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='PAYOPTION'", null);
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    payOption = cursor.getString(0);
                                }
                                cursor.close();
                                if (!payOption.equalsIgnoreCase("Y"))
                                    throw new Exception("Payment option not available at the moment.");

                                startScreen(ActivityAppPayment.class, null, defaultRequestCode);
                                break;
                            case 1004:
                                config = AppConfig.getInstance(MenuActivity.this);
                                // Services opens only when PCODE_SERVICE_PAGE holds a non-empty
                                // value; otherwise the tap only closes the drawer.
                                String link = "";
                                db = config.getDatabase();
                                @SuppressLint("Recycle")
                                Cursor cursor1 = db.rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='PCODE_SERVICE_PAGE'", null);
                                if (cursor1.getCount() > 0) {
                                    cursor1.moveToFirst();
                                    link = cursor1.getString(0);
                                }
                                cursor1.close();
                                if (link.length() > 0) {
                                    Bundle bundle = new Bundle();
                                    // The link and screen title are passed under EXTRA_LINK and
                                    // title, the same keys the FAQ and terms entries use.
                                    bundle.putString("EXTRA_LINK", link);
                                    bundle.putString("title", "Services");
                                    startScreen(ActivityAppWebpage.class, bundle, defaultRequestCode);
                                }
                                break;
                            case 1005:
                                // Contacts is opened with a plain startActivity, so it gets no
                                // slide animation and returns no result.
                                Intent intent = new Intent(MenuActivity.this, ActivityAppContacts.class);
                                startActivity(intent);
                                break;
                        }

                        if (drawerLayout.isDrawerOpen(Gravity.START))
                            drawerLayout.closeDrawers();
                    } catch (Exception e) {
                        // Any exception in this handler, including the PAYOPTION refusal, is shown
                        // in a dialog with an empty title.
                        ActivityDialogs.showErrorMessage(MenuActivity.this, "", e.getMessage());
                    }
                }
            });


            ((ListView) findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {

                        final MenuItem selectedItem = (MenuItem) parent.getItemAtPosition(position);

                        // Codes are compared without regard to case; PRICE moves the pager to page
                        // 1, the Price List, without leaving this screen.
                        if (selectedItem.code.equalsIgnoreCase("PRICE")) {
                            viewPager.setCurrentItem(1);
                        } else if (selectedItem.code.equalsIgnoreCase("FEEDBACK")) {
                            Bundle bundle = new Bundle();
                            // Feedback is opened with call_status set to "G".
                            bundle.putString("call_status", "G");
                            startScreen(ActivityAppFeedback.class, bundle, defaultRequestCode);
                        } else if (selectedItem.code.equalsIgnoreCase("FAQ")) {
                            AppConfig config = AppConfig.getInstance(MenuActivity.this);
                            String link = "";
                            SQLiteDatabase db = config.getDatabase();
                            @SuppressLint("Recycle")
                            Cursor cursor = db.rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='FAQ'", null);
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                link = cursor.getString(0);
                            }
                            cursor.close();
                            Bundle bundle = new Bundle();
                            bundle.putString("EXTRA_LINK", link);
                            bundle.putString("title", "FAQ");
                            startScreen(ActivityAppWebpage.class, bundle, defaultRequestCode);
                        } else if (selectedItem.code.equalsIgnoreCase("TERMS")) {
                            AppConfig config = AppConfig.getInstance(MenuActivity.this);
                            String link = "";
                            SQLiteDatabase db = config.getDatabase();
                            @SuppressLint("Recycle")
                            Cursor cursor = db.rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='T&C'", null);
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                link = cursor.getString(0);
                            }
                            cursor.close();
                            Bundle bundle = new Bundle();
                            bundle.putString("EXTRA_LINK", link);
                            bundle.putString("title", "Terms & Conditions");
                            startScreen(ActivityAppWebpage.class, bundle, defaultRequestCode);
                        } else if (selectedItem.code.equalsIgnoreCase("CHANGE_PASS")){
                            openChangePassword();
                        } else if (selectedItem.code.equalsIgnoreCase("NOTIFICATION")){
                            // Page 3 is the Profile page, so selecting it here also triggers the
                            // tab listener, which opens the profile screen.
                            viewPager.setCurrentItem(3);
                        }

                        if (drawerLayout.isDrawerOpen(Gravity.START))
                            drawerLayout.closeDrawers();
                    } catch (Exception e) {
                        ActivityDialogs.showErrorMessage(MenuActivity.this, "", e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            // Covers failures while attaching the listeners, for example a null drawerMenu if
            // setupDrawerMenu failed before finding the grid.
            ActivityDialogs.showErrorMessage(MenuActivity.this, "", e.getMessage());
        }
    }

    /**
     * Passes the user's phone as USER_MOBILE and uses listRequestCode, which onActivityResult does
     * not act on, so returning from this screen keeps the current page.
     */
    private void openChangePassword(){
        try {
            Intent intent = new Intent(MenuActivity.this, ActivityChangePassword.class);
            intent.putExtra("USER_MOBILE", AppConfig.getInstance(MenuActivity.this).getPhone());
            startActivityForResult(intent, listRequestCode);
        }catch (Exception e){
            ActivityDialogs.showErrorMessage(MenuActivity.this, "", e.getMessage());
        }
    }

    public void loadWalletAmount() {
        final HttpRequestTask.ResponseListener callBack =  new HttpRequestTask.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Expects a ReturnRow object whose WALLET_AMOUNT is shown with an AED prefix:
                    // {"ReturnRow":{"WALLET_AMOUNT":"25"}} shows "AED 25". A missing key or
                    // invalid JSON throws JSONException and opens an error dialog.
                    JSONObject jsonObject = new JSONObject(response).getJSONObject("ReturnRow");
                    ((TextView) findViewById(R.id.tvRewardsAmt)).setText("AED " + jsonObject.getString("WALLET_AMOUNT"));
                }catch (Exception e){
                    ActivityDialogs.showErrorMessage(MenuActivity.this, "Example Laundry", e.getMessage());
                }
            }
            // Request errors are dropped silently, so the amount text keeps whatever it showed
            // before.
            @Override
            public void onError(String response) { }
        };

        try {
            JSONObject postData = new JSONObject();
            // The request identifies the customer by AppConfig's server-side id rather than by
            // phone.
            postData.put("CUSTOMER_ID", AppConfig.getInstance(MenuActivity.this).getServerSysId());
            // The endpoint URL is the base URL, then the API path, then TbPromo/TbPromoWalletRead,
            // all joined with no separator added.
            String reqUrl = AppConfig.getInstance(MenuActivity.this).getBaseUrl() + AppConfig.getInstance(MenuActivity.this).getApiPath()+"TbPromo/TbPromoWalletRead";
            HttpRequestTask task = new HttpRequestTask(this, callBack, reqUrl, postData, HttpRequestTask.defaultRequestType, false);
            // The response reaches callBack above, which writes the amount into tvRewardsAmt.
            task.execute();
        }catch (Exception e){
            ActivityDialogs.showErrorMessage(MenuActivity.this, "Example Laundry", e.getMessage());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the base activity can still pass the result to its fragments.
        super.onActivityResult(requestCode, resultCode, data);
        // Only screens started through startScreen report under defaultRequestCode.
        if(requestCode == defaultRequestCode) {
            resultPending = false;
            // Back from the profile, the first tab shows again.
            if (viewPager.getCurrentItem() == 3) viewPager.setCurrentItem(0);
        }
    }

    private void handleNotifyClick(){
        // Any exception here, from the preference read or the page switch, is swallowed so
        // start-up continues.
        try {
            String notifyOption = AppUtils.getPref(MenuActivity.this, "COMMON_SETUPS", "NOTIFY_CLICK");
            // A non-empty value is used once: NOTI_PAGE selects page 2, Notifications, and any
            // non-empty value is then cleared, so later launches do not repeat it.
            if(notifyOption.length() > 0){
                if(notifyOption.equalsIgnoreCase("NOTI_PAGE")) viewPager.setCurrentItem(2);
                AppUtils.setPref(MenuActivity.this, "COMMON_SETUPS", "NOTIFY_CLICK", "");
            }
        }catch (Exception e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        backImage = (ImageView) findViewById(R.id.imgBack);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager, which builds one tab per page.
        setupViewPager(viewPager);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerView);
        profileName = (TextView) findViewById(R.id.tvProfileName);

        // Order matters: tab icons need the tabs, updateToolbar(0) needs backImage and the
        // adapter, and setupItemClickListeners needs the drawerMenu that setupDrawerMenu looks up.
        setupTabIcons();
        updateToolbar(0);
        setupDrawerListener();
        setupDrawerMenu();
        setupItemClickListeners();

        // The listener is added after the first tab is already selected, so it does not fire for
        // page 0 at start; updateToolbar(0) above covers that case.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The grey tint marks the tab unselected; onTabSelected applies the green tint and
                // refreshes the toolbar for the tab's position.
                int tabIconColor = ContextCompat.getColor(MenuActivity.this, R.color.quantum_grey);
                // getIcon is not null here because setupTabIcons gave every tab an icon.
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
            }
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabIconColor = ContextCompat.getColor(MenuActivity.this, R.color.btngreen);
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                // The toolbar follows the newly selected page, switching between the drawer and
                // back behavior.
                updateToolbar(tab.getPosition());
                // The profile is its own screen, as from Home's profile icon.
                if (tab.getPosition() == 3) startScreen(ActivityAppProfile.class, null, defaultRequestCode);
            }
        });
        // Runs after the tab listener exists, so a switch to page 2 here goes through that
        // listener and updates the tint and toolbar.
        handleNotifyClick();
    }
}
