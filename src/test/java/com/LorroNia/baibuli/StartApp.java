/*
 * Works as a launcher rather than a check: its single test runs the app and prints what each step
 * leaves on screen. screens is a back stack of activity controllers whose last entry is the
 * foreground screen; open() pauses and stops the top before pushing the next, and back pops it and
 * restarts the one below. take() performs one step, opens any activity that step started, lets
 * services run one round and advances the main looper half a second. show() prints the screen's
 * texts, the dialog, the latest toast, notifications and the playing path, then draws the screen
 * and any dialog into a numbered PNG.
 */
package com.LorroNia.baibuli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import audioserver.AudioServer;

/**
 * The start command (see README): starts the stand-in audio server, launches the app from its
 * launcher intent under Robolectric with its services run as Android would, takes the user's
 * steps from -Dsteps (tap:TEXT, menu:TITLE, back, wait[:SECONDS], separated by ';') and after
 * each prints what the screen shows and writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Activities are kept stopped, not destroyed, below the top, so back can restart them.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ServiceRunner runner;

    @Test
    public void run() throws Exception {
        runner = new ServiceRunner();
        runner.useStubMedia();
        AudioServer server = new AudioServer(new File("stubs/audio"),
                Uri.parse(runner.app.getString(R.string.audio_server)).getPort());
        try {
            // The cache service exists and is bindable before the first screen asks for it.
            runner.get(AudioCacheService.class);
            // Resolves the launcher activity named in the manifest, as a device's launcher would.
            Intent launch = runner.app.getPackageManager().getLaunchIntentForPackage(runner.app.getPackageName());
            open(launch);
            settle(1);
            show("start");
            // Without -Dsteps, taps the first track and waits a second.
            String steps = System.getProperty("steps", "tap:Tone A;wait");
            for (String step : steps.split(";")) {
                step = step.trim();
                // Empty pieces, such as after a trailing ';', are skipped.
                if (!step.isEmpty()) {
                    take(step);
                    show(step);
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The top of the stack; only called after open() has pushed a screen.
     */
    private Activity current() {
        return screens.get(screens.size() - 1).get();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        // The intent must name its component, because the class is loaded from it.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void take(String step) throws Exception {
        // Everything after the first ':', so "wait:3" gives "3" and "tap:A:B" gives "A:B"; with no
        // ':' it is empty.
        String argument = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("tap:")) {
            // Searches the dialog's window when a managed dialog shows, otherwise the screen.
            View view = find(topWindow(), argument);
            if (view == null) {
                System.out.println("Nothing shows \"" + argument + "\"");
                return;
            }
            // Climbs from the matched text to its nearest clickable ancestor, such as the grid
            // cell around a title; with none it clicks the root.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else if (step.startsWith("menu:")) {
            // A fresh menu is built each time, and every item whose title matches is selected, not
            // just the first.
            RoboMenu menu = new RoboMenu(current());
            current().onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (argument.contentEquals(item.getTitle())) {
                    current().onOptionsItemSelected(item);
                }
            }
        } else if (step.equals("back")) {
            Dialog dialog = openDialog();
            if (dialog != null) {
                dialog.dismiss();
            } else if (screens.size() > 1) {
                // Mirrors Android's back: the top screen is destroyed and the one below restarted
                // and resumed.
                screens.remove(screens.size() - 1).pause().stop().destroy();
                screens.get(screens.size() - 1).restart().resume();
            } else {
                System.out.println("Back leaves the app open on its main screen.");
            }
        } else if (step.startsWith("wait")) {
            settle(argument.isEmpty() ? 1 : Integer.parseInt(argument));
            // Real time lets the service threads work, and the looper's clock is then moved on the
            // same seconds so delayed posts fire; a non-number after "wait:" throws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(argument.isEmpty() ? 1 : Integer.parseInt(argument)));
        } else {
            System.out.println("Unknown step " + step);
        }
        // Only one started activity is taken per step.
        Intent next = shadowOf(runner.app).getNextStartedActivity();
        if (next != null) {
            open(next);
        }
        // Zero seconds still runs one round of delivery and idling, since waitFor checks its
        // condition only after a round.
        settle(0);
        // Frames pass, so the views show the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets the app and its services run for about the given seconds (at least one round). */
    private void settle(int seconds) {
        // Multiplied as a long, so large second counts don't overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        runner.waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** A managed dialog of the current screen that shows, or null. */
    private Dialog openDialog() {
        // Only managed dialogs 2 and 3 are looked at, 2 first.
        for (int id : new int[] {2, 3}) {
            Dialog dialog = shadowOf(current()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private View topWindow() {
        Dialog dialog = openDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /**
     * Depth first; returns the first shown TextView whose text equals the given text exactly.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> into) {
        // Only shown, non-empty texts are kept, with line breaks turned to spaces so each prints
        // on one line.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Numbers the pictures 00.png, 01.png and so on through the run.
     */
    private int shot;

    private void show(String step) throws Exception {
        Activity activity = current();
        System.out.println("=== after " + step + ": " + activity.getClass().getSimpleName());
        List<String> screen = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), screen);
        for (String text : screen) {
            System.out.println("  screen: " + text);
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("  dialog: " + String.join(" | ", dialogTexts));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : notifications.getActiveNotifications()) {
            System.out.println("  notification: " + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " " + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        AudioService player = runner.get(AudioService.class);
        if (player.playingPath != null) {
            System.out.println("  playing: " + player.playingPath);
        }

        View decor = activity.getWindow().getDecorView();
        // At least one pixel each way, since a bitmap can't be zero-sized when the window isn't
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Dims the screen with black at alpha 0x99, then draws the dialog centred; a 1080 wide
            // picture and a 800 wide dialog shift it 140 pixels right.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File folder = new File("target/screens");
        folder.mkdirs();
        File file = new File(folder, String.format("%02d.png", shot++));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }
}
