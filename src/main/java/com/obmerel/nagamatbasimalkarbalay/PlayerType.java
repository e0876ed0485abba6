/*
 * Lists the single playback kind, STREAM; there is no other.
 */
package com.obmerel.nagamatbasimalkarbalay;

/**
 * How tracks are played; this app streams them.
 */
enum PlayerType {
    STREAM
}
