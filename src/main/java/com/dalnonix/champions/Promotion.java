/*
 * Shows the name, large image and description of one stored promotion, looked up in
 * CC_AVAILABLE_PROMOS by the PROMO_ID extra. onCreate postpones the enter transition, and every
 * path restarts it: after Picasso loads or fails to load the image, when there is no image or no
 * matching row, and after an exception. The header back icon and the Back key both leave with
 * RESULT_CANCELED.
 */
package com.dalnonix.champions;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.core.ActivityDialogs;
import app.core.AppConfig;

public class Promotion extends AppCompatActivity {
    AppConfig appSession;
    String promoId = "";

    private void setupHeader() {
        try {
            ImageView backButton = findViewById(R.id.imgBack);
            TextView headerTitle = findViewById(R.id.tvTitle);
            headerTitle.setText(getString(R.string.title_activity_promotion));

            //Back button click action
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finishWithResult(RESULT_CANCELED);
                }
            });
        }catch (Exception e) {
            ActivityDialogs.showErrorDialog(this,"Sparkle Laundry",e.getMessage());
        }
    }

    /**
     * resultCode is set as given. The back paths pass RESULT_CANCELED.
     * finishAfterTransition lets a shared-element return play.
     */
    private void finishWithResult(int resultCode) {
        Intent resultIntent = new Intent();
        setResult(resultCode, resultIntent);
        finishAfterTransition();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        appSession = AppConfig.getInstance(this);
        // Delayed so the entry animation waits for the main image; each branch below must restart
        // it, or the enter transition never starts.
        this.supportPostponeEnterTransition();
        Cursor promoRow = null;
        try {

            setupHeader();
            // A missing extra gives an empty ID, which normally matches no row, so only the
            // transition is started.
            promoId= (getIntent().hasExtra("PROMO_ID"))?getIntent().getExtras().getString("PROMO_ID"):"";
            String command = "SELECT AP_PROMO_NAME,AP_IMAGE_BIG,AP_PROMO_DESC FROM CC_AVAILABLE_PROMOS WHERE AP_PROMO_ID = ? ";
            promoRow = appSession.getDatabase().rawQuery(command, new String[]{String.valueOf(promoId)});
            if(promoRow.getCount()>0) {
                promoRow.moveToFirst();
                String imageUrl = promoRow.getString(1) ;
                String promoTitle =  promoRow.getString(0);
                String promoDesc =  promoRow.getString(2);
                if (imageUrl.length()>0) {
                    // Both callbacks resume the transition, so a failed download still lets the
                    // screen appear.
                    Picasso.get().load(imageUrl).into((ImageView) findViewById(R.id.imgViewMain), new Callback() {
                        @Override
                        public void onSuccess() {
                            Promotion.this.supportStartPostponedEnterTransition();
                        }

                        @Override
                        public void onError(Exception e) {
                            Promotion.this.supportStartPostponedEnterTransition();
                        }
                    });
                } else {
                    this.supportStartPostponedEnterTransition();
                }
                ((TextView)findViewById(R.id.tvMsg)).setText(promoTitle);
                ((TextView)findViewById(R.id.tvPromoDesc)).setText(promoDesc);
            } else {
                this.supportStartPostponedEnterTransition();
            }
            promoRow.close();



        } catch (Exception e){
            // The cursor is closed only if the failure came after the query. The transition is
            // resumed so the screen still shows behind the error dialog.
            if (promoRow != null) promoRow.close();
            this.supportStartPostponedEnterTransition();
            ActivityDialogs.showErrorDialog(this,"Sparkle Laundry",e.getMessage());

        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Finishes with RESULT_CANCELED, and the event is then also passed on to the default
        // handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
            finishWithResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

}
