/*
 * Six player states, from EMPTY to ERROR, in declaration order.
 */
package com.galreto.soundlib;

public enum FbnPlayerState { EMPTY, INIT, PLAY, PAUSE, STOP, ERROR }
