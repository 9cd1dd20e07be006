/*
 * Callback payload: image size, image bytes and plates, in a list that starts empty.
 */
package com.qualerix.glass.lpr_sdk.bean;

import java.util.ArrayList;
import java.util.List;

public class LPRModel {

    public int width, height;
    public List<LPRDO> lps = new ArrayList<>();
    public byte[] img_data;

}
