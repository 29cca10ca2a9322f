/*
 * Lets the user choose which intent actions are watched. The set from settings is edited in memory
 * as checkboxes are toggled or new actions are added, and it is stored when the activity pauses.
 * Any built-in action among the listed boxes is locked. Suggestions in the entry box come from the
 * String constants of Intent whose names start with ACTION_.
 */
package org.cydelin.devicelog.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import org.cydelin.devicelog.AppLog;
import org.cydelin.devicelog.R;
import org.cydelin.devicelog.entities.IntentFactory;

/**
 * Список для включения отслеживания разных стандартных или созданных пользователем событий (Intents)
 */

public class WatchIntentsActivity extends AppCompatActivity {
    private LinearLayout list;
    private Settings settings;
    private AutoCompleteTextView editTextEventName;
    private SortedSet<String> enabledIntents;
    private SortedSet<String> builtinIntents;
    private List<String> systemIntents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_watch_intents);
        settings = new Settings(this);

        // Make a list of system Intents
        systemIntents = new ArrayList<>();
        // Reads Intent's declared ACTION_ String fields by reflection; get(null) takes their
        // static values. A field that can't be read is logged and skipped.
        for (Field f : Intent.class.getDeclaredFields())
            if (f.getName().startsWith("ACTION_") && f.getType() == String.class)
                try {
                    systemIntents.add((String) f.get(null));
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
        // Sorted so the dropdown suggestions appear in alphabetical order.
        Collections.sort(systemIntents);

        enabledIntents = settings.watchedIntents.getValue();
        builtinIntents = IntentFactory.getBuiltin();

        list = findViewById(R.id.list);
        editTextEventName = findViewById(R.id.editTextEventName);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
                (this, R.layout.dropdown_item_watched, android.R.id.text1, systemIntents);
        editTextEventName.setAdapter(arrayAdapter);

        // The boxes come from IntentFactory.getAll(), not from the saved set, and each starts
        // checked.
        SortedSet<String> enabled = IntentFactory.getAll();

        for (String e : enabled) {
            CheckBox cb = addCheckBox(e);
            cb.setChecked(true);
            // Built-in actions stay checked and cannot be unticked.
            cb.setEnabled(!builtinIntents.contains(e));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause, so edits persist without a save button. The whole set is written
        // each time, and the running EventReceiver registers it again.
        settings.watchedIntents.updateValue(enabledIntents);
        AppLog.sendIntent(this, "UpdateWatchedIntents");
    }

    public void addClick(android.view.View v) {
        String action = editTextEventName.getText().toString();
        // Empty input and built-in names are ignored. An action already in the set gets no second
        // checkbox, because add returns false.
        if (action.length() != 0) {
            if (!builtinIntents.contains(action))
                if (enabledIntents.add(action))
                    addCheckBox(action).setChecked(true);
        }
    }

    public CheckBox addCheckBox(final String action) {
        CheckBox cb = new CheckBox(this);
        cb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cb.setText(action);
        // Each box toggles its own action in the shared set, which onPause then saves.
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                enabledIntents.add(action);
            else
                enabledIntents.remove(action);
        });
        list.addView(cb);
        return cb;
    }
}
