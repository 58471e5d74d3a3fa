package com.cyretra.essenzaapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import support.AppTestCase;

public class MainScreenTest extends AppTestCase {
    @Test
    public void startShowsTheTilesOfTheModulesTheUserMaySee() {
        MainActivity activity = startApp();
        assertEquals("Home", activity.getTitle().toString());
        assertEquals(3, homeGridCount());
    }
}
