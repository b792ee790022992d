package com.mivorio.dev245803.app709841;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host under Robolectric (see the README): it starts the launcher activity that the
 * manifest declares, the way a device does, and prints what the screen shows. The system
 * property "taps" lists texts to tap, separated by ';': each tap clicks the view or list row
 * showing that text, or else picks the options menu item with that title; "hold " before a text
 * long-presses it, and the next tap picks from the menu that opens. A screen that a tap starts is
 * started in turn and printed. ScreenHarness plays the system's part for the app's services.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ScreenHarness system = new ScreenHarness();
        Activity screen = system.launch();
        print(screen);
        String taps = System.getProperty("taps", "");
        for (String text : taps.split(";")) {
            if (text.isEmpty()) continue;
            System.out.println("> tap \"" + text + "\"");
            try {
                if (text.startsWith("hold ")) {
                    system.longPress(screen, text.substring("hold ".length()));
                } else {
                    screen = system.tap(screen, text);
                }
            } catch (AssertionError e) {
                System.out.println("  " + e.getMessage());
                continue;
            }
            print(screen);
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- menu");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = view instanceof AdapterView || view instanceof android.support.v7.widget.RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), list ? indent + "  " : indent);
            }
        }
    }
}
