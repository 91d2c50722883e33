/*
 * Shows a message passed in the "msg" extra and offers three ways out: Home finishes with
 * RESULT_OK, while the toolbar arrow and hardware back finish with RESULT_CANCELED. Feedback
 * instead opens ActivityAppFeedback on top, with a "call_status" extra of "G", and leaves this
 * screen open. Every finishing path goes through finishWithResult, which sets the result intent,
 * finishes and then plays the slide-out animation.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ActivityDialogs;

public class ActivityAppPaymentCompleted extends AppCompatActivity {
    /**
     * Defaults to empty, so the message view shows nothing when the launching intent has no "msg"
     * extra.
     */
    String message = "";

    private void bindFeedbackButton() {
        ((TextView) findViewById(R.id.tvFeedback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityAppPaymentCompleted.this, ActivityAppFeedback.class);
                Bundle bundle = new Bundle();
                bundle.putString("call_status", "G");
                intent.putExtras(bundle);
                // This screen is not finished, so leaving feedback returns here. The new screen
                // slides in from the right while this one stays still.
                ActivityAppPaymentCompleted.this.startActivity(intent, ActivityOptions.makeCustomAnimation(ActivityAppPaymentCompleted.this.getApplicationContext(), R.anim.slide_from_right, R.anim.no_movement).toBundle());
            }
        });
    }

    private void bindHomeButton() {
        ((TextView) findViewById(R.id.tvHome)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityAppPaymentCompleted.this.finishWithResult(RESULT_OK, "");
            }
        });
    }

    private void bindBackButton() {
        try {
            // A failed lookup or cast shows an error dialog instead of crashing, but the back
            // arrow then stays without a listener.
            ImageView imageView = (ImageView) findViewById(R.id.imgBack);
            ((TextView) findViewById(R.id.tvTitle)).setText("Payment Completed");
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityAppPaymentCompleted.this.finishWithResult(RESULT_CANCELED, "");
                }
            });
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Demo Laundry", e.getMessage());
        }
    }

    /**
     * Only the Home button reports RESULT_OK. The "result" extra is always set, and here it is
     * always empty.
     */
    public void finishWithResult(int resultCode, String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(resultCode, intent);
        finish();
        // Called after finish() so the slide-to-right animation replaces the default exit
        // transition.
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_payment_completed);
        // The hasExtra check keeps the empty default when no message was sent.
        if (getIntent().hasExtra("msg")) {
            this.message = getIntent().getExtras().getString("msg");
        }
        ((TextView) findViewById(R.id.tvMessage)).setText(this.message);
        bindBackButton();
        bindHomeButton();
        bindFeedbackButton();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Returning true consumes KEYCODE_BACK so the hardware back key cancels exactly like the
        // toolbar arrow.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        finishWithResult(RESULT_CANCELED, "");
        return true;
    }
}
