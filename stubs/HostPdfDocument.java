// Stand-in for the host's PDF writer: Robolectric has no native android.graphics.pdf.PdfDocument, so on
// this host each page is a plain canvas over a white bitmap at twice the page size, and writeTo emits a
// minimal PDF 1.4. Under NATIVE graphics, where that bitmap holds the page as it was drawn, each PDF page
// is that bitmap as one JPEG image filling the page (drawings and text of every script, as pixels).
// In the default graphics mode, which draws no pixels, each PDF page only lists the strings drawn on it,
// one per line in drawing order from the top left, in 8 pt Helvetica (no embedded font, so only Latin
// text reads); where and how large the report drew them is not kept. Registered for every Robolectric
// run in src/test/resources/robolectric.properties.
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class HostPdfDocument {
    final List<PdfDocument.Page> pages = new ArrayList<>();
    final List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * The platform class creates a native document here; this returns a fixed handle of 1 and
     * allocates nothing.
     */
    @Implementation protected long nativeCreateDocument() { return 1; }
    /**
     * The platform startPage throws IllegalStateException while a previous page is unfinished or
     * after close; this one never checks and always appends a new page.
     */
    @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(2 * info.getPageWidth(), 2 * info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE); Canvas canvas = new Canvas(bitmap); canvas.scale(2, 2);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        pages.add(page); bitmaps.add(bitmap);
        return page;
    }
    /**
     * This does nothing, whereas the platform finishPage throws for a null, foreign or already
     * finished page and ends the current page; here every started page is written, finished or
     * not.
     */
    @Implementation protected void finishPage(PdfDocument.Page page) {}

    /**
     * Unlike the platform writeTo, this never throws for an unfinished current page or a closed
     * document.
     */
    @Implementation protected void writeTo(OutputStream out) throws IOException {
        boolean pixels = ShadowView.useRealGraphics(); int stride = pixels ? 3 : 2;
        ByteArrayOutputStream pdf = new ByteArrayOutputStream(); List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + stride * i).append(" 0 R ");
        object(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>".getBytes(StandardCharsets.US_ASCII));
        object(pdf, offsets, ("<</Type/Pages/Count " + pages.size() + "/Kids[" + kids + "]>>").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo info = pages.get(i).getInfo(); int page = 3 + stride * i; ByteArrayOutputStream content = new ByteArrayOutputStream();
            String resources = pixels ? "/XObject<</P " + (page + 2) + " 0 R>>" : "/Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>";
            if (pixels) {
                content.write(("q " + info.getPageWidth() + " 0 0 " + info.getPageHeight() + " 0 0 cm /P Do Q").getBytes(StandardCharsets.US_ASCII));
            } else {
                ShadowLegacyCanvas canvas = Shadow.extract(pages.get(i).getCanvas());
                content.write(String.format(Locale.US, "BT /F1 8 Tf 9 TL 20 %d Td\n", info.getPageHeight() - 20).getBytes(StandardCharsets.US_ASCII));
                for (int k = 0; k < canvas.getTextHistoryCount(); k++) {
                    content.write('(');
                    content.write(canvas.getDrawnTextEvent(k).text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\n", " ").getBytes(StandardCharsets.UTF_8));
                    content.write(") Tj T*\n".getBytes(StandardCharsets.US_ASCII));
                }
                content.write("ET".getBytes(StandardCharsets.US_ASCII));
            }
            object(pdf, offsets, ("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + info.getPageWidth() + " " + info.getPageHeight() + "]/Resources<<" + resources + ">>/Contents " + (page + 1) + " 0 R>>").getBytes(StandardCharsets.US_ASCII));
            object(pdf, offsets, stream("", content));
            if (pixels) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream(); Bitmap bitmap = bitmaps.get(i);
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) throw new IOException("page image failed");
                object(pdf, offsets, stream("/Type/XObject/Subtype/Image/Width " + bitmap.getWidth() + "/Height " + bitmap.getHeight() + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode", jpeg));
            }
        }
        int xref = pdf.size() + 9; StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format(Locale.US, "%010d 00000 n \n", offset + 9));
        tail.append("trailer\n<</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII)); pdf.writeTo(out); out.write(tail.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] stream(String dictionary, ByteArrayOutputStream data) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(("<<" + dictionary + "/Length " + data.size() + ">>\nstream\n").getBytes(StandardCharsets.US_ASCII)); data.writeTo(stream); stream.write("\nendstream".getBytes(StandardCharsets.US_ASCII));
        return stream.toByteArray();
    }

    static void object(ByteArrayOutputStream pdf, List<Integer> offsets, byte[] body) throws IOException {
        offsets.add(pdf.size());
        pdf.write((offsets.size() + " 0 obj\n").getBytes(StandardCharsets.US_ASCII)); pdf.write(body); pdf.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
    }
}
