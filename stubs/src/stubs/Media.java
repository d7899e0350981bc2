/* Replacement server (see StubServer): the small PDF and PNG files it makes in code from its own data. */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class Media {
    private Media() {}

    /** A one-page A4 PDF (Helvetica) with a title and up to 46 lines; other characters than printable ASCII become "-". */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 15 Tf 50 800 Td (" + ascii(title) + ") Tj /F1 10 Tf 0 -8 Td");
        for (String line : lines.subList(0, Math.min(46, lines.size()))) text.append(" 0 -16 Td (").append(ascii(line)).append(") Tj");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String ascii(String value) {
        return value.replaceAll("[^\\x20-\\x7e]", "-").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** A 160 x 120 PNG: a checked field in the given colour with a light band whose height follows the caption. */
    static byte[] png(int red, int green, int blue, String caption) throws Exception {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int band = 20 + Math.floorMod(caption.hashCode(), 60);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 120; y++) {
            int shade = ((x / 20 + y / 20) % 2 == 0) ? 0 : 30;
            image.setRGB(x, y, y > band && y < band + 12 ? 0xF5F5F0
                    : (Math.max(0, red - shade) << 16) | (Math.max(0, green - shade) << 8) | Math.max(0, blue - shade));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
