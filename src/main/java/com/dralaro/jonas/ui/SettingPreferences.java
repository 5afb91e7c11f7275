/*
 * Screen for choosing Celsius or Fahrenheit display. Each button press writes "C" or "F" to
 * PreferenceManager at once and marks the choice in the UI. The back button finishes the screen,
 * first asking MainActivity to update the weather if a choice was written.
 */
package com.dralaro.jonas.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.PreferenceManager;

public class SettingPreferences extends BaseActivity implements View.OnClickListener {
    private Button btn_f, btn_c;
    private Boolean isChangeTemp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_temp);
        StringUtil.setSingleViewFontTypeFace((TextView) findViewById(R.id.tv_preferences_title), JonasApp.getTitleTypeFace());
        String tempType = PreferenceManager.getInstance(this).getTempDisplayType();

        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_setting_temp_back);

        btn_f = (Button) findViewById(R.id.btn_f);
        btn_c = (Button) findViewById(R.id.btn_c);

        StringUtil.setSingleViewFontTypeFace(btn_f, Typeface.DEFAULT);
        StringUtil.setSingleViewFontTypeFace(btn_c, Typeface.DEFAULT);

        // A missing setting defaults to "C" and is written as such. Calling saveTempSetting here
        // also sets isChangeTemp, so for a stored "C", "F" or no value, back triggers the weather
        // update even without a tap. Any other stored value leaves both buttons unselected and the
        // flag false.
        if(tempType == null || tempType.equals("C")){
            saveTempSetting(btn_c);
        }else if(tempType.equals("F")){
            saveTempSetting(btn_f);
        }

        ib_back.setOnClickListener(this);
        btn_f.setOnClickListener(this);
        btn_c.setOnClickListener(this);
    }

    /**
     * Keeps the two buttons mutually exclusive in their selected state; the flag only ever moves
     * from false to true.
     */
    private void saveTempSetting(View view){
        switch (view.getId()) {
            case R.id.btn_c:
                btn_c.setSelected(true);
                btn_f.setSelected(false);
                PreferenceManager.getInstance(this).setTempDisplayType("C");
                isChangeTemp = true;
                break;
            case R.id.btn_f:
                btn_c.setSelected(false);
                btn_f.setSelected(true);
                PreferenceManager.getInstance(this).setTempDisplayType("F");
                isChangeTemp = true;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.btn_c:
            case R.id.btn_f:
                saveTempSetting(view);
                break;
            case R.id.ib_setting_temp_back:
                if (isChangeTemp)
                    MainActivity.sendUpdateWeatherAction(this);
                finish();
                break;
        }
    }
}
