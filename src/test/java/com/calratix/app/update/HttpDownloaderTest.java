/*
 * Tests HttpDownloader under Robolectric against a local HttpServer that serves a fixed 10240-byte
 * body. Faults can be queued per request: "503" answers with no body, and "hold" sends half the
 * body and then waits on a latch. Each test builds the downloader on a fresh activity and calls
 * handleAppUpdate. It then drives the downloader by pressing dialog buttons, sending the
 * notification's PendingIntent or calling onActivityResult. Finally it checks the dialogs,
 * notification 1, the started intents, the file on disk and the request count. The helpers poll by
 * sleeping and idling the main looper until a condition holds or ten seconds pass.
 */
package com.calratix.app.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.PandoraEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    /**
     * MIME type that every install intent must carry.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * Half of 10240 is 5120, so a held answer stops at exactly 50%.
     */
    private final byte[] body = new byte[10240];
    /**
     * An empty queue gives a full 200 answer.
     */
    private final Queue<String> faults = new ConcurrentLinkedQueue<>(); // "503" or "hold", one a request
    /**
     * Counted down once, so every later held request continues at once.
     */
    private final CountDownLatch release = new CountDownLatch(1); // a held answer's second half
    /**
     * Volatile because the server thread increments it while the test thread reads it.
     */
    private volatile int hits;
    private HttpServer server;
    private String url;
    private String md5;
    private Activity activity;
    private NotificationManager notifications;
    private File file;

    @Before
    public void setUp() throws Exception {
        // Gives non-repeating content, so a truncated or shifted file fails both the byte
        // comparison and the MD5; for i = 7, 217 + 1 = 218 becomes byte -38.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31 + i / 7);
        }
        // Signum 1 keeps the digest positive, and %032x restores leading zeros as 32 lowercase hex
        // digits.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        // Port 0 lets the system pick a free port, which is read back below to form the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the fault is read, so 503 answers also count.
            hits++;
            String fault = faults.poll();
            if ("503".equals(fault)) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            // The full length is declared even for a held answer, so after the first half the
            // client has 5120 of 10240 bytes, which is 50%.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            if ("hold".equals(fault)) {
                try {
                    // Waits at most 10 s, then sends the rest anyway.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The handler may throw only IOException, so the interruption is wrapped in
                    // one.
                    throw new IOException(e);
                }
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = activity.getSystemService(NotificationManager.class);
        // Same name that the builder gets, matching files/app.apk in the install URI.
        file = new File(activity.getFilesDir(), "app.apk");
        // Install permission starts refused; tests that need it grant it.
        grantInstall(false);
        // androidx FileProvider keeps the roots of the first files dir of this JVM; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpDownloader build(boolean mandatory, String newFileMd5) {
        return HttpDownloader.builder(activity).setDownloadUrl(url).setFileName("app.apk")
                .setNewFileMd5(newFileMd5).setIsMandatoryUpdate(mandatory).build();
    }

    private void grantInstall(boolean granted) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; the loop idles at least once before checking.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // Turns a timeout into a test failure instead of running on.
        assertTrue(done.getAsBoolean());
    }

    private AlertDialog shown(String title, String message) throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The title is a CharSequence that may be null, so String.valueOf makes the equals
            // call work; only the title is matched here and the message is asserted after.
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        return dialog;
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent installed() throws InterruptedException {
        // Peeks without taking, so the next line still gets the intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // FileProvider URI built from the files root, which relies on the cache cleared in setUp.
        assertEquals("content://com.calratix.app.update.fileprovider/files/app.apk", install.getDataString());
        assertEquals(APK, install.getType());
        // Without the read grant, an installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return install;
    }

    @Test
    public void builderKeepsTheInstanceAndRefusesMissingParts() {
        // build() registers the instance that getInstance returns; a null context, missing URL or
        // missing file name throws, while MD5 and mandatory may be left unset.
        assertSame(build(false, md5), HttpDownloader.getInstance());
        assertThrows(IllegalArgumentException.class,
                () -> HttpDownloader.builder(null).setDownloadUrl(url).setFileName("app.apk").build());
        assertThrows(IllegalArgumentException.class,
                () -> HttpDownloader.builder(activity).setFileName("app.apk").build());
        assertThrows(IllegalArgumentException.class,
                () -> HttpDownloader.builder(activity).setDownloadUrl(url).build());
    }

    @Test
    public void notificationsOffAsksForSettingsThenIgnoreDownloads() throws Exception {
        // With notifications off, the user is asked before any request is made, which is why hits
        // stays 0.
        shadowOf(notifications).setNotificationsEnabled(false);
        HttpDownloader downloader = build(false, md5);
        downloader.handleAppUpdate();
        String ask = "需要通知权限才能显示下载进度，请前往设置开启通知权限。";
        press(shown("通知权限未授予", ask), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, settings.requestCode);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        assertEquals(activity.getPackageName(), settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(0, hits);

        // A cancelled result while notifications are still off asks again; the negative button
        // downloads anyway and ends at the install-permission dialog.
        downloader.onActivityResult(102, Activity.RESULT_CANCELED, null);
        press(shown("通知权限未授予", ask), AlertDialog.BUTTON_NEGATIVE);
        shown("下载已完成", "安装权限未授予，无法安装。是否前往设置授予权限？");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void notificationSettingsResultWithNotificationsOnDownloads() throws Exception {
        shadowOf(notifications).setNotificationsEnabled(false);
        HttpDownloader downloader = build(false, md5);
        downloader.handleAppUpdate();
        // Notifications are turned on before the 102 result arrives, so that result starts exactly
        // one download.
        shadowOf(notifications).setNotificationsEnabled(true);
        downloader.onActivityResult(102, Activity.RESULT_OK, null);
        shown("下载已完成", "安装权限未授予，无法安装。是否前往设置授予权限？");
        assertEquals(1, hits);
    }

    @Test
    public void downloadShowsProgressNotifiesChecksAndInstalls() throws Exception {
        grantInstall(true);
        build(false, md5).handleAppUpdate();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = progress.findViewById(R.id.progress_text);
        // The progress dialog shows 0% before any byte arrives.
        assertEquals("0%", text.getText().toString());

        installed();
        assertEquals("100%", text.getText().toString());
        // The progress dialog is dismissed by the time the install starts.
        assertFalse(progress.isShowing());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertNotNull(notifications.getNotificationChannel("download_channel"));
        Notification done = shadowOf(notifications).getNotification(1);
        assertEquals("下载完成，点击安装", shadowOf(done).getContentTitle());
        assertEquals("100%", shadowOf(done).getContentText());
        assertEquals(HttpDownloader.ClickReceiver.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(done.contentIntent.isImmutable()); // Android 12+ refuses one with no mutability flag
    }

    @Test
    public void md5MismatchDeletesAndRetriesWithoutCancelWhenMandatory() throws Exception {
        grantInstall(true);
        // A wrong MD5 with mandatory set gives a retry dialog without a cancel button, deletes the
        // file, posts no notification and starts no install.
        build(true, "0123456789abcdef0123456789abcdef").handleAppUpdate();
        AlertDialog retry = shown("错误", "下载文件校验失败，请重试。");
        assertEquals(View.GONE, retry.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(file.exists());
        assertNull(shadowOf(notifications).getNotification(1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 重试 downloads anew, its notification no longer done; held halfway to look at it
        faults.add("hold");
        press(retry, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(notifications).getNotification(1) != null
                && "50%".equals(shadowOf(shadowOf(notifications).getNotification(1)).getContentText()));
        assertEquals("正在下载", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
        // Lets the second half go; the MD5 fails again, so a new dialog instance appears after a
        // second request.
        release.countDown();
        assertNotSame(retry, shown("错误", "下载文件校验失败，请重试。"));
        assertEquals(2, hits);
    }

    @Test
    public void existingFileWithSameMd5InstallsElseDownloadsAnew() throws Exception {
        grantInstall(true);
        Files.write(file.toPath(), body);
        // The uppercase MD5 still matches the file on disk, so the install starts with no request.
        build(false, md5.toUpperCase()).handleAppUpdate();
        installed();
        assertEquals(0, hits);

        // A 3-byte file fails the MD5, so the download runs again.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        build(false, md5).handleAppUpdate();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        press(progress, AlertDialog.BUTTON_POSITIVE); // 后台下载
        // 后台下载 closes the progress dialog while the download goes on to install.
        assertFalse(progress.isShowing());
        installed();
        assertEquals(1, hits);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void installAsksForPermissionUntilGrantedAndFailsWithoutFile() throws Exception {
        Files.write(file.toPath(), body);
        HttpDownloader downloader = build(false, md5);
        downloader.handleAppUpdate();
        AlertDialog ask = shown("下载已完成", "安装权限未授予，无法安装。是否前往设置授予权限？");
        // Not mandatory, so cancel is offered.
        assertEquals(View.VISIBLE, ask.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        // A cancelled code-100 result leaves the dialog showing; once installs are allowed, an OK
        // result installs.
        downloader.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertTrue(ask.isShowing());
        grantInstall(true);
        downloader.onActivityResult(100, Activity.RESULT_OK, null);
        installed();

        assertTrue(file.delete());
        // A code-101 result after the file is gone offers a new download without contacting the
        // server.
        downloader.onActivityResult(101, Activity.RESULT_OK, null);
        shown("安装失败", "安装文件被损坏，是否重新下载？");
        assertEquals(0, hits);
    }

    @Test
    public void networkFailureOffersRetryThatDownloadsAgain() throws Exception {
        // The first request gets 503; retry makes a second request that succeeds.
        faults.add("503");
        build(false, md5).handleAppUpdate();
        AlertDialog retry = shown("错误", "下载发生异常，请重试。");
        assertEquals(View.VISIBLE, retry.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(retry, AlertDialog.BUTTON_POSITIVE);
        shown("下载已完成", "安装权限未授予，无法安装。是否前往设置授予权限？");
        assertEquals(2, hits);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void notificationTapBringsTheHostForwardAndInstallsOrAsks() throws Exception {
        build(false, md5).handleAppUpdate();
        AlertDialog ask = shown("下载已完成", "安装权限未授予，无法安装。是否前往设置授予权限？");
        // Declining leaves notification 1 in place for the taps below.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        Notification done = shadowOf(notifications).getNotification(1);

        // A tap brings PandoraEntryActivity forward with CLEAR_TOP; with installs still refused,
        // the permission dialog stays up.
        done.contentIntent.send();
        shadowOf(getMainLooper()).idle();
        Intent host = shadowOf(activity).getNextStartedActivity();
        assertEquals(PandoraEntryActivity.class.getName(), host.getComponent().getClassName());
        assertTrue((host.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ask.isShowing());

        grantInstall(true);
        done.contentIntent.send();
        // The install intent is queued before the host intent, so it is taken first.
        installed();
        assertEquals(PandoraEntryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activityDestroyCancelsTaskNotificationAndDialogs() throws Exception {
        HttpDownloader downloader = build(false, md5);
        downloader.handleAppUpdate();
        AlertDialog ask = shown("下载已完成", "安装权限未授予，无法安装。是否前往设置授予权限？");
        assertNotNull(shadowOf(notifications).getNotification(1));

        // the MD5 task of a second check runs at once; its result waits on the main looper
        grantInstall(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        downloader.handleAppUpdate();
        // Destroy comes before idling, so the posted MD5 result arrives afterwards; no install may
        // start, every dialog closes and all notifications are gone.
        downloader.onActivityDestroy();
        shadowOf(getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
