/*
 * Screen for renaming the connected umbrella device. The current nickname from PreferenceManager,
 * or "Jonas" when none is stored, is shown as the hint. Pressing Done on the keyboard checks the
 * typed text. A blank entry, or one equal to the hint, shows a dialog that clears the field. Any
 * other entry replaces that nickname in the device nickname map and finishes the screen.
 */
package com.dralaro.jonas.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralaro.jonas.JonasApp;
import com.dralaro.jonas.R;
import com.dralaro.jonas.common.StringUtil;
import com.dralaro.jonas.manager.PreferenceManager;

import java.util.HashMap;
import java.util.Set;

public class RenameUmbrella extends BaseActivity implements View.OnClickListener {
    private EditText et_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_umbrella);
        StringUtil.setSingleViewFontTypeFace((TextView) findViewById(R.id.tv_edit_name_title), JonasApp.getTitleTypeFace());

        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);

        et_name = (EditText) findViewById(R.id.et_name);
        // The hint also serves as the old name: the Done handler compares the typed text with it
        // and looks it up in the nickname map, so it must hold the name being replaced.
        String name = PreferenceManager.getInstance(this).getBluetoothNickname();
        if(name == null || name.length() == 0){
            name = "Jonas";
        }
        et_name.setHint(name);

        et_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action is handled, and false is always returned, so the action is
                // never reported as consumed.
                if (i == EditorInfo.IME_ACTION_DONE) {

                    // Trimming means an entry made only of spaces counts as empty.
                    if (et_name.getText().toString().trim().length() == 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(RenameUmbrella.this);
                        builder.setTitle(getString(R.string.alert_title))
                                .setMessage(getString(R.string.whitespace_not_allow))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        et_name.setText("");
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (!et_name.getHint().toString().equals(et_name.getText().toString())) {
                        HashMap<String, String> names = PreferenceManager.getInstance(RenameUmbrella.this).getDeviceNickNames();

                        String oldName = et_name.getHint().toString();
                        Set<String> keys = names.keySet();
                        // Only the first device whose nickname equals the old name is renamed, and
                        // the single Bluetooth nickname is updated along with it. If no entry
                        // matches, the map is saved unchanged and the screen still closes.
                        for (String key : keys) {
                            String value = names.get(key);
                            if (oldName.equals(value)) {
                                names.put(key, et_name.getText().toString());
                                PreferenceManager.getInstance(RenameUmbrella.this).setBluetoothNickname(et_name.getText().toString());
                                break;
                            }
                        }
                        // The map is written back after the loop whether or not an entry changed.
                        PreferenceManager.getInstance(RenameUmbrella.this).setDeviceNickNames(names);
                        RenameUmbrella.this.finish();
                    } else {
                        // Reached when the typed text equals the current name; the dialog reports
                        // it as already in use and clears the field.
                        AlertDialog.Builder builder = new AlertDialog.Builder(RenameUmbrella.this);
                        builder.setTitle(getString(R.string.alert_title))
                                .setMessage(getString(R.string.already_use_name))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        et_name.setText("");
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                return false;
            }
        });

        ib_back.setOnClickListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.ib_back: {
                finish();
            }
        }
    }
}
