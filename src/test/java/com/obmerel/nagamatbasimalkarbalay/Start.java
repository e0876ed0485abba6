/*
 * Launches the app on the host and prints the screen text Host builds.
 */
package com.obmerel.nagamatbasimalkarbalay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app on the host and prints what its screen shows. Run it with
 * `mvn -q test -Dtest=Start`; the remote and live tracks need the stub server (stubs/run-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        System.out.println(Host.launch(null).screen());
    }
}
