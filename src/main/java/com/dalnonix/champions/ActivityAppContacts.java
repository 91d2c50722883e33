/*
 * Shows the contact screen from the ChampionContact setting. The value is split on "@ " into
 * address, telephone, fax, email and WhatsApp. The phone, fax and email labels, up to their colon,
 * are drawn bold and 1.2 times larger. The back arrow and the back key both close the screen with
 * a slide-out animation.
 */
package com.dalnonix.champions;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.core.ActivityDialogs;

public class ActivityAppContacts extends AppCompatActivity {

    AppConfig database;
    private void showContactInfo() {
        try {
            // Without the setting row every part is empty.
            String details = "@ @ @ @ ";
            Cursor reader = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ( 'ChampionContact')", null);
            if (reader.getCount() > 0) {
                reader.moveToFirst();
                details = reader.getString(0);
            }
            reader.close();

            // A limit of -1 keeps trailing empty parts, such as an empty WhatsApp number.
            String[] info = details.split("@ ", -1);
            TextView addr = (TextView) findViewById(R.id.tvAddr);
            addr.setText(info[0]);
            addr = (TextView) findViewById(R.id.tvTelephone);
            addr.setText((info[1].length()>0)? highlightLabel(info[1]):"");
            addr = (TextView) findViewById(R.id.tvFax);
            addr.setText((info[2].length()>0)? highlightLabel(info[2]):"");
            addr = (TextView) findViewById(R.id.tvEmail);
            addr.setText((info[3].length()>0)? highlightLabel(info[3]):"");
            addr = (TextView) findViewById(R.id.tvWhatsapp);
            // The WhatsApp line has its "WhatsApp : " prefix removed instead of being highlighted.
            addr.setText((info[4].length()>0)? info[4].replace("WhatsApp : ",""):"");
        }
        catch(Exception err){
            ActivityDialogs.showErrorDialog(this,"Fresh Laundry",err.getMessage());
        }
    }
    private void setupHeader() {
        try {
            ImageView back = (ImageView)findViewById(R.id.imgBack);
            TextView title = (TextView)findViewById(R.id.tvTitle);
            title.setText(getText(R.string.contact));
            back.setOnClickListener(view -> onBackClick(view));
        }
        catch(Exception err)
        {
            ActivityDialogs.showErrorDialog(this,"Fresh Laundry",err.getMessage());
        }
    }
    private void closeScreen() {
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    /**
     * Styles text from the start through the first colon; "Tel : 123" has its colon at index 4, so
     * "Tel :" (0..5) is styled. With no colon, indexOf gives -1 and the span covers zero
     * characters. It returns null if styling throws.
     */
    private Spannable highlightLabel(String text){
        Spannable info = null;
        try {
            info = new SpannableString(text);
            info.setSpan(new RelativeSizeSpan(1.2f), 0, text.indexOf(":") + 1, 0);
            info.setSpan(new StyleSpan(Typeface.BOLD), 0, text.indexOf(":") + 1, 0);
        }
        catch (Exception err)
        {
            ActivityDialogs.showErrorDialog(this,"Fresh Laundry",err.getMessage());
        }
        return  info;
    }
    // Events
    private void onBackClick(View view){
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        database = AppConfig.getInstance(this);

        showContactInfo();

        setupHeader();
    }
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the custom slide-out in closeScreen
            // replaces the default back behaviour.
            closeScreen();
            return true;
        }
        return super.onKeyDown(KeyCode, event);
    }
 }
