/*
 * Shows the activity_print_code layout, with no further setup, state or event handling.
 */
package com.garnevik.fdophase1;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_code);
    }
}
