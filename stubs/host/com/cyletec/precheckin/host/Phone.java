/*
 * Stand-in for the phone that runs the app (Android's activity manager), under Robolectric: it
 * starts the app's service and activities as Android would, runs the main looper while background
 * work finishes, and reads what the screen shows (visible texts, a PNG).
 */
package com.cyletec.precheckin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private final Service service;
    private int serviceStarts;

    /** Creates the app's service so that its activities can bind to it and start it. */
    public Phone(Class<? extends Service> service) {
        this.service = Robolectric.buildService(service).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                this.service.onBind(new Intent(app, service)));
    }

    /** Starts the app from its launcher intent, as a tap on its icon does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        if (intent.getComponent() == null) {
            return current(); // another app's screen, such as the system settings: not run here
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> controller : task) {
                    controller.pause().stop().destroy();
                }
                task.clear();
            } else if (!task.isEmpty()) {
                task.get(task.size() - 1).pause().stop();
            }
            task.add(Robolectric.buildActivity(type, intent).setup());
            return settle(1500, 20000);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs the main looper, in step with the clock, and follows the activities the app starts,
     * until nothing has happened for quietMs (or maxMs have passed).
     */
    public Activity settle(long quietMs, long maxMs) {
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < maxMs
                && System.currentTimeMillis() - quietSince < quietMs) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Robolectric hands back the most recent start first; Android runs them in order.
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            for (Intent next : started) {
                start(next);
                busy = true;
            }
            Intent startedService = shadowOf(app).getNextStartedService();
            if (startedService != null && service.getClass().getName().equals(startedService.getComponent().getClassName())) {
                service.onStartCommand(startedService, 0, ++serviceStarts);
                busy = true;
            }
            if (!task.isEmpty() && current().isFinishing()) {
                task.remove(task.size() - 1).pause().stop().destroy();
                if (!task.isEmpty()) {
                    task.get(task.size() - 1).restart().resume();
                }
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return current();
    }

    public Activity current() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** The texts of the visible text views on the current screen, its open dialog and last toast. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (ShadowToast.getLatestToast() != null) {
            texts.add("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        texts.addAll(texts(current().getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** The texts of the shown, non-empty text views in the view and below it. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the current screen into target/NAME.png. */
    public File screenshot(String name) throws Exception {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
