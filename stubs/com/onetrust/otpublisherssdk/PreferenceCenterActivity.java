// Stand-in for the OneTrust preference centre screen (com.onetrust.otpublisherssdk, not served): shows the
// domain's consent choice; "Allow all" or "Reject all" saves it (key "consent", 1 or 0) and returns
// RESULT_OK with it; back returns RESULT_CANCELED.
package com.onetrust.otpublisherssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreferenceCenterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean preferences = getIntent().getBooleanExtra(OTPublishersSDK.EXTRA_PREFERENCES, false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(preferences ? "Privacy settings" : "We value your privacy");
        TextView domain = new TextView(this);
        domain.setText("Domain: " + OTPublishersSDK.prefs(this).getString("domainId", "not initialised"));
        layout.addView(title);
        layout.addView(domain);
        layout.addView(choice("Allow all", 1));
        layout.addView(choice("Reject all", 0));
        setContentView(layout);
    }

    private Button choice(String label, int consent) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> {
            OTPublishersSDK.prefs(this).edit().putInt("consent", consent).apply();
            setResult(RESULT_OK, new Intent().putExtra("consent", consent));
            finish();
        });
        return button;
    }
}
