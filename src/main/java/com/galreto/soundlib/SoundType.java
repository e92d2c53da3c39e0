/*
 * Two kinds of sound a player can hold: MUSIC, EFFECT.
 */
package com.galreto.soundlib;

public enum SoundType { MUSIC, EFFECT }
