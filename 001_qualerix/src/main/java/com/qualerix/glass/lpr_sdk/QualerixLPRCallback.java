/*
 * Receives each LPRModel an engine builds, on the thread that ran recognition.
 */
package com.qualerix.glass.lpr_sdk;

import com.qualerix.glass.lpr_sdk.bean.LPRModel;

public interface QualerixLPRCallback {

    void onLPRCallback(LPRModel model);
}
