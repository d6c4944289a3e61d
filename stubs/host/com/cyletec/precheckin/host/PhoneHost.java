/*
 * Stand-in for a phone starting the app (README's start command): launches the launcher activity,
 * lets it work, prints what the screen shows and saves it as target/screen.png.
 */
package com.cyletec.precheckin.host;

import com.cyletec.precheckin.location.TrackingUserLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneHost {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone(TrackingUserLocationService.class);
        phone.launch();
        System.out.println("Screen: " + phone.current().getClass().getSimpleName());
        for (String text : phone.texts()) {
            System.out.println("  " + text);
        }
        System.out.println("Saved " + phone.screenshot("screen").getAbsolutePath());
    }
}
