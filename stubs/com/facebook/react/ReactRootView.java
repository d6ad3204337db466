// Stand-in for React Native's com.facebook.react.ReactRootView (react-android). The real view renders the JS
// component; this one shows plainly what it was started with: component, bundle, packages and launch props.
package com.facebook.react;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    /**
     * Unlike React Native's ReactRootView, which has the instance manager run the named JS
     * component with these props, this stub only shows those settings as small monospaced text,
     * replacing any earlier child.
     */
    public void startReactApplication(ReactInstanceManager manager, String moduleName,
                                      @Nullable Bundle initialProperties) {
        StringBuilder text = new StringBuilder();
        text.append("component: ").append(moduleName).append('\n');
        text.append("bundle: ").append(manager.bundle).append('\n');
        text.append("main module: ").append(manager.jsMainModuleName)
                .append(", developer support: ").append(manager.useDeveloperSupport).append('\n');
        List<String> packages = new ArrayList<>();
        for (ReactPackage p : manager.packages) {
            packages.add(p.getClass().getSimpleName());
        }
        text.append("packages: ").append(String.join(", ", packages)).append('\n');
        text.append("props:");
        if (initialProperties != null) {
            List<String> keys = new ArrayList<>(initialProperties.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                text.append("\n  ").append(key).append(" = ").append(initialProperties.get(key));
            }
        }
        TextView view = new TextView(getContext());
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextSize(9);
        view.setText(text);
        removeAllViews();
        addView(view);
    }
}
