/*
 * Drives the pass screen, PrintCodeNewActivity, under Robolectric with a full set of pass extras,
 * and checks the fields it shows, what its connect and print buttons write to external storage,
 * and which screen they start. The connect tests read the snapshot path back from SharedData under
 * KEY_IMG_PATH, the same key MainNewActivity reads before printing, so they tie the two screens
 * together. PrinterTest reuses passIntent to build the pass screen that feeds the pass printer.
 */
package com.garnevik.fdophase1.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.garnevik.fdophase1.Helpers.SharedData;
import com.garnevik.fdophase1.PrintData.newactivity.activity.MainNewActivity;
import com.garnevik.fdophase1.R;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.regex.Pattern;

/** The pass screen, its connect button and its PDF. */
@RunWith(RobolectricTestRunner.class)
public class PassTest {
    /**
     * KEYS and VALUES are parallel: the value at each index goes under the key at the same index,
     * so adding or reordering an entry in one needs the same change in the other.
     */
    static final String[] KEYS = {"KEY_KARYALAYA_NAME", "KEY_VAHTUK", "KEY_BUS_DEPO", "KEY_DOK", "KEY_AVA",
            "KEY_VITARAN", "KEY_TRUCK_DRIVER_ID", "KEY_TRUCK_NUMBER", "KEY_TRUCK_DRIVER_NAME",
            "KEY_TRUCK_DRIVER_NUMBER", "KEY_YOJNA_ID", "KEY_YOJNA_NAME", "KEY_DHANYA_TYPE", "KEY_GROSS_WT",
            "KEY_TARE_WT", "KEY_NET_WT", "KEY_PARIMANDAL_NAME", "KEY_PARIMANDAL_ID", "KEY_DATE", "KEY_RECEIPT",
            "KEY_BAG"};
    static final String[] VALUES = {"Pune", "Shinde Transport", "Hadapsar", "DO-7781", "AVA-12/2019",
            "500 qtl", "D-4", "MH12AB1234", "Ramesh Patil", "9876543210", "Y-2", "अंत्योदय", "Wheat",
            "12000", "4000", "8000", "परिमंडळ अ", "P-9", "12/08/2019", "R-1001", "160"};

    /**
     * Built fresh on each call, so a test may remove extras from its own copy, as the snapshot
     * test does with the office name.
     */
    static Intent passIntent() {
        return ReceiptTest.intent(PrintCodeNewActivity.class, KEYS, VALUES);
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView.
     */
    static String text(PrintCodeNewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void passScreenShowsFieldsBehindLabels() {
        PrintCodeNewActivity activity = Robolectric.buildActivity(PrintCodeNewActivity.class, passIntent()).setup().get();
        // The expected strings are exact, spaces included: the office line has one space between
        // label and value, and the others a colon and two spaces.
        assertEquals("कार्यालयाचे नाव Pune", text(activity, R.id.lbl_shop_name));
        assertEquals("मोबाईल क्रमांक:  9876543210", text(activity, R.id.lbl_truck_mobile));
        assertEquals("योजनेचे नाव:  अंत्योदय", text(activity, R.id.lbl_yojna_name));
        assertEquals("बॅग:  160", text(activity, R.id.lbl_dhanya_type_wt));
        assertEquals("धान्याचे प्रकार व वजन:  Wheat", text(activity, R.id.lbl_bag));
        assertEquals("क्रमांक:  R-1001", text(activity, R.id.lbl_receipt));

        // The toolbar's back arrow is expected to finish the screen.
        ReceiptTest.clickBack(activity.findViewById(R.id.toolbar));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectSavesSnapshotKeepsItsPathAndOpensPassPrinter() {
        PrintCodeNewActivity activity = Robolectric.buildActivity(PrintCodeNewActivity.class, passIntent()).setup().get();
        activity.findViewById(R.id.img_connect).performClick();

        // This path is what MainNewActivity decodes and prints, so it must point at a non-empty
        // image in the HBFDOPHASE1 folder of external storage.
        File image = new File(new SharedData(activity).getStringSharedPrefs(SharedData.KEY_IMG_PATH));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "HBFDOPHASE1"), image.getParentFile());
        // The name is the two characters that also open the KEY_YOJNA_NAME value, quoted so they
        // match literally, then twelve digits; without extras the next test expects the digits
        // alone.
        assertTrue(image.getName(), image.getName().matches(Pattern.quote("अं") + "\\d{12}\\.jpg"));
        assertTrue(image.length() > 0);
        // Connect also opens the pass printer screen.
        assertEquals(MainNewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void snapshotWithoutExtrasAndPdfWithoutOfficeNameAreSaved() {
        // Built with no intent extras at all, the screen must still save a non-empty snapshot.
        PrintCodeNewActivity activity = Robolectric.buildActivity(PrintCodeNewActivity.class).setup().get();
        activity.findViewById(R.id.img_connect).performClick();
        File image = new File(new SharedData(activity).getStringSharedPrefs(SharedData.KEY_IMG_PATH));
        assertTrue(image.getName(), image.getName().matches("\\d{12}\\.jpg"));
        assertTrue(image.length() > 0);

        Intent intent = passIntent();
        // Without the office name, which otherwise opens the PDF's file name, the PDF must still
        // be written at the path the activity keeps in savedFilePath.
        intent.removeExtra("KEY_KARYALAYA_NAME");
        activity = Robolectric.buildActivity(PrintCodeNewActivity.class, intent).setup().get();
        activity.findViewById(R.id.img_print).performClick();
        assertTrue(new File(activity.savedFilePath).length() > 0);
    }

    @Test
    public void printWritesPassAsPdfWithMarathiLabel() throws Exception {
        PrintCodeNewActivity activity = Robolectric.buildActivity(PrintCodeNewActivity.class, passIntent()).setup().get();
        activity.findViewById(R.id.img_print).performClick();

        // Exactly one file is expected in the folder: print writes only the PDF, no snapshot.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "HBFDOPHASE1").listFiles();
        assertEquals(1, saved.length);
        // With KEY_KARYALAYA_NAME set to Pune the name is Pune_, six digits and .pdf.
        assertTrue(saved[0].getName(), saved[0].getName().matches("Pune_\\d{6}\\.pdf"));
        PdfReader reader = new PdfReader(saved[0].getPath());
        String pdf = "";
        // iText numbers pages from 1, so the loop runs to getNumberOfPages inclusive and joins the
        // text of every page.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            pdf += PdfTextExtractor.getTextFromPage(reader, page);
        }
        // One Marathi label and two Latin-script lines must read back from the PDF as text.
        assertTrue(pdf, pdf.contains("योजनेचे नाव:"));
        assertTrue(pdf, pdf.contains("Receipt number: R-1001"));
        assertTrue(pdf, pdf.contains("Karyalayache naav: Pune"));
    }
}
