/*
 * Request codes that keep camera and image-picker results apart in onActivityResult.
 */
package com.norderia.gamehelper;

public class Constant {
    // Camera
    public static final int CAMERA = 99999;

    // Image
    public static final int IMAGE = 100000;
}
