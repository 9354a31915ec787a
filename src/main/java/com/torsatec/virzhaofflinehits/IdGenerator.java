package com.torsatec.virzhaofflinehits;

/**
 * Hands out request codes for PendingIntents. Each call gives a new code, so two PendingIntents
 * with equal intents are never matched to each other and each keeps its own extras.
 */
public class IdGenerator {
    private static int nextId = 1;

    public static synchronized int next() {
        return nextId++;
    }
}
