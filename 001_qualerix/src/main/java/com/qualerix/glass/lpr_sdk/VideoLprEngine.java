/*
 * Samples frames for recognition: setData copies every tenth frame into the native CMat and sets
 * newData, and recog, on QualerixLPR's recog thread, runs core_new on that CMat, builds an
 * LPRModel of LPRDO boxes, sends it to the callback and clears newData. While newData is set,
 * incoming frames are skipped, so the CMat is not refilled before the previous frame has been
 * recognized. init must run before setData or recog.
 */
package com.qualerix.glass.lpr_sdk;

import android.graphics.RectF;
import android.util.Log;

import com.qualerix.citrus.citruslprsdk.CitrusLPREngine;
import com.qualerix.citrus.citruslprsdk.utils.CMat;
import com.qualerix.citrus.citruslprsdk.utils.Citrus_LP;
import com.qualerix.citrus.citruslprsdk.utils.Citrus_LPList;
import com.qualerix.glass.lpr_sdk.bean.LPRDO;
import com.qualerix.glass.lpr_sdk.bean.LPRModel;

public class VideoLprEngine implements IQualerixLPR {

    private static final String TAG = "VideoLprEngine";
    private CMat cMat;
    private CitrusLPREngine citrusLPREngine;
    private LPRConfig config;

    /**
     * Handoff between setData and recog: true means cMat holds a frame that has not been
     * recognized yet.
     */
    private boolean newData = false;

    private QualerixLPRCallback qualerixLPRCallback;

    @Override
    public void init(LPRConfig config) {
        cMat = new CMat();
        if (null == citrusLPREngine)
            citrusLPREngine = new CitrusLPREngine();

        this.config = config;
    }

    @Override
    public void config(LPRConfig config) {
        this.config = config;
    }

    @Override
    public void recog() {
        if (newData) {
            Citrus_LPList LPRResults = citrusLPREngine.core_new(cMat);
            LPRModel model = new LPRModel();
            model.width = LPRResults.img_w;
            model.height = LPRResults.img_h;
            model.img_data = LPRResults.img_data;
            for (Citrus_LP lp : LPRResults.lps) {
                float x = lp.x, y = lp.y, w = lp.w, h = lp.h;
                LPRDO obj = new LPRDO();
                obj.position = new RectF(x, y, x + w, y + h);
                obj.licensePlate = lp.lpStr;
                obj.score = lp.confidence;
                model.lps.add(obj);
            }

            if (qualerixLPRCallback != null) {
                qualerixLPRCallback.onLPRCallback(model);
            }

            // Cleared only after the callback returns, so setData keeps skipping frames for the
            // whole recognition and callback.
            newData = false;
        }
    }

    int count;

    @Override
    public void setData(byte[] data) {
        // Frames are sampled at counts 0, 10, ..., 990; count 1000 wraps to 0, so every tenth frame
        // stays sampled across the wrap.
        if (count >= 1000) {
            count = 0;
        }
        // only every 10th frame is taken, and only once the previous one has been recognized
        if (count++ % 10 == 0 && !newData) {
            Log.d(TAG, "setData count: " + count + " w:" + config.width + " h:" + config.height);
            // Passes 3 and 1 for ch and type and 1 for fixR, unlike the image engine's 4, 2 and 0.
            cMat.set(data, config.width, config.height, 3, 1, (byte) 1);
            newData = true;
        }
    }

    @Override
    public void startLPR(QualerixLPRCallback callback) {
        qualerixLPRCallback = callback;
    }

    @Override
    public void destroy() {
        if (citrusLPREngine != null) {
            citrusLPREngine.Destroy();
            citrusLPREngine = null;
        }

        if (cMat != null) {
            cMat.Destroy();
        }

        if (qualerixLPRCallback != null) {
            qualerixLPRCallback = null;
        }
    }
}
