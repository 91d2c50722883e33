/*
 * Feature tour screen shown with a skip button. loadFeatures parses PCODE_SKIP_INFO into header
 * and description pairs, then calls loadBanners. loadBanners builds image URLs from
 * CAT_IMAGE_URL_NEW and PCODE_SKIP_IMG, sets up the pager and its circle indicator, and starts
 * auto-scroll. The header and description texts follow the banner page, which is why features must
 * be filled before the pager listener is attached. Skipping records "app_features_shown" in
 * COMMON_SETUPS and opens the home screen or the intro screen, depending on USER_VALIDATED.
 */
package com.dalnonix.champions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

import app.core.AppConfig;
import app.core.ActivityDialogs;

public class ActivityAppFeature extends AppCompatActivity {

    AppConfig database;
    /**
     * Gates the auto-scroll; it is false while a finger is on the pager.
     */
    Boolean scrollEnabled = false;
    List<BannerItem> banners = new ArrayList<>();
    List<FeatureItem> features = new ArrayList<>();
    Boolean userValidated = false;
    /**
     * Timer whose thread drives auto-scroll; onDestroy cancels it.
     */
    Timer swipeTimer;
    private void setupSkipButton(){

        findViewById(R.id.tvSkip).setOnClickListener(v -> onSkipClick(v));
    }
    /**
     * The CAT_IMAGE_URL_NEW row gives a path appended to database.getBaseUrl(). The other row
     * gives a comma list of image names, plus the scale ratio from its CS_APP_VERSION column.
     * Example: base "B/cat/" and names "a.jpg,b.jpg" give banners 1 and 2 with URLs "B/cat/a.jpg"
     * and "B/cat/b.jpg". If either value is empty, no banners are added.
     */
    private void loadBanners(){
        String category="", catImgBaseUrl="";
        String catImgs="", ratio="";
        try {
            Cursor reader = database.getDatabaseFromContext(this).rawQuery("SELECT CS_CODE,CS_VALUE,CS_APP_VERSION FROM CC_SETUP WHERE CS_CODE IN ('CAT_IMAGE_URL_NEW','PCODE_SKIP_IMG')", null);
            if (reader.getCount() > 0) {
                reader.moveToFirst();
                for( int i =0; i<reader.getCount(); i++) {
                    category = reader.getString(0);
                    if(category.equalsIgnoreCase("CAT_IMAGE_URL_NEW")){
                        catImgBaseUrl = database.getBaseUrl() + reader.getString(1);
                    }else{
                        ratio = reader.getString(2);
                        catImgs = reader.getString(1);
                    }
                    reader.moveToNext();
                }
            }
            reader.close();

            String[] images = null;
            if(catImgBaseUrl.length()>0 && catImgs.length()>0) {
                images = catImgs.split(",");
                for (String imageName : images) {
                    banners.add(new BannerItem(banners.size() + 1, imageName, catImgBaseUrl + imageName,  ""));
                }
            }
            ViewPager pager = (ViewPager) findViewById(R.id.vpBanner);
            if(pager!=null){
                pager.setAdapter(new BannerPagerAdapter(this,ratio));
                CircleIndicator indicator = (CircleIndicator) findViewById(R.id.circle);
                indicator.setViewPager(pager);
            }
            scrollEnabled = true;
            startBannerAutoScroll();
        }
        catch(Exception err){
            ActivityDialogs.showErrorDialog(this,"Fresh Laundry",err.getMessage());
        }
    }
    /**
     * Entries are comma-separated "header@description" pairs; an entry that does not split into
     * exactly two parts (e.g. "A@B@C") is dropped. Positions are 1-based, taken from the list size
     * before adding.
     */
    private void loadFeatures(){
        String headers = "";
        try
        {
            Cursor reader = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ('PCODE_SKIP_INFO')", null);
            if (reader.getCount() > 0) {
                reader.moveToFirst();
                headers = reader.getString(0);
            }
            reader.close();

            if(headers.length()>0){
                for(String hdrItem: headers.split(",")){
                    if(hdrItem.length()>0){
                        String[] headerParts = hdrItem.split("@");
                        if(headerParts.length == 2){
                            features.add(new FeatureItem(features.size()+1, headerParts[0], headerParts[1]));
                        }
                    }
                }
            }
            // Called last so features is populated before loadBanners attaches the page listener
            // that reads it.
            loadBanners();
        }catch(Exception err){
            ActivityDialogs.showErrorDialog(this,"",err.getMessage());
        }
    }
    private boolean onBannerTouch(View view, MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            scrollEnabled = false;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            scrollEnabled = true;
        }
        // Returning false leaves the event to the ViewPager, so manual swiping still works while
        // auto-scroll is paused.
        return false;
    }
    private void startBannerAutoScroll(){

        final ViewPager bannerPager = (ViewPager) findViewById(R.id.vpBanner);
        bannerPager.setOnTouchListener((view, event) -> onBannerTouch(view, event));
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffSet, int positionOff) {
                // Indexes features by banner page; pages past the last valid PCODE_SKIP_INFO entry
                // keep the texts shown.
                if(position<features.size()) {
                    ((TextView) findViewById(R.id.tvHeader)).setText(features.get(position).header);
                    ((TextView) findViewById(R.id.tvDesc)).setText(features.get(position).description);
                }
            }
            @Override
            public void onPageSelected(int position) { }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        // Auto start of viewpager
        final Handler handler = new Handler();
        // Advances one page and wraps from the last page to the first, without animation; with 3
        // banners, page 2 goes to 0.
        final Runnable Update = new Runnable() {
            public void run() {
                if(banners.size()>0 && scrollEnabled) {
                    int lastIndex = banners.size()-1;
                    bannerPager.setCurrentItem( (bannerPager.getCurrentItem() == lastIndex)? 0: bannerPager.getCurrentItem()+1,false);
                }
            }
        };
        // The Timer runs on its own thread, so each tick posts Update to the handler created on
        // the main thread, where ViewPager may be changed. The first tick comes after 5 s, then
        // every 5 s.
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 5000, 5000);
    }

    //Events
    private void onSkipClick(View view)
    {
        try {
            // apply() writes the flag asynchronously.
            SharedPreferences.Editor editor = getSharedPreferences("COMMON_SETUPS", Context.MODE_PRIVATE).edit();
            editor.putString("app_features_shown", "Y");
            editor.apply();
            Intent toPage = userValidated?new Intent(this, ActivityAppHome.class):new Intent(this, ActivityAppIntro.class);
            startActivity(toPage);
            finish();
        }
        catch(Exception err)
        {
            ActivityDialogs.showErrorDialog(this,"",err.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        database = AppConfig.getInstance(this);

        userValidated = (getIntent().hasExtra("USER_VALIDATED")) ? getIntent().getExtras().getBoolean("USER_VALIDATED") : false;

        try {
            loadFeatures();
            setupSkipButton();
        }
        catch (Exception err) {
            ActivityDialogs.showErrorDialog(this,"",err.getMessage());
        }
    }

    /**
     * Cancelling stops further ticks, so no more page changes are posted after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if(swipeTimer!=null) swipeTimer.cancel();
        super.onDestroy();
    }

    // Component Inner class
    public class BannerItem {
        public Integer position;
        public String fileName;
        public String url;
        public String tag;
        public BannerItem(Integer id, String name, String url, String tag){
            this.position = id;
            this.fileName = name;
            this.url = url;
            this.tag = tag;
        }
    }
    public class FeatureItem {
        public Integer position;
        public String header;
        public String description;

        public FeatureItem(Integer id, String header, String description){
            this.position = id;
            this.header = header;
            this.description = description;
        }
    }

    /**
     * The page count is read live from banners. Each page inflates list_back_imgs, loads its URL
     * with Picasso and is returned as its own key, which is what the identity check in
     * isViewFromObject relies on.
     */
    public class BannerPagerAdapter extends PagerAdapter {

        private final Context context;
        String ratio;
        public BannerPagerAdapter(Context context, String ratio)
        {
            this.context = context;
            this.ratio = ratio;
        }
        @Override
        public int getCount() {
            return banners.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BannerItem banner = banners.get(position);
            ViewGroup imageLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_back_imgs, container, false);

            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imgPic);
            Picasso.get().load(banner.url).into(imageView);
            // A ratio of exactly "2.0" (any case) crops to fill; anything else, including an empty
            // ratio, stretches with FIT_XY.
            imageView.setScaleType((ratio.equalsIgnoreCase("2.0")?ImageView.ScaleType.CENTER_CROP:ImageView.ScaleType.FIT_XY));
            imageView.setAdjustViewBounds(false);
            imageView.setTag(position);
            imageView.setOnClickListener(view -> onItemClick(view));

            container.addView(imageLayout);
            return imageLayout;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private static void onItemClick(View view){

        }
    }
}
