package com.qualerix.glass.lpr_sdk;

/**
 * QualerixLPR calls setData on the caller's thread and recog on its own "recog" thread.
 */
public interface IQualerixLPR {
    void init(LPRConfig config);

    void config(LPRConfig config);

    void recog();

    void setData(byte[] data);

    void startLPR(QualerixLPRCallback callback);

    void destroy();
}
