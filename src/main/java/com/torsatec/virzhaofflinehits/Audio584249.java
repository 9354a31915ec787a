package com.torsatec.virzhaofflinehits;

/**
 * Shows a track's info in the track info dialog, as Audio584247 does: both come from one template.
 */
public class Audio584249 extends Audio584247 {
}
