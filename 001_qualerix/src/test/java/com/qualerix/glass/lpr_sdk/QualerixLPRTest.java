/*
 * Tests QualerixLPR by feeding synthetic frames and recording each LPRModel that reaches the
 * callback. In video mode, recognition is expected to run on the "recog" thread for one frame in
 * ten, starting with the first frame. In image mode, it runs inside setData. Each test calls
 * initEngine, then startLPR, then setData, and ends with destory. The models and threads lists are
 * filled by the shared record callback. The last two tests check that destory blocks while a
 * recognition is running or already dequeued.
 */
package com.qualerix.glass.lpr_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.qualerix.citrus.citruslprsdk.CitrusLPREngine;
import com.qualerix.citrus.citruslprsdk.utils.CMat;
import com.qualerix.citrus.citruslprsdk.utils.Citrus_LPList;
import com.qualerix.glass.lpr_sdk.bean.LPRModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QualerixLPRTest {

    /**
     * Models in arrival order; the lists are copy-on-write because callbacks may come from the
     * "recog" thread while the test thread reads them.
     */
    private final List<LPRModel> models = new CopyOnWriteArrayList<>();
    /**
     * Holds the thread name of each callback, at the same index as its model in models.
     */
    private final List<String> threads = new CopyOnWriteArrayList<>();
    private final QualerixLPRCallback record = new QualerixLPRCallback() {
        @Override
        public void onLPRCallback(LPRModel model) {
            models.add(model);
            threads.add(Thread.currentThread().getName());
        }
    };

    @Before
    public void init() {
        // Runs before every test with the Robolectric application; each test then builds its own
        // QualerixLPR.
        QualerixLPR.Init(RuntimeEnvironment.getApplication());
    }

    private static LPRConfig config(int type, int width, int height) {
        LPRConfig config = new LPRConfig();
        config.type = type;
        config.width = width;
        config.height = height;
        return config;
    }

    /** A frame of zeros with the block painted in. */
    private static byte[] frame(int width, int height, int ch, Rect block) {
        // Only the first byte of each pixel inside the block is set; right and bottom are
        // exclusive. For example, pixel (320,180) in a 1280-wide, 3-channel frame is index
        // (180*1280+320)*3 = 692160.
        byte[] data = new byte[width * height * ch];
        for (int y = block.top; y < block.bottom; y++) {
            for (int x = block.left; x < block.right; x++) {
                data[(y * width + x) * ch] = (byte) 200;
            }
        }
        return data;
    }

    private static QualerixLPR video(int width, int height) {
        QualerixLPR lpr = new QualerixLPR();
        lpr.initEngine(config(LPRConfig.TYPE_VIDEO, width, height));
        return lpr;
    }

    /** Waits until the "recog" thread has run what setData queued. */
    private static void feed(QualerixLPR lpr, byte[] frame) {
        lpr.setData(frame);
        // Idling the recog looper runs the queued recognition before returning, so the test can
        // count models right after feed.
        shadowOf(lpr.recogThread.getLooper()).idle();
    }

    @Test
    public void videoModeRecognisesEveryTenthFrameOnRecogThread() {
        QualerixLPR lpr = video(1280, 720);
        lpr.startLPR(record);
        Rect block = new Rect(320, 180, 640, 360);
        byte[] frame = frame(1280, 720, 3, block);

        // Frames 0 to 9 give exactly one model, so only frame 0 is recognised; frame 10 is the
        // next sampled one.
        for (int i = 0; i < 10; i++) {
            feed(lpr, frame);
        }
        assertEquals(1, models.size());
        assertEquals("recog", threads.get(0));
        LPRModel model = models.get(0);
        assertEquals(1280, model.width);
        assertEquals(720, model.height);
        assertEquals(1, model.lps.size());
        // toRect scales the model's plate coordinates back by 1280x720, so the painted block must
        // come back exactly.
        assertEquals(block, model.lps.get(0).toRect(1280, 720));
        // assertSame expects getBytes to hand back the very array last passed in, not a copy.
        assertSame(frame, lpr.getBytes());

        feed(lpr, frame);
        assertEquals(2, models.size());
        lpr.destory();
    }

    @Test
    public void imageModeRecognisesInsideSetData() {
        QualerixLPR lpr = new QualerixLPR();
        lpr.initEngine(config(LPRConfig.TYPE_IMAGE, 1280, 720));
        lpr.startLPR(record);

        Rect block = new Rect(100, 50, 300, 150);
        // Image mode is given 4 bytes per pixel, so the frame is 1280*720*4 bytes.
        lpr.setData(frame(1280, 720, 4, block));
        assertEquals(1, models.size());
        // The callback ran on the test thread, so recognition happened before setData returned.
        assertEquals(Thread.currentThread().getName(), threads.get(0));
        assertEquals(block, models.get(0).lps.get(0).toRect(1280, 720));

        // An all-zero frame still produces a callback, with an empty plate list.
        lpr.setData(new byte[1280 * 720 * 4]);
        assertEquals(2, models.size());
        assertTrue(models.get(1).lps.isEmpty());
        lpr.destory();
    }

    @Test
    public void samplingKeepsEveryTenthFrameAcrossTheWrapAt1000() {
        QualerixLPR lpr = video(32, 16);
        lpr.startLPR(record);
        byte[] frame = frame(32, 16, 3, new Rect(4, 4, 8, 8));
        List<Integer> recognised = new ArrayList<>();
        // Indices 0 to 1011 sampled every tenth frame give 0, 10, ..., 1010, which is 102 models.
        for (int i = 0; i < 1012; i++) {
            int before = models.size();
            feed(lpr, frame);
            // Only the tail after 990 is recorded; keeping the phase past 1000 leaves exactly 1000
            // and 1010 there.
            if (models.size() > before && i > 990) {
                recognised.add(i);
            }
        }
        assertEquals(102, models.size());
        assertEquals("[1000, 1010]", recognised.toString());
        lpr.destory();
    }

    @Test
    public void configAndRoiChangeTheFrameThatIsRead() {
        QualerixLPR lpr = video(1280, 720);
        lpr.startLPR(record);
        // Changing the config after startLPR makes the next frame read as 64x32, and the model
        // reports that size.
        lpr.config(config(LPRConfig.TYPE_VIDEO, 64, 32));
        feed(lpr, frame(64, 32, 3, new Rect(16, 8, 48, 24)));
        assertEquals(64, models.get(0).width);
        assertEquals(32, models.get(0).height);
        assertEquals(new Rect(16, 8, 48, 24), models.get(0).lps.get(0).toRect(64, 32));
        lpr.destory();

        // only the bottom-right quarter is kept; the block at 60..80 lies at 10..30 in it
        CMat mat = new CMat();
        // The crop is 50x50. The block's left edge 60 becomes 10 in it, so x = 10/50 = 0.2, and
        // its width 20 gives w = 20/50 = 0.4.
        mat.setWithRoi(frame(100, 100, 3, new Rect(60, 60, 80, 80)), 100, 100, 3, 1, (byte) 1, 0.5f, 0.5f, 0.5f, 0.5f);
        // Runs the engine's core_new directly on the mat, without going through QualerixLPR.
        Citrus_LPList list = new CitrusLPREngine().core_new(mat);
        assertEquals(50, list.img_w);
        assertEquals(50, list.img_h);
        assertEquals(50 * 50 * 3, list.img_data.length);
        assertEquals(0.2f, list.lps[0].x, 1e-6);
        assertEquals(0.4f, list.lps[0].w, 1e-6);
        mat.Destroy();
    }

    /**
     * Waits at most 5 s and does not fail on timeout; an interrupt is rethrown unchecked so this
     * can be called inside a callback.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls destory on a thread of its own and gives it 300 ms. */
    private static Thread startDestory(final QualerixLPR lpr) throws InterruptedException {
        Thread destroyer = new Thread(new Runnable() {
            @Override
            public void run() {
                lpr.destory();
            }
        });
        destroyer.start();
        // join(300) returns after 300 ms even if destory is still blocked; the caller uses isAlive
        // to tell.
        destroyer.join(300);
        return destroyer;
    }

    @Test
    public void destoryWaitsForRunningRecognitionThenReleasesEngine() throws Exception {
        final QualerixLPR lpr = video(64, 32);
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        lpr.startLPR(new QualerixLPRCallback() {
            @Override
            public void onLPRCallback(LPRModel model) {
                models.add(model);
                entered.countDown();
                // Blocks the recog thread inside the callback until the test counts down release.
                await(release);
            }
        });
        byte[] frame = frame(64, 32, 3, new Rect(1, 1, 2, 2));
        // Plain setData leaves recognition to the recog thread; the first frame is sampled, so the
        // callback fires.
        lpr.setData(frame);
        assertTrue(entered.await(5, TimeUnit.SECONDS));

        Thread destroyer = startDestory(lpr);
        // Still alive after 300 ms shows that destory waits for the running callback.
        assertTrue("destory returned while recognition ran", destroyer.isAlive());
        release.countDown();
        destroyer.join(5000);
        assertFalse(destroyer.isAlive());
        lpr.recogThread.join(5000);
        assertFalse(lpr.recogThread.isAlive());

        // These ten frames include a sampled one (overall index 10), yet no model arrives once
        // destory has finished.
        for (int i = 0; i < 10; i++) {
            lpr.setData(frame);
        }
        assertEquals(1, models.size());
    }

    @Test
    public void destoryWaitsForARecognitionAlreadyTakenFromTheQueue() throws Exception {
        final QualerixLPR lpr = video(64, 32);
        lpr.startLPR(record);
        final CountDownLatch taken = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // holds the recognition between leaving the queue and starting
        lpr.recogH = new Handler(lpr.recogThread.getLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                taken.countDown();
                await(release);
                super.dispatchMessage(msg);
            }
        };
        lpr.setData(frame(64, 32, 3, new Rect(1, 1, 2, 2)));
        assertTrue(taken.await(5, TimeUnit.SECONDS));

        Thread destroyer = startDestory(lpr);
        // destory must wait even for a message already taken from the queue but not yet run.
        assertTrue("destory returned before the recognition ran", destroyer.isAlive());
        release.countDown();
        destroyer.join(5000);
        assertFalse(destroyer.isAlive());
        // That held recognition still completes and delivers its model.
        assertEquals(1, models.size());
    }
}
