/*
 * Shows a static about screen. The layout is inflated, three text views get the title typeface,
 * and the only interactive element, the ib_about button, closes the screen through onClick.
 */
package com.dralaro.jonas.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.common.StringUtil;

/**
 * Shows the about screen
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        final TextView aboutTitle               = (TextView)findViewById(R.id.tv_about_title);
        final ImageButton ib_about              = (ImageButton)findViewById(R.id.ib_about);

        // This runs after setContentView because BaseActivity's setContentView applies the regular
        // typeface to every view in the layout, and that would overwrite a title face set earlier.
        StringUtil.setSingleViewFontTypeFace(aboutTitle, JonasApp.getTitleTypeFace());

        ib_about.setOnClickListener(this);

        final TextView tv_about_opusone         = (TextView) findViewById(R.id.tv_about_opusone);
        StringUtil.setSingleViewFontTypeFace(tv_about_opusone, JonasApp.getTitleTypeFace());

        final TextView tv_about_tomt            = (TextView) findViewById(R.id.tv_about_tomt);
        StringUtil.setSingleViewFontTypeFace(tv_about_tomt, JonasApp.getTitleTypeFace());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_about:{
                // No result is set and nothing is saved, so closing just returns to the previous
                // screen.
                finish();
            } break;
        }
    }
}
