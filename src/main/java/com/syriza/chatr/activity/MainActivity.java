/*
 * Sets up the nav list and the start-chat button, asks for permissions and stores the last known
 * network location if coarse location is granted. The permission answer comes later, so
 * storeLocation runs again in onRequestPermissionsResult. A non-empty "update" preference shows
 * the update dialog on each create. Each resume passes the stored message_count, which the chat
 * screen keeps, to the rate prompt.
 */
package com.syriza.chatr.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syriza.chatr.R;
import com.syriza.chatr.dialogs.UpdateDialog;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.nav.NavAdapter;

/**
 * The left-nav list and the start-chat control. Asks for the permissions, keeps the last known coarse
 * location for the device info, shows the update prompt and offers the rate prompt.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView navList = (RecyclerView) findViewById(R.id.nav_list);
        navList.setLayoutManager(new LinearLayoutManager(this));
        navList.setAdapter(new NavAdapter(this));

        findViewById(R.id.start_chat_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ChatActivity.class));
            }
        });

        AppUtils.requestPermissions(this);
        // Runs before any permission answer, so on a first launch it stores nothing unless coarse
        // location was already granted.
        storeLocation();

        if (AppUtils.hasText(AppUtils.getPreference("update", ""))) {
            new UpdateDialog(this).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // message_count is written by the chat screen as a decimal string; a missing value reads
        // as 0.
        AppUtils.showRateDialog(this, Integer.parseInt(AppUtils.getPreference("message_count", "0")));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Retries after any permission answer, whatever was granted, because storeLocation checks
        // coarse location itself.
        storeLocation();
    }

    /**
     * Keeps the last known network location as the latitude and longitude preferences, once coarse
     * location is granted.
     */
    private void storeLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location location = ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // getLastKnownLocation returns null when the network provider has no cached fix, and
            // the stored coordinates then stay as they were.
            if (location != null) {
                AppUtils.setPreference("latitude", "" + location.getLatitude());
                AppUtils.setPreference("longitude", "" + location.getLongitude());
            }
        }
    }
}
