/*
 * Lists the player kinds; STREAM is the only value.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * The kind of player the screens ask AudioService for.
 */
public enum PlayerType {
    STREAM
}
