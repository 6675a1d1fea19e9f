/*
 * Stand-in for the QR generator library androidmads.library.qrgenearator, which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QRGSaver {

    /**
     * Writes bitmap as the JPEG file folder + name + ".jpg", making the folder if it is missing.
     * False when there is no bitmap or the file cannot be written.
     */
    public static boolean save(String folder, String name, Bitmap bitmap, int imageType) {
        if (bitmap == null) {
            return false;
        }
        new File(folder).mkdirs();
        try (OutputStream out = new FileOutputStream(folder + name + ".jpg")) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
