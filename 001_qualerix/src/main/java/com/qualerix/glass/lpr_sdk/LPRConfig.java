package com.qualerix.glass.lpr_sdk;

/**
 * width and height describe the incoming frames; type picks the engine in QualerixLPR.initEngine.
 */
public class LPRConfig {

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGE = 2;

    public int width = 1280;
    public int height = 720;
    public int type = TYPE_VIDEO;
}
