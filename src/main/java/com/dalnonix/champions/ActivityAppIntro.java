/*
 * Entry screen offering sign-in and sign-up. onCreate builds a sign-up prompt whose link part is
 * bold and coloured, and wires the login button. Each choice opens its screen and finishes this
 * one, so going back from either does not return here.
 */
package com.dalnonix.champions;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ActivityDialogs;

public class ActivityAppIntro extends AppCompatActivity {

    private void setupLoginButton() {
        Button loginButton = findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(ActivityAppIntro.this::openSignIn);
    }

    private void setupSignUpText() {

        String section = " SignUp";

        String login = "Need an account?";
        // The styled range covers exactly the appended section, leading space included. "Need an
        // account?" has 16 characters and " SignUp" has 7, so the span runs from 16 to 23.
        int startIndex = login.length();
        int endIndex = login.length() + section.length();

        Spannable spannable = new SpannableString(login + section);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.btngreen)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = findViewById(R.id.tvSignUp);
        textView.setText(spannable);
        // The whole text view is the tap target, not only the styled part.
        textView.setOnClickListener(ActivityAppIntro.this::openSignUp);

    }

    private void openSignIn(View view) {
        try {
            Intent intent = new Intent(ActivityAppIntro.this, ActivityAppSignIn.class);
            startActivity(intent);
            // Finishing after startActivity takes this screen off the back stack. An error from
            // either call is shown in a dialog.
            finish();
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppIntro.this, "", ex.getMessage());
        }
    }

    private void openSignUp(View view) {
        try {
            Intent intent = new Intent(ActivityAppIntro.this, ActivityAppSignUp.class);
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppIntro.this, "", ex.getMessage());
        }
    }

    //region App Initialization

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);

        setupSignUpText();
        setupLoginButton();

    }

    //endregion
}
