package com.garnevik.fdophase1.PrintData.newactivity.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.garnevik.fdophase1.Activities.DeviceListActivity;
import com.garnevik.fdophase1.Helpers.SharedData;

/**
 * The pass print screen: lists and connects a paired printer as DeviceListActivity does, and its
 * print button prints the pass snapshot whose path SharedData keeps under KEY_IMG_PATH.
 */
public class MainNewActivity extends DeviceListActivity {
    Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = new SharedData(this).getStringSharedPrefs(SharedData.KEY_IMG_PATH);
        image = scaleToPrinterWidth(BitmapFactory.decodeFile(path));
    }

    @Override
    protected void print() {
        printPhoto(image);
        finish();
    }
}
