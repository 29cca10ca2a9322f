package org.cydelin.devicelog;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opened by the warning notification of MainService: says that app statistics need the
 * accessibility service and opens the accessibility settings.
 */
public class AccessibilityStoppedNotification extends AppCompatActivity {
    private static volatile AccessibilityStoppedNotification _shown;

    /**
     * Finishes the shown instance, if any. Called from the heartbeat thread once the service runs.
     */
    public static void close() {
        AccessibilityStoppedNotification shown = _shown;
        if (shown != null) {
            shown.runOnUiThread(shown::finish);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _shown = this;
        setTitle(R.string.message_accessibility_title_short);

        TextView text = new TextView(this);
        text.setText(getString(R.string.main_message_no_app_view, getString(R.string.app_name)));
        Button button = new Button(this);
        button.setText(R.string.main_open_accessibility_settings);
        button.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(button);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        if (_shown == this) {
            _shown = null;
        }
        super.onDestroy();
    }
}
