/*
 * Has the single constant STREAM, so every track is played from its address or file as it is.
 */
package com.solrefen.offline.henzproduction;

/**
 * How tracks reach the player. Tracks are streamed (played from their address or file as they are).
 */
public enum PlaybackMode {
    STREAM
}
