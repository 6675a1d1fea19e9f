package com.garnevik.fdophase1.Activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The upload screen that DeviceListActivity opens once a receipt is printed. No server, address or
 * data for it is named anywhere in the app, so it only opens.
 */
public class SendDataToServerActivity extends AppCompatActivity {
}
