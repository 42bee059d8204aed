/*
 * Edits up to three server addresses that are kept as a JSON array string under "urlJson" in the
 * private "userInfo" preferences. initData reads the array and fills the three fields by position.
 * saveSettings writes back only the non-empty fields. initData must run before any save, because
 * it is what assigns the preferences field that saveSettings writes through. Empty fields are
 * skipped when saving, so entries move up: if only the second and third fields are filled, they
 * reload into the first and second.
 */
package cn.lorsatix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.lorsatix.app.R;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.widget.LoadMask;
import cn.lorsatix.widget.NavBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 设置-服务地址
 * 
 */
public class SettingsNetwork extends BaseActivity {
    private EditText edNetworkOne;
    private EditText edNetworkTwo;
    private EditText edNetworkThree;

    private LoadMask mLoadMask;
    /**
     * Assigned in initData and used again by saveSettings.
     */
    private SharedPreferences mSharePrefereendes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_network);

        initView();
        initData();
    }

    private void initView() {
        NavBar tbar = new NavBar(this);
        tbar.setTitle(getResources().getString(R.string.title_netword));

        tbar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back opens Settings instead of calling finish().
                UIHelper.gotoActivity(SettingsNetwork.this, Settings.class);
            }
        });

        tbar.addBtn(NavBar.BTN_WRITE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        edNetworkOne = (EditText) this.findViewById(R.id.network_one);
        edNetworkTwo = (EditText) this.findViewById(R.id.network_two);
        edNetworkThree = (EditText) this.findViewById(R.id.network_three);
    }

    private void initData() {
        mSharePrefereendes = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        try {
            // When nothing has been saved, the default "" makes JSONArray throw JSONException.
            // That is only logged, and all three fields stay empty.
            JSONArray urlJson = new JSONArray(mSharePrefereendes.getString("urlJson", ""));

            for (int i = 0; i < urlJson.length(); i++) {
                // optString gives "" for a null entry, which the check below skips. Entries past
                // the third fall into the default branch and are ignored.
                String url = urlJson.optString(i);
                if (!url.isEmpty()) {
                    switch (i) {
                    case 0:
                        edNetworkOne.setText(url);
                        break;
                    case 1:
                        edNetworkTwo.setText(url);
                        break;
                    case 2:
                        edNetworkThree.setText(url);
                        break;
                    default:
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveSettings() {
        // A new mask is made on each save and is shown only for the duration of this synchronous
        // method.
        mLoadMask = new LoadMask(this);
        mLoadMask.show();
        String urlOne = edNetworkOne.getText().toString();
        String urlTwo = edNetworkTwo.getText().toString();
        String urlThree = edNetworkThree.getText().toString();

        JSONStringer urlJson = new JSONStringer();
        try {
            urlJson.array();
            // Only non-empty fields are written, so the saved array holds between 0 and 3 entries.
            if (!urlOne.isEmpty()) {
                urlJson.value(urlOne);
            }
            if (!urlTwo.isEmpty()) {
                urlJson.value(urlTwo);
            }
            if (!urlThree.isEmpty()) {
                urlJson.value(urlThree);
            }
            urlJson.endArray();

            // commit() writes synchronously before the mask is dismissed. A JSON error skips the
            // write, leaving the old value in place.
            mSharePrefereendes.edit().putString("urlJson", urlJson.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLoadMask.dismiss();
    }

}
