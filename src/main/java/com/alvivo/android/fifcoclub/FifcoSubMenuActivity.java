/*
 * Shows a list of contest entries taken from the JSON "data" extra, in one of two modes. When the
 * "SUBMENU" extra is "NO", the banner and tab buttons are hidden and every "SECUNDARIO" entry
 * becomes a list row. Otherwise "SECUNDARIO" is treated as up to four tabs and the first is
 * selected at start. Selecting a tab goes through clickMenu, which calls setSubMenu to redraw
 * every tab in its off state, lights the chosen one and rebuilds the adapter from that tab's
 * "ELEMENTOS". The menuSet flag makes sure the click listeners are attached only on the first
 * pass.
 */
package com.alvivo.android.fifcoclub;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.ui.FifcoContestAdapter;
import com.alvivo.android.fifcoclub.ui.UrlImageButton;
import com.alvivo.android.fifcoclub.ui.UrlImageView;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UiUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FifcoSubMenuActivity extends AppCompatActivity {

    /**
     * False until the first setSubMenu call ends, then true even if that call failed partway, so
     * listeners are never attached a second time.
     */
    private boolean menuSet = false;
    private Context context;
    private ListView list;
    private JSONObject data;
    private JSONArray subMenu;
    /**
     * Fixed to submenu indices 0 to 3; any entries past the fourth get no button.
     */
    private UrlImageButton button1, button2, button3, button4;

    private JSONArray contests;
    private ImageCache imageCache;
    private FifcoContestAdapter adapter;
    private LinearLayout line2;
    /**
     * ID of the selected tab, set in clickMenu before the adapter is built; it stays null in the
     * "NO" mode because clickMenu never runs there.
     */
    private String submenuId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fifco_sub_menu);
        getSupportActionBar().show();
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);

        context = this;
        list = (ListView) findViewById(R.id.contestList);
        imageCache = new ImageCache(this);

        UrlImageView bannerImage = findViewById(R.id.bannerImage);
        button1 = findViewById(R.id.subMenu1);
        button2 = findViewById(R.id.subMenu2);
        button3 = findViewById(R.id.subMenu3);
        button4 = findViewById(R.id.subMenu4);
        line2 = findViewById(R.id.fila2);

        String dataJsonStr = getIntent().getStringExtra("data");
        String hideBanner = getIntent().getStringExtra("SUBMENU");
        // An absent "SUBMENU" extra, or any value other than "NO", leads to the tabbed mode.
        if (hideBanner != null && hideBanner.equals("NO")) {
            try {
                Log.e("DEBUG - DATA", dataJsonStr);
                data = new JSONObject(dataJsonStr);
                bannerImage.setVisibility(View.GONE);
                button1.setVisibility(View.GONE);
                button2.setVisibility(View.GONE);
                button3.setVisibility(View.GONE);
                button4.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
                // Needs data parsed first; it lists "SECUNDARIO" directly, without tabs.
                setContent();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                data = new JSONObject(dataJsonStr);

                // Shares one try block with the tab setup, so a missing "BANNER" key throws before
                // any tab is built and leaves the list empty.
                bannerImage.url = data.getString("BANNER");
                UiUtils.loadImageUrl(imageCache, bannerImage, bannerImage.url);

                subMenu = data.getJSONArray("SECUNDARIO");
                // Fails early when the submenu is empty
                subMenu.getJSONObject(0);

                // No separate setup call is needed, since clickMenu runs setSubMenu itself before
                // lighting tab 0.
                clickMenu(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets each present button to its "ICON_OFF" image and loads its "ICON_ON" image into the
     * cache for the later switch in clickMenu. With 1 entry button2 is made invisible and line2
     * removed; with 3 entries button4 is made invisible.
     */
    private void setSubMenu() {
        JSONObject subMenuItem;

        try {
            subMenuItem = subMenu.getJSONObject(0);
            button1.url = subMenuItem.getString("ICON_OFF");
            UiUtils.loadImageUrl(imageCache, button1, button1.url);
            UiUtils.loadImageUrlToCache(imageCache, subMenuItem.getString("ICON_ON"));
            if (!menuSet) {
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickMenu(0);
                    }
                });
            }

            if (subMenu.length() > 1) {
                subMenuItem = subMenu.getJSONObject(1);
                button2.url = subMenuItem.getString("ICON_OFF");
                UiUtils.loadImageUrl(imageCache, button2, button2.url);
                UiUtils.loadImageUrlToCache(imageCache, subMenuItem.getString("ICON_ON"));
                if (!menuSet) {
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickMenu(1);
                        }
                    });
                }
            } else {
                // INVISIBLE rather than GONE, so the button still takes up its space in the
                // layout.
                button2.setVisibility(View.INVISIBLE);
            }

            if (subMenu.length() > 2) {
                subMenuItem = subMenu.getJSONObject(2);
                button3.url = subMenuItem.getString("ICON_OFF");
                UiUtils.loadImageUrl(imageCache, button3, button3.url);
                UiUtils.loadImageUrlToCache(imageCache, subMenuItem.getString("ICON_ON"));
                if (!menuSet) {
                    button3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickMenu(2);
                        }
                    });
                }

                if (subMenu.length() > 3) {
                    subMenuItem = subMenu.getJSONObject(3);
                    button4.url = subMenuItem.getString("ICON_OFF");
                    UiUtils.loadImageUrl(imageCache, button4, button4.url);
                    UiUtils.loadImageUrlToCache(imageCache, subMenuItem.getString("ICON_ON"));
                    if (!menuSet) {
                        button4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickMenu(3);
                            }
                        });
                    }
                } else {
                    button4.setVisibility(View.INVISIBLE);
                }
            } else {

                // With two or fewer entries, buttons 3 and 4 get no icon or listener, and only
                // line2 is hidden.
                line2.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        menuSet = true;
    }

    /**
     * Used only in the "NO" mode; the adapter receives a null submenuId there.
     */
    private void setContent() {
        try {
            contests = data.getJSONArray("SECUNDARIO");
            JSONObject dataArray[] = new JSONObject[contests.length()];
            for (int i = 0; i < contests.length(); i++) {
                dataArray[i] = contests.getJSONObject(i);
            }
            Log.e(" - DEBUG -", Arrays.toString(dataArray));
            adapter = new FifcoContestAdapter(this, dataArray, imageCache, submenuId);
            list.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * type is the tab index. Calling setSubMenu first turns every tab back to off, so only the new
     * tab stays lit; e.g. clickMenu(2) shows button3 with "ICON_ON" and lists
     * subMenu[2].ELEMENTOS. On any exception the previous list stays on screen.
     */
    private void clickMenu(int type) {
        setSubMenu();
        JSONObject subMenuItem;

        try {
            subMenuItem = subMenu.getJSONObject(type);
            submenuId = subMenuItem.getString("ID");
            // Highlight the selected submenu button
            UrlImageButton imgButton = button1;
            if (type == 1) imgButton = button2;
            if (type == 2) imgButton = button3;
            if (type == 3) imgButton = button4;

            imgButton.url = subMenuItem.getString("ICON_ON");
            UiUtils.loadImageUrl(imageCache, imgButton, imgButton.url);
            contests = subMenuItem.getJSONArray("ELEMENTOS");
            JSONObject dataArray[] = new JSONObject[contests.length()];
            for (int i = 0; i < contests.length(); i++) {
                dataArray[i] = contests.getJSONObject(i);
            }
            Log.e(" - DEBUG -", Arrays.toString(dataArray));
            adapter = new FifcoContestAdapter(this, dataArray, imageCache, submenuId);
            list.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
