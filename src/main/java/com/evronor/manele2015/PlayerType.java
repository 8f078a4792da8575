package com.evronor.manele2015;

/**
 * How the audio is played; the radio screens stream it.
 */
public enum PlayerType {
    STREAM
} // enum PlayerType
