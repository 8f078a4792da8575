/*
 * Builds the launcher's list in code from one string array of screen class names, deriving each
 * row's title from the class's simple name, and keeps those names so a tapped row's position can
 * start its screen.
 */
package com.evronor.manele2015;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the radio screens (R.array.radio_screens) by their titles
 * (R.string.Radio<N>_activity_title) and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.radio_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // Keeps the simple class name, e.g. "com.evronor.manele2015.Radio76290" becomes
            // "Radio76290", whose title resource is "Radio76290_activity_title"; each listed
            // screen needs that string, or getString fails.
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    } // onCreate()


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Titles were built in the same order as screens, so the row position indexes the class
        // name directly.
        startActivity(new Intent().setClassName(this, screens[position]));
    } // onItemClick()
} // class MainActivity
