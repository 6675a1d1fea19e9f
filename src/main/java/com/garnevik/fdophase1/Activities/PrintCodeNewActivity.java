/*
 * Shows one transport pass, whose fields arrive as Intent extras, and turns it into a PDF file or
 * a JPEG snapshot on external storage. onCreate copies each extra into a string field once, writes
 * the fields into captioned TextViews and wires two image buttons. The print button builds a PDF
 * with iText from those same fields. The connect button saves a picture of the on-screen
 * container, stores its path in SharedData and then, if Bluetooth is on, starts MainNewActivity.
 * Both save methods overwrite savedFilePath, so it holds the path from whichever save ran last.
 */
package com.garnevik.fdophase1.Activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;
import androidmads.library.qrgenearator.QRGSaver;

import com.garnevik.fdophase1.Helpers.SharedData;
import com.garnevik.fdophase1.PrintData.newactivity.activity.MainNewActivity;
import com.garnevik.fdophase1.R;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 * Keeps one pass as plain string fields that onCreate fills and the two save methods read later,
 * so both outputs carry the same values.
 */
public class PrintCodeNewActivity extends AppCompatActivity {

    Bitmap bitmap;
    String result = null;
    Bundle gotdata_bundle = null;
    TextView lbl_shop_name, lbl_vahtuk, lbl_bus_depo, lbl_dok, lbl_ava, lbl_vitaran, lbl_truck_no,
            lbl_truck_driver_name, lbl_truck_mobile, lbl_yojna_name, lbl_dhanya_type_wt, lbl_gross_wt, lbl_tare_wt, lbl_net_wt, lbl_parimandal,
            lbl_date, lbl_receipt,
            lbl_bag;
    /**
     * These defaults hold only when no extras arrive at all. Bundle.getString returns null for a
     * key that is absent, so a partly filled bundle leaves null in the matching field, and the
     * labels, logs and PDF then show the text "null".
     */
    String str_shop_name = "";
    String str_vahtuk = "";
    String str_bus_depo = "";
    String str_dok = "";
    String str_ava = "";
    String str_vitaran = "";
    String str_truck_no = "";
    String str_truck_driver_name = "";
    String str_truck_mobile = "";
    String str_yojna_name = "";
    String str_dhanya_type_wt = "";
    String str_gross_wt = "";
    String str_tare_wt = "";
    String str_net_wt = "";
    String str_parimandal_name = "";
    String str_date = "";
    /**
     * The driver's mobile comes from KEY_TRUCK_DRIVER_NUMBER into str_truck_driver_mobile, and
     * that is the field the label and the PDF use.
     */
    String str_truck_driver_id = "";
    String str_truck_driver_mobile = "";
    String str_yojna_id = "";
    String str_parimandal_id = "";
    String str_bag = "";
    String TAG = "GenerateQRCode";
    String str_time = "";
    /**
     * The trailing slash lets file names be appended directly. The snapshot save and the PDF save
     * each make the folder when it is missing.
     */
    String savePath = Environment.getExternalStorageDirectory().getPath() + "/HBFDOPHASE1/";
    String imeiNumber = "";
    String str_imei_number = "";
    String str_receipt = "";

    QRGEncoder qrgEncoder;

    ImageView img_print, img_connect;
    SharedData sharedData;

    TextView txt_mobile, txt_name, txt_price, txt_qty, txt_time;

    String str_shop_name_header = "";
    String str_vahtuk_header = "";
    String str_bus_depo_header = "";
    String str_dok_header = "";
    String str_ava_header = "";
    String str_vitaran_header = "";
    String str_truck_no_header = "";
    String str_truck_driver_name_header = "";
    String str_truck_mobile_header = "";
    String str_yojna_name_header = "";
    String str_dhanya_type_wt_header = "";
    String str_gross_wt_header = "";
    String str_tare_wt_header = "";
    String str_net_wt_header = "";
    String str_parimandal_name_header = "";
    String str_date_header = "";
    String str_receipt_header = "";

    /**
     * These static fonts use a Times Roman base font and carry only the Latin text of the PDF. The
     * one Devanagari heading uses a font built from an embedded TTF in addTitlePage.
     */
    private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 18,
            Font.BOLD);
    private static Font redFont = new Font(Font.FontFamily.TIMES_ROMAN, 12,
            Font.NORMAL, BaseColor.RED);
    private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 16,
            Font.BOLD);
    private static Font smallBold = new Font(Font.FontFamily.TIMES_ROMAN, 12,
            Font.BOLD);

    /**
     * Set by savePDFToSdCard to the .pdf path and by saveToSdCard to the .jpg path.
     */
    String savedFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find no
        // views.
        setContentView(R.layout.activity_print_code_new);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        lbl_shop_name = (TextView) findViewById(R.id.lbl_shop_name);
        lbl_vahtuk = (TextView) findViewById(R.id.lbl_vahtuk);
        lbl_bus_depo = (TextView) findViewById(R.id.lbl_bus_depo);
        lbl_dok = (TextView) findViewById(R.id.lbl_dok);
        lbl_ava = (TextView) findViewById(R.id.lbl_ava);
        lbl_vitaran = (TextView) findViewById(R.id.lbl_vitaran);
        lbl_truck_no = (TextView) findViewById(R.id.lbl_truck_no);
        lbl_truck_driver_name = (TextView) findViewById(R.id.lbl_truck_driver_name);
        lbl_truck_mobile = (TextView) findViewById(R.id.lbl_truck_mobile);
        lbl_yojna_name = (TextView) findViewById(R.id.lbl_yojna_name);
        lbl_dhanya_type_wt = (TextView) findViewById(R.id.lbl_dhanya_type_wt);
        lbl_gross_wt = (TextView) findViewById(R.id.lbl_gross_wt);
        lbl_tare_wt = (TextView) findViewById(R.id.lbl_tare_wt);
        lbl_net_wt = (TextView) findViewById(R.id.lbl_net_wt);
        lbl_parimandal = (TextView) findViewById(R.id.lbl_parimandal);
        lbl_date = (TextView) findViewById(R.id.lbl_date);
        img_print = (ImageView) findViewById(R.id.img_print);
        img_connect = (ImageView) findViewById(R.id.img_connect);
        sharedData = new SharedData(PrintCodeNewActivity.this);


        lbl_receipt = (TextView) findViewById(R.id.lbl_receipt);

        lbl_bag = (TextView) findViewById(R.id.lbl_bag);
        //Check if bluetooth is enabled
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only asks the radio to turn on and returns at once, so the adapter may still
        // report off for a short while after this call.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        // Without extras the labels keep their text from the layout and every field stays "", so
        // both saves still run, using empty values.
        gotdata_bundle = getIntent().getExtras();
        if (gotdata_bundle != null) {
            str_shop_name = gotdata_bundle.getString("KEY_KARYALAYA_NAME");

            str_vahtuk = gotdata_bundle.getString("KEY_VAHTUK");

            str_bus_depo = gotdata_bundle.getString("KEY_BUS_DEPO");

            str_dok = gotdata_bundle.getString("KEY_DOK");

            str_ava = gotdata_bundle.getString("KEY_AVA");

            str_vitaran = gotdata_bundle.getString("KEY_VITARAN");

            str_truck_driver_id = gotdata_bundle.getString("KEY_TRUCK_DRIVER_ID");
            str_truck_no = gotdata_bundle.getString("KEY_TRUCK_NUMBER");

            str_truck_driver_name = gotdata_bundle.getString("KEY_TRUCK_DRIVER_NAME");

            str_truck_driver_mobile = gotdata_bundle.getString("KEY_TRUCK_DRIVER_NUMBER");

            str_yojna_id = gotdata_bundle.getString("KEY_YOJNA_ID");
            str_yojna_name = gotdata_bundle.getString("KEY_YOJNA_NAME");
            str_dhanya_type_wt = gotdata_bundle.getString("KEY_DHANYA_TYPE");

            str_gross_wt = gotdata_bundle.getString("KEY_GROSS_WT");

            str_tare_wt = gotdata_bundle.getString("KEY_TARE_WT");

            str_net_wt = gotdata_bundle.getString("KEY_NET_WT");

            str_parimandal_name = gotdata_bundle.getString("KEY_PARIMANDAL_NAME");
            str_parimandal_id = gotdata_bundle.getString("KEY_PARIMANDAL_ID");

            str_date = gotdata_bundle.getString("KEY_DATE");

            str_receipt = gotdata_bundle.getString("KEY_RECEIPT");

            str_bag = gotdata_bundle.getString("KEY_BAG");

            Log.d("1>>>>>", String.valueOf(str_shop_name));
            Log.d("3>>>>>", String.valueOf(str_vahtuk));
            Log.d("4>>>>>", String.valueOf(str_bus_depo));
            Log.d("5>>>>>", String.valueOf(str_dok));
            Log.d("6>>>>>", String.valueOf(str_ava));
            Log.d("7>>>>>", String.valueOf(str_vitaran));
            Log.d("8>>>>>", String.valueOf(str_truck_driver_id));
            Log.d("9>>>>>", String.valueOf(str_truck_no));
            Log.d("10>>>>>", String.valueOf(str_truck_driver_name));
            Log.d("11>>>>>", String.valueOf(str_truck_driver_mobile));
            Log.d("12>>>>>", String.valueOf(str_yojna_id));
            Log.d("13>>>>>", String.valueOf(str_yojna_name));
            Log.d("14>>>>>", String.valueOf(str_dhanya_type_wt));
            Log.d("15>>>>>", String.valueOf(str_gross_wt));
            Log.d("16>>>>>", String.valueOf(str_tare_wt));
            Log.d("17>>>>>", String.valueOf(str_net_wt));
            Log.d("18>>>>>", String.valueOf(str_parimandal_name));
            Log.d("19>>>>>", String.valueOf(str_parimandal_id));
            Log.d("20>>>>>", String.valueOf(str_date));
            Log.d("21>>>>>", String.valueOf(str_bag));

            // Each label is a Marathi caption followed by the value as it arrived. A null value is
            // shown as "null" because string concatenation converts it.
            lbl_shop_name.setText("कार्यालयाचे नाव " + str_shop_name);
            lbl_vahtuk.setText("वाहतूक कंत्राटदाराचे नाव: " + str_vahtuk);
            lbl_bus_depo.setText("बेस डेपो: " + str_bus_depo);
            lbl_dok.setText("डी.ओ.क्रमांक : " + str_dok);
            lbl_ava.setText("अ.वि.अ.:  " + str_ava);
            lbl_vitaran.setText("एकूण नमूद साठा:  " + str_vitaran);
            lbl_truck_no.setText("ट्रक क्रमांक:  " + str_truck_no);
            lbl_truck_driver_name.setText("ड्रायव्हरचे नाव:  " + str_truck_driver_name);
            lbl_truck_mobile.setText("मोबाईल क्रमांक:  " + str_truck_driver_mobile);
            lbl_yojna_name.setText("योजनेचे नाव:  " + str_yojna_name);
            // The captions go by content, not by view name: lbl_bag shows the grain type and
            // weight, and lbl_dhanya_type_wt below shows the bag value.
            lbl_bag.setText("धान्याचे प्रकार व वजन:  " + str_dhanya_type_wt);
            lbl_gross_wt.setText("Gross Wt:  " + str_gross_wt);
            lbl_tare_wt.setText("Tare Wt: " + str_tare_wt);
            lbl_net_wt.setText("Net Wt:  " + str_net_wt);
            lbl_dhanya_type_wt.setText("बॅग:  " + str_bag);
            lbl_parimandal.setText("धान्य पाठवायच्या परिमंडळाचे नाव:  " + str_parimandal_name);
            lbl_date.setText("दिनांक:  " + str_date);
            lbl_receipt.setText("क्रमांक:  " + str_receipt);
        } else {
            Log.v(TAG, "Empty data");
        }


        // Only the PDF is written here. The path it returns is not used, and no message is shown
        // for success or failure.
        img_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePDFToSdCard();
            }
        });

        img_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // saveToSdCard returns the drawing-cache bitmap whether or not the JPEG was
                // written, so this test depends on a snapshot being captured, not on the save
                // succeeding.
                if (saveToSdCard() != null) {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                    // Checked again because enable() above may not have finished. If the radio is
                    // still off, this tap saves the snapshot but does not open MainNewActivity,
                    // and a later tap does.
                    if (mBluetoothAdapter.isEnabled()) {
                        Intent bluetooth_intent = new Intent(PrintCodeNewActivity.this, MainNewActivity.class);
                        startActivity(bluetooth_intent);
                    }

                }
            }
        });

    }



    /**
     * Wraps text in an HTML font tag. For example, ("12", "#FF0000") returns "<font
     * color=#FF0000>12</font>". The text is inserted as given.
     */
    private String getColoredSpanned(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }


    /**
     * The file name is savePath + trimmed shop name + "_" + six-digit random number + ".pdf", and
     * the method returns that path whether or not writing worked.
     */
    private String savePDFToSdCard() {

        // nextInt(900000) returns 0 to 899999, so rand_num is always 100000 to 999999. For
        // example, a draw of 42 gives 100042. Names can repeat, since nothing checks whether the
        // file already exists.
        int rand_num = 100000 + new Random().nextInt(900000);
        Log.d("DATA>>>>", "RANDOM NUMBER:" + rand_num);
        // String.valueOf turns a null shop name into "null", so the file becomes "null_123456.pdf"
        // rather than raising an exception.
        savedFilePath = savePath + String.valueOf(str_shop_name).trim() + "_" + rand_num + ".pdf";

        // Any failure, including a DocumentException from addTitlePage or a missing storage
        // folder, is only printed. savedFilePath has already been set by then.
        try {
            // FileOutputStream fails if a parent folder is missing, so the folders are created
            // first. If they already exist, mkdirs simply returns false.
            new File(savePath).mkdirs();
            Document document = new Document();
            PdfWriter.getInstance(document, new FileOutputStream(savedFilePath));
            // iText accepts content only between open and close, and close writes out the finished
            // file. If an exception happens before close, the file may be left incomplete.
            document.open();
            addTitlePage(document);
            document.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return savedFilePath;

    }


    /**
     * Adds number paragraphs of one space each to act as blank lines. A number of zero or less
     * adds nothing.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * Collects every line into one Paragraph and adds it to the document in a single call.
     * Anything added to that Paragraph after document.add does not appear in the PDF.
     */
    private void addTitlePage(Document document)
            throws DocumentException {


        Paragraph preface = new Paragraph();
        addEmptyLine(preface, 1);


        BaseFont baseFont = null;
        try {
            // IDENTITY_H encodes text as Unicode glyph IDs so Devanagari can be written, and
            // EMBEDDED puts the font inside the PDF so viewers need not have it installed. On an
            // IOException, baseFont stays null and the Font below is built from null.
            baseFont = BaseFont.createFont("assets/fonts/akshar.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Font devanagariFont = new Font(baseFont, 12);
        // This heading is the only Devanagari text in the PDF. Every field after it uses a
        // transliterated Latin caption with smallBold.
        preface.add(new Paragraph("योजनेचे नाव:", devanagariFont));

        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Phase 1",
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Receipt number: " + str_receipt,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "VAHTUK PASS",
                catFont));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Date: " + str_date,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Karyalayache naav: " + str_shop_name,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Vahtuk kantratdarache naav: " + str_vahtuk,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Bus depo: " + str_bus_depo,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "D.O.no.: " + str_dok,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "A.V.A: " + str_ava,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Ekun namud satha: " + str_vitaran,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Truck no.: " + str_truck_no,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Truck driver name: " + str_truck_driver_name,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Mobile: " + str_truck_driver_mobile,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Yojneche naav: " + str_yojna_name,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Dhanyache prakar v wajan :" + str_dhanya_type_wt,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Gross Wt :" + str_gross_wt,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Tare Wt :" + str_tare_wt,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Net Wt :" + str_net_wt,
                smallBold));
        addEmptyLine(preface, 2);
        preface.add(new Paragraph(
                "Parimandalache naav :" + str_parimandal_name,
                smallBold));

        // Ten blank lines before each of the two signature captions leave room for handwritten
        // signatures on the printed page.
        addEmptyLine(preface, 10);
        preface.add(new Paragraph(
                "kantratdar pratinidhichi swakshri",
                smallBold));
        addEmptyLine(preface, 10);
        preface.add(new Paragraph(
                "a.v.a karyalayachya uchal pratinidhichi swakshri v shikka",
                smallBold));
        addEmptyLine(preface, 1);

        document.add(preface);
        addEmptyLine(preface, 2);

        Log.d(">>>>>>", "pdf saved successfully!");

    }


    /**
     * Saves a picture of the containerView as a JPEG under savePath and returns that bitmap. The
     * path is written to SharedData before the save is attempted.
     */
    private Bitmap saveToSdCard() {


        FrameLayout layDraw = (FrameLayout) findViewById(R.id.containerView);
        // buildDrawingCache draws the view into an internal bitmap, and getDrawingCache hands back
        // that bitmap.
        layDraw.buildDrawingCache();
        Bitmap bmp = layDraw.getDrawingCache();

        Calendar c = Calendar.getInstance();
        Log.d("Current time>>>>>1", String.valueOf(c.getTime()));
        SimpleDateFormat df = new SimpleDateFormat("ddMMyyHHmmss");
        String currentDate = df.format(c.getTime());
        Log.d("Current time>>>>>2", currentDate);
        // Up to the first two characters of the trimmed scheme name prefix the file name; without
        // extras it stays "" and the name is the stamp alone. The stamp ddMMyyHHmmss is always
        // twelve digits (day, month, two-digit year, hour, minute, second), so two snapshots taken
        // in the same second get the same name.
        String prefix = String.valueOf(str_yojna_name).trim();
        prefix = prefix.substring(0, Math.min(2, prefix.length()));
        // Built from the same folder, prefix and stamp passed to QRGSaver.save below. For example,
        // a scheme name of "Annapurna" at 05:07:09 on 3 Feb 2021 gives savePath +
        // "An030221050709.jpg".
        savedFilePath = savePath + prefix + currentDate + ".jpg";

        // Saved before the write is attempted, so the stored path is present even when the JPEG
        // could not be written.
        sharedData.addStringSharedPrefs(SharedData.KEY_IMG_PATH, savedFilePath);

        try {

            // The result is reported only by a Toast. The bitmap is returned either way, and so is
            // the path already stored in SharedData.
            boolean save = QRGSaver.save(savePath, prefix + currentDate, bmp, QRGContents.ImageType.IMAGE_JPEG);
            String result = save ? "Image Saved" : "Image Not Saved";
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return bmp;

    }


    /**
     * Returns true only when an active network exists and reports itself connected. A null result
     * from getActiveNetworkInfo counts as no network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        boolean is_network_availabe = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            Log.e("Network Testing", "***Available***");
            is_network_availabe = true;
        } else {
            Log.e("Network Testing", "***Not Available***");
            is_network_availabe = false;
        }
        return is_network_availabe;
    }

}
