package com.velvoro.TMAESTRO;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user's tap on its icon does, with Robolectric as the host: the manifest's
 * Application, then the activity that answers the launcher intent. Prints what the first screen
 * shows. Run: mvn -q process-test-classes exec:exec@launch
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    public static void main(String[] args) {
        // Run through JUnitCore so the Robolectric runner builds the Android environment; a plain
        // main could not create the activity.
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only when the launch test passed, so the build can react to it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity returns null when no activity answers the launcher intent, which ends
        // here in a NullPointerException.
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher)
                .setup().get();
        System.out.println("== " + app.getClass().getName() + " / " + name + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        // Null when the screen asked for no permission.
        String[] asked = shadowOf(screen).getLastRequestedPermission() == null ? new String[0]
                : shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        System.out.println("permissions asked: " + String.join(", ", asked));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is cast to AlertDialog; any other dialog type fails the run.
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so none of it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets; a view with neither is not printed.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
