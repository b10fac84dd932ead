/*
 * Runs a real HttpDownloader in a Robolectric activity and prints each dialog, progress text,
 * notification and started activity as they change. The URL, file name, MD5 and mandatory flag
 * come from system properties. run() starts the update and then polls for up to two minutes,
 * draining the main looper one task at a time and calling look() after each task. When the 下载已完成
 * dialog asks, it presses the positive button, allows installs and passes the request code back
 * through onActivityResult. say() stamps lastChange, and the loop uses that stamp to stop after
 * two quiet seconds.
 */
package com.calratix.app.update;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the updater as an app's Activity does, under Robolectric, and prints what a user would see:
 * mvn -q test -Dtest=UpdateExample -Durl=APK_URL -DfileName=app.apk -Dmd5=MD5 [-Dmandatory=true]
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
    private Activity activity;
    private AlertDialog dialog; // the last dialog printed, while it shows
    /**
     * Last progress text printed, so an unchanged value is not printed again.
     */
    private String progress;
    /**
     * Title and text of notification 1 as last seen, or null when none is shown.
     */
    private String notification;
    /**
     * Time of the last printed line, which the loop uses to measure quiet time.
     */
    private long lastChange;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpDownloader downloader = HttpDownloader.builder(activity)
                .setDownloadUrl(System.getProperty("url"))
                .setFileName(System.getProperty("fileName", "app.apk"))
                .setNewFileMd5(System.getProperty("md5"))
                .setIsMandatoryUpdate(Boolean.getBoolean("mandatory"))
                .build();
        downloader.handleAppUpdate();

        // Becomes true once any ACTION_VIEW intent has started, and stays true because of the |=
        // below.
        boolean installed = false;
        lastChange = System.currentTimeMillis();
        long end = lastChange + 120_000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            look();
            // runOneTask is used instead of idle so that look() sees every intermediate state; a
            // progress going 0%, 50%, 100% prints each step.
            while (!shadowOf(getMainLooper()).isIdle()) {
                shadowOf(getMainLooper()).runOneTask();
                look();
            }
            installed |= started();
            // A showing dialog with an empty title does not count as asking, so the loop keeps
            // waiting while it is up.
            boolean asking = dialog != null && dialog.isShowing()
                    && !TextUtils.isEmpty(shadowOf(dialog).getTitle());
            if (asking && "下载已完成".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                // the user goes to the settings and allows installs from this app
                press(dialog, AlertDialog.BUTTON_POSITIVE);
                // Prints the intent the press started; the result is ignored because that intent
                // is not an install.
                started();
                // Reads back the code the downloader used, so onActivityResult gets the same code
                // without it being written here.
                int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                say("settings: installs allowed; onActivityResult(" + requestCode + ")");
                downloader.onActivityResult(requestCode, Activity.RESULT_OK, null);
            } else if ((installed || asking) && System.currentTimeMillis() - lastChange > 2000) {
                break;
            }
        }
        downloader.onActivityDestroy();
    }

    // prints each dialog as it shows, the progress text and the notification when they change
    private void look() {
        // Only the newest dialog is examined, so an older one still showing beneath it is not
        // printed again.
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest.isShowing() && latest != dialog) {
            dialog = latest;
            StringBuilder line = new StringBuilder("dialog:");
            if (!TextUtils.isEmpty(shadowOf(latest).getTitle())) {
                line.append(' ').append(shadowOf(latest).getTitle()).append(" | ").append(shadowOf(latest).getMessage());
            }
            // Hidden buttons are skipped, so a mandatory dialog with a GONE negative button shows
            // only the choice a user has.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = latest.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    line.append(" [").append(button.getText()).append(']');
                }
            }
            say(line.toString());
        } else if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
        TextView text = latest == null ? null : latest.findViewById(R.id.progress_text);
        if (text != null && !text.getText().toString().equals(progress)) {
            progress = text.getText().toString();
            say("progress: " + progress);
        }
        // Id 1 is the notification the tests also read.
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        String now = shown == null ? null
                : shadowOf(shown).getContentTitle() + " | " + shadowOf(shown).getContentText();
        if (now != null && !now.equals(notification)) {
            say("notification: " + now);
        }
        // Stored even when null, so a notification that disappears and then returns is printed
        // again.
        notification = now;
    }

    private boolean started() {
        // Taking the intent removes it from the queue, so each started activity prints once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        say("started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        return Intent.ACTION_VIEW.equals(intent.getAction());
    }

    private void press(AlertDialog shown, int which) {
        say("press: " + shown.getButton(which).getText());
        shown.getButton(which).performClick();
        // Runs whatever the click posted before the caller reads the new state.
        shadowOf(getMainLooper()).idle();
    }

    private void say(String line) {
        System.out.println(line);
        lastChange = System.currentTimeMillis();
    }
}
