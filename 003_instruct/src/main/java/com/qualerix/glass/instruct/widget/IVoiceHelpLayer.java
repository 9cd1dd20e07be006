/*
 * Help-overlay contract: build its view, bind it after adding, fill it from an instruction
 * configuration, and tear down.
 */
package com.qualerix.glass.instruct.widget;

import android.content.Context;
import android.view.View;

import com.qualerix.glass.instruct.entity.InstructConfig;

public interface IVoiceHelpLayer {
    View getHelpView(Context context);

    void onHelpViewAdd(Context context);

    void setHelpContent(InstructConfig instructConfig);

    void onDestroy();
}
