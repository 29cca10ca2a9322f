/*
 * Hosts the settings fragment, and shows each nested preference screen in a new instance of this
 * same activity. A screen's key travels in the "key" extra. On first creation it becomes the
 * fragment's root argument, so the fragment starts at that screen; with no extra it starts at the
 * top. The up arrow acts as back, which returns to the activity of the previous screen.
 */
package org.cydelin.devicelog.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

public class PreferencesActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private static final String KEY = "key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, and adding another would stack a duplicate over it.
        if (savedInstanceState == null) {
            Fragment fragment = new PreferencesFragment();
            String key = getIntent().getStringExtra(KEY);
            if (key != null) {
                // Open the fragment at the requested nested preference screen
                Bundle args = new Bundle();
                // This literal is the argument key that PreferenceFragmentCompat reads to pick its
                // root screen.
                args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", key);
                fragment.setArguments(args);
            }

            getSupportFragmentManager().
                    beginTransaction().
                    replace(android.R.id.content, fragment).
                    commit();
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra(KEY, preferenceScreen.getKey());
        startActivity(intent);

        // Returning true tells the fragment that opening the screen was handled here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;

    }
}
