package com.dralaro.jonas.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=JonasStart` does the host's part,
 * launches the launcher activity, lets the 3 s intro pass and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JonasStart {

    @Test
    public void start() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            host.idleFor(Duration.ofSeconds(4));
            System.out.println(host.screen());
        }
    }
}
