package com.qualerix.glass.instruct.entity;

import android.app.Activity;

/**
 * The app's handler for one spoken instruction.
 */
public interface IInstructReceiver {
    void onInstructReceive(Activity act, String key, InstructEntity entity);
}
