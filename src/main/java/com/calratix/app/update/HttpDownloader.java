/*
 * Downloads an APK update over HTTP into the app's private files directory, checks its MD5 and
 * hands it to the system package installer, showing progress in a dialog and a notification. The
 * builder creates the downloader and stores it as a static singleton, and handleAppUpdate starts
 * the flow on the UI thread. An existing file is hashed in the background and reused if the
 * checksum matches; otherwise startDownload runs DownloadRunnable on a new thread, which posts
 * progress and its final install or error step to the main thread. The host Activity must forward
 * onActivityResult, pause/resume and onActivityDestroy here, and ClickReceiver reaches the same
 * singleton when the finished notification is tapped.
 */
package com.calratix.app.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import io.dcloud.PandoraEntryActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds one download session's settings and UI objects. Each build() call replaces the static
 * instance, so getInstance and ClickReceiver only ever see the most recently built downloader.
 */
public class HttpDownloader {
    private static final String LOG_TAG = "KDM_APP_UPDATE";
    // 请求码
    private static final int REQUEST_INSTALL_PERMISSION = 100;
    /**
     * Used for the app-details settings screen on releases before 8.0 when install permission is
     * missing. onActivityResult treats it the same as the install request code.
     */
    private static final int REQUEST_CODE_SETTINGS = 101;
    /**
     * Tags the notification-settings launch so that onActivityResult can recheck notification
     * access and then continue the download flow.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 102;
    private String downloadUrl; // 下载地址
    /**
     * Held weakly so the singleton does not keep a destroyed Activity alive. getWeakContext can
     * therefore return null, and most callers use it directly, so they must run while the Activity
     * is still alive.
     */
    private WeakReference<Context> mContextWeakReference;
    /**
     * Static so the notification receiver, which has no other reference to the downloader, can
     * find it.
     */
    private static HttpDownloader instance; // 单例实例
    private AlertDialog downloadDialog; // 下载对话框
    private AlertDialog permissionDialog; // 权限请求对话框
    /**
     * Bound to the main looper in the constructor, so the download thread can post dialog and
     * notification work to the UI thread.
     */
    private Handler handler; // 用于在主线程中更新UI
    private NotificationManager notificationManager; // 通知管理器
    /**
     * Created lazily by updateNotification. startDownload resets it to null so each fresh download
     * starts with the "downloading" title rather than the finished state.
     */
    private Notification.Builder builder; // 通知构建器
    /**
     * A fixed id, so every progress update replaces the same notification and every cancel call
     * targets it.
     */
    private int notificationId = 1; // 通知ID
    private String fileName; // 文件名
    /**
     * Changed only by the pause and resume hooks forwarded from the host Activity.
     */
    private boolean activityPaused;
    /**
     * When true, the retry dialog and the install-permission dialog are built without a cancel
     * button.
     */
    private boolean isMandatoryUpdate = false; // 是否强制更新
    private CalculateMd5Task calculateMd5Task; // 计算MD5任务的实例
    /**
     * The expected checksum in hex, compared ignoring case against the lowercase output of
     * calculateFileMd5. If it is null, a fresh download skips verification, but an existing file
     * never matches and is downloaded again.
     */
    private String newFileMd5; // 新文件的MD5哈希值
    /**
     * Must be the same id used when building the notification on 8.0+, otherwise the notification
     * has no channel.
     */
    private String notificationChannelId = "download_channel"; // 通知渠道ID
    private String notificationChannelName = "Download Channel"; // 通知渠道名称

    /**
     * Private, so instances come only through the builder. The Handler and NotificationManager are
     * obtained here from the given context, which build() guarantees is non-null.
     */
    private HttpDownloader(Context context, String downloadUrl, String fileName,String newFileMd5, boolean isMandatoryUpdate) {
        this.mContextWeakReference = new WeakReference<>(context);
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.isMandatoryUpdate = isMandatoryUpdate;
        this.newFileMd5 = newFileMd5;

        this.handler = new Handler(Looper.getMainLooper());
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Entry point for configuration. Calling build() on the returned builder also replaces the
     * shared singleton.
     */
    public static HttpDownloaderBuilder builder(Context context) {
        return new HttpDownloaderBuilder(context);
    }

    // Static builder class
    public static class HttpDownloaderBuilder {
        private Context context;
        private String downloadUrl;
        private String fileName;
        private String newFileMd5;
        /**
         * Defaults to an optional update, so cancel buttons appear unless this is set to true.
         */
        private boolean isMandatoryUpdate = false;

        public HttpDownloaderBuilder(Context context) {
            this.context = context;
        }

        public HttpDownloaderBuilder setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public HttpDownloaderBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public HttpDownloaderBuilder setNewFileMd5(String newFileMd5) {
            this.newFileMd5 = newFileMd5;
            return this;
        }

        public HttpDownloaderBuilder setIsMandatoryUpdate(boolean isMandatoryUpdate) {
            this.isMandatoryUpdate = isMandatoryUpdate;
            return this;
        }

        /**
         * Checks the required fields and registers the new instance as the singleton. The MD5 may
         * be left null, which turns off verification after download.
         */
        public HttpDownloader build() {
            if (context == null) {
                throw new IllegalArgumentException("Context must be provided");
            }
            if (downloadUrl == null || fileName == null) {
                throw new IllegalArgumentException("downloadUrl and fileName must be provided");
            }
            instance = new HttpDownloader(context, downloadUrl, fileName, newFileMd5,isMandatoryUpdate);
            return instance;
        }


    }

    /**
     * Returns null until build() has been called at least once.
     */
    public static HttpDownloader getInstance() {
        return instance;
    }

    /**
     * On 8.0+ with notifications blocked, the user is first asked to enable them and the flow
     * pauses until onActivityResult. On older releases the check is skipped and the flow goes
     * straight to the existing-file check.
     */
    public void handleAppUpdate() {
        // 检查通知权限（仅限 Android 8.0 及以上）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isNotificationAccessGranted()) {
            showPermissionDeniedDialog();
            return;
        }

        handleDownload();
    }

    /**
     * Chooses between reusing an earlier download and fetching a new one. The path is built from
     * fileName, so a new name always leads to a fresh download.
     */
    private void handleDownload() {
        // 判断下载路径下是否有相同文件
        File file = new File(getDownloadPath());
        if (file.exists()) {
            Log.i(LOG_TAG, "文件存在,计算MD5");
            // 在后台计算文件MD5
            calculateMd5Task =  new CalculateMd5Task();
            calculateMd5Task.execute(file);
        } else {
            // 如果文件不存在，直接下载
            startDownload();
        }
    }

    /**
     * Reports whether notifications may be shown. API 24+ asks NotificationManager, API 19–23
     * reads the hidden app-op through reflection, and older releases or any reflection failure
     * count as allowed.
     */
    private boolean isNotificationAccessGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOpsManager = (AppOpsManager) getWeakContext().getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = getWeakContext().getApplicationInfo();
            String packageName = getWeakContext().getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;
            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                // OP_POST_NOTIFICATION is not public, so the constant is read reflectively.
                // Field.get ignores its argument for a static field.
                Field opPostNotificationField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                int value = (Integer) opPostNotificationField.get(Integer.class);
                return ((Integer) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException |
                     RuntimeException e) {
                // Treating failure as granted means a device whose hidden API differs never blocks
                // the download behind the notification prompt.
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * A non-cancelable prompt that offers either the notification settings or continuing anyway.
     * Settings are opened for result so onActivityResult can recheck access.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
        builder.setTitle("通知权限未授予");
        builder.setMessage("需要通知权限才能显示下载进度，请前往设置开启通知权限。");
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast requires the builder to have been given an Activity. If the reference
                // has been collected, the click does nothing.
                Activity activity = (Activity) getWeakContext();
                if (activity == null) return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8.0 及以上直接跳转到应用通知设置
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivityForResult(intent, REQUEST_NOTIFICATION_PERMISSION);
                } else {
                    // 低版本跳转到应用详情页
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", "com.calratix.gzkdm", null));
                    // Skips the launch when no activity resolves the intent, since starting an
                    // unresolved intent throws.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivityForResult(intent, REQUEST_NOTIFICATION_PERMISSION);
                    }
                }
            }
        });
        builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignoring the prompt continues with the normal existing-file check and download,
                // only without visible progress notifications.
                handleDownload();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Runs calculateFileMd5 on AsyncTask's background thread and delivers the hash to the UI
     * thread. A null result means reading or hashing the file failed.
     */
    private class CalculateMd5Task extends AsyncTask<File, Void, String> {

        @Override
        protected String doInBackground(File... files) {
            try {
                return calculateFileMd5(files[0]);
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String md5) {
            super.onPostExecute(md5);
            // onPostExecute runs on the main thread, so the install, permission and download
            // dialogs reached from here are created on the UI thread.
            if (md5 != null) {
                onGetFileMd5(md5);
            } else {
                // 读取现有文件失败，删除并重新下载
                startDownload();
            }
        }
    }

    /**
     * Receives the hash of the existing file on the UI thread. A match goes straight to install or
     * the permission prompt without touching the network. Any mismatch, including a null expected
     * MD5, goes to startDownload, which deletes the file first.
     */
    private void onGetFileMd5(String md5) {
        // 如果文件存在且MD5相同，则执行安装操作
        if (md5.equalsIgnoreCase(newFileMd5)) {
            Log.d(LOG_TAG, "文件已存在且 MD5 相同，无需重新下载");
            if (hasInstallPermission()) {
                installApk();
            } else {
                showPermissionDialog();
            }
        } else {
            // 如果文件存在但MD5不同，删除文件并重新下载
            startDownload();
        }
    }


    /**
     * The common start for every fresh download: delete the stale file, reset the notification
     * builder, show the progress dialog, ensure the channel exists, then start a new worker
     * thread. The channel must exist before the first notify on 8.0+, and the dialog is created on
     * the calling thread, so this must be called on the UI thread.
     */
    private void startDownload() {
        // 删除之前的文件
        File file = new File(getDownloadPath());
        // Returns false when no file exists, which is the normal case on a first download. The log
        // records either outcome.
        boolean isDeleted = file.delete();
        Log.e(LOG_TAG, "下载时删除现有文件: " + isDeleted);
        // 重新下载时重建通知，不沿用上次的"下载完成"
        builder = null;
        // 显示下载对话框
        showDownloadDialog();
        // 创建通知渠道
        createNotificationChannel();
        // 开始下载
        new Thread(new DownloadRunnable()).start();
    }

    /**
     * To be called from the host Activity's onDestroy. It stops the hash task, removes the
     * notification and both dialogs, and drops queued posts so pending progress updates do not
     * touch dismissed views.
     */
    public void onActivityDestroy() {
        // 取消MD5计算任务
        if (calculateMd5Task != null && !calculateMd5Task.isCancelled()) {
            // cancel(true) interrupts the hashing thread. AsyncTask then skips onPostExecute, so
            // neither install nor re-download follows.
            calculateMd5Task.cancel(true);
        }
        // 取消通知
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        // 关闭对话框
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        // 关闭权限请求对话框
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        // 移除所有回调
        if (handler != null) {
            // A null token removes every pending runnable and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A synchronous comparison used by the download thread after the file is written. A file that
     * cannot be read counts as a mismatch.
     */
    private boolean isSameMd5(File file) {
        try {
            String fileMd5 = calculateFileMd5(file);
            return fileMd5.equalsIgnoreCase(newFileMd5);
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Returns null once the referenced context has been garbage-collected.
     */
    private Context getWeakContext() {
        return mContextWeakReference.get();
    }

    /**
     * Builds the non-cancelable progress dialog from its layout, starting at 0%. Its only button
     * just hides the dialog, leaving the download and the notification running.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
        // 从布局资源创建视图
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getWeakContext())
                .inflate(R.layout.download_dialog_layout, null);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setMax(100); // 设置最大值为100，表示百分比
        progressBar.setProgress(0);
        TextView progressText = view.findViewById(R.id.progress_text);
        progressText.setText("0%");
        builder.setCancelable(false);

        builder.setView(view);
        // Dismissing does not stop the worker. updateDownloadDialog checks isShowing, so later
        // progress posts are dropped once the dialog is hidden.
        builder.setPositiveButton("后台下载", (dialog, which) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
    }

    /**
     * The worker body, run on a plain thread. It streams the HTTP response into the download path
     * and reports progress per chunk. It then checks the MD5 if one was given and posts either the
     * install step or an error dialog to the main thread.
     */
    private class DownloadRunnable implements Runnable {
        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(downloadUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // getContentLength returns -1 when the server sends no length, for example with
                // chunked transfer, and also for bodies over 2 GB. The progress calculation below
                // handles that case.
                int fileLength = urlConnection.getContentLength();
                input = new BufferedInputStream(urlConnection.getInputStream());
                output = new FileOutputStream(getDownloadPath());
                // Reads are 1 KB, so progress is reported once per chunk. The dialog post happens
                // every time, while the notification filters by percentage.
                byte[] data = new byte[1024];
                int total = 0;
                int count;
                while ((count = input.read(data)) != -1) {

                    output.write(data, 0, count);
                    total += count;

                    // 计算下载进度（长度未知时为0）
                    int progress = fileLength > 0 ? (int) (total * 100F / fileLength) : 0;
                    // 更新对话框和通知中的进度
                    updateDownloadDialog(progress);
                    // updateNotification only notifies when the percentage is a multiple of 5, and
                    // notifies again for each chunk that lands on that same percentage.
                    updateNotification(progress);
                }
                // With an unknown length, progress stayed at 0 during the loop. Sending 100 once
                // at the end switches the notification to its finished, tap-to-install state.
                if (fileLength <= 0) {
                    // 长度未知，读完即为100%
                    updateDownloadDialog(100);
                    updateNotification(100);
                }
                // The streams are closed before hashing so every byte is flushed to the file that
                // isSameMd5 reads.
                output.close();
                input.close();
                urlConnection.disconnect();
                File downloadedFile = new File(getDownloadPath());
                // Skipped when no checksum was configured. On a mismatch the file is deleted so a
                // later handleDownload cannot reuse it.
                if (newFileMd5 != null && !isSameMd5(downloadedFile)) {
                    Log.e(LOG_TAG, "下载文件 MD5 校验失败");
                    downloadedFile.delete();
                    // Dialog and notification changes must run on the main thread, hence the post.
                    // The retry button restarts through startDownload.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (notificationManager != null) {
                                notificationManager.cancel(notificationId);
                            }
                            if (downloadDialog != null) {
                                downloadDialog.dismiss();
                            }
                            showRetryDialog("错误", "下载文件校验失败，请重试。");
                        }
                    });
                    return;
                }
                // On success the progress dialog is dismissed after the installer or the
                // permission prompt has been started. The finished notification stays up so the
                // user can install from it later.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasInstallPermission()) {
                            installApk();
                        } else {
                            showPermissionDialog();
                        }
                        downloadDialog.dismiss();
                    }
                });

            } catch (IOException e) {
                // 处理异常
                Log.e("Downloader", "发生异常: " + e.getMessage());
                // Closes whatever was opened before the failure. Close errors are ignored because
                // the download has already failed.
                try {
                    // 关闭出错时未关闭的流和连接
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                if (urlConnection != null) urlConnection.disconnect();
                // The same cleanup as a checksum failure. Any partial file left on disk is deleted
                // by the next startDownload.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                            if (notificationManager != null) {
                                notificationManager.cancel(notificationId);
                            }
                            if (downloadDialog != null) {
                                downloadDialog.dismiss();
                            }
                            showRetryDialog("错误", "下载发生异常，请重试。");
                    }
                });
                e.printStackTrace();
            }
        }
    }

    /**
     * The one path used for the existence check, download, hashing and install. On 7.0+ the
     * FileProvider must expose this files directory, or getUriForFile throws.
     */
    private String getDownloadPath() {
        String internalPath = getWeakContext().getApplicationContext().getFilesDir().getAbsolutePath();
        return internalPath + File.separator + fileName;
    }

    /**
     * Creating a channel that already exists only updates its name, so calling this on every
     * download leaves a single channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道仅在Android 8.0及以上版本中创建
            NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // 权限请求后的回调，用于处理用户选择
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host Activity must forward its onActivityResult here. The result code is ignored;
        // install or notification access is checked directly instead.
        if (requestCode == REQUEST_INSTALL_PERMISSION || requestCode == REQUEST_CODE_SETTINGS) {
            // Shows the permission prompt again until the user grants install access, or cancels
            // where that button exists.
            if (hasInstallPermission()) {
                // 用户授予了安装权限，执行安装操作
                installApk();
            } else {
                // 用户未授予权限，再次提示
                showPermissionDialog();
            }
        } else if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // The notification prompt is only shown on 8.0+, so older releases have no flow to
            // resume here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isNotificationAccessGranted()) {
                    handleDownload();
                } else {
                    showPermissionDeniedDialog();// 引导用户前往设置页面授予权限
                }
            }
        }
    }

    // 更新通知
    private void updateNotification(int progress) {
        // Built on the download thread once per download, since startDownload resets it, and
        // reused for each percentage step.
        if (builder == null) {
            // 创建通知构建器
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(getWeakContext(), notificationChannelId)
                        .setContentTitle("正在下载")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .setAutoCancel(false);
            } else {
                builder = new Notification.Builder(getWeakContext())
                        .setContentTitle("正在下载")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setPriority(Notification.PRIORITY_DEFAULT);
            }
        }

        // Limits notifications to 0, 5, …, 100. If one chunk jumps from 4% to 6%, the 5% step is
        // skipped. With an unknown length only 0 and the final 100 ever match.
        if (progress % 5 == 0) { // 每5%更新一次通知
            builder.setContentText(progress + "%")
                    .setProgress(100, progress, false);
            // At 100 the title changes and tapping sends a broadcast to ClickReceiver. The
            // notification stays ongoing rather than auto-cancelling.
            if (progress == 100) {
                builder.setContentTitle("下载完成，点击安装")
                        .setContentIntent(getInstallIntent());
            }
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * An explicit broadcast to ClickReceiver. FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent with request code 0, and FLAG_IMMUTABLE is required when targeting Android
     * 12+.
     */
    private PendingIntent getInstallIntent() {
        Intent intent = new Intent(getWeakContext(), ClickReceiver.class);
        intent.setAction("your_action_name");
        return PendingIntent.getBroadcast(getWeakContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Host Activity lifecycle hook. The flag it maintains is read only through isActivityPaused.
     */
    public void onActivityPause() {
        activityPaused = true;
    }

    public void onActivityResume() {
        activityPaused = false;
    }

    private boolean isActivityPaused() {
        return activityPaused;
    }

    /**
     * An error dialog whose retry button runs the full startDownload sequence, recreating the
     * progress dialog and notification. Mandatory updates get no cancel button.
     */
    private void showRetryDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 用户点击重试按钮，重新下载
                startDownload();
            }
        });
        if(!isMandatoryUpdate) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 用户点击取消按钮，不做任何操作
                }
            });
        }
        builder.show();
    }

    /**
     * A variant that deletes the file and restarts only the worker thread. It does not recreate
     * the progress dialog, reset the notification builder or create the channel.
     */
    private void showRetryDialog(boolean isMust) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
        builder.setTitle("下载异常");
        if (isMust) {
            builder.setMessage("下载发生异常，必须重试");
        } else {
            builder.setMessage("下载发生异常，您可以选择重试或忽略");
        }
        // 重试按钮
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 用户点击重试按钮，删除文件并重新开始下载
                File file = new File(getDownloadPath());
                if (file.exists()) {
                    file.delete();
                }
                new Thread(new DownloadRunnable()).start();
            }
        });
        // 如果不是必须重试，则添加忽略按钮
        if (!isMust) {
            builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 用户点击忽略按钮，不做任何操作
                }
            });
        }
        builder.show();
    }

    // 更新下载对话框的进度
    private void updateDownloadDialog(int progress) {
        // Called from the worker thread, so the view update is posted to the main looper. The
        // views are looked up by id from the dialog's inflated layout on each update.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 确保对话框不为null，并且它是可见的
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    ProgressBar progressBar = downloadDialog.findViewById(R.id.progress_bar);
                    TextView progressText = downloadDialog.findViewById(R.id.progress_text);
                    progressBar.setProgress(progress);
                    progressText.setText(progress + "%");
                }
            }
        });
    }


    /**
     * canRequestPackageInstalls reflects the per-app "install unknown apps" setting on 8.0+. Older
     * releases have no per-app grant, so true is returned.
     */
    protected boolean hasInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getWeakContext().getPackageManager().canRequestPackageInstalls();
        }
        return true; // 低于Android 8.0，默认允许安装未知来源应用
    }

    /**
     * Opens the system package installer for the downloaded file, or shows the retry dialog if the
     * file is missing. The context is used without a null check, so the Activity must still be
     * alive.
     */
    protected void installApk() {
        // 文件路径
        File appFile = new File(getDownloadPath());
        if (!appFile.exists()) {
            // 文件不存在
            Log.e(LOG_TAG, "文件不存在");
            // 如果有通知，取消通知
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            // 显示重试对话框
            showRetryDialog("安装失败", "安装文件被损坏，是否重新下载？");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Android 7.0及以上版本需要使用FileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 统一使用应用的包名加上 .fileprovider 作为authority
            String authority = getWeakContext().getPackageName() + ".fileprovider";
            Uri contentUri = FileProvider.getUriForFile(getWeakContext(), authority, appFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Gives the installer temporary read access to the content URI; without it the
            // installer cannot open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Allows the installer to start even when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
        }
        // 启动安装
        getWeakContext().startActivity(intent);
    }

    /**
     * The dialog is created once and reused, so its buttons reflect isMandatoryUpdate as it was at
     * first use. The isShowing check keeps repeated calls from stacking copies.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            // 权限对话框未初始化，创建一个新的权限对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(getWeakContext());
            builder.setTitle("下载已完成");
            builder.setMessage("安装权限未授予，无法安装。是否前往设置授予权限？");
            // Opens the unknown-sources screen on 8.0+ or the app-details screen otherwise. Both
            // are started for result so onActivityResult rechecks hasInstallPermission.
            builder.setPositiveButton("前往设置", (dialog, which) -> {
                // 用户点击前往设置按钮，跳转到手机设置界面
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    ((Activity) getWeakContext()).startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getWeakContext().getPackageName(), null);
                    intent.setData(uri);
                    ((Activity) getWeakContext()).startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                }
            });
            if(!isMandatoryUpdate) {
                builder.setNegativeButton("取消", (dialog, which) -> {
                    // 用户点击取消按钮，不做任何操作
                });
            }
            builder.setCancelable(false);
            permissionDialog = builder.create();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    /**
     * Streams the file in 1 KB blocks through an MD5 digest and returns 32 lowercase hex
     * characters. It throws on read failure so each caller can choose its own fallback.
     */
    private String calculateFileMd5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] dataBytes = new byte[1024];

            int nread;
            while ((nread = fis.read(dataBytes)) > 0) {
                md.update(dataBytes, 0, nread);
            }
        }
        byte[] mdbytes = md.digest();

        // Convert the MD5 bytes to a hex string
        StringBuilder sb = new StringBuilder();
        for (byte b : mdbytes) {
            // Masking with 0xff turns the signed byte into 0–255 so %02x always gives two digits.
            // For example, byte -1 becomes 255 and prints as "ff", and byte 10 prints as "0a".
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    private boolean shouldReturn() {
        return isActivityPaused() && downloadDialog == null || !downloadDialog.isShowing() && permissionDialog == null
                || !permissionDialog.isShowing();
    }

    // 点击通知后的 BroadcastReceiver 类
    public static class ClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(LOG_TAG, "onReceive");

            // Handles the tap on the finished notification. It brings the entry activity to the
            // front, then uses the latest downloader to install or ask for install permission.
            // Nothing happens if the singleton or its context is gone.
            HttpDownloader instance = HttpDownloader.getInstance();
            if (instance != null && instance.getWeakContext() != null) {
                Intent launchIntent = new Intent(context, PandoraEntryActivity.class);
                // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
                // returns to an existing entry instance, removing the activities above it.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);

                // 检查安装权限
                if (instance.hasInstallPermission()) {
                    instance.installApk();
                } else {
                    instance.showPermissionDialog();
                }
            }
        }
    }
}
