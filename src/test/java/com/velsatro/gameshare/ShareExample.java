package com.velsatro.gameshare;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and plays the web layer: {@code mvn test -Dtest=ShareExample -Dcalls=FILE},
 * with {@code -Dgrant=false} for a user who refuses the capture prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {
    @Test
    public void run() throws Exception {
        BridgeHarness phone = new BridgeHarness();
        phone.grant = !"false".equals(System.getProperty("grant"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.split(" ", 2);
            if (!line.isBlank()) phone.call(call[0], call[1]);
        }
        phone.scripts.forEach(System.out::println);
    }
}
