package com.qualerix.citrus.citruslprsdk;

import android.content.Context;

import com.qualerix.citrus.citruslprsdk.utils.CMat;
import com.qualerix.citrus.citruslprsdk.utils.Citrus_LP;
import com.qualerix.citrus.citruslprsdk.utils.Citrus_LPList;

/**
 * Stand-in for the NPU licence-plate engine. It reads the frame kept in a CMat back from the
 * stand-in native library and finds at most one plate: the box around every pixel that differs
 * from the top-left pixel, as fractions of the frame, with the share of differing pixels in that
 * box as confidence. It reads no characters, so lpStr is "".
 */
public class CitrusLPREngine {

    public static void Init(Context context) {
        Init(context, false);
    }

    /**
     * Loads the native library; the stand-in has no NPU to pick, so onenpu changes nothing.
     */
    public static void Init(Context context, boolean onenpu) {
        System.loadLibrary("CitrusObjLib");
    }

    private boolean destroyed;

    public Citrus_LPList core_new(CMat mat) {
        if (destroyed) {
            throw new IllegalStateException("engine destroyed");
        }
        int[] info = new int[4];
        Citrus_LPList list = new Citrus_LPList();
        list.img_data = IGet(mat.getPtr(), info);
        list.img_w = info[0];
        list.img_h = info[1];
        list.img_type = info[3];
        list.lps = list.img_data == null ? new Citrus_LP[0] : findPlates(list.img_data, info[0], info[1], info[2]);
        list.lp_count = list.lps.length;
        return list;
    }

    private static Citrus_LP[] findPlates(byte[] data, int w, int h, int ch) {
        int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = (y * w + x) * ch;
                for (int c = 0; c < ch; c++) {
                    if (data[p + c] != data[c]) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                        count++;
                        break;
                    }
                }
            }
        }
        if (count == 0) {
            return new Citrus_LP[0];
        }
        Citrus_LP lp = new Citrus_LP();
        lp.x = (float) minX / w;
        lp.y = (float) minY / h;
        lp.w = (float) (maxX - minX + 1) / w;
        lp.h = (float) (maxY - minY + 1) / h;
        lp.confidence = (float) count / ((maxX - minX + 1) * (maxY - minY + 1));
        lp.lpStr = "";
        lp.lpChar = new int[0];
        return new Citrus_LP[]{lp};
    }

    public void Destroy() {
        destroyed = true;
    }

    private static native byte[] IGet(long inst, int[] info);
}
