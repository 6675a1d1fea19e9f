/*
 * Checks the Bluetooth printer flow under Robolectric: which bonded devices DeviceListActivity
 * lists, that a tap connects without blocking, what the receipt and the pass image send to the
 * printer, and which screen opens afterwards. Before each activity is built, the default adapter's
 * shadow is switched on and given its bonded devices. Printed bytes are captured by reading the
 * shadow socket's output sink on another thread while the print click runs, then matched against
 * the raster header that Utils.decodeBitmap builds.
 */
package com.garnevik.fdophase1.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.fdophase1.Helpers.SharedData;
import com.garnevik.fdophase1.PrintData.newactivity.activity.MainNewActivity;
import com.garnevik.fdophase1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The printer list, printing the receipt and the upload screen it opens, printing the pass image. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * The only address the tests tap; the other devices are there to be filtered out or listed
     * second.
     */
    static final String PRINTER = "00:11:22:33:44:55";
    /**
     * ESC a 1 (centre) and the start of a GS v 0 raster command with mode 0 and 48 bytes a row,
     * low byte first: Utils.decodeBitmap gives (384 + 7) / 8 = 48, so this marks an image 384 dots
     * wide. The two height bytes that follow vary, so they are left out.
     */
    static final byte[] RASTER_384 = {0x1b, 'a', 1, 0x1d, 0x76, 0x30, 0, 48, 0};

    @Before
    public void setUp() {
        // The receipt screen reads the phone's ids, so the tests that open it need them granted
        // and set.
        ReceiptTest.giveDeviceId();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The BluetoothClass comes from a parcel holding just the class int, so only the major class
     * bits are set; the list test shows a PHONE device being left out on that basis.
     */
    static BluetoothDevice device(String address, int majorClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(majorClass);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    static void bond(BluetoothDevice... devices) {
        // LinkedHashSet keeps the order of the arguments in the set handed to the shadow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    /** Waits for the connecting thread that a tap on a listed printer starts. */
    static void awaitConnection(DeviceListActivity activity) throws InterruptedException {
        // Polls up to 500 times 10 ms, five seconds, for the connecting thread to set
        // outputStream; the assertion fails the test if it never does.
        for (int i = 0; i < 500 && activity.outputStream == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(activity.outputStream);
    }

    /** Taps the listed printer, then clicks print while another thread reads what reaches it. */
    static byte[] connectAndPrint(ActivityController<? extends DeviceListActivity> controller) throws Exception {
        DeviceListActivity activity = controller.get();
        shadowOf((ListView) activity.findViewById(R.id.listview_device)).performItemClick(0);
        awaitConnection(activity);
        // Taken only once the connection is up; the sink returns what the activity writes to the
        // socket.
        InputStream sink = shadowOf(activity.bluetoothSocket).getOutputStreamSink();
        // Reading runs on another thread while the click writes, and read returns -1 only once the
        // socket's stream is closed, which the test expects tearing the activity down to do.
        CompletableFuture<byte[]> printed = CompletableFuture.supplyAsync(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = sink.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        });
        activity.findViewById(R.id.lbl_print).performClick();
        // Print with a live connection is expected to finish the screen.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Waits at most 20 s for the reader, so a stream that never closes fails with a
        // TimeoutException instead of hanging.
        return printed.get(20, TimeUnit.SECONDS);
    }

    /**
     * Position of the first match of part in data, or -1; an empty part matches at 0.
     */
    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listsImagingAndUncategorizedPrintersAndConnectsOnTap() throws Exception {
        // Three bonded devices: imaging, phone and uncategorized. Only the phone is expected to be
        // dropped, and the other two keep their bonding order as items 0 and 1.
        bond(device(PRINTER, BluetoothClass.Device.Major.IMAGING),
                device("00:11:22:33:44:66", BluetoothClass.Device.Major.PHONE),
                device("00:11:22:33:44:77", BluetoothClass.Device.Major.UNCATEGORIZED));
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_device);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(PRINTER, list.getAdapter().getItem(0));
        assertEquals("00:11:22:33:44:77", list.getAdapter().getItem(1));

        // The printer answers only after 5 s (Robolectric hands out one socket for every RFCOMM
        // connection): the tap must return before that, and the link is made later.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The activity's connect on this shared socket now hangs until unblockConnect is called,
        // by the timer or by the test.
        shadowOf(socket).blockConnect();
        TimerTask answer = new TimerTask() {
            public void run() {
                shadowOf(socket).unblockConnect();
            }
        };
        // A daemon timer, so it cannot keep the JVM running.
        new Timer(true).schedule(answer, 5000);
        shadowOf(list).performItemClick(0);
        // cancel() returns true only if the task has not yet run, so this holds only when
        // performItemClick came back within the five seconds.
        assertTrue("the tap waited for the printer", answer.cancel());
        // Releases the connection at once instead of waiting for the timer.
        shadowOf(socket).unblockConnect();
        awaitConnection(activity);
        TextView printerName = activity.findViewById(R.id.lblPrinterName);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lbl_print).getVisibility());
        assertEquals("Bluetooth Printer Attached Found: " + PRINTER, printerName.getText().toString());

        // Bytes fed into the socket's input stand for the printer answering; the activity is
        // expected to show the line, without its newline, as the printer name text.
        shadowOf(activity.bluetoothSocket).getInputStreamFeeder().write("READY\n".getBytes(StandardCharsets.US_ASCII));
        // Up to 200 rounds of 10 ms; each idle of the main looper runs any UI work queued from the
        // reading thread.
        for (int i = 0; i < 200 && !printerName.getText().toString().equals("READY"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("READY", printerName.getText().toString());
        // Closes the Bluetooth connection the test opened.
        activity.disconnectBT();
    }

    @Test
    public void printWithoutConnectionOnlyWarns() {
        bond(device(PRINTER, BluetoothClass.Device.Major.IMAGING));
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // No printer was tapped, so there is no connection: the click only shows a toast, starts
        // nothing and leaves the list open.
        activity.findViewById(R.id.lbl_print).performClick();
        assertEquals("Check printer connectivity!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void printsReceiptFromReceiptScreenWithQrCodeThenOpensUploadScreen() throws Exception {
        PrintCodeActivity receipt = Robolectric.buildActivity(PrintCodeActivity.class, ReceiptTest.receiptIntent()).setup().get();
        // Connect on the receipt screen produces the intent that starts the printer list below;
        // the printer is bonded after the click but before that list is built.
        receipt.findViewById(R.id.img_connect).performClick();
        bond(device(PRINTER, BluetoothClass.Device.Major.IMAGING));
        ActivityController<DeviceListActivity> controller =
                Robolectric.buildActivity(DeviceListActivity.class, shadowOf(receipt).getNextStartedActivity()).setup();
        byte[] printed = connectAndPrint(controller);

        // Decoded as UTF-8 so the Marathi labels compare as text; the raster bytes turn into noise
        // but do not disturb contains.
        String text = new String(printed, StandardCharsets.UTF_8);
        // Each printed line is label, colon, value and newline with no space, and no missing value
        // may print as null.
        assertTrue(text, text.contains("Receipt Number:" + receipt.receipt_number + "\n"));
        assertTrue(text, text.contains("मोबाईल क्रमांक:9876543210\n"));
        assertTrue(text, text.contains("योजनेचे नाव:अंत्योदय\n"));
        assertTrue(text, text.contains("त्या परिमंडळाचे नाव:परिमंडळ अ\n"));
        assertTrue(text, text.contains("Time:10:45\n"));
        assertFalse(text, text.contains("null"));
        // The image, 384 dots wide and centred, comes after some text, so its header is found past
        // position 0.
        assertTrue(indexOf(printed, RASTER_384) > 0);

        // After printing, the printer list opens the upload screen, which must stay open once
        // built.
        Intent upload = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SendDataToServerActivity.class.getName(), upload.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(SendDataToServerActivity.class, upload).setup().get().isFinishing());
    }

    @Test
    public void passPrinterPrintsSavedSnapshotAtPrinterWidth() throws Exception {
        PrintCodeNewActivity pass = Robolectric.buildActivity(PrintCodeNewActivity.class, PassTest.passIntent()).setup().get();
        pass.findViewById(R.id.img_connect).performClick();
        // An uncategorized device is listed too, so the pass printer can connect to it.
        bond(device(PRINTER, BluetoothClass.Device.Major.UNCATEGORIZED));
        byte[] printed = connectAndPrint(Robolectric.buildActivity(MainNewActivity.class,
                shadowOf(pass).getNextStartedActivity()).setup());

        // inJustDecodeBounds reads only the saved snapshot's size, enough to work out the expected
        // height without loading pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new SharedData(pass).getStringSharedPrefs(SharedData.KEY_IMG_PATH), size);
        // Scaled to 384 dots wide with its aspect kept, by integer division: a 720 by 1280
        // snapshot would give 1280 * 384 / 720 = 682.
        int height = size.outHeight * 384 / size.outWidth;
        // For the pass the image is the first thing sent, centred.
        assertEquals(0, indexOf(printed, RASTER_384));
        // Bytes 9 and 10 are the raster height, low byte first, each masked with 0xff because Java
        // bytes are signed.
        assertEquals(height, (printed[9] & 0xff) | (printed[10] & 0xff) << 8);
        // The 9-byte prefix, 2 height bytes, 48 bytes for each row, then exactly one byte after
        // the raster.
        assertEquals(RASTER_384.length + 2 + 48 * height + 1, printed.length);
        int inked = 0;
        // Counts non-blank raster bytes, skipping the header and that last byte; more than 100
        // shows dark pixels of the snapshot reached the printer.
        for (int i = RASTER_384.length + 2; i < printed.length - 1; i++) {
            inked += printed[i] != 0 ? 1 : 0;
        }
        assertTrue("the pass text prints dark dots", inked > 100);
    }
}
