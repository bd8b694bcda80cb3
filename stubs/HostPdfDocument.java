// Stand-in for the host's PDF writer: Robolectric has no native android.graphics.pdf.PdfDocument, so on
// this host each page is a plain canvas and writeTo emits a minimal PDF 1.4 whose pages carry the text
// that was drawn on them (Helvetica, no embedded font), in place. Shapes and pictures are not written.
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class HostPdfDocument {
    final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    final List<Canvas> pages = new ArrayList<>();

    @Implementation protected long nativeCreateDocument() { return 1; }
    @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        infos.add(info); pages.add(canvas);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }
    @Implementation protected void finishPage(PdfDocument.Page page) {}

    @Implementation protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream(); List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 2 * i).append(" 0 R ");
        object(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>".getBytes(StandardCharsets.US_ASCII));
        object(pdf, offsets, ("<</Type/Pages/Count " + pages.size() + "/Kids[" + kids + "]>>").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo info = infos.get(i); ByteArrayOutputStream text = new ByteArrayOutputStream();
            Object canvas = Shadow.extract(pages.get(i));
            if (canvas instanceof ShadowCanvas) for (int k = 0; k < ((ShadowCanvas) canvas).getTextHistoryCount(); k++) {
                ShadowCanvas.TextHistoryEvent event = ((ShadowCanvas) canvas).getDrawnTextEvent(k);
                text.write(String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (", event.paint.getTextSize(), event.x, info.getPageHeight() - event.y).getBytes(StandardCharsets.US_ASCII));
                text.write(event.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\n", " ").getBytes(StandardCharsets.UTF_8));
                text.write(") Tj ET\n".getBytes(StandardCharsets.US_ASCII));
            }
            object(pdf, offsets, ("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + info.getPageWidth() + " " + info.getPageHeight() + "]/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>/Contents " + (4 + 2 * i) + " 0 R>>").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(("<</Length " + text.size() + ">>\nstream\n").getBytes(StandardCharsets.US_ASCII)); text.writeTo(stream); stream.write("\nendstream".getBytes(StandardCharsets.US_ASCII));
            object(pdf, offsets, stream.toByteArray());
        }
        int xref = pdf.size() + 9; StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format(Locale.US, "%010d 00000 n \n", offset + 9));
        tail.append("trailer\n<</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII)); pdf.writeTo(out); out.write(tail.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static void object(ByteArrayOutputStream pdf, List<Integer> offsets, byte[] body) throws IOException {
        offsets.add(pdf.size());
        pdf.write((offsets.size() + " 0 obj\n").getBytes(StandardCharsets.US_ASCII)); pdf.write(body); pdf.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
    }
}
