/*
 * Runs the home screen: it builds the drawer grid, the support list, a four-item shortcut row and
 * a banner pager, then sends each tap to another screen, a web page, a phone call or a server
 * request. Settings come from the server into the local CC_SETUP table, and most handlers read
 * their links, numbers and flags back from that table at tap time. A shared busy flag guards
 * several launches: guarded entry points set it, launchActivity starts every screen with
 * activityRequestCode, and onActivityResult clears it when that code comes back. A timer thread
 * posts a banner advance to the main thread every five seconds until the screen is destroyed.
 */
package com.dalnonix.champions;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.card.MaterialCardView;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;

public class ActivityAppHome extends AppCompatActivity {
	/**
	 * Gate checked by the auto-scroll runnable; touches on the pager turn it off and lifting the
	 * finger turns it back on, so the banner does not jump while the user drags it.
	 */
	Boolean autoScrollEnabled = false;
	/**
	 * Filled once by loadBanners and read by the pager adapter and the scroll runnable; each
	 * entry's id is its 1-based position at insertion.
	 */
	List<BannerItem> banners = new ArrayList<>();
	/**
	 * Request code passed with the CALL_PHONE permission request; onRequestPermissionsResult only
	 * reacts to results that carry this code.
	 */
	final int callPermissionRequestCode = 99;
	/**
	 * Set to true before a guarded launch or request so a second tap does nothing; cleared by
	 * onActivityResult, by a failing launchActivity, or when the referral response is handled.
	 */
	Boolean busy = false;
	GridView drawerMenuGrid;
	DrawerLayout drawerLayout;
	/**
	 * Shared configuration and session object; supplies the database, user phone, server ids and
	 * URLs used throughout.
	 */
	AppConfig userSession;
	TextView editProfileLink,rewardsAmount;
	RecyclerView horizontalMenu;
    TextView profileName;
    MaterialCardView pickupCard;
    /**
     * Every launchActivity call uses this code, which is what lets onActivityResult know to
     * release the busy flag.
     */
    final int activityRequestCode = 9999;
	/**
	 * Created only when auto-scroll starts, so it stays null when there are fewer than two
	 * banners; onDestroy checks for that.
	 */
	Timer swipeTimer;

	/**
	 * Inner Class
	 */
	public class BannerItem {
		public Integer id;
		public String name;
		public String description;
		public String imageUrl;
		public BannerItem(Integer id, String name,String imageUrl, String description){
			this.id = id;
			this.name = name;
			this.imageUrl = imageUrl;
			this.description  = description;
		}
	}

	/**
	 * Supplies one inflated image page per entry in banners; the page view itself is the key
	 * object, which is why isViewFromObject compares by identity.
	 */
	public class BannerPagerAdapter extends PagerAdapter {
		/**
		 * Taken from the slide row's CS_APP_VERSION column; "2.0" (any case) selects centre-crop
		 * scaling, and any other value stretches the image to fill.
		 */
		String version;
		Context context;
		public BannerPagerAdapter(Context context,String version) {
			this.context = context;
			this.version = version;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are added to the container in instantiateItem, so the same view object must be
			// removed here when the pager drops it.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Reads the outer list live, so the count reflects whatever loadBanners had added when
			// the pager asked.
			return banners.size();
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BannerItem imageInfo = banners.get(position);
			ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_back_imgs, container, false);
			ImageView imgView = (ImageView) layout.findViewById(R.id.imgPic);
			// Picasso loads the image asynchronously into the view; the URL is the base image URL
			// joined with one comma-separated file name.
			Picasso.get().load(imageInfo.imageUrl).into(imgView);
			imgView.setScaleType(this.version.equalsIgnoreCase("2.0") ?ImageView.ScaleType.CENTER_CROP:ImageView.ScaleType.FIT_XY);
			imgView.setAdjustViewBounds(false);
			// Position tag lets a click handler find which banner was tapped.
			imgView.setTag(position);
			imgView.setOnClickListener((View v) -> {
			});
			container.addView(layout);
			return layout;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Shortcut row under the banner; taps are told apart by the icon resource at the tapped
	 * position, not by the label or the index, so the labels and icons arrays must stay the same
	 * length and in step.
	 */
	public class  HorizontalMenuAdapter extends RecyclerView.Adapter<HorizontalMenuAdapter.HorizontalViewHolder> {
		private final LayoutInflater inflater;
		private final String[] labels;
		private final Integer[] iconIds;

		HorizontalMenuAdapter(Context context,String[] tmenus, Integer[] iimgs) {
			this.inflater = LayoutInflater.from(context);
			this.labels = tmenus;
			this.iconIds = iimgs;
		}


		@Override
		public void onBindViewHolder(HorizontalViewHolder holder, int position) {
			// The tag carries the adapter position into the click handler, which reads it back
			// with Integer.parseInt.
			holder.itemView.setTag(position);
			holder.label.setText(labels[position]);
			holder.icon.setImageResource(iconIds[position]);
			holder.icon.bringToFront();
			// Only the promotions shortcut gets the red rounded background behind its icon.
			if(iconIds[position] == R.drawable.png_menu_promotions){
				holder.icon.setBackgroundResource(R.drawable.shape_corner_full_curved_bg_red);
			}
			holder.itemView.setOnClickListener((View v) -> {
				onMenuItemClick(v);
			});
		}

		/**
		 * Looks up the icon at the tagged position and runs the matching action; icons that match
		 * no case do nothing.
		 */
		private void onMenuItemClick(View v){
			int position = Integer.parseInt(v.getTag().toString());
			switch (iconIds[position]) {
				case R.drawable.png_menu_whatsapp:
					openWhatsapp();
					break;
				case R.drawable.png_gift:
					// Gift and promotions launches are guarded by busy; the WhatsApp and referral
					// cases are not guarded here, though requestPromoReferral checks busy itself.
					if(!busy){
						busy  = true;
						launchActivity(ActivityAppPromoGift.class,null,activityRequestCode);
					}
					break;
				case R.drawable.png_menu_refer:
					requestPromoReferral();
					break;
				case R.drawable.png_menu_promotions:
					if(!busy){
						busy  = true;
						launchActivity(ActivityAppPromoGrid.class,null,activityRequestCode);
					}
					break;
				default:
					break;
			}
		}

		@Override
		public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.list_menu_horizontal, parent, false);
			return new HorizontalViewHolder(view);
		}

		@Override
		public int getItemCount() {
			// Item count follows the labels array; iconIds is indexed with the same positions.
			return labels.length;
		}
		public class HorizontalViewHolder extends RecyclerView.ViewHolder {
			TextView label;
			ImageView icon;
			HorizontalViewHolder(View itemView) {
				super(itemView);
				label = (TextView) itemView.findViewById(R.id.tvItem);
				icon = (ImageView) itemView.findViewById(R.id.imgIcon);
			}
		}
	}

	/**
	 * Row model shared by the drawer grid and the support list; id drives the drawer switch and
	 * key drives the support list branches.
	 */
	public class  MenuItem2 {
		public Integer id;
		public Integer iconRes;
		public String title;
		public String key;

		public MenuItem2(Integer id,Integer iconRes,String title,String key){
			this.id = id;
			this.iconRes = iconRes;
			this.title = title;
			this.key = key;
		}
	}

	/**
	 * Adapter used for both the drawer grid and the support list; the layout resource passed in
	 * decides which look is used, and both layouts must contain the three view ids read in
	 * getView.
	 */
	public class  MenuAdapter extends ArrayAdapter<MenuItem2> {

		class MenuViewHolder{
			ImageView icon;
			TextView title;
			TextView subtitle;
		}
		List<MenuItem2> items;
		private final int layoutRes;

		public MenuAdapter(Context context,int layoutResource,List<MenuItem2> objects){
			super(context,layoutResource,objects);
			this.layoutRes = layoutResource;
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 menu = getItem(position);
			MenuViewHolder holder;
			// View-holder pattern: the three child views are looked up only when a row is
			// inflated, then kept in the tag so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new MenuViewHolder();
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(this.layoutRes, parent, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.imgMenuLogo);
				holder.title = (TextView) convertView.findViewById(R.id.tvMenuName);
				holder.subtitle = (TextView) convertView.findViewById(R.id.tvMenuName2);
				convertView.setTag(holder);
			} else {
				holder = (MenuViewHolder) convertView.getTag();
			}

			// The subtitle view shows the item's key string, and the title view shows the
			// translated title.
			holder.subtitle.setText(menu.key);
			holder.title.setText(menu.title);
			holder.icon.setImageResource(menu.iconRes);
			return convertView;
		}
	}

	/**
	 * Must run after setupMenus so the grid field is assigned; the list is looked up again by id
	 * here.
	 */
	private void bindMenuClicks(){
		try {
			drawerMenuGrid.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
				onDrawerMenuItemClick(parent, v, position, id);
			});
			ListView itemList = (ListView) findViewById(R.id.list);
			itemList.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
				onSupportItemClick(parent, v, position, id);
			});
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "", ee.getMessage());
		}
	}

	private void showProfileName(){
		try {
			// Called at start-up and again each time the drawer opens, so a name changed elsewhere
			// shows up on the next open.
			profileName.setText(userSession.getFirstName());
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ee.getMessage());
		}
	}

    /**
     * Prepares a fresh current-order row from the user's saved pickup address, then opens either
     * the map picker or the order screen. When the drawer is open, a tap only closes it.
     */
    private void openPickupAddress(){
        try {
            if(drawerLayout.isDrawerOpen(GravityCompat.START)){
                drawerLayout.closeDrawers();
            }
            else if(!busy) {
				// The network check comes before busy is set, so a failed check leaves later taps
				// free to retry.
				if(!this.isNetworkAvailable()){
					throw new Exception("Couldn't detect an active internet connection. Kindly turn ON internet facility on the device....");
				}
                busy = true;
                String sql = "SELECT * FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
                // Only the first matching address row is used, even if the phone has several.
                Cursor c = userSession.getDatabaseFromContext(this).rawQuery(sql, new String[]{String.valueOf(userSession.getPhone())});

                boolean valid  = true;
                String shipType="",add1="",add2="",remarks="",areaId="",latt="",lon="";
                if(c.getCount() > 0){
                    c.moveToFirst();
                    shipType = c.getString(c.getColumnIndexOrThrow("PICK_TYPE"));
                    add1 = c.getString(c.getColumnIndexOrThrow("PICK_ADDRESS1"));
                    add2 = c.getString(c.getColumnIndexOrThrow("PICK_ADDRESS2"));
                    remarks = c.getString(c.getColumnIndexOrThrow("PICK_REMARK"));
                    areaId = c.getString(c.getColumnIndexOrThrow("PICK_AREA_ID"));
                    latt = c.getString(c.getColumnIndexOrThrow("PICK_LATT"));
                    lon  = c.getString(c.getColumnIndexOrThrow("PICK_LONG"));

					// Missing columns can come through as the literal text "null"; these three are
					// turned into empty strings so the length tests below work.
					if(latt.equalsIgnoreCase("null")){
						latt = "";
					}
					if(lon.equalsIgnoreCase("null")){
						lon = "";
					}
                    if(areaId.equalsIgnoreCase("null")){
                        areaId = "";
                    }

					// A saved address counts only if its first line is not blank.
					valid = add1.trim().length() > 0;

                }
                c.close();

                // An empty area id always forces the map picker. With no saved row, areaId stays
                // "" so valid becomes false; with a row whose PICK_ADDRESS1 is "Villa 5" and
                // PICK_AREA_ID is "12", valid stays true and the order screen opens.
                valid = (areaId.length() > 0 ? valid:false);

                // Add to current order table
                userSession.getDatabaseFromContext(this).execSQL("DELETE FROM CC_CURRENT_ORDER");
                ContentValues cv = new ContentValues();
                cv.put("CO_NO" ,"0");
                cv.put("CO_LATT" ,latt);
                cv.put("CO_LONG" ,lon);
                cv.put("CO_ADD1" ,add1);
                cv.put("CO_ADD2" ,add2);
                cv.put("CO_ADD_TYPE" ,shipType);
                cv.put("CO_REMARKS" ,remarks);
                cv.put("CO_AREA_ID" ,areaId);
                cv.put("CO_PICK_DATE" ,"");
                cv.put("CO_PICK_TIME_ID" ,"");
                userSession.getDatabase().insert("CC_CURRENT_ORDER",null ,cv);
                // The NEW extra tells the map screen it is choosing a fresh address.
                if (!valid) {
                    Bundle extras = new Bundle();
					extras.putBoolean("NEW", true);
                    launchActivity(ActivityPickAddressMap.class, extras, activityRequestCode);
                } else {
					launchActivity(ActivityAppPlaceOrder.class, null, activityRequestCode);
                }
            }
        }
        catch(Exception ex){
            ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ex.getMessage());
        }
    }

	private void onPickupClick(View v){
		openPickupAddress();
	}

    /**
     * Routes drawer grid taps by the numeric id set in setupMenus; ids not listed fall to default
     * and only close the drawer.
     */
    private void onDrawerMenuItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			MenuItem2 mItem = (MenuItem2) parent.getItemAtPosition(position);
			Class newActivity =  null;
			switch (mItem.id) {
				case 1000: // Orders
					openOrderStatus();
					break;
				case 1001: // Shops
					openShopBranches();
					break;
				case 1005: // Contact
					startActivity(new Intent(this, ActivityAppContacts.class));
					break;
				case 1004: // Services
					// Services opens a web page only when CC_SETUP has a non-empty
					// PCODE_SERVICE_PAGE value; otherwise the tap only closes the drawer.
					Cursor c1 = userSession.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='PCODE_SERVICE_PAGE'", null);
					String link = "";
					if (c1.getCount() > 0) {
						c1.moveToFirst();
						link = c1.getString(0);
					}
					c1.close();
					if(link.length() > 0) {
						Bundle extras = new Bundle();
						extras.putString("EXTRA_LINK", link);
						extras.putString("title", "Services");
						launchActivity(ActivityAppWebpage.class, extras, activityRequestCode);
					}
					break;
				case 1003:
					newActivity = ActivityAppPromoGrid.class;
					launchActivity(newActivity, null, activityRequestCode);
					break;
				case 1002:
					// A missing PAYOPTION row defaults to "Y", so payment is allowed unless the
					// server sends some other value.
					Cursor cp = userSession.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='PAYOPTION'",null);
					String payOption = "Y";
					if(cp.getCount() > 0){
						cp.moveToFirst();
						payOption = cp.getString(0);
					}
					cp.close();
					if(!payOption.equalsIgnoreCase("Y")){
						// The thrown message is shown in the error dialog, and the drawer-closing
						// step below is skipped for this case.
						throw new Exception("Payment option not available at the moment.");
					}
					newActivity = ActivityAppPayment.class;
					launchActivity(newActivity, null, activityRequestCode);
					break;
				default:
					break;
			}
			// Order and shop entries already closed the drawer in their own methods; this covers
			// the rest.
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawers();
			}
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "", ee.getMessage());
		}
    }

	/**
	 * Opens a send-message link for the number in CC_SETUP's WhatsappCall row, with a preset
	 * greeting.
	 */
	private void openWhatsapp() {
		String errText = "Unable to detect whatsapp application on your phone.";
		try {
			Cursor c = userSession.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ( 'WhatsappCall')", null);
			String mobileNo = "";
			if(c.getCount() > 0){
				c.moveToFirst();
				mobileNo = c.getString(0);
			}
			c.close();
			// With no configured number, the method returns without opening anything or showing an
			// error.
			if(mobileNo.length() > 0) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + mobileNo + "&text=Hello!"));
				this.startActivity(intent);
			}
			// The early return skips the dialog; it is reached only when no exception was thrown.
			return;
		}catch(ActivityNotFoundException ared){
        }
		catch(Exception ee){
			errText = ee.getMessage();
		}
		ActivityDialogs.showErrorDialog(ActivityAppHome.this,"Bright Wash",errText);
	}

	/**
	 * Routes support list taps by the item's key string, compared without case; keys that match no
	 * branch only close the drawer.
	 */
	private void onSupportItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			Class newActivity = null;
			Bundle extras = new Bundle();
			MenuItem2 mItem = (MenuItem2) parent.getItemAtPosition(position);
			if(mItem.key.equalsIgnoreCase("PRICE")) {
				openPriceList();
			}
			else if (mItem.key.equalsIgnoreCase("FEEDBACK")) {
				newActivity = ActivityAppFeedback.class;
				String f_status = "G";
				extras.putString("call_status", f_status);
				launchActivity(newActivity, extras, activityRequestCode);
			}
			else if (mItem.key.equalsIgnoreCase("FAQ")) {
				// Unlike the Services entry, FAQ and Terms launch the web page even when no
				// CC_SETUP row is found, passing an empty link.
				Cursor c2 = userSession.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='FAQ'", null);
				String faqLink = "";
				if (c2.getCount() > 0) {
					c2.moveToFirst();
					faqLink = c2.getString(0);
				}
				c2.close();
				newActivity = ActivityAppWebpage.class;
				extras.putString("EXTRA_LINK", faqLink);
				extras.putString("title", "FAQ");
				launchActivity(newActivity, extras, activityRequestCode);
			} else if (mItem.key.equalsIgnoreCase("TERMS")) {
				Cursor c3 = userSession.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='T&C'", null);
				String termLink = "";
				if (c3.getCount() > 0) {
					c3.moveToFirst();
					termLink = c3.getString(0);
				}
				c3.close();
				newActivity = ActivityAppWebpage.class;
				extras.putString("EXTRA_LINK", termLink);
				extras.putString("title", "Terms & Conditions");
				launchActivity(newActivity, extras, activityRequestCode);
			}
			else if (mItem.key.equalsIgnoreCase("CHANGE_PASS")){
				openChangePassword();
			}
			else if (mItem.key.equalsIgnoreCase("NOTIFICATION")){
				launchActivity(ActivityAppNotification.class,null,activityRequestCode);
			}
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawers();
			}
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "", ee.getMessage());
		}
	}

    private void onSignOutClick(View v){
		logout();
    }

	/**
	 * Marks this phone's CC_USER row as logged out inside a transaction, then replaces this screen
	 * with the sign-in screen.
	 */
	private void logout() {
		try {
			String sql = "UPDATE  CC_USER SET USER_LOGIN='OUT' WHERE USER_PHONE=?";
			userSession.getDatabaseFromContext(this).beginTransaction();
			userSession.getDatabaseFromContext(this).execSQL(sql, new Object[]{String.valueOf(userSession.getPhone())});
			userSession.getDatabaseFromContext(this).setTransactionSuccessful();
			userSession.getDatabaseFromContext(this).endTransaction();
			// finish comes before starting sign-in, so Back from sign-in does not return here.
			finish();
			startActivity(new Intent(this, ActivityAppSignIn.class));
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "", ee.getMessage());
		}
	}

	/**
	 * Builds both menus from fixed lists: six drawer grid entries with ids 1000 to 1005 and four
	 * support entries keyed FAQ, PRICE, FEEDBACK and TERMS. The ids and keys must match the cases
	 * in the two click handlers.
	 */
	private void setupMenus() {
		try {
			drawerMenuGrid = (GridView) findViewById(R.id.gdDrawerMenu);
			List<MenuItem2> dItems = new ArrayList<>();
			dItems.add(new MenuItem2(1000, R.drawable.png_menu_orders, getString(R.string.menu_orders), "ORDER"));
			dItems.add(new MenuItem2(1001, R.drawable.png_menu_shops, getString(R.string.menu_shops), "SHOPS"));
			dItems.add(new MenuItem2(1002, R.drawable.png_menu_payments, getString(R.string.menu_payment), "PAY"));
			dItems.add(new MenuItem2(1003, R.drawable.png_menu_promos, getString(R.string.menu_promotions), "PROMO"));
			dItems.add(new MenuItem2(1004, R.drawable.png_menu_services, getString(R.string.menu_services), "SERVICES"));
			dItems.add(new MenuItem2(1005, R.drawable.png_menu_contacts, getString(R.string.menu_contacts), "CONTACT"));
			MenuAdapter dAdap = new MenuAdapter(this, R.layout.list_menu_grid, dItems);
			drawerMenuGrid.setAdapter(dAdap);

			List<MenuItem2> items = new ArrayList<>();
			items.add(new MenuItem2(2000, R.drawable.png_menu_faq, getString(R.string.menu_faq), "FAQ"));
			items.add(new MenuItem2(2001, R.drawable.png_menu_pricing, getString(R.string.menu_pricing), "PRICE"));
			items.add(new MenuItem2(2002, R.drawable.png_menu_feedback, getString(R.string.menu_feedback), "FEEDBACK"));
			items.add(new MenuItem2(2003, R.drawable.png_menu_terms, getString(R.string.menu_terms), "TERMS"));
			MenuAdapter adapter = new MenuAdapter(this, R.layout.list_menu, items);
			ListView itemList = (ListView) findViewById(R.id.list);
			itemList.setAdapter(adapter);
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "", ee.getMessage());
		}
    }

    private void openChangePassword() {
		try {
			Intent intent = new Intent(this, ActivityChangePassword.class);
			intent.putExtra("USER_MOBILE", userSession.getPhone());
			startActivity(intent);
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "", ee.getMessage());
		}
	}

	/**
	 * Reuses the toolbar's back image as a drawer toggle with a menu icon and a welcome title.
	 */
	private void setupToolbar() {
		try {
			ImageView backImg = (ImageView) findViewById(R.id.imgBack);
			((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.welcome));
			backImg.setImageDrawable(getResources().getDrawable(R.drawable.png_menu_select));
			backImg.setPadding(10, 10, 10, 10);
			backImg.setOnClickListener((View v) -> {
				toggleDrawer(v);
			});
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ee.getMessage());
		}
	}

	/**
	 * Downloads the server settings and replaces the whole CC_SETUP table with them, then adds a
	 * local version row, loads the currency into the session, and registers the push player id. A
	 * failure inside the response shows a toast and leaves the table as the delete left it; a
	 * transport error is ignored.
	 */
	private void fetchMobileSettings() {
		try {
			String getSettingsUrl = userSession.getBaseUrl() + userSession.getApiPath() + "TabMobileSettings/TabMobileSettingsRead";
			HttpRequestTask aRequest = new HttpRequestTask(ActivityAppHome.this, new HttpRequestTask.ResponseListener() {
				@Override
				public void onSuccess(String res) {
					try {
						JSONObject jb = new JSONObject(res);
						boolean valSuccess = jb.getBoolean("ValidationSuccess");
						if (valSuccess) {
							JSONArray jarray = jb.getJSONArray("ReturnRows");

							// The delete and the inserts run one after another without a
							// transaction; rows are copied field by field from PCODE, PVALUE,
							// PDESC, PAPP_VERSION, PCREATED_DATE and ROW_ISVALID.
							userSession.getDatabaseFromContext(ActivityAppHome.this).execSQL("DELETE FROM CC_SETUP");
							for (int i = 0; i < jarray.length(); i++) {
								JSONObject jRow = jarray.getJSONObject(i);
								ContentValues cv = new ContentValues();
								cv.put("CS_CODE", jRow.getString("PCODE"));
								cv.put("CS_VALUE", jRow.getString("PVALUE"));
								cv.put("CS_DESC", jRow.getString("PDESC"));
								cv.put("CS_APP_VERSION", jRow.getString("PAPP_VERSION"));
								cv.put("CS_CR_DT", jRow.getString("PCREATED_DATE"));
								cv.put("CS_IS_VALID", jRow.getString("ROW_ISVALID"));
								userSession.getDatabase().insert("CC_SETUP", null, cv);
							}
							// The app's own versionName is stored as an extra ANDROID_VERSION row
							// after the server rows.
							String pName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
							String sql = "INSERT INTO CC_SETUP ( CS_CODE ,CS_VALUE ,CS_DESC , CS_APP_VERSION ,CS_CR_DT ,CS_IS_VALID ) VALUES ('ANDROID_VERSION','" + pName + "','','1.0','','false')";
							userSession.getDatabaseFromContext(ActivityAppHome.this).execSQL(sql);

							Cursor c = userSession.getDatabaseFromContext(ActivityAppHome.this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='CURRENCY'", null);
							if (c.getCount() > 0) {
								c.moveToFirst();
								// Currency stays at its previous session value if the server sends
								// no CURRENCY row.
								userSession.setCurrency(c.getString(0));
							}
							c.close();
							// Player registration runs only after a successful settings read.
							registerPlayer();
						} else {
							throw new Exception(jb.getString("ErrorString"));
						}
					} catch (Exception ex) {
						Toast.makeText(ActivityAppHome.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(String er) {
				}
			}, getSettingsUrl, null, HttpRequestTask.defaultRequestType, false);
			// The final false argument to the request task is used only by this call; the other
			// requests use the four-argument constructor.
			aRequest.execute();
		} catch (Exception ex) {
			Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Must run after editProfileLink is assigned in onCreate.
	 */
	public void bindEditProfileLink(){
	    editProfileLink.setOnClickListener((View v) -> {
	        openProfileFromDrawer(v);
        });
    }

    /**
     * Not guarded by busy, so quick repeated taps can start the screen more than once.
     */
    public void openOrderStatus(){
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		}
		launchActivity(ActivityAppOrderStatus.class, null, activityRequestCode);
    }

    public void openShopBranches(){
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		}
		launchActivity(ActivityShopBranch.class, null, activityRequestCode);
    }

    public void bindPickupCard(){
	    pickupCard.setOnClickListener((View v) -> {
	        onPickupClick(v);
        });
    }

    public void openPriceList(){
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		}
		launchActivity(ActivityAppPriceList.class, null, activityRequestCode);
    }

	/**
	 * Only the opened event does work: it refreshes the profile name, fetches the wallet balance
	 * and shows the app version each time the drawer opens.
	 */
	private void setupDrawerListener(){
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				showProfileName();
				refreshWallet();
				((TextView)findViewById(R.id.tvVersion)).setText("V " + AppConfig.getInstance(ActivityAppHome.this).getVersionName());
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});
    }

	/**
	 * Reads the image base URL and the slide list from CC_SETUP, turns each comma-separated file
	 * name into a banner, binds the pager and indicator, and starts auto-scroll when there are two
	 * or more banners.
	 */
	private void loadBanners() {
		try {
			String imgUrl = "";
			String imgStrings = "";
			String scrollMode = "1.0";
			Cursor c1 = userSession.getDatabaseFromContext(this).rawQuery("SELECT CS_CODE,CS_VALUE,CS_APP_VERSION FROM CC_SETUP WHERE CS_CODE IN ('CAT_IMAGE_URL_NEW','PCODE_SLIDE_IMG')", null);
			if (c1.getCount() > 0) {
				c1.moveToFirst();
				// Both codes may come back in any order, so each row is checked by its code. The
				// slide row also supplies the scale mode from its version column.
				for (int i = 0; i < c1.getCount(); i++) {
					if (c1.getString(0).equalsIgnoreCase("CAT_IMAGE_URL_NEW")) {
						imgUrl = userSession.getBaseUrl() + c1.getString(1);
					}else{
						imgStrings = c1.getString(1);
						scrollMode = c1.getString(2);
					}
					c1.moveToNext();
				}
			}
			c1.close();

			// Both values must be non-empty. With CAT_IMAGE_URL_NEW "img/" and PCODE_SLIDE_IMG
			// "a.jpg,b.jpg", two banners are added with ids 1 and 2 and URLs of base URL plus
			// "img/a.jpg" and "img/b.jpg".
			if (imgUrl.length() > 0 && imgStrings.length() > 0) {
				String arrings[] = imgStrings.split(",");
				for (String bgvals : arrings) {
					BannerItem b1 = new BannerItem(banners.size() + 1, "test", imgUrl + bgvals, "");
					banners.add(b1);
				}
			}
			ViewPager pager = (ViewPager) findViewById(R.id.vpBanner);
			// The null check lets layouts without a banner pager skip binding; the indicator is
			// then read and tied to the same pager.
			if (pager != null) {
				BannerPagerAdapter pAdapter = new BannerPagerAdapter(this,scrollMode);
				pager.setAdapter(pAdapter);
				me.relex.circleindicator.CircleIndicator indicator = (me.relex.circleindicator.CircleIndicator) findViewById(R.id.circle);
				indicator.setViewPager(pager);
			}
			// Auto-scroll is switched on here in every case, so the size test alone decides
			// whether the timer starts.
			autoScrollEnabled = true;
			if (autoScrollEnabled && this.banners.size() > 1) {
				startBannerAutoScroll();
			}
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ee.getMessage());
		}
	}

	/**
	 * Sets up the touch gate and a repeating five-second timer; the timer thread only posts, and
	 * the page change runs on the handler's thread.
	 */
	private void startBannerAutoScroll() {
		final ViewPager pager = (ViewPager) findViewById(R.id.vpBanner);
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event first turns scrolling off; only ACTION_UP turns it back on, so
				// moves during a drag keep it off.
				autoScrollEnabled = false;

				if (event.getAction() == MotionEvent.ACTION_DOWN)
					autoScrollEnabled = false;
				else if (event.getAction() == MotionEvent.ACTION_UP)
					autoScrollEnabled = true;

				// Returning false leaves the touch to the pager so manual swiping still works.
				return false;
			}
		});
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}
		});

		// Created from onCreate's thread, so the runnable runs on the main thread where the pager
		// may be changed.
		final Handler handler = new Handler();
		final Runnable Update = new Runnable() {
			public void run() {
				if (banners.size() > 0 && autoScrollEnabled) {
					// Wraps from the last page to the first. With three banners the page goes 0,
					// 1, 2, 0, without animation.
					pager.setCurrentItem((pager.getCurrentItem() == banners.size() - 1) ? 0 : (pager.getCurrentItem() + 1), false);
				}
			}
		};

		swipeTimer = new Timer();
		swipeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(Update);
			}
		}, 5000, 5000);
	}

    private void bindSignOut(){
		try {
			((MaterialCardView) findViewById(R.id.cvSignOut)).setOnClickListener((View v) -> {
				onSignOutClick(v);
			});
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ee.getMessage());
		}
    }

    /**
     * Back image taps open the left drawer or close it if it is already open.
     */
    private void toggleDrawer(View v){
	    if(drawerLayout.isDrawerOpen(GravityCompat.START)){
	        drawerLayout.closeDrawers();
        }
        else{
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Uses a shared-element transition from the header image named "profile"; busy is released
     * when the profile screen returns with activityRequestCode.
     */
    private void openProfile(View v){
		if (!busy) {
			busy = true;
			Intent intent = new Intent(ActivityAppHome.this, ActivityAppProfile.class);
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById(R.id.imgUserProfile), "profile"));
			intent.putExtra("SHOW_BOTTOM_MENU", true);
			startActivityForResult(intent, activityRequestCode, options.toBundle());
		}
	}

    /**
     * Opened with plain startActivity, so this path neither checks nor sets busy and gets no
     * result back.
     */
    private void openProfileFromDrawer(View v){
		try {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawers();
			}
			startActivity(new Intent(this, ActivityAppProfile.class), ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.no_movement).toBundle());
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ee.getMessage());
		}
	}

    private void openNotifications(View v){
		if (!busy) {
			busy = true;
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById(R.id.imgNotification), "notification")); // Here the view is passed, based on which the scene transition happens
			startActivityForResult(new Intent(this, ActivityAppNotification.class), activityRequestCode, options.toBundle());
		}
	}


	private void onPriceListClick(View v){
		if (!busy) {
			busy = true;
			Intent intent = new Intent(ActivityAppHome.this, ActivityAppPriceList.class);
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById(R.id.imgPriceList), "price_list"));
			intent.putExtra("SHOW_BOTTOM_MENU", true);
			startActivityForResult(intent, activityRequestCode, options.toBundle());
		}
	}

    /**
     * Returns true when the mobile or Wi-Fi network is connected or connecting; only these two
     * network types are checked.
     */
    public Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (!(mobile != null && mobile.isConnectedOrConnecting()) && !(wifi != null && wifi.isConnectedOrConnecting())) {
            return false;
        }else{
            return true;
        }
    }


	/**
	 * Asks for CALL_PHONE if it is missing; otherwise dials the CC_SETUP CALL number, falling back
	 * to the built-in default when no row exists. One specific user phone value makes a sample PDF
	 * instead of dialing.
	 */
	private void callTollFree() {
		try {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
				} else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
				}
			} else {
				if(userSession.getPhone().equals("00501234567")){
					generateSamplePdf();
				}else {
					String t_free = "97100000000";
					Cursor c12 = userSession.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='CALL'", null);
					if (c12.getCount() > 0) {
						c12.moveToFirst();
						t_free = c12.getString(0);
					}
					c12.close();
					// A CALL row with an empty value makes this length zero and leads to the error
					// below rather than to the default number.
					if (t_free.length() > 0) {
						if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
							drawerLayout.closeDrawers();
						}
						Intent intent3 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + t_free));
						startActivity(intent3);
					} else {
						throw new Exception("Toll Free number error.");
					}
				}

			}
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ee.getMessage());
		}
	}

	/**
	 * Binds all views and listeners in order inside one try block, so an exception in any step
	 * skips the steps after it and shows a single error dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		try {
			userSession = AppConfig.getInstance(this);
            pickupCard = (MaterialCardView) findViewById(R.id.cvPickup);
			editProfileLink = (TextView) findViewById(R.id.tvEditProfile1);
			rewardsAmount =(TextView) findViewById(R.id.tvRewardsAmt);
			drawerLayout = (DrawerLayout) findViewById(R.id.drawerView);
			profileName = (TextView)findViewById(R.id.tvProfileName);
			horizontalMenu = (RecyclerView) findViewById(R.id.rvHorMenu);
			String [] tmenus = new String[]{getString(R.string.whatsapp),getString(R.string.gift),getString(R.string.refer),getString(R.string.promos)};
			Integer[] iimgs = new Integer[]{R.drawable.png_menu_whatsapp,R.drawable.png_gift,R.drawable.png_menu_refer,R.drawable.png_menu_promotions};
			// Four columns match the four shortcut entries, so they sit in a single row.
			horizontalMenu.setLayoutManager(new GridLayoutManager(this, 4));
			HorizontalMenuAdapter  horAdapter = new HorizontalMenuAdapter(this,tmenus,iimgs);
			horizontalMenu.setAdapter(horAdapter);
			setupToolbar();
			setupDrawerListener();
			bindEditProfileLink();

			// The settings request is started before the banners and menus are built; loadBanners
			// reads whatever CC_SETUP holds when it runs.
			fetchMobileSettings();
			bindPickupCard();
			setupMenus();
			bindMenuClicks();
            bindSignOut();
			showProfileName();
			loadBanners();
			bindHeaderClicks();
			handleNotificationClick();
			ActivityAppLoading.end();
			// Both promo tables are emptied each time this screen is created, so promo choices do
			// not carry over into a new session here.
			userSession.getDatabaseFromContext(this).execSQL("DELETE FROM CC_AVAILABLE_PROMOS");
			userSession.getDatabaseFromContext(this).execSQL("DELETE FROM CC_SELECTED_PROMOS");
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ee.getMessage());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The banner timer goes with the screen; a recreated screen starts its own.
		if (swipeTimer != null) swipeTimer.cancel();
	}

	/**
	 * Back closes the drawer if it is open; otherwise the first press sets the session's cache
	 * flag and shows a hint, and a later press while the flag is set finishes the screen. The
	 * method returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawers();
			}
			else if(userSession.getCacheEnabled()) {
				finish();
			}
			else {
				userSession.setCacheEnabled(true);
				Toast.makeText(this, "Press back button again to exit the App.", Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results for other request codes are only passed to the superclass.
		if (requestCode == callPermissionRequestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					// Once granted, the call flow is retried so the user does not need to tap
					// again.
					callTollFree();
				}
			} else {
				ActivityDialogs.showErrorDialog(ActivityAppHome.this, "", "This app requires call permissions to be granted");
			}
		}
	}

	/**
	 * Acts once on a pending notification tap stored in preferences: "NOTI_PAGE" opens the
	 * notification screen, and any non-empty value is then cleared so it does not fire on the next
	 * start.
	 */
	private void handleNotificationClick() {
		try {
			String nMode = AppUtils.getPref(ActivityAppHome.this, "COMMON_SETUPS", "NOTIFY_CLICK");
			if (nMode.length() > 0) {
				if (nMode.equalsIgnoreCase("NOTI_PAGE")) {
					launchActivity(ActivityAppNotification.class, null, activityRequestCode);
				}
				AppUtils.setPref(ActivityAppHome.this, "COMMON_SETUPS", "NOTIFY_CLICK", "");
			}
		}catch(Exception ee){
		}
	}

	/**
	 * Sends the push service's device user id with the server customer id and app version code;
	 * the response is not used.
	 */
	private void registerPlayer() {
		try {
			JSONObject aRequest = new JSONObject();
			aRequest.put("CS_SYS_ID", userSession.getServerSysId());
			aRequest.put("CS_PLAYER_ID", OneSignal.getDeviceState().getUserId());
			aRequest.put("CS_APP_DET", "AND");
			aRequest.put("CS_APP_VERSION", userSession.getVersionCode());
			String updateUrl = userSession.getBaseUrl() + userSession.getPromotionApiPath() +  "TbCustomer/TbCustomerPlayerUpdate";
			HttpRequestTask updRequest = new HttpRequestTask(ActivityAppHome.this, new HttpRequestTask.ResponseListener() {
				@Override
				public void onSuccess(String res) {}
				@Override
				public void onError(String er) {}
			}, updateUrl, aRequest, HttpRequestTask.defaultRequestType);
			updRequest.execute();

		}catch(Exception ex){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ex.getMessage());
		}
	}

	/**
	 * Binds the three header icons; each handler is guarded by busy and uses a shared-element
	 * transition from its own icon.
	 */
	private void bindHeaderClicks(){
	    try {
			((ImageView) findViewById(R.id.imgNotification)).setOnClickListener((View v) -> {
				openNotifications(v);
			});
			((ImageView) findViewById(R.id.imgUserProfile)).setOnClickListener((View v) -> {
				openProfile(v);
			});
			((ImageView) findViewById(R.id.imgPriceList)).setOnClickListener((View v) -> {
				onPriceListClick(v);
			});
		}catch(Exception ee){
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ee.getMessage());
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for activityRequestCode clears busy, whatever the result code, so the guarded
		// entries work again after a return.
		if (requestCode == activityRequestCode) {
			busy = false;
		}
	}

    /**
     * Asks the server for the customer's wallet and shows the amount with a fixed currency prefix;
     * failed or invalid responses leave the previous text unchanged.
     */
    public void refreshWallet() {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("CUSTOMER_ID", userSession.getServerSysId());
            String getUrl = userSession.getBaseUrl() + userSession.getPromotionApiPath() + "TbPromo/TbPromoWalletRead";
            HttpRequestTask aRequest = new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {

                        JSONObject jb = new JSONObject(response);
                        boolean valSuccess = jb.getBoolean("ValidationSuccess");
                        if (valSuccess) {
                            JSONObject jWallet = jb.getJSONObject("ReturnRow");
							rewardsAmount.setText("AED " + jWallet.getString("WALLET_AMOUNT"));
                        }

                    } catch (Exception ee) {
                    }
                }

                @Override
                public void onError(String erMsg) {
                }
            }, getUrl, jObj, HttpRequestTask.defaultRequestType);
            aRequest.execute();
        }catch(Exception ex){
            ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", ex.getMessage());
        }
    }

    /**
     * Requests the customer's referral promotion and opens the referral screen with the first
     * returned row's id, name, description and small image. Busy blocks a second request while one
     * is pending.
     */
    private void requestPromoReferral(){
        try {
            if(!this.busy) {
                busy = true;
                // The timestamp is upper-cased, which turns the month abbreviation in this pattern
                // into capitals.
                String currentDate = AppUtils.getCurrentDate("dd-MMM-yyyy HH:mm:ss").toUpperCase();
                JSONObject aJson = new JSONObject();

                aJson.put("APP_promo", "Y");
                aJson.put("CustomerID", userSession.getServerSysId());
                aJson.put("CustomerMobile", userSession.getPhone());
                aJson.put("ORD_DATE", currentDate);
                aJson.put("SelectedPromo",new JSONArray());
                aJson.put("SelectingPromo","");
                aJson.put("VoucherCode","");
                aJson.put("AreaID", "");

                String putUrl = userSession.getBaseUrl() + userSession.getApiPath() + "TbPromo/TbPromoRefer";
                HttpRequestTask reqInstance = new HttpRequestTask(ActivityAppHome.this, new HttpRequestTask.ResponseListener() {
                    @Override
                    public void onSuccess(String ress) {
                        try {
                            JSONObject jb = new JSONObject(ress);
                            boolean vSuccess = jb.getBoolean("ValidationSuccess");
                            String ErrorString = "";
                            if (!vSuccess) {
                                ErrorString = jb.getString("ErrorString");
								throw new Exception(ErrorString);
                            } else {
                                JSONArray jArray = jb.getJSONArray("ReturnRows");
                                JSONObject currRow = null;
                                Bundle extras = new Bundle();
                                if (jArray.length() > 0) {
                                    currRow = jArray.getJSONObject(0);
                                    extras.putString("PromoId",currRow.getString("PR_ID"));
                                    extras.putString("Message",currRow.getString("PR_NAME"));
                                    extras.putString("Description",currRow.getString("PR_DESCRIPTION"));
                                    extras.putString("HeaderImgUrl",currRow.getString("PR_IMAGE_SMALL"));
                                }
                                // An empty result list launches nothing and shows no message.
                                if(currRow != null) {
									launchActivity(ActivityAppPromoReferral.class, extras, activityRequestCode);
                                }
                            }
                        } catch (Exception e) {
							ActivityDialogs.showErrorDialog(ActivityAppHome.this,"",e.getMessage());
                        }finally{
                            // busy is cleared here even after a launch, so it does not wait for
                            // the referral screen to return.
                            busy = false;
                        }
                    }

                    @Override
                    public void onError(String ress) {
                        busy = false;
                    }
                }, putUrl, aJson, HttpRequestTask.defaultRequestType);
                reqInstance.execute();
            }
        }catch(Exception ee){
            ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash" ,ee.getMessage());
            // Covers failures while building or starting the request, which would otherwise leave
            // busy stuck at true.
            busy = false;
        }
    }

	/**
	 * Starts the given screen for a result with a slide-in animation, adding the extras when they
	 * are given. If the start fails, busy is cleared so guarded entries stay usable, and the error
	 * is shown.
	 */
	private void launchActivity(Class activityClass,Bundle extras,int requestCode) {
		try {
			Intent i = new Intent(this, activityClass);
			if (extras != null) {
				i.putExtras(extras);
			}
			startActivityForResult(i, requestCode, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.no_movement).toBundle());
		} catch (Exception xx) {
			busy = false;
			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", xx.getMessage());
		}
	}


	/**
	 * Writes a one-page PDF of 100 by 100 points with fixed receipt text to sample.pdf in a folder
	 * under external storage, then shows a toast.
	 */
	public void generateSamplePdf() {
		String pdfFilePath = Environment.getExternalStorageDirectory().toString();
		File pdfDir = new File(pdfFilePath,"pdf");
		File file = new File(pdfDir, "pdf");
		if (!file.exists()) {
			file.mkdir();
		}
		File targetFile;
		try {
			targetFile = new File(file, "sample.pdf");
			targetFile.createNewFile();
			FileOutputStream stream = new FileOutputStream(targetFile);
			PdfDocument mPdfDocument = new PdfDocument();
			PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(100,100,1).create();
			PdfDocument.Page page = mPdfDocument.startPage(pageInfo);
			Canvas mPageCanvas = page.getCanvas();
			Paint paint = new Paint();
			// Text size is cut by 5 from Paint's default for the heading and by 3 more for the
			// lines below it.
			paint.setTextSize(paint.getTextSize()-5);
			mPageCanvas.drawText("Thank You!!!", 10, 10,paint);
			paint.setTextSize(paint.getTextSize()-3);
			mPageCanvas.drawText("Your payment request has been successfully processed.", 10, 20, paint);
			mPageCanvas.drawText("Track Id: "+"1234567", 10, 30, paint);
			mPageCanvas.drawText("Name : "+"Alex Sample", 10, 30, paint);
			mPageCanvas.drawText("Payment Method : "+"Card", 10, 40, paint);
			mPageCanvas.drawText("Payment Method : "+"Card", 10, 40, paint);
			mPageCanvas.drawText("Amount["+userSession.getCurrency()+"] : "+"125.60", 10, 50, paint);
			mPdfDocument.finishPage(page);
			// The try-with-resources block closes the stream after writing; the document is closed
			// afterwards to free its pages.
			try (stream) {
				mPdfDocument.writeTo(stream);
			}
			mPdfDocument.close();
			Toast.makeText(getApplicationContext(), "PDF file has been created", Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			// IO failures are logged and shown in a dialog; the toast is skipped.
			Log.i("error", e.getLocalizedMessage());

			ActivityDialogs.showErrorDialog(ActivityAppHome.this, "Bright Wash", e.getMessage());

		}
	}

}
