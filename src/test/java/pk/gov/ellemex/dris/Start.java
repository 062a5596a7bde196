/*
 * Drives the app through Host in a fixed order: start the activity with the permission granted,
 * give the preview its surface, optionally feed one grayscale frame, call idle, then print the
 * screen.
 */
package pk.gov.ellemex.dris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The app's start in its host: with the camera permission and a back camera, MainActivity opens,
 * the preview gets its surface, the camera sees the picture named by -Dframe (if any), and what
 * the screen shows is printed. Run it with: mvn -B test -Dtest=Start -Dframe=pack.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingCamera.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start(true).get();
        Host.surface(activity);
        String picture = System.getProperty("frame");
        if (picture != null && !picture.isEmpty()) {
            BufferedImage image = ImageIO.read(new File(picture));
            // A picture larger than the host frame is cropped to its top-left Host.WIDTH by
            // Host.HEIGHT corner, and a smaller one keeps its own size.
            int w = Math.min(image.getWidth(), Host.WIDTH);
            int h = Math.min(image.getHeight(), Host.HEIGHT);
            int[] gray = new int[w * h];
            for (int i = 0; i < gray.length; i++) {
                int rgb = image.getRGB(i % w, i / w);
                // Gray is the plain average of red, green and blue, so 0xff8040 gives (255 + 128 +
                // 64) / 3 = 149.
                gray[i] = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
            }
            Host.feed(Host.put(Host.frame(), gray, w, h, Host.WIDTH / 2, Host.HEIGHT / 2));
        }
        Host.idle();
        System.out.println(Host.screen(activity));
    }
}
