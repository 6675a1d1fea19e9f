/*
 * Prints a receipt on a paired Bluetooth printer from fields passed in the launching intent.
 * onCreate reads the extras, decodes and scales the QR image, and calls FindBluetoothDevice, which
 * lists addresses of paired devices in the uncategorized or imaging major classes. Tapping an
 * address selects the matching device and starts a thread that connects over RFCOMM, sets
 * outputStream and starts a reader thread that shows each newline-terminated reply in the printer
 * label. The print button writes only once outputStream is set; print then sends text, feed
 * commands and the image, and opens the upload screen. onDestroy stops the reader and closes the
 * streams and socket.
 */
package com.garnevik.fdophase1.Activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevik.fdophase1.Helpers.PrinterCommands;
import com.garnevik.fdophase1.Helpers.Utils;
import com.garnevik.fdophase1.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Lists paired Bluetooth devices, opens an RFCOMM socket to the one the user taps, and prints the
 * receipt fields from the launching intent as text lines, followed by its QR code.
 */
public class DeviceListActivity extends Activity {
    BluetoothAdapter bluetoothAdapter;
    /**
     * Socket opened by openBluetoothPrinter; disconnectBT closes it after its two streams.
     */
    BluetoothSocket bluetoothSocket;
    /**
     * Device chosen by the last list tap; openBluetoothPrinter builds its socket from this.
     */
    BluetoothDevice bluetoothDevice;
    /** Set by the connecting thread and read by the print button on the UI thread. */
    volatile OutputStream outputStream;
    /**
     * Stream polled by the reader thread that beginListenData starts.
     */
    InputStream inputStream;
    /**
     * Reader thread; it stops when stopWorker is set or when anything in its loop throws.
     */
    Thread thread;
    /**
     * Bytes of the current incomplete reply line, with readBufferPosition counting how many are
     * filled; both reset at each newline.
     */
    byte[] readBuffer;
    int readBufferPosition;
    ListView listview_device;
    TextView lblPrinterName;
    ArrayAdapter<String> adapter;
    TextView lbl_print;
    boolean isConnectedPrinted = false;
    String pairedDev_name = "";
    /**
     * Addresses of paired devices that pass the class filter, in the order the bonded set yields
     * them; this list backs the list view.
     */
    ArrayList<String> arrayList = new ArrayList<>();
    /**
     * Stop flag shared across threads, volatile so the reader loop sees a write made by
     * disconnectBT on the UI thread.
     */
    volatile boolean stopWorker;
    Bundle gotdata_bundle = null;
    byte[] bytearray;
    //data
    String str_shop_name = "", str_vahtuk = "", str_bus_depo = "", str_dok = "",
            str_ava = "", str_vitaran = "", str_truck_no = "",
            str_truck_driver_id = "", str_truck_driver_name = "", str_truck_mobile = "",
            str_yojna_id = "", str_yojna_name = "", str_dhanya_type_wt = "",
            str_gross_wt = "", str_tare_wt = "", str_net_wt = "",
            str_parimandal_name = "", str_parimandal_id = "", str_time = "",
            str_shop_id = "", str_receipt_num = "", str_date = "";
    /**
     * Decoded QR image and its copy scaled to PRINTER_WIDTH; print sends scaled, and both stay
     * null when no image extra arrives.
     */
    Bitmap bitmap = null;
    Bitmap scaled = null;
    /** Dots in a line of a 58 mm receipt printer. */
    static final int PRINTER_WIDTH = 384;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        listview_device = (ListView) findViewById(R.id.listview_device);
        lblPrinterName = (TextView) findViewById(R.id.lblPrinterName);
        lbl_print = (TextView) findViewById(R.id.lbl_print);

        // With no extras the string fields keep their empty defaults; with extras, a missing key
        // gives null, which string concatenation in print turns into the text "null".
        gotdata_bundle = getIntent().getExtras();
        if (gotdata_bundle != null) {
            str_vahtuk = gotdata_bundle.getString("KEY_VAHTUK");
            str_bus_depo = gotdata_bundle.getString("KEY_BUS_DEPO");
            str_dok = gotdata_bundle.getString("KEY_DOK");
            str_ava = gotdata_bundle.getString("KEY_AVA");
            str_vitaran = gotdata_bundle.getString("KEY_VITARAN");
            str_truck_no = gotdata_bundle.getString("KEY_TRUCK_NUMBER");
            str_truck_driver_name = gotdata_bundle.getString("KEY_TRUCK_DRIVER_NAME");
            str_truck_mobile = gotdata_bundle.getString("KEY_TRUCK_MOBILE");
            str_truck_driver_id = gotdata_bundle.getString("KEY_TRUCK_DRIVER_ID");
            str_yojna_id = gotdata_bundle.getString("KEY_YOJNA_ID");
            str_yojna_name = gotdata_bundle.getString("KEY_YOJNA");
            str_dhanya_type_wt = gotdata_bundle.getString("KEY_DHANYA_TYPE");
            str_gross_wt = gotdata_bundle.getString("KEY_GROSS_WT");
            str_tare_wt = gotdata_bundle.getString("KEY_TARE_WT");
            str_net_wt = gotdata_bundle.getString("KEY_NET_WT");
            str_parimandal_name = gotdata_bundle.getString("KEY_PARIMANDAL");
            str_parimandal_id = gotdata_bundle.getString("KEY_PARIMANDAL_ID");
            str_date = gotdata_bundle.getString("KEY_DATE");
            str_time = gotdata_bundle.getString("KEY_TIME");
            str_shop_name = gotdata_bundle.getString("KEY_SHOP_NAME");
            str_shop_id = gotdata_bundle.getString("KEY_SHOP_ID");
            str_receipt_num = gotdata_bundle.getString("KEY_REC_NUM");
            bytearray = gotdata_bundle.getByteArray("KEY_QRCODE");
            // Only a present byte array is decoded; if decodeByteArray returns null,
            // scaleToPrinterWidth passes the null on and printPhoto later shows a toast instead of
            // printing.
            if (bytearray != null) {
                bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
                scaled = scaleToPrinterWidth(bitmap);
            }
            // String.valueOf turns each value into text, null included, before it is logged.
            Log.d("KEY_SHOP_NAME",String.valueOf(str_shop_name));
            Log.d("KEY_VAHTUK",String.valueOf(str_vahtuk));
            Log.d("KEY_BUS_DEPO",String.valueOf(str_bus_depo));
            Log.d("KEY_DOK",String.valueOf(str_dok));
            Log.d("KEY_AVA",String.valueOf(str_ava));
            Log.d("KEY_VITARAN",String.valueOf(str_vitaran));
            Log.d("KEY_TRUCK_NUMBER",String.valueOf(str_truck_no));
            Log.d("KEY_TRUCK_DRIVER_NAME",String.valueOf(str_truck_driver_name));
            Log.d("KEY_TRUCK_MOBILE",String.valueOf(str_truck_mobile));
            Log.d("KEY_TRUCK_DRIVER_ID",String.valueOf(str_truck_driver_id));
            Log.d("KEY_YOJNA",String.valueOf(str_yojna_name));
            Log.d("KEY_YOJNA_ID",String.valueOf(str_yojna_id));
            Log.d("KEY_DHANYA_TYPE",String.valueOf(str_dhanya_type_wt));
            Log.d("KEY_GROSS_WT",String.valueOf(str_gross_wt));
            Log.d("KEY_TARE_WT",String.valueOf(str_tare_wt));
            Log.d("KEY_NET_WT",String.valueOf(str_net_wt));
            Log.d("KEY_PARIMANDAL_NAME",String.valueOf(str_parimandal_name));
            Log.d("KEY_PARIMANDAL_ID",String.valueOf(str_parimandal_id));
            Log.d("KEY_DATE",String.valueOf(str_date));
            Log.d("KEY_SHOP_ID",String.valueOf(str_shop_id));
            Log.d("KEY_RECEIPT",String.valueOf(str_receipt_num));
        }

        // Runs on each creation, so the list shows the devices bonded at that moment.
        FindBluetoothDevice();

        lbl_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // outputStream stays null until connect() succeeds on the connecting thread,
                    // so this check keeps print from writing before a socket is connected.
                    if(outputStream!=null){
                        print();
                    }else{
                        Toast.makeText(DeviceListActivity.this, "Check printer connectivity!", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Writes the receipt: its lines, then the QR code that PrintCodeActivity hands on, then opens
     * the upload screen.
     */
    protected void print() throws IOException {
        // Writes go to outputStream in exactly this order; each printNewLine sends
        // PrinterCommands.FEED_LINE so the next field starts on a new line, and the three in a row
        // leave space under the receipt number.
        printNewLine();
        printData(("Receipt Number:"+str_receipt_num));
        printNewLine();
        printNewLine();
        printNewLine();
        // getBytes in printData encodes these labels with the platform default charset, so how
        // they appear depends on what the printer does with those bytes.
        printData(("दिनांक:"+str_date));
        printNewLine();
        printData(("कार्यालयाचे नाव:"+str_shop_name));
        printNewLine();
        printData(("वाहतूक कंत्राटदाराचे नाव:"+str_vahtuk));
        printNewLine();
        printData(("ज्या बेस डेपोमधून धान्य भरण्यात आले त्या डेपोचे नाव व पत्ता:"+str_bus_depo));
        printNewLine();
        printData(("डी.ओ.क्र (आदेश क्रमांक) (भा.खा.नि):"+str_dok));
        printNewLine();
        printData(("अ.वि.अ. यांचा वितरण आदेश क्र. व दिनांक:"+str_ava));
        printNewLine();
        printData(("वितरण आदेशानुसार एकूण नमूद साठा:"+str_vitaran));
        printNewLine();
        printData(("ट्रक क्रमांक:"+str_truck_no));
        printNewLine();
        printData(("ट्रक ड्रायव्हरचे नाव:"+str_truck_driver_name));
        printNewLine();
        printData(("मोबाईल क्रमांक:"+str_truck_mobile));
        printNewLine();
        printData(("योजनेचे नाव:"+str_yojna_name));
        printNewLine();
        printData(("धान्याचे प्रकार व वजन:"+str_dhanya_type_wt));
        printNewLine();
        printData(("Gross Wt.:"+str_gross_wt));
        printNewLine();
        printData(("Tare Wt.:"+str_tare_wt));
        printNewLine();
        printData(("Net Wt.:"+str_net_wt));
        printNewLine();
        printData(("ज्या परिमंडळाला धान्य वितरीत करावयाचे आहे त्या परिमंडळाचे नाव:"+str_parimandal_name));
        printNewLine();
        printData(("Time:"+str_time));
        printNewLine();
        printNewLine();
        printData("EXAMPLE WORKS");
        printNewLine();
        printData("2017 EXAMPLE WORKS");
        printNewLine();
        printData("------------------------");
        printNewLine();
        // scaled may be null here, in which case printPhoto shows a toast and the feed below is
        // still sent.
        printPhoto(scaled);
        printNewLine();
        // The screen moves on as soon as the writes return; finish() leads to onDestroy, which
        // closes the connection.
        Intent send_data = new Intent(DeviceListActivity.this, SendDataToServerActivity.class);
        startActivity(send_data);
        finish();
    }

    /**
     * Fills the device list and attaches the tap handler; any exception inside is caught and only
     * its stack trace printed.
     */
    void FindBluetoothDevice() {
        try {

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                lblPrinterName.setText("No Bluetooth Adapter found");
            }
            // Asking to enable Bluetooth does not wait for the user's answer; the bonded set is
            // read straight afterwards in the same call.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBT, 0);
            }
            Set<BluetoothDevice> pairedDevice = bluetoothAdapter.getBondedDevices();
            if (pairedDevice.size() > 0) {
                for (BluetoothDevice pairedDev : pairedDevice) {
                    // getBTMajorDeviceClass names the major class, and only UNCATEGORIZED and
                    // IMAGING pass: a printer reporting the imaging class is listed by its
                    // address, while a phone is not.
                    String deviceBTMajorClass = getBTMajorDeviceClass(pairedDev.getBluetoothClass().getMajorDeviceClass());

                    Log.d("DATA>>>>", "deviceBTMajorClass" + deviceBTMajorClass);
                    if (deviceBTMajorClass.equals("UNCATEGORIZED") || deviceBTMajorClass.equals("IMAGING")) {
                        arrayList.add(pairedDev.getAddress());
                    }
                }
            }

            // With no matching device neither adapter nor click listener is set, so the list stays
            // blank and the print button keeps the visibility the layout gives it.
            if (arrayList.size() > 0) {
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayList);
                listview_device.setAdapter(adapter);

                listview_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each list item's text is a device address, so the tapped address is
                        // matched against the bonded set below.
                        final String device_connected = parent.getItemAtPosition(position).toString();
                        Toast.makeText(DeviceListActivity.this, device_connected, Toast.LENGTH_SHORT).show();
                        Log.d("COUNT>>", String.valueOf(arrayList.size()));

                        if (arrayList.size() > 0) {
                            if (pairedDevice.size() > 0) {
                                for (BluetoothDevice pairedDevNew : pairedDevice) {
                                    // Addresses are compared as strings; the first match becomes
                                    // bluetoothDevice, is shown in the label, and makes the print
                                    // button visible.
                                    if (pairedDevNew.getAddress().equals(device_connected)) {
                                        bluetoothDevice = pairedDevNew;
                                        lblPrinterName.setText("Bluetooth Printer Attached Found: " + pairedDevNew.getAddress());
                                        lbl_print.setVisibility(View.VISIBLE);
                                        Log.d("DEVICE_PRINT1>>>", String.valueOf(bluetoothDevice));
                                        break;
                                    }
                                }
                                // connect() inside blocks until the link is made or fails, so
                                // it runs off the UI thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            openBluetoothPrinter();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }

                        } else {
                            Toast.makeText(DeviceListActivity.this, "No device found", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs on the thread started by a list tap and uses the bluetoothDevice that tap chose; any
     * exception is swallowed, so a failed connect leaves outputStream unchanged.
     */
    void openBluetoothPrinter() throws IOException { //open bluetooth connection to device
        try {
            UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(sppUuid);
            Log.d("DEVICE_PRINT2>>>>", String.valueOf(bluetoothDevice));
            Log.d("DEVICE3>>>>", String.valueOf(bluetoothSocket));
            bluetoothSocket.connect();
            // outputStream is assigned only after connect() returns, which is what lets the print
            // button's null check stand for a connected socket.
            outputStream = bluetoothSocket.getOutputStream();
            Log.d("DEVICE4>>>>", String.valueOf(outputStream));
            inputStream = bluetoothSocket.getInputStream();
            // The reader starts only once both streams have been obtained.
            beginListenData();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a polling thread that collects reply bytes into lines split at the newline byte and
     * posts each line to lblPrinterName.
     */
    void beginListenData() {
        try {
            // The Handler is bound to the main looper, so the runnables it posts run where views
            // may be touched.
            final Handler handler = new Handler(Looper.getMainLooper());

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            // Reset before starting so each new connection begins with an empty line buffer and a
            // loop that runs.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            thread = new Thread(new Runnable() {
                public void run() {

                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            // available() is checked first so that read() is called only when
                            // bytes are already waiting.
                            int byteAvailable = inputStream.available();
                            if (byteAvailable > 0) {

                                byte[] packetByte = new byte[byteAvailable];
                                inputStream.read(packetByte);

                                for (int i = 0; i < byteAvailable; i++) {

                                    byte b = packetByte[i];
                                    // For example, incoming bytes O, K, 10 store O and K, then at
                                    // the newline copy those two into a string, post "OK" and
                                    // reset the position; the newline itself is never stored.
                                    if (b == delimiter) {

                                        byte[] encodedByte = new byte[readBufferPosition];
                                        System.arraycopy(
                                                readBuffer, 0,
                                                encodedByte, 0,
                                                encodedByte.length
                                        );

                                        // specify US-ASCII encoding
                                        final String data = new String(encodedByte, "US-ASCII");
                                        readBufferPosition = 0;

                                        // show the line received from the printer
                                        handler.post(new Runnable() {
                                            public void run() {
                                                lblPrinterName.setText(data);
                                            }
                                        });

                                    } else {
                                        // Bytes accumulate until a newline; a line longer than
                                        // 1024 bytes runs past readBuffer, and that exception
                                        // reaches the catch below, which stops the loop.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (Exception ex) {
                            // Any failure ends the loop for good; reading resumes only through
                            // another call to beginListenData.
                            stopWorker = true;
                        }

                    }
                }
            });

            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends msg as bytes with no line ending, leaving feeds to the caller; a failed write is only
     * printed, so print goes on to the next field.
     */
    void printData(String msg) throws IOException {
        try {
            outputStream.write(msg.getBytes());
            lblPrinterName.setText("Printing...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the reader first, then closes output, input and socket in that order; a null or
     * failing close skips the remaining steps and prints only a stack trace.
     */
    void disconnectBT() throws IOException {
        try {
            stopWorker = true;
            outputStream.close();
            inputStream.close();
            bluetoothSocket.close();
            lblPrinterName.setText("Printer Disconnected.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Runs whether or not a printer was connected; without a connection the null
            // outputStream ends disconnectBT at its first close.
            disconnectBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmap resized to the printer's width of PRINTER_WIDTH dots, its sides kept in
     * proportion; null stays null.
     */
    protected static Bitmap scaleToPrinterWidth(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        // Integer arithmetic, multiplying before dividing: a 200x200 code gives 200*384/200 = 384
        // rows, and a 300x150 image gives 150*384/300 = 192.
        int height = bmp.getHeight() * PRINTER_WIDTH / bmp.getWidth();
        // false turns off bilinear filtering, so pixels are sampled without smoothing and QR
        // module edges stay sharp.
        return Bitmap.createScaledBitmap(bmp, PRINTER_WIDTH, height, false);
    }

    /**
     * Converts the bitmap to printer bytes with Utils.decodeBitmap, sends
     * PrinterCommands.ESC_ALIGN_CENTER, then writes the image bytes and a feed through printText.
     */
    public void printPhoto(Bitmap bmp) {
        try {
            if (bmp != null) {
                byte[] command = Utils.decodeBitmap(bmp);
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                printText(command);
            } else {
                Toast.makeText(this,"Print Photo error,the file isn't exists", Toast.LENGTH_SHORT).show();
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception in this method, whatever its cause, is logged with the same message.
            Log.e("PrintTools", "the file isn't exists");
        }
    }

    /**
     * Writes the given bytes unchanged, then a feed; printPhoto uses it for the image data.
     */
    private void printText(byte[] msg) {
        try {
            // Print normal text
            outputStream.write(msg);
            printNewLine();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one feed command; a write error is printed and ignored, so a run of writes continues
     * past it.
     */
    private void printNewLine() {
        try {
            outputStream.write(PrinterCommands.FEED_LINE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps a BluetoothClass major class constant to its name; any other value returns "unknown!",
     * which the filter in FindBluetoothDevice rejects.
     */
    private String getBTMajorDeviceClass(int major) {
        String deviceName = "";

        switch (major) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                deviceName = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                deviceName = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                deviceName = "HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                deviceName = "IMAGING";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                deviceName = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                deviceName = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.PHONE:
                deviceName = "PHONE";
                break;
            case BluetoothClass.Device.Major.TOY:
                deviceName = "TOY";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                deviceName = "WEARABLE";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                deviceName = "UNCATEGORIZED";
                break;
            case BluetoothClass.Device.Major.MISC:
                deviceName = "MISC";
                break;
            default:
                deviceName = "unknown!";
        }

        return deviceName;
    }

}
