/*
 * Where a sound is stored: the app's assets or OBB.
 */
package com.galreto.soundlib;

public enum StoreType { ASSETS, OBB }
