/*
 * Picks a video or image engine from LPRConfig.type, forwards config, callback and frames to it,
 * and drives its recog method on a dedicated HandlerThread. setData hands each frame to the engine
 * on the caller's thread and then queues one recog call; while a recognition runs, new requests
 * are dropped, and a queued request that has not started is replaced by the newer one. initEngine
 * must be called first, since it creates the engine, thread and handler that the other methods
 * use; destory stops the thread before it destroys the engine.
 */
package com.qualerix.glass.lpr_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qualerix.citrus.citruslprsdk.CitrusLPREngine;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class QualerixLPR {
    public static void Init(Context context) {
        CitrusLPREngine.Init(context);
    }

    public static void Init(Context context, boolean onenpu) {
        CitrusLPREngine.Init(context, onenpu);
    }

    private IQualerixLPR iQualerixLPR;

    public void initEngine(LPRConfig config) {
        // Only TYPE_VIDEO and TYPE_IMAGE set iQualerixLPR; any other type leaves it null and init
        // throws.
        switch (config.type) {
            case LPRConfig.TYPE_VIDEO:
                iQualerixLPR = new VideoLprEngine();
                break;
            case LPRConfig.TYPE_IMAGE:
                iQualerixLPR = new ImageLprEngine();
                break;
        }

        iQualerixLPR.init(config);
        recogThread = new HandlerThread("recog");
        recogThread.start();
        recogH = new Handler(recogThread.getLooper());
    }

    public void config(LPRConfig config) {
        iQualerixLPR.config(config);
    }

    public void setData(byte[] data) {
        // The weak reference lets getBytes return the latest frame without keeping it alive, so
        // getBytes can return null once the caller drops it.
        bytesRef = new WeakReference<>(data);
        iQualerixLPR.setData(data);
        queueEventRecog(new Runnable() {
            @Override
            public void run() {
                iQualerixLPR.recog();
            }
        });
    }

    public void startLPR(QualerixLPRCallback qualerixLPRCallback) {
        iQualerixLPR.startLPR(qualerixLPRCallback);
    }

    protected WeakReference<byte[]> bytesRef = new WeakReference<byte[]>(null);

    public byte[] getBytes() {
        return bytesRef != null ? bytesRef.get() : null;
    }

    HandlerThread recogThread;
    Handler recogH;

    AtomicBoolean isRecog = new AtomicBoolean();

    /**
     * Keeps at most one pending recog task: the request is dropped when a run is in progress, and
     * otherwise any queued task is removed before the new one is posted.
     */
    private void queueEventRecog(final Runnable r) {
        if (isRecog.get())
            return;

        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // Checks again on the recog thread, because isRecog may have changed between
                // posting and running.
                if (isRecog.get()) {
                    return;
                }
                isRecog.set(true);
                r.run();
                isRecog.set(false);
            }
        };
        if (recogH != null && !isRecog.get()) {
            recogH.removeCallbacksAndMessages(null);
            recogH.post(run);
        }
    }


    /**
     * quitSafely lets the running recognition finish; joining the recog thread, and polling isRecog
     * every 10 ms, keep the engine from being destroyed while a recognition runs, even one taken
     * from the queue that has not yet set isRecog.
     */
    public void destory() {
        recogH.removeCallbacksAndMessages(null);
        recogThread.getLooper().quitSafely();
        try {
            recogThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (isRecog.get()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        iQualerixLPR.destroy();
    }

}
