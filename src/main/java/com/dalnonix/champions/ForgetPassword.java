/*
 * Shows the activity_fgpassword layout as a screen and adds no behavior of its own beyond the base
 * activity.
 */
package com.dalnonix.champions;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ForgetPassword extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fgpassword);
    }
}
