/*
 * Shows a receipt for one weighed truck load and passes it on for printing. onCreate copies the
 * load fields from the intent extras into labels. It builds a receipt number from device-id
 * characters plus the current time, and encodes every field with that number into a QR bitmap kept
 * in a field. The connect button later snapshots the on-screen layout to a JPEG file, makes sure
 * Bluetooth is on, and starts DeviceListActivity with the extras, the receipt number and the QR
 * image as PNG bytes. getReceiptNo must run before the QR text is built, because the receipt
 * number is the last field of that text.
 */
package com.garnevik.fdophase1.Activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;
import androidmads.library.qrgenearator.QRGSaver;

import com.garnevik.fdophase1.R;
import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class PrintCodeActivity extends AppCompatActivity {
    TextView lbl_shop_name,lbl_vahtuk,lbl_bus_depo,lbl_dok,lbl_ava,lbl_vitaran;
    TextView lbl_truck_no,lbl_truck_driver_name,lbl_truck_mobile;
    TextView lbl_yojna_name,lbl_dhanya_type_wt,lbl_gross_wt,lbl_tare_wt,lbl_net_wt,lbl_parimandal;
    TextView lbl_date,lbl_time;
    ImageView img_print,img_connect;

    String result=null;
    ImageView qrImage;
    /**
     * Holds the launching intent's extras. The connect click adds the receipt number and QR bytes
     * to it, creating it if there were none, and forwards it whole to DeviceListActivity.
     */
    Bundle gotdata_bundle = null;

    /**
     * These start as empty strings, but Bundle.getString returns null for a missing key. After
     * onCreate any of them can therefore be null, and string concatenation then writes "null" into
     * the QR text.
     */
    String str_shop_name="",str_vahtuk="",str_bus_depo="",str_dok="",str_ava="",str_vitaran="";
    String str_truck_no="",str_truck_driver_name="",str_truck_mobile="";
    String str_yojna_name="",str_dhanya_type_wt="",str_gross_wt="",str_tare_wt="",str_net_wt="",str_parimandal="";
    String str_date="";
    String TAG = "GenerateQRCode";
    /**
     * receipt_number stays empty when no device id is found, so the last field of the QR text is
     * then empty.
     */
    String str_time="",receipt_number="";
    /**
     * Built once, when the activity object is created, under the external storage root;
     * saveToSdCard writes its JPEG files here.
     */
    String savePath = Environment.getExternalStorageDirectory().getPath() + "/HBFDOPHASE1/";
    LinearLayout lay_screen_shot;
    /**
     * QR image built in onCreate and read again by the connect click; it is null when the activity
     * was opened without extras.
     */
    Bitmap bitmap;
    TextView txt_name,txt_mobile,txt_qty,txt_price,txt_time,lbl_receipt;
    QRGEncoder qrgEncoder;
    /**
     * Shared result of getReceiptNo. It starts empty, so a failed lookup on newer releases still
     * reaches the ANDROID_ID fallback.
     */
    String imeiNumber = "";
    String str_imei_number="";
    /**
     * Binds the views, builds the receipt number, asks for Bluetooth, fills the labels and the QR
     * image from the extras, then wires the connect button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_code_two);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lbl_shop_name = (TextView)findViewById(R.id.lbl_shop_name);
        lbl_vahtuk = (TextView)findViewById(R.id.lbl_vahtuk);
        lbl_bus_depo = (TextView)findViewById(R.id.lbl_bus_depo);
        lbl_dok = (TextView)findViewById(R.id.lbl_dok);
        lbl_ava = (TextView)findViewById(R.id.lbl_ava);
        lbl_vitaran= (TextView)findViewById(R.id.lbl_vitaran);
        lbl_truck_no= (TextView)findViewById(R.id.lbl_truck_no);

        lbl_truck_driver_name= (TextView)findViewById(R.id.lbl_truck_driver_name);
        lbl_truck_mobile= (TextView)findViewById(R.id.lbl_truck_mobile);
        lbl_yojna_name= (TextView)findViewById(R.id.lbl_yojna_name);
        lbl_dhanya_type_wt= (TextView)findViewById(R.id.lbl_dhanya_type_wt);
        lbl_gross_wt = (TextView)findViewById(R.id.lbl_gross_wt);
        lbl_tare_wt= (TextView)findViewById(R.id.lbl_tare_wt);
        lbl_net_wt= (TextView)findViewById(R.id.lbl_net_wt);
        lbl_parimandal= (TextView)findViewById(R.id.lbl_parimandal);
        lbl_time= (TextView)findViewById(R.id.lbl_time);
        lbl_date= (TextView)findViewById(R.id.lbl_date);

        img_print = (ImageView)findViewById(R.id.img_print);
        img_connect = (ImageView)findViewById(R.id.img_connect);
        qrImage = (ImageView) findViewById(R.id.img_qrcode);

        lay_screen_shot= (LinearLayout)findViewById(R.id.lay_screen_shot);
        lbl_receipt= (TextView)findViewById(R.id.lbl_receipt);



        str_imei_number=getReceiptNo();
        // Only a non-empty id yields a receipt number; otherwise receipt_number stays empty and
        // lbl_receipt keeps its layout text.
        if(!str_imei_number.equals(""))
        {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            String formattedDate = df.format(c.getTime());

            Log.d("IMEI NUMBER>>>", str_imei_number);
            Log.d("IMEI NUMBER 9th>>>", str_imei_number.substring(8,9));
            Log.d("IMEI NUMBER last>>>", str_imei_number.substring(14));
            // Takes the character at index 8 and everything from index 14 on. For a 15-character
            // id 123456789012345 that is "9" + "5" = "95", and appending the 12-digit yyMMddHHmmss
            // stamp gives a 14-character receipt. A 16-character ANDROID_ID gives a
            // three-character prefix instead.
            String ninthAndLastImeiDigits = str_imei_number.substring(8,9)+ str_imei_number.substring(14);
            Log.d("IMEI NUMBER last>>>", ninthAndLastImeiDigits);
            receipt_number=ninthAndLastImeiDigits+formattedDate;
            lbl_receipt.setText(receipt_number);
        }
        // Asks for Bluetooth to be turned on as soon as the screen opens; the connect click checks
        // again before launching.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //To check bluetooth enable or not
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        gotdata_bundle =this.getIntent().getExtras();
        // Without extras nothing is shown or encoded, bitmap stays null, and only the empty-data
        // message is logged.
        if (gotdata_bundle!=null)
        {
            str_shop_name=gotdata_bundle.getString("KEY_SHOP_NAME");
            str_vahtuk=gotdata_bundle.getString("KEY_VAHTUK");
            str_bus_depo=gotdata_bundle.getString("KEY_BUS_DEPO");
            str_dok=gotdata_bundle.getString("KEY_DOK");
            str_ava=gotdata_bundle.getString("KEY_AVA");
            str_vitaran=gotdata_bundle.getString("KEY_VITARAN");
            str_truck_no=gotdata_bundle.getString("KEY_TRUCK_NUMBER");
            str_truck_driver_name=gotdata_bundle.getString("KEY_TRUCK_DRIVER_NAME");
            str_truck_mobile=gotdata_bundle.getString("KEY_TRUCK_MOBILE");
            str_yojna_name=gotdata_bundle.getString("KEY_YOJNA");
            str_dhanya_type_wt=gotdata_bundle.getString("KEY_DHANYA_TYPE");
            str_gross_wt=gotdata_bundle.getString("KEY_GROSS_WT");
            str_tare_wt=gotdata_bundle.getString("KEY_TARE_WT");
            str_net_wt=gotdata_bundle.getString("KEY_NET_WT");
            str_parimandal=gotdata_bundle.getString("KEY_PARIMANDAL");
            str_date=gotdata_bundle.getString("KEY_DATE");
            str_time=gotdata_bundle.getString("KEY_TIME");

            // Log.d throws on a null message, so a key missing from the extras is logged as "null".
            Log.d("KEY_VAHTUK",String.valueOf(str_vahtuk));
            Log.d("KEY_BUS_DEPO",String.valueOf(str_bus_depo));
            Log.d("KEY_DOK",String.valueOf(str_dok));
            Log.d("KEY_AVA",String.valueOf(str_ava));
            Log.d("KEY_VITARAN",String.valueOf(str_vitaran));
            Log.d("KEY_TRUCK_NUMBER",String.valueOf(str_truck_no));
            Log.d("KEY_TRUCK_DRIVER_NAME",String.valueOf(str_truck_driver_name));
            Log.d("KEY_TRUCK_MOBILE",String.valueOf(str_truck_mobile));
            Log.d("KEY_YOJNA",String.valueOf(str_yojna_name));
            Log.d("KEY_DHANYA_TYPE",String.valueOf(str_dhanya_type_wt));
            Log.d("KEY_GROSS_WT",String.valueOf(str_gross_wt));
            Log.d("KEY_TARE_WT",String.valueOf(str_tare_wt));
            Log.d("KEY_NET_WT",String.valueOf(str_net_wt));
            Log.d("KEY_PARIMANDAL",String.valueOf(str_parimandal));
            Log.d("KEY_DATE",String.valueOf(str_date));
            Log.d("KEY_TIME",String.valueOf(str_time));


            lbl_shop_name.setText(str_shop_name);
            lbl_vahtuk.setText(str_vahtuk);
            lbl_bus_depo.setText(str_bus_depo);
            lbl_dok.setText(str_dok);
            lbl_ava.setText(str_ava);
            lbl_vitaran.setText(str_vitaran);
            lbl_truck_no.setText(str_truck_no);
            lbl_truck_driver_name.setText(str_truck_driver_name);
            lbl_truck_mobile.setText(str_truck_mobile);
            lbl_yojna_name.setText(str_yojna_name);
            lbl_dhanya_type_wt.setText(str_dhanya_type_wt);
            lbl_gross_wt.setText(str_gross_wt);
            lbl_tare_wt.setText(str_tare_wt);
            lbl_net_wt.setText(str_net_wt);
            lbl_parimandal.setText(str_parimandal);
            lbl_date.setText(str_date);
            lbl_time.setText(str_time);

            WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            // The QR side is three quarters of the shorter screen edge, multiplied before the
            // integer division. A 1080 by 1920 display gives 1080 * 3 / 4 = 810 pixels.
            int smallerDimension = width < height ? width : height;
            smallerDimension = smallerDimension * 3/4;
         // Eighteen comma-separated fields in a fixed order: the 17 extras, then the receipt
         // number.
         String   msg =str_shop_name+","+str_vahtuk+","+str_bus_depo+","+str_dok+","+str_ava+","+str_vitaran+","+
                    str_truck_no
                    +","+str_truck_driver_name+","+str_truck_mobile+","+str_yojna_name+","+str_dhanya_type_wt+","+str_gross_wt+","+
                    str_tare_wt+","+str_net_wt+","+str_parimandal+","+str_date+","+str_time+","+receipt_number;
            Log.d("QRDATA>>>",msg);
            qrgEncoder = new QRGEncoder(
                    msg, null,
                    QRGContents.Type.TEXT,
                    smallerDimension);

            try {
                // bitmap stays null if encoding fails, and the connect click then hands on no QR
                // image.
                bitmap = qrgEncoder.encodeAsBitmap();
                qrImage.setImageBitmap(bitmap);
            } catch (WriterException e) {
                Log.v(TAG, e.toString());
            }
        }else
        {
            Log.v(TAG, "Empty data");
        }

        // Snapshots the screen to storage first. Only when that returns a bitmap does it make sure
        // Bluetooth is on and open DeviceListActivity with the extras, the receipt number under
        // KEY_REC_NUM and, when present, the QR image under KEY_QRCODE.
        img_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Toast.makeText(PrintCodeActivity.this, "Permission already granted.", Toast.LENGTH_SHORT).show();
                if(saveToSdCard()!=null){
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    //To check bluetooth enable or not
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                    if (mBluetoothAdapter.isEnabled()) {
                        // Starting from a fresh bundle lets a launch without extras still forward
                        // the receipt number.
                        if (gotdata_bundle == null) {
                            gotdata_bundle = new Bundle();
                        }
                        gotdata_bundle.putString("KEY_REC_NUM",receipt_number);
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        if (bitmap != null) {
                            // PNG is lossless, so Bitmap.compress ignores the quality value 50 and
                            // the QR pixels are kept as they are.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 50, bs);
                            gotdata_bundle.putByteArray("KEY_QRCODE", bs.toByteArray());
                        }
                        // String.valueOf on a byte array logs its type and identity hash, not its
                        // contents.
                        Log.d("PUT_BYTEARRAY1>>>", String.valueOf(bs.toByteArray()));
                        Intent bluetooth_intent = new Intent(PrintCodeActivity.this, DeviceListActivity.class);
                        bluetooth_intent.putExtras(gotdata_bundle);
                        startActivity(bluetooth_intent);
                    }
                }
            }
        });

    }


    /**
     * Captures containerView from its drawing cache and saves it as a JPEG named after the trimmed
     * shop name plus a random six-digit number. It returns the captured bitmap whatever the save
     * result; the caller treats null as a failed capture.
     */
    private Bitmap saveToSdCard() {

        FrameLayout layDraw = (FrameLayout) findViewById(R.id.containerView);
        layDraw.buildDrawingCache();
        Bitmap bmp = layDraw.getDrawingCache();

        Random rand_num = new Random();
        // nextInt(900000) yields 0 to 899999, so the suffix is always six digits, 100000 to
        // 999999. A shop name " Depot 4 " with 123456 gives the file name "Depot 4_123456".
        int result = 100000+rand_num.nextInt(900000);
        Log.d("DATA>>>>","RANDOM NUMBER:"+result);


        // Any failure here is caught and printed, including a null shop name throwing at trim, so
        // the bitmap is still returned and the click goes on.
        try{
            boolean b= QRGSaver.save(savePath,str_shop_name.trim()+"_"+result,bmp, QRGContents.ImageType.IMAGE_JPEG);
            String savedString=b?"Image Saved":"Image Not Saved";
            Toast.makeText(getApplicationContext(), savedString, Toast.LENGTH_LONG).show();

        }catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }


    /**
     * Returns true only when an active network exists and reports itself connected; both outcomes
     * are logged at error level.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            Log.e("Network Testing", "***Available***");
            return true;
        } else
            Log.e("Network Testing", "***Not Available***");
        return false;
    }

    /**
     * Returns the device identifier used for the receipt number and caches it in imeiNumber. It
     * uses the slot-0 device id where the platform gives one, and otherwise ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    private String getReceiptNo(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //getting TelephonyManager object reference of the device
            TelephonyManager telephony = (TelephonyManager) getSystemService(PrintCodeActivity.TELEPHONY_SERVICE);

            try {
                // getDeviceId(int) is looked up by reflection on the runtime TelephonyManager
                // class. A missing method, or a refused permission at invoke, throws and lands in
                // the catch below.
                Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
                Class<?>[] parameter = new Class[1];
                parameter[0] = int.class;
                @SuppressLint("MissingPermission") Method getFirstMethod = telephonyClass.getMethod("getDeviceId", parameter);
                Log.d("SimData", getFirstMethod.toString());
                Object[] obParameter = new Object[1];
                obParameter[0] = 0; //SIM slot


                telephony = (TelephonyManager) getSystemService(PrintCodeActivity.TELEPHONY_SERVICE);

                @SuppressLint("MissingPermission") String first = (String) getFirstMethod.invoke(telephony, obParameter); // IMEI or Meid
                Log.d("SimData", "first :" + first);
                obParameter[0] = 1; //SIM slot
                @SuppressLint("MissingPermission") String second = (String) getFirstMethod.invoke(telephony, obParameter); // IMEI or Meid
                Log.d("SimData", "Second :" + second);

                // Slot 1 is read and logged too, but imeiNumber takes the slot-0 value in both
                // branches.
                if (second != null && !(second.contentEquals(""))) {
                    imeiNumber = first;
                } else {
                    imeiNumber = first;
                }
                Log.d("SimData", "imei-if :" + imeiNumber);

            } catch (Exception e) {

                e.printStackTrace();
            }
            // A refused or absent id falls back to ANDROID_ID, as the older branch below does.
            if (imeiNumber == null || imeiNumber.length() == 0) {
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // A null ANDROID_ID becomes an empty string, so this branch returns a non-null
                // string.
                imeiNumber = android_id == null ? "" : android_id;
            }
            return imeiNumber;

        } else {

            // Releases before Lollipop call getDeviceId() directly and fall back to ANDROID_ID
            // when it returns nothing.
            TelephonyManager tm = (TelephonyManager) getSystemService(PrintCodeActivity.TELEPHONY_SERVICE);
            String imeinew = "";
            if (tm != null) {
                imeinew = tm.getDeviceId();
            }
            tm.getDeviceId();
            if (imeinew == null || imeinew.length() == 0) {
                imeinew = Settings.Secure.getString(this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            // ANDROID_ID is read a second time here for the log lines below.
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            System.out.println("IMEI no 1: " + imeinew);
            System.out.println("IMEI no 2: " + android_id);
            Log.d("SimData", "imeinew :" + imeinew);
            Log.d("SimData", "imeinew :" + android_id);

            if (!(android_id.contentEquals("")))
                imeiNumber = imeinew;
            else
                imeiNumber = imeinew;
            Log.d("SimData", "imeinew else:" + imeiNumber);
        }
        return imeiNumber;
    }

}
