/*
 * Callback interface with one method, OnComplete, which takes no arguments.
 */
package com.galreto.soundlib;

public interface fbnPlayerCallbacks {
    void OnComplete();
}
