/*
 * Robolectric tests of a read GS1 pack. After the scanner reads a pack, the result fragment shows
 * its fields and a JPEG of the barcode's box is saved. A second pack read after going back
 * replaces the first one's fields.
 */
package pk.gov.ellemex.dris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingCamera.class)
public class ResultTest {
    @Test
    public void aReadPackShowsItsFieldsAndKeepsItsPicture() throws Exception {
        MainActivity activity = Host.start(true).get();
        // Removes an earlier picture, so the wait below can only end on one written in this run.
        new File(activity.getFilesDir(), "barcode.jpg").delete();
        Host.surface(activity);
        // Holds GTIN (01), expiry (17), batch (10, ended by GS) and serial (21).
        Host.feed(Host.put(Host.frame(), BarcodeFormat.DATA_MATRIX, "010628509600084217260531" + "10LOT-7\u001d21SN0042", 320, 240));

        String screen = Host.screen(activity);
        // The lines appear in AI order, whatever order the code holds them in.
        assertTrue(screen, screen.contains("GTIN: 06285096000842\nBatch No: LOT-7\nExpiry: 31/05/2026\nSerial No: SN0042"));
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("capture").isVisible());

        Rect box = ((Barcode) activity.getSupportFragmentManager().findFragmentByTag("result")
                .getArguments().getParcelable("Barcode")).getBoundingBox();
        File picture = new File(activity.getFilesDir(), "barcode.jpg");
        // The picture may come from another thread, so this polls for up to 100 x 50 ms = 5 s.
        for (int wait = 0; wait < 100 && !picture.exists(); wait++) {
            Thread.sleep(50);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        // The picture is exactly the barcode's box, so the box lay wholly inside the frame.
        assertEquals(box.width(), bitmap.getWidth());
        assertEquals(box.height(), bitmap.getHeight());
    }

    @Test
    public void aSecondPackReplacesTheFirst() throws Exception {
        MainActivity activity = Host.start(true).get();
        Host.surface(activity);
        Host.feed(Host.put(Host.frame(), BarcodeFormat.DATA_MATRIX, "0106285096000842" + "10FIRST1", 320, 240));
        assertTrue(Host.screen(activity).contains("Batch No: FIRST1"));

        activity.onBackPressed();
        Host.idle();
        // The second pack is fed after back has returned to the scanner.
        Host.feed(Host.put(Host.frame(), BarcodeFormat.DATA_MATRIX, "0109501101530003" + "10SECOND2", 320, 240));
        String screen = Host.screen(activity);
        assertTrue(screen, screen.contains("GTIN: 09501101530003\nBatch No: SECOND2"));
        // Nothing of the first pack may remain on screen.
        assertFalse(screen.contains("FIRST1"));
    }
}
