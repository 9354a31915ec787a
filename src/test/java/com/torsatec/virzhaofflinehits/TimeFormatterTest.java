package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndSecondsAndHoursFromOneHour() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
