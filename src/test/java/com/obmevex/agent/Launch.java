package com.obmevex.agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs MainActivity as the launcher does and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Workspace screen = new Workspace();
        System.out.println(screen.title());
        System.out.println(screen.message());
        System.out.println(screen.shadow().getLastLoadedUrl());
    }
}
