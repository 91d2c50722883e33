/*
 * Builds the home screen: onCreateView inflates the layout, fills a four-column menu grid, fills a
 * banner pager whose image URLs come from the local CC_SETUP table, and wires up the pickup card.
 * The gift, promos and referral items and the pickup card open other screens with
 * startActivityForResult under one shared request code. The busy flag guards them so that only one
 * launch or referral request is in progress at a time, and onActivityResult clears the flag when
 * that code comes back. Before its screen opens, the pickup path rewrites the CC_CURRENT_ORDER row
 * from the saved pickup address, while the referral path first posts a JSON request through
 * HttpRequestTask. With two or more banners, a Timer advances the pager every five seconds on the
 * main thread and pauses while a finger is down; the timer is cancelled when the view or fragment
 * is destroyed.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;

public class HomeFragment extends Fragment {
    RecyclerView menuList;
    ViewPager bannerPager;
    CircleIndicator pageIndicator;
    MaterialCardView pickupCard;

    Context context;
    /**
     * Single request code shared by every startScreen call, so whichever screen returns,
     * onActivityResult can match it and release busy.
     */
    final int requestCode = 9999;

    Timer slideTimer;
    /**
     * Backing list read directly by BannerAdapter and advanceBanner; loadBanners clears and
     * refills it before it creates the adapter.
     */
    List<BannerItem> banners = new ArrayList<BannerItem>();
    /**
     * busy is the re-entry lock, set before a launch or network request and cleared on result,
     * response or failure; autoScrollEnabled gates advanceBanner and is switched by touches on the
     * pager.
     */
    Boolean busy = false,  autoScrollEnabled = false;

    /**
     * Used when the system recreates the fragment; context is then filled in by onCreate.
     */
    public HomeFragment(){
    }

    /**
     * Every method in this fragment reads this field rather than the host activity. onCreate sets
     * it to the host again, for a fragment that the system recreates with the no-argument
     * constructor.
     */
    public HomeFragment(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_home_page, container, false);

        menuList = v.findViewById(R.id.rvHorMenu);
        bannerPager = v.findViewById(R.id.vpBanner);
        pageIndicator = v.findViewById(R.id.circle);
        pickupCard = v.findViewById(R.id.cvPickup);

        //menu click listener
        setupMenu();
        // loadBanners uses bannerPager and pageIndicator, so it must run after the findViewById
        // calls above.
        loadBanners();

        pickupCard.setOnClickListener(this::onPickupClicked);
        return v;
    }

    /**
     * Reads the chat number from CC_SETUP and opens the chat app's send URL with a fixed greeting;
     * if the setup row is missing or empty, nothing opens.
     */
    private void openWhatsapp (){
        try{
            String whatsAppNumber = "";
            Cursor cur = AppConfig.getInstance(context).getDatabase().rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ( 'WhatsappCall')", null);
            // Only the first matching row is read; with no row the number stays empty.
            if(cur.getCount() > 0){
                cur.moveToFirst();
                whatsAppNumber = cur.getString(0);
            }
            cur.close();

            if(whatsAppNumber.length() > 0){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + whatsAppNumber + "&text=Hello!"));
                startActivity(intent);
            }
        }catch (ActivityNotFoundException e){
            ActivityDialogs.showErrorDialog(context,
                    "Sparkle Laundry",
                    "Unable to detect whatsapp application on your phone.");
        }catch (Exception e){

        }
    }

    private void setupMenu(){
        // Labels and icons are parallel arrays indexed by position, and MenuAdapter dispatches
        // clicks on the icon resource, so both arrays must stay aligned when items are added or
        // reordered.
        final String[] items = {"Whatsapp", "Gift","Refer","Promos"};
        final Integer[] icons = {R.drawable.png_menu_whatsapp, R.drawable.png_gift, R.drawable.png_menu_refer, R.drawable.png_menu_promotions};

        // Four columns put all four items on a single row.
        menuList.setLayoutManager(new GridLayoutManager(context, 4));
        MenuAdapter adapter = new MenuAdapter(context, items, icons);
        menuList.setAdapter(adapter);
    }

    private void onPickupClicked(View view) {
        openPickupAddress();
    }

    private void openPickupAddress(){
        try{
            // busy stays set after a launch until onActivityResult; a failure here clears it.
            if (!busy) {
                busy = true;

                String pickType = "", pickAddress1 = "", pickAddress2 = "", pickRemark = "", pickAreaId = "", pickLatt = "", pickLng = "";
                Boolean addressValid = false;
                // Only the first saved address for the current user's phone is used; with no row
                // every field stays empty and the address counts as invalid.
                String selectSql = "SELECT * FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
                Cursor curOrder = AppConfig.getInstance(context).getDatabase().rawQuery(selectSql,
                        new String[]{String.valueOf(AppConfig.getInstance(context).getPhone())});
                int ordCount = curOrder.getCount();
                if (ordCount > 0) {
                    curOrder.moveToFirst();
                    pickType = curOrder.getString(curOrder.getColumnIndexOrThrow("PICK_TYPE"));
                    pickAddress1 = curOrder.getString(curOrder.getColumnIndexOrThrow("PICK_ADDRESS1"));
                    pickAddress2 = curOrder.getString(curOrder.getColumnIndexOrThrow("PICK_ADDRESS2"));
                    pickRemark = curOrder.getString(curOrder.getColumnIndexOrThrow("PICK_REMARK"));
                    pickAreaId = curOrder.getString(curOrder.getColumnIndexOrThrow("PICK_AREA_ID"));
                    pickLatt = curOrder.getString(curOrder.getColumnIndexOrThrow("PICK_LATT"));
                    pickLng = curOrder.getString(curOrder.getColumnIndexOrThrow("PICK_LONG"));

                    // A stored text value of "null" is treated as empty for coordinates and area
                    // id.
                    if (pickLatt.equalsIgnoreCase("null")) pickLatt = "";
                    if (pickLng.equalsIgnoreCase("null")) pickLng = "";
                    if (pickAreaId.equalsIgnoreCase("null")) pickAreaId = "";

                    // An address needs a non-blank first line; the check below also requires an
                    // area id.
                    addressValid = pickAddress1.trim().length() > 0 ? true : false;
                }
                curOrder.close();

                if (pickAreaId.length() == 0) addressValid = false;


                String orderNo = "0";
                // CC_CURRENT_ORDER holds one draft order, so it is emptied and then given a fresh
                // row numbered "0" that carries the pickup address, with pickup date and time left
                // blank.
                AppConfig.getInstance(context).getDatabase().execSQL("DELETE FROM CC_CURRENT_ORDER");
                //Inser current order
                ContentValues orderValues = new ContentValues();
                orderValues.put("CO_NO", orderNo);
                orderValues.put("CO_LATT", pickLatt);
                orderValues.put("CO_LONG", pickLng);
                orderValues.put("CO_ADD1", pickAddress1);
                orderValues.put("CO_ADD2", pickAddress2);
                orderValues.put("CO_ADD_TYPE", pickType);
                orderValues.put("CO_REMARKS", pickRemark);
                orderValues.put("CO_AREA_ID", pickAreaId);
                orderValues.put("CO_PICK_DATE", "");
                orderValues.put("CO_PICK_TIME_ID", "");
                AppConfig.getInstance(context).getDatabase().insert("CC_CURRENT_ORDER", null, orderValues);

                // Without a usable address the map screen opens with NEW set; otherwise the order
                // screen opens directly. Both launches use requestCode, so busy is released on
                // return.
                if (addressValid == false){
                    Bundle b = new Bundle();
                    b.putBoolean("NEW", true);
                    startScreen(ActivityPickAddressMap.class, b, requestCode);
                }else{
                    startScreen(ActivityAppPlaceOrder.class, null, requestCode);
                }
            }
        }catch (Exception ex){
            // Any failure before the launch releases busy so the user can tap again.
            busy = false;
            ActivityDialogs.showErrorDialog(context, "Sparkle Laundry", ex.getMessage());
        }
    }

    /**
     * Posts a referral promo lookup for the current customer and, when the server returns rows,
     * opens the referral screen with the first row's id, name, description and small image URL.
     */
    private void requestPromoRefer(){
        try{
            if (!busy) {
                busy = true;

                // Upper-casing turns the month abbreviation from the MMM pattern into capitals.
                String dtTime = AppUtils.getCurrentDate("dd-MMM-yyyy HH:mm:ss").toUpperCase();

                JSONObject objRequest = new JSONObject();
                objRequest.put("APP_promo", "Y");
                objRequest.put("CustomerID", AppConfig.getInstance(context).getServerSysId());
                objRequest.put("CustomerMobile", AppConfig.getInstance(context).getPhone());
                objRequest.put("ORD_DATE", dtTime);
                objRequest.put("SelectedPromo", new JSONArray());
                objRequest.put("SelectingPromo", "");
                objRequest.put("VoucherCode", "");
                objRequest.put("AreaID", "");

                // Endpoint is the configured base URL, then the API path, then the referral route.
                String apiUrl = AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).getApiPath() + "TbPromo/TbPromoRefer";
                HttpRequestTask task = new HttpRequestTask(context, new HttpRequestTask.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean validationSuccess = jsonObject.getBoolean("ValidationSuccess");

                            // A server rejection, or the failure JSON that HttpRequestTask builds
                            // for network errors, becomes an exception so the catch below shows
                            // its ErrorString.
                            if (validationSuccess == false) {
                                throw new Exception(jsonObject.getString("ErrorString"));
                            } else {
                                JSONArray jsonArray = jsonObject.getJSONArray("ReturnRows");
                                JSONObject promoObject = null;
                                Bundle b = new Bundle();
                                if (jsonArray.length() > 0) {
                                    promoObject = jsonArray.getJSONObject(0);

                                    b.putString("PromoId", promoObject.getString("PR_ID"));
                                    b.putString("Message", promoObject.getString("PR_NAME"));
                                    b.putString("Description", promoObject.getString("PR_DESCRIPTION"));
                                    b.putString("HeaderImgUrl", promoObject.getString("PR_IMAGE_SMALL"));
                                }

                                // An empty ReturnRows leaves promoObject null, so nothing opens.
                                if (promoObject != null) {
                                    startScreen(ActivityAppPromoReferral.class, b, requestCode);

                                }
                            }
                        } catch (Exception e) {
                            ActivityDialogs.showErrorDialog(context, "Sparkle Laundry", e.getMessage());
                        }finally {
                            // busy is cleared here on every outcome, including after the referral
                            // screen launches, so this path does not wait for onActivityResult.
                            busy = false;
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Clears the lock before the error dialog so the item can be tapped again.
                        busy = false;
                        ActivityDialogs.showErrorDialog(context, "Sparkle Laundry", error);
                    }
                }, apiUrl, objRequest, HttpRequestTask.defaultRequestType);
                task.execute();
            }
        }catch (Exception ex){
            // A failure while building the request, before any network call, also releases the
            // lock.
            ActivityDialogs.showErrorDialog(context, "Sparkle Laundry", ex.getMessage());
            busy = false;
        }
    }

    /**
     * Reads two CC_SETUP rows: the image folder path, which gets the base URL in front of it, and
     * a comma-separated list of image file names.
     */
    private void loadBanners(){
        try {
            String baseUrl = "", codeList = "";
            Cursor cur = AppConfig.getInstance(context).getDatabase().rawQuery("SELECT CS_CODE,CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ('CAT_IMAGE_URL_NEW','PCODE_SLIDE_IMG')", null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                // The loop walks every returned row; a code other than the image folder path is
                // taken as the file-name list.
                for(int i = 0; i < cur.getCount(); i++){
                    if (cur.getString(0).equalsIgnoreCase("CAT_IMAGE_URL_NEW"))
                        baseUrl = AppConfig.getInstance(context).getBaseUrl() + cur.getString(1);
                    else
                        codeList = cur.getString(1);
                    cur.moveToNext();
                }
            }
            cur.close();

            // Both values are required; if either is missing, banners keeps whatever it already
            // held.
            if (baseUrl.length() > 0 && codeList.length() > 0){
                String[] codes = codeList.split(",");
                banners.clear();
                for(String code :codes){
                    // Ids are 1-based positions: the list "a.jpg,b.jpg" gives ids 1 and 2 with
                    // URLs baseUrl+"a.jpg" and baseUrl+"b.jpg". Names are not trimmed, so a space
                    // after a comma stays in the URL.
                    banners.add(new BannerItem(banners.size() + 1, "test", baseUrl + code, ""));
                }
            }

            if (bannerPager != null) {
                bannerPager.setAdapter(new BannerAdapter(context));
                pageIndicator.setViewPager(bannerPager);
            }

            autoScrollEnabled = true;

            // A single banner never needs to scroll, so the timer starts only with two or more.
            if (autoScrollEnabled && banners.size() > 1){
                startBannerAutoScroll();
            }
        }catch (Exception e){
            ActivityDialogs.showErrorDialog(context, "Sparkle Laundry", e.getMessage());
        }
    }

    private void startBannerAutoScroll(){
        // Touches pause and resume scrolling through onBannerTouch.
        bannerPager.setOnTouchListener((v,e) -> onBannerTouch(v,e));
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The Handler is created on the main thread, so the Timer's background thread posts
        // advanceBanner back there, where the ViewPager may be touched.
        final Handler handler = new Handler();
        final Runnable runner = () ->  advanceBanner();
        slideTimer = new Timer();
        slideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(runner);
            }
        }, 5000, 5000);
    }

    /**
     * Starts the screen with a slide-in-from-right animation, adding extras only when a bundle is
     * given. Callers set busy beforehand, so a failed launch releases it here.
     */
    private void startScreen(Class screen, Bundle b, int request){
        try{
            Intent i = new Intent(context, screen);

            if (b != null) i.putExtras(b);

            startActivityForResult(i, request, ActivityOptions.makeCustomAnimation(context, R.anim.slide_from_right, R.anim.no_movement).toBundle());
        }catch (Exception ex){
            busy = false;
            ActivityDialogs.showErrorDialog(context, "Sparkle Laundry", ex.getMessage());
        }
    }

    /**
     * Every event first pauses scrolling, and only ACTION_UP resumes it, so a cancelled gesture
     * leaves scrolling paused until the next up. Returning false lets the pager still handle the
     * swipe.
     */
    private boolean onBannerTouch(View v, MotionEvent event) {
        autoScrollEnabled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                {
                    autoScrollEnabled = false;
                    break;
                }
            case MotionEvent.ACTION_UP:
                {
                   autoScrollEnabled = true;
                   break;
                }
        }

        return false;
    }

    /**
     * Wraps from the last page to the first without animation: with three banners the positions go
     * 0, 1, 2, 0.
     */
    private void advanceBanner() {
        if (banners.size() > 0 && autoScrollEnabled){
            int curPos = bannerPager.getCurrentItem();
            bannerPager.setCurrentItem(curPos == banners.size() - 1 ? 0 : curPos + 1, false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return under the shared code releases the lock, whatever the result code.
        if (requestCode == this.requestCode) {
            busy = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled in both destroy callbacks; calling Timer.cancel a second time has no effect.
        if (slideTimer != null)
            slideTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (slideTimer != null)
            slideTimer.cancel();
    }

    /**
     * loadBanners always sets title to "test" and description to empty; BannerAdapter reads only
     * imageUrl.
     */
    public class BannerItem {
        public Integer id;
        public String title;
        public String imageUrl;
        public String description;

        public BannerItem(Integer id, String title, String imageUrl, String description) {
            this.id = id;
            this.title = title;
            this.imageUrl = imageUrl;
            this.description = description;
        }
    }

    /**
     * Page count and items come straight from the enclosing fragment's banners list.
     */
    public class BannerAdapter extends PagerAdapter {
        private final Context context;

        public BannerAdapter(Context context) {
            this.context = context;
        }

        private static void onImageClick(View view) {

        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each key object returned by instantiateItem is the page view itself, so identity
            // comparison is enough.
            return view == object; // For ViewPager
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BannerItem item = banners.get(position);
            // Inflated without attaching, then added by hand, because PagerAdapter expects
            // instantiateItem to add the page to the container.
            ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_back_imgs, container, false);

            ImageView itemImage = view.findViewById(R.id.imgPic);
            // Picasso loads the image asynchronously into the view; the tag records the page
            // position.
            Picasso.get().load(item.imageUrl).into(itemImage);
            itemImage.setScaleType(ImageView.ScaleType.FIT_XY);
            itemImage.setAdjustViewBounds(false);
            itemImage.setTag(position);
            itemImage.setOnClickListener(v -> onImageClick(v));

            container.addView(view);

            return view;
        }
    }

    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        private final String[] labels;
        private final Integer[] icons;
        private final LayoutInflater inflater;

        MenuAdapter(Context context, String[] labels, Integer[] icons) {
            this.inflater = LayoutInflater.from(context);
            this.labels = labels;
            this.icons = icons;
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_menu_horizontal, parent, false);
            return new MenuViewHolder(view);
        }

        private void onItemClick(View view){
            // The position comes from the tag set in onBindViewHolder, and the icon at that
            // position picks the action, so two items sharing an icon would act the same.
            int itemPos = Integer.parseInt(view.getTag().toString());
            switch (icons[itemPos]){
                case R.drawable.png_menu_whatsapp:
                    openWhatsapp();
                    break;
                case R.drawable.png_menu_promotions:
                    // Gift and promos take the lock here; referral takes it inside
                    // requestPromoRefer, and the chat item does not use it.
                    if (!busy) {
                        busy = true;
                        startScreen(ActivityAppPromoGrid.class, null, requestCode);
                    }
                    break;
                case R.drawable.png_gift:
                    if (!busy) {
                        busy = true;
                        startScreen(ActivityAppPromoGift.class, null, requestCode);
                    }
                    break;
                case R.drawable.png_menu_refer:
                    requestPromoRefer();
                    break;
            }
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, final int position) {
            // The tag carries the position to onItemClick.
            holder.itemView.setTag(position);
            holder.title.setText(labels[position]);
            holder.icon.setImageResource(icons[position]);
            holder.icon.bringToFront();

            // Only the promotions icon gets the red rounded background.
            if (icons[position] == R.drawable.png_menu_promotions){
                holder.icon.setBackgroundResource(R.drawable.shape_corner_full_curved_bg_red);
            }

            holder.itemView.setOnClickListener(v -> onItemClick(v));
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }

        public class MenuViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView icon;

            MenuViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.tvItem);
                icon = itemView.findViewById(R.id.imgIcon);
            }
        }
    }
}
