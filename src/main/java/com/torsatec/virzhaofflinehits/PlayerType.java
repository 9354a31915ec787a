package com.torsatec.virzhaofflinehits;

/**
 * How the screens' tracks are played: streamed from where they are (bundled file, cached copy or
 * remote address) while they play.
 */
public enum PlayerType {
    STREAM
}
