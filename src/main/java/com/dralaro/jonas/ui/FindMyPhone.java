/*
 * Settings screen with a single checkbox for the find-phone alert, read from and written back to
 * PreferenceManager, plus a back button that closes it.
 */
package com.dralaro.jonas.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.PreferenceManager;

public class FindMyPhone extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_my_phone);

        ImageButton ib_find_phone_back = (ImageButton) findViewById(R.id.ib_find_phone_back);
        CheckBox cb_find = (CheckBox) findViewById(R.id.cb_find_setting);

        // Set default on-off value
        cb_find.setChecked(PreferenceManager.getInstance(this).getFindPhoneAlert());

        TextView tv_edit_location_title = (TextView) findViewById(R.id.tv_edit_location_title);
        StringUtil.setSingleViewFontTypeFace(tv_edit_location_title, JonasApp.getTitleTypeFace());

        ib_find_phone_back.setOnClickListener(this);

        // The listener is attached after the initial setChecked, so loading the saved value does
        // not write it back. Every later toggle is saved at once, with no confirm step.
        cb_find.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getInstance(FindMyPhone.this).setFindPhoneAlert(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.ib_find_phone_back: {
                // No result is returned, because the checkbox listener has already saved the
                // setting.
                finish();
            } break;
            default: break;
        }
    }
}
