/*
 * Stand-in for the QR generator library androidmads.library.qrgenearator, which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package androidmads.library.qrgenearator;

public class QRGContents {

    /** What the encoded data is; the app encodes plain text only. */
    public static class Type {
        public static final String TEXT = "TEXT_TYPE";
    }

    /** The format QRGSaver writes. */
    public static class ImageType {
        public static final int IMAGE_JPEG = 0;
    }
}
