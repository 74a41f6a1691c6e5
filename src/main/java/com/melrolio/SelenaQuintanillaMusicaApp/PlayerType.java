package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * How the player reaches its tracks. Intents carry it as its ordinal: the screens send 0, STREAM.
 */
public enum PlayerType {
    STREAM
}
