package com.dorvitor.english;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The button grid that the screens go up to: every screen by title; a tap opens the one chosen.
 * Shows the license agreement on the launcher's intent.
 */
public class AudioBaseActivity extends SherlockListActivity {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenClasses = getResources().getStringArray(R.array.screen_classes);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.screen_titles)));
        EulaChecker.showEulaIfNeeded(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
