/*
 * Loads a two-byte-per-character text resource, wraps it into lines that fit the width in the
 * system font, and paints one page of them with a scroll bar and a bottom bar. The constructor
 * does all the work once: decode, split into line offsets and lengths, then size the scroll thumb.
 * scrollUp and scrollDown move firstLine and the thumb offset together, and paint draws from
 * firstLine.
 */
package miretro;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextViewer {

    //WARNING: throws nullPtr if invalid path is set
    
    String text;
    String[] lines;
    int width;
    int height;
    int textWidth;
    /**
     * firstLine is the index of the top visible line; linesPerPage is how many rows fit above the
     * bottom bar.
     */
    int lineHeight, linesPerPage, firstLine, lineCount;
    int scrollBarHeight;
    int scrollLength;
    /**
     * Top of the scroll thumb in pixels, moved by scrollLength for each line scrolled.
     */
    int scrollOffset;

    public TextViewer(String path, int width, int height) {

        this.width = width;
        this.height = height;
        
        InputStream is = getClass().getResourceAsStream(path);

        try {

            is.read();
            is.read(); //skip the Endianness marker      
            StringBuffer sb = new StringBuffer();
            int low;

            while ((low = is.read()) >= 0) {
                // Each character is two bytes, low byte first.
                sb.append((char) (is.read() << 8 | low));
            }

            is.close();
            is = null;

            text = sb.toString();
            sb = null;

        } catch (Exception e) {
            System.out.println(e.toString());
        }

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        textWidth = width - 10;
        lineHeight = f.charWidth('\u56fd') + 2;
        // The bottom 13 px are kept for the bar drawn in paint.
        linesPerPage = (height - 13) / lineHeight;

        int sum = 0, length = text.length(), offset = 0, lineLength = 0;

        Vector lineOffsets = new Vector();
        Vector lineLengths = new Vector();

        // Each pass builds one line: characters are added until their widths reach textWidth -
        // lineHeight or the text ends, so lineHeight also serves as a right margin, and the
        // character that crosses the limit stays on the line.
        while (offset < length) {

            lineOffsets.addElement(new Integer(offset));
            
            do {
                if (text.charAt(offset) == '\n' || text.charAt(offset) == '\r') {

                    // The line ends before its line end, whether that is one char or two.
                    lineLengths.addElement(new Integer(offset - lineLength));

                    // Any two adjacent line-end characters, \r\n or \n\n alike, count as a single
                    // break.
                    if (offset + 1 < length && (text.charAt(offset + 1) == '\n' || text.charAt(offset + 1) == '\r')) {
                        offset += 2;
                    } else {
                        offset += 1;
                    }

                    lineLength = offset;
                    lineOffsets.addElement(new Integer(offset));
                    sum = 0;
                    // The next char may be another line end, or the text may end here.
                    continue;
                }

                sum += f.charWidth(text.charAt(offset));
                offset++;

            } while (sum < textWidth - lineHeight && offset < length);

            sum = 0;
            lineLengths.addElement(new Integer(offset - lineLength));
            lineLength = offset;
        }

        int[] lOffsets = new int[lineOffsets.size()];
        int[] lLengths = new int[lineLengths.size()];

        lines = new String[lineOffsets.size()];
        lineCount = lineOffsets.size();

        Enumeration eo = lineOffsets.elements();
        Enumeration le = lineLengths.elements();

        int i = 0;

        while (eo.hasMoreElements() && le.hasMoreElements()) {

            Integer io = (Integer) eo.nextElement();
            Integer il = (Integer) le.nextElement();

            lOffsets[i] = io.intValue();
            lLengths[i] = il.intValue();
            lines[i] = text.substring(lOffsets[i], lOffsets[i] + lLengths[i]);

            i++;
        }

        // Pixels of track per line, at least 1; e.g. height 200 gives a 187 px track, so 50 lines
        // give 3 px, and with lineHeight 13 the 14-line page gives a 42 px thumb.
        scrollLength = (height - 13) / lines.length;
        if (scrollLength <= 0) {
            scrollLength = 1;
        }

        scrollBarHeight = scrollLength * linesPerPage;
    }

    public void paint(Graphics g) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);

        int y = 1;

        for (int i = 0; i < linesPerPage && i + firstLine < lineCount; ++i) {
            g.drawString(lines[i + firstLine], 4, y, Graphics.LEFT | Graphics.TOP);
            y += lineHeight;
        }

        g.setColor(214, 211, 206);
        g.fillRect(width - 10, 0, 10, height - 13);
        
        g.setColor(68, 171, 222);
        g.fillRect(0, height - 13, width, 20);
        g.setColor(255);
        g.drawString("\u8fd4\u56de", width-28, height-12, 0);
        
        // The thumb is drawn only when it is shorter than the track.
        if (scrollBarHeight < height - 13) {
            g.setColor(132, 130, 132);
            g.fillRect(width - 9, scrollOffset, 9, scrollBarHeight);
        }
    }

    public void scrollUp() {

        if (firstLine > 0) {
            --firstLine;
        }

        if (scrollOffset > 0) {
            scrollOffset -= scrollLength;
        }
    }

    public void scrollDown() {

        // firstLine stops once the last page is full; text shorter than a page never scrolls.
        if (firstLine < lineCount - linesPerPage) {
            ++firstLine;
        }

        if (scrollOffset + scrollBarHeight < height - 13) {
            scrollOffset += scrollLength;
            // Clamps the thumb so its bottom lands exactly on the end of the track.
            if (scrollOffset + scrollBarHeight > height - 13) {
                scrollOffset = height - 13 - scrollBarHeight;
            }
        }
    }
}
