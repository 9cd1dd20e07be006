package com.qualerix.glass.instruct.widget;

import android.content.Context;
import android.view.View;

/**
 * Contract for the tips overlay: create its view, set text, toggle the menu and the left back
 * button, bind after attach, and tear down.
 */
public interface IVoiceTips {
    View getTipsView(Context context);

    void setTipsContent(String content);

    void setMenuShowing(boolean show);

    void setLeftBackShowing(boolean show);

    void onTipsViewAdd(Context context);

    void onDestroy();
}
