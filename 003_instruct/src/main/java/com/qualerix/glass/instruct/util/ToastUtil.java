/*
 * Shows content as a short Toast in the given context.
 */
package com.qualerix.glass.instruct.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }
}
