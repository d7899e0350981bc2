/*
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer, native PDFium), which
 * Robolectric can't run here: a Robolectric shadow that reads the descriptor's file (leaving the
 * descriptor to its opener), gives a page the size of the PDF's first MediaBox, and renders a plain
 * page (draws nothing on the bitmap). Use with
 * @Config(shadows = {DevicePdfRenderer.class, DevicePdfRenderer.Page.class}).
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public final class DevicePdfRenderer {
    @RealObject private PdfRenderer renderer;
    private String pdf;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {}

    private String first(String regex) {
        Matcher found = Pattern.compile(regex).matcher(pdf);
        found.find();
        return found.group(1);
    }

    @Implements(PdfRenderer.Page.class)
    public static final class Page {
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer document, int index) {
            String[] box = ((DevicePdfRenderer) Shadow.extract(document)).first("/MediaBox\\s*\\[([^\\]]*)\\]").trim().split("\\s+");
            width = (int) (Double.parseDouble(box[2]) - Double.parseDouble(box[0]));
            height = (int) (Double.parseDouble(box[3]) - Double.parseDouble(box[1]));
        }

        @Implementation
        protected int getWidth() { return width; }

        @Implementation
        protected int getHeight() { return height; }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {}

        @Implementation
        protected void close() {}
    }
}
