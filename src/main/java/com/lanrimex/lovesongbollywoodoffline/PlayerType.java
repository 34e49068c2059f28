/*
 * Has a single value, so code that branches on it only ever sees STREAM.
 */
package com.lanrimex.lovesongbollywoodoffline;

/**
 * Kind of player AudioService uses. Streaming through MediaPlayer is the only one.
 */
public enum PlayerType {
    STREAM
}
