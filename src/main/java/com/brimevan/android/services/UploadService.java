/*
 * Runs image uploads, text-image rendering and message sends on a fixed pool of three threads, and
 * stops the service once no work is pending. onStartCommand reads the intent extras and dispatches
 * on the action through runTask, which counts each accepted task in pendingTasks. The pool's
 * afterExecute hook decrements that count after each task. When the finished task is a
 * MediaUploadTask, it first queues a SendMessageTask carrying the same row and upload data. A
 * partial wake lock is held from onCreate to onDestroy, but only when
 * MessengerUtils.isNotDeviceIdle returned false at creation.
 */
package com.brimevan.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.android.volley.RequestQueue;
import com.brimevan.android.background.MediaUploadTask;
import com.brimevan.android.background.SendMessageTask;
import com.brimevan.android.background.TextImageRenderer;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.models.ImageText;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadService extends Service {
    public static final String LOG_TAG = UploadService.class.getSimpleName();
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private ThreadPoolExecutor executor;
    private LinkedBlockingQueue<Runnable> taskQueue;
    private PowerManager.WakeLock wakeLock;
    private RequestQueue requestQueue;
    /**
     * Counts queued or running tasks, plus the start command currently being handled; the service
     * stops when it drops to zero.
     */
    private final AtomicInteger pendingTasks = new AtomicInteger();
    /**
     * Holds the newest startId and is read from pool threads in afterExecute, hence volatile;
     * stopSelf(int) with an older id does not stop the service if a later start arrived.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
        if (!MessengerUtils.isNotDeviceIdle(this)) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            wakeLock.acquire();
        }

        taskQueue = new LinkedBlockingQueue<>();
        executor = new ThreadPoolExecutor(
                3,        // core thread pool size
                3,        // maximum thread pool size
                1,        // time to wait before resizing pool
                KEEP_ALIVE_UNIT,  // time unit for wait
                taskQueue) {  // work queue for tasks
            @Override
            protected void afterExecute(final Runnable r, final Throwable t) {
                super.afterExecute(r, t);
                int stopId = lastStartId;
                // A finished upload is followed by sending its message; then stop the service
                // once no task is pending.
                if (r instanceof MediaUploadTask) {
                    // A finished MediaUploadTask never stops the service here. Its SendMessageTask
                    // is queued and counted first, so the stop check below does not stop it.
                    Long rowId = ((MediaUploadTask) r).getRowId();
                    String uploadId = ((MediaUploadTask) r).getUploadId();
                    String videoId = ((MediaUploadTask) r).getVideoId();
                    String videoType = ((MediaUploadTask) r).getVideoType();
                    String username = ((MediaUploadTask) r).getMediaTag();
                    runTask(new SendMessageTask(rowId, uploadId, videoId, videoType, username));
                }
                if (pendingTasks.decrementAndGet() == 0) {
                    stopSelf(stopId);
                }
            }
        };

        requestQueue = MessengerUtils.createRequestQueue(this);
    }

    @Override
    public void onDestroy() {
        // Queued tasks are dropped first, and then shutdownNow interrupts running workers; after
        // this runTask rejects follow-up sends.
        taskQueue.clear();
        executor.shutdownNow();
        MessengerUtils.cancelAllRequests(requestQueue);
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Holds the count above zero while tasks are queued, so a task that finishes on a pool
        // thread during this method cannot stop the service early.
        pendingTasks.incrementAndGet();
        lastStartId = startId;
        String action = intent.getAction();
        String uploadId = intent.getStringExtra(IntentConstants.extraUploadId);
        String imagePath = intent.getStringExtra(IntentConstants.extraPath);
        // A missing row id reads as 0.
        Long rowId = intent.getLongExtra(IntentConstants.extraRowId, 0);
        String videoId = intent.getStringExtra(IntentConstants.extraVideoId);
        String videoType = intent.getStringExtra(IntentConstants.extraType);
        String username = intent.getStringExtra(IntentConstants.extraUsername);

        if (IntentConstants.actionUploadImage.equals(action)) {
            ImageText textImageEntity = intent.getParcelableExtra(IntentConstants.extraImageText);
            if (textImageEntity == null) {
                runTask(new MediaUploadTask(
                        uploadId, imagePath, false, rowId, videoId, videoType, username));
            } else {
                runTask(new TextImageRenderer(
                        uploadId, false, rowId, textImageEntity, videoId, videoType, username));
            }
        } else if (IntentConstants.actionSubmitMessage.equals(action)) {
            runTask(new SendMessageTask(rowId, uploadId, videoId, videoType, username));
        } else if (IntentConstants.actionCancelMessage.equals(action)) {
            cancelUpload(rowId);
        }
        // Removes this command's own count; the service stops here only if no queued or running
        // task is left, e.g. after a cancel or an unknown action.
        if (pendingTasks.decrementAndGet() == 0) {
            stopSelf(startId);
        }

        // A killed service is not restarted, so work that was queued in memory is lost.
        return START_NOT_STICKY;
    }

    /**
     * Only MediaUploadTasks still waiting in the queue are removed; one already running continues.
     * The database cleanup is requested either way.
     */
    private void cancelUpload(long rowId) {
        for (Runnable task : taskQueue) {
            if (task instanceof MediaUploadTask && ((MediaUploadTask) task).getRowId() == rowId) {
                // remove returns false if a worker took the task in the meantime, so the count is
                // decremented only for tasks that never run; the queue's iterator tolerates
                // concurrent removal.
                if (taskQueue.remove(task)) {
                    pendingTasks.decrementAndGet();
                }
            }
        }
        Intent intent = new Intent(this, DBIntentService.class)
                .setAction(IntentConstants.actionDeleteMediaFromMessages)
                .putExtra(IntentConstants.extraRowId, rowId);

        startService(intent);
    }

    private void runTask(Runnable task) {
        // Once the pool is shutting down, tasks are neither counted nor executed, so an upload
        // finishing during teardown sends no message.
        if (!executor.isShutdown() && !executor.isTerminated() && !executor.isTerminating()) {
            pendingTasks.incrementAndGet();
            executor.execute(task);
        }
    }
}
