package com.lorberex.otokucall;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorberex.otokucall.utility.PreferenceUtil;

/**
 * Shows the agreement. MainActivity opens this on every resume until the agree button is pressed.
 */
public class AgreementActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        findViewById(R.id.agree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        PreferenceUtil.setAgreed(this);
        finish();
    }
}
