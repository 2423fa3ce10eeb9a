/*
 * Turns an entry's map into one ESC/POS byte slip: a centred header, company name, registration,
 * in time, extra fields, note, a QR code of the entry key and in time, footer and branding. The
 * finished bytes become a Print job that is stored on the application before any sending. When the
 * printer is connected, the job goes to the work thread as setup bytes followed by the slip;
 * otherwise only a connection to the saved printer is started.
 */
package versionx.autoEntry.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import versionx.autoEntry.GetterSetter.FieldInfo;
import versionx.autoEntry.GetterSetter.Print;
import versionx.autoEntry.MyApplication;
import versionx.autoEntry.Printing.PrintService;

/**
 * Builds an entry slip as ESC/POS bytes and hands it to the printer's work thread. The slip stays
 * the application's pending print until the printer reports a successful write.
 */
public class PrintingUtils {
    private static final int QR_SIZE = 240;
    private final Context context;
    private final SharedPreferences loginSp;

    public PrintingUtils(Context context) {
        this.context = context;
        loginSp = context.getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
    }

    /**
     * The note, when not null, is printed below the extra fields.
     */
    public void printEntrySlip(Map<String, Object> map, String key, String note, List<FieldInfo> extraFields) {
        ByteArrayOutputStream slip = new ByteArrayOutputStream();
        // The map must hold "in" as a number; a missing or other value throws before anything is
        // built.
        long in = ((Number) map.get("in")).longValue();
        // ESC a 1 centres every following line, and nothing later in the slip changes the
        // alignment.
        slip.write(0x1B);
        slip.write('a');
        slip.write(1);
        text(slip, loginSp.getString(Global.PRINT_SLIP_HEADER_TEXT, ""), Global.SIZE_NORMAL);
        if (map.get("cNm") != null) {
            text(slip, map.get("cNm").toString(), Global.SIZE_MEDIUM);
        }
        text(slip, "Reg No: " + map.get("reg"), Global.SIZE_LARGE);
        text(slip, "In: " + CommonMethods.formatDateTime(in), Global.SIZE_NORMAL);
        for (FieldInfo field : extraFields) {
            text(slip, field.getNm() + ": " + field.getValue(), field.getSize());
        }
        if (note != null) {
            text(slip, note, Global.SIZE_NORMAL);
        }
        try {
            // The payload is "#", the QR tag, the entry key and the in time, joined by "|", and is
            // encoded as a 240 by 240 pixel matrix. An encoding failure is logged and the slip
            // prints without its code.
            BitMatrix matrix = new QRCodeWriter().encode("#" + Global.QR + "|" + key + "|" + in, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    // BitMatrix.get takes column then row, so y*QR_SIZE+x fills the array row by
                    // row, as setPixels expects with a stride of QR_SIZE.
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap qr = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
            qr.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
            byte[] raster = new Common().POS_PrintBWPic(qr, QR_SIZE, 0);
            slip.write(raster, 0, raster.length);
        } catch (WriterException e) {
            CommonMethods.writeToLogFile(e.toString());
        }
        text(slip, loginSp.getString(Global.PRINT_SLIP_FOOTER_TEXT, ""), Global.SIZE_NORMAL);
        text(slip, loginSp.getString(Global.BRANDING_MSG, ""), Global.SIZE_NORMAL);
        // With the newline that text adds, this ends the slip with three line feeds.
        text(slip, "\n\n", Global.SIZE_NORMAL);

        Bundle setup = new Bundle();
        // ESC @ resets the printer before the slip, so sizes and alignment from an earlier job do
        // not carry over.
        setup.putByteArray("bytespara1", new byte[]{0x1B, '@'});
        print(new Print(slip.toByteArray(), setup));
    }

    /**
     * One line of text at the field size N (normal), M (double height) or L (double size).
     */
    private static void text(ByteArrayOutputStream slip, String text, String size) {
        // An empty header, footer or branding text from the preferences adds no bytes, not even a
        // line break.
        if (text == null || text.isEmpty()) return;
        slip.write(0x1D);
        slip.write('!');
        // In GS ! n, 0x11 doubles width and height and 0x01 doubles height only; any other size
        // string falls back to 0x00, the normal size.
        slip.write(Global.SIZE_LARGE.equals(size) ? 0x11 : Global.SIZE_MEDIUM.equals(size) ? 0x01 : 0x00);
        // Characters outside ISO-8859-1 are written as '?'.
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.ISO_8859_1);
        slip.write(bytes, 0, bytes.length);
    }

    /**
     * Stores the job on the application first, so it is kept even when there is no work thread or
     * no connection; then it either sends the job or starts connecting the saved printer.
     */
    private void print(Print print) {
        ((MyApplication) context.getApplicationContext()).setPrint(print);
        if (PrintService.workThread == null) return;
        if (PrintService.workThread.isConnected()) {
            // Both commands are posted to the same looper, so the setup bytes reach the printer
            // before the slip.
            PrintService.workThread.handleCmd(100122, print.getBundle());
            Bundle data = new Bundle();
            data.putByteArray("bytespara1", print.getBuf());
            data.putInt("intpara1", 0);
            data.putInt("intpara2", print.getBuf().length);
            PrintService.workThread.handleCmd(100100, data);
        } else {
            String address = context.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).getString(Global.BLUETOOTH_ADDRESS, "");
            if (!address.isEmpty()) {
                PrintService.workThread.connectBt(address);
            }
        }
    }
}
