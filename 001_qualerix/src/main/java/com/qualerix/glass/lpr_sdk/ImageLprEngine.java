/*
 * Runs plate recognition synchronously for each image: setData fills the native CMat, calls
 * core_new, turns each plate into an LPRDO with a RectF box, and hands the LPRModel to the
 * callback, all on the caller's thread. recog is empty, so the task QualerixLPR posts for this
 * engine does nothing. init must run before setData, because it creates cMat and the engine and
 * stores config.
 */
package com.qualerix.glass.lpr_sdk;

import android.graphics.RectF;

import com.qualerix.citrus.citruslprsdk.CitrusLPREngine;
import com.qualerix.citrus.citruslprsdk.utils.CMat;
import com.qualerix.citrus.citruslprsdk.utils.Citrus_LP;
import com.qualerix.citrus.citruslprsdk.utils.Citrus_LPList;
import com.qualerix.glass.lpr_sdk.bean.LPRDO;
import com.qualerix.glass.lpr_sdk.bean.LPRModel;

public class ImageLprEngine implements IQualerixLPR {
    private CMat cMat;
    private CitrusLPREngine citrusLPREngine;
    private LPRConfig config;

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

    }

    @Override
    public void setData(byte[] data) {
        // Passes 4 and 2 for ch and type and 0 for fixR; width and height come from the latest
        // config.
        cMat.set(data, config.width, config.height, 4, 2, (byte) 0);
        Citrus_LPList LPRResults = citrusLPREngine.core_new(cMat);
        LPRModel model = new LPRModel();
        model.width = LPRResults.img_w;
        model.height = LPRResults.img_h;
        model.img_data = LPRResults.img_data;
        for (Citrus_LP lp : LPRResults.lps) {
            float x = lp.x, y = lp.y, w = lp.w, h = lp.h;
            LPRDO obj = new LPRDO();
            // Converts x, y, w, h to left, top, right, bottom: x 0.1 and w 0.2 give left 0.1 and
            // right 0.3.
            obj.position = new RectF(x, y, x + w, y + h);
            obj.licensePlate = lp.lpStr;
            obj.score = lp.confidence;
            model.lps.add(obj);
        }

        if (qualerixLPRCallback != null) {
            qualerixLPRCallback.onLPRCallback(model);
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
