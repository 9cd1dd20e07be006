package com.qualerix.glass.instruct.Integrate;

import android.view.KeyEvent;

import com.qualerix.glass.instruct.entity.InstructConfig;

/**
 * The per-activity instruction contract; an app's Activity may implement it to hear
 * onInstrucUiReady once the tips overlay is added.
 */
public interface IInstruction {
    InstructConfig configInstruct();

    boolean doReceiveCommand(String command);

    void onInstrucUiReady();

    void onInstrucHelpReady();

    boolean closeInstruction();

    boolean isHelpLayerShowing();

    boolean onKeyDown(int keyCode, KeyEvent event);

    void clearWtWords();
}
