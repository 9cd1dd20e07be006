/*
 * Holds one plate result; the engines read its confidence, x, y, w, h and lpStr.
 */
package com.qualerix.citrus.citruslprsdk.utils;

public class Citrus_LP {
    public float confidence;
    public float x;
    public float y;
    public float w;
    public float h;
    public int[] lpChar;
    public int lpCharNum;
    public String lpStr;
}
