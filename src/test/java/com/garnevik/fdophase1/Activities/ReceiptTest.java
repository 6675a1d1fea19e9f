/*
 * Runs the receipt screen, PrintCodeActivity, under Robolectric and checks the fields it shows,
 * its receipt number, its QR code, and what its connect button saves and starts. The receipt
 * number is expected to come from the id for SIM slot 0 when one is set, or else from ANDROID_ID,
 * followed by twelve digits, so each test first sets those ids through giveDeviceId. The static
 * helpers here are shared with PassTest and PrinterTest.
 */
package com.garnevik.fdophase1.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnevik.fdophase1.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The receipt screen and its connect button. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
    /**
     * Parallel to VALUES index by index; the tests read VALUES[0], [8] and [16] as shop name,
     * mobile and time, and the QR check joins VALUES in this order, so reordering changes those
     * expectations.
     */
    static final String[] KEYS = {"KEY_SHOP_NAME", "KEY_VAHTUK", "KEY_BUS_DEPO", "KEY_DOK", "KEY_AVA",
            "KEY_VITARAN", "KEY_TRUCK_NUMBER", "KEY_TRUCK_DRIVER_NAME", "KEY_TRUCK_MOBILE", "KEY_YOJNA",
            "KEY_DHANYA_TYPE", "KEY_GROSS_WT", "KEY_TARE_WT", "KEY_NET_WT", "KEY_PARIMANDAL", "KEY_DATE",
            "KEY_TIME"};
    static final String[] VALUES = {"पुणे कार्यालय", "Shinde Transport", "Hadapsar", "DO-7781", "AVA-12/2019",
            "500 qtl", "MH12AB1234", "Ramesh Patil", "9876543210", "अंत्योदय", "Wheat 250 qtl", "12000",
            "4000", "8000", "परिमंडळ अ", "12/08/2019", "10:45"};
    /**
     * Slot 0's id; its character at index 8 and its substring from 14 give the receipt prefix,
     * here 5 and 9, so numbers look like 59 followed by twelve digits.
     */
    static final String IMEI = "356938035643809";

    /** An intent for screen with the extras that its caller hands it. */
    static Intent intent(Class<?> screen, String[] keys, String[] values) {
        Bundle extras = new Bundle();
        // values must be at least as long as keys, or this throws ArrayIndexOutOfBoundsException;
        // extras left out of keys are simply absent.
        for (int i = 0; i < keys.length; i++) {
            extras.putString(keys[i], values[i]);
        }
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
    }

    static Intent receiptIntent() {
        return intent(PrintCodeActivity.class, KEYS, VALUES);
    }

    /** Clicks the toolbar's navigation (back) button. */
    static void clickBack(Toolbar toolbar) {
        // Clicks every ImageButton among the toolbar's direct children, the navigation button
        // among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Before
    public void setUp() {
        giveDeviceId();
    }

    /** The phone's ids for SIM slots 0 and 1, readable with READ_PHONE_STATE granted. */
    static void giveDeviceId() {
        Context app = RuntimeEnvironment.getApplication();
        // Granted on the application, so any activity built later in the same test can read the
        // ids.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(0, IMEI);
        // With both slots set the number still comes from slot 0, as the first test expects.
        shadowOf(telephony).setDeviceId(1, "356938035643817");
    }

    @Test
    public void receiptScreenShowsFieldsReceiptNumberAndQrCode() throws Exception {
        PrintCodeActivity activity = Robolectric.buildActivity(PrintCodeActivity.class, receiptIntent()).setup().get();
        assertEquals(VALUES[0], ((TextView) activity.findViewById(R.id.lbl_shop_name)).getText().toString());
        assertEquals(VALUES[8], ((TextView) activity.findViewById(R.id.lbl_truck_mobile)).getText().toString());
        assertEquals(VALUES[16], ((TextView) activity.findViewById(R.id.lbl_time)).getText().toString());

        String receipt = ((TextView) activity.findViewById(R.id.lbl_receipt)).getText().toString();
        // The id prefix, 59 for this IMEI, then twelve digits.
        assertTrue(receipt, receipt.matches(IMEI.charAt(8) + IMEI.substring(14) + "\\d{12}"));

        // The QR bitmap is read back pixel by pixel and decoded with zxing, so the test checks the
        // encoded content rather than how it is drawn.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The QR text is every value in KEYS order, comma-separated, then the receipt number.
        assertEquals(String.join(",", VALUES) + "," + receipt, text);

        clickBack(activity.findViewById(R.id.toolbar));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectSavesSnapshotAndOpensPrinterList() {
        PrintCodeActivity activity = Robolectric.buildActivity(PrintCodeActivity.class, receiptIntent()).setup().get();
        activity.findViewById(R.id.img_connect).performClick();

        // Exactly one file: the snapshot, named from the shop name, an underscore and six digits;
        // VALUES[0] goes into the regex unquoted, which works only while it holds no regex
        // metacharacters.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "HBFDOPHASE1").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches(VALUES[0] + "_\\d{6}\\.jpg"));
        assertTrue(saved[0].length() > 0);
        // Connect is expected to leave the Bluetooth adapter switched on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        // The printer list receives the same receipt number the screen shows, plus the QR image as
        // bytes.
        assertEquals(activity.receipt_number, next.getStringExtra("KEY_REC_NUM"));
        assertNotNull(next.getByteArrayExtra("KEY_QRCODE"));

        // Started without extras there is no QR code: the printer list opens with the number alone.
        activity = Robolectric.buildActivity(PrintCodeActivity.class).setup().get();
        activity.findViewById(R.id.img_connect).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.receipt_number, next.getStringExtra("KEY_REC_NUM"));
        assertNull(next.getByteArrayExtra("KEY_QRCODE"));
    }

    @Test
    public void receiptNumberFromSingleSimOrElseAndroidId() {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Slot 1 cleared: a single SIM still gives the slot 0 prefix.
        shadowOf(telephony).setDeviceId(1, null);
        String number = Robolectric.buildActivity(PrintCodeActivity.class).setup().get().receipt_number;
        assertTrue(number, number.matches(IMEI.charAt(8) + IMEI.substring(14) + "\\d{12}"));

        // With neither slot set the number falls back to ANDROID_ID; its characters at 8 and from
        // 14 give 5 and 46, so the prefix is 546.
        shadowOf(telephony).setDeviceId(0, null);
        String androidId = "3f2a9c7e51d0b846";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        number = Robolectric.buildActivity(PrintCodeActivity.class).setup().get().receipt_number;
        assertTrue(number, number.matches(androidId.charAt(8) + androidId.substring(14) + "\\d{12}"));
    }
}
