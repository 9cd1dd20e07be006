/*
 * Holds one engine result; the engines copy img_w, img_h, img_data and lps into an LPRModel.
 */
package com.qualerix.citrus.citruslprsdk.utils;

public class Citrus_LPList {

    public int img_w;
    public int img_h;
    public int img_type;
    public byte[] img_data;

    public Citrus_LP[] lps;
    public int lp_count;
}
