/*
 * Wraps a native image buffer whose handle is kept in inst: the constructor allocates it, set and
 * setWithRoi fill it from a Java byte array, and Destroy releases it, with finalize as a fallback
 * when Destroy was never called. The native library is loaded once, when the class is first
 * initialized, before any native method can run.
 */
package com.qualerix.citrus.citruslprsdk.utils;

import android.util.Log;

public class CMat {
    private static final String TAG = "CMat";
    private long inst;

    static {
        System.loadLibrary("CitrusObjLib");
        Log.i(TAG, "load engine success");
    }
    public CMat() {
        inst = ICreate();

        Log.d(TAG, "CMat ICreate success, " + inst);
    }

    /**
     * Returns 0 without a native call when the handle is 0, that is, never created or already
     * released.
     */
    public byte Destroy() {
        byte ret = 0;
        if (inst != 0) {
            ret = IDestroy(inst);
            // finalize() calls Destroy() again, so the native handle must not be released twice
            inst = 0;
        }
        return ret;
    }

    public long getPtr() {
        return inst;
    }

    public byte set(byte[] data, int w, int h, int ch, int type, byte fixR)
    {
        return ISet(inst, data,w,h,ch,type,fixR);
    }

    /**
     * Works like set, and also passes outx, outy, outw and outh through to the native side.
     */
    public byte setWithRoi(byte[] data, int w, int h, int ch, int type, byte fixR, float outx, float outy, float outw, float outh)
    {
        return ISetRoi(inst, data,w,h,ch,type,fixR,outx,outy,outw,outh);
    }

    @Override
    protected void finalize() throws Throwable {
        Destroy();
        super.finalize();
    }


    private static native long ICreate();
    private static native byte IDestroy(long inst);
    private static native byte ISet(long inst, byte[] bytes,int w, int h, int ch, int type, byte fixR);
    private static native byte ISetRoi(long inst, byte[] bytes,int w, int h, int ch, int type , byte fixR, float outx, float outy, float outw, float outh);
}
