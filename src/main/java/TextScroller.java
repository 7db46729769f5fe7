/*
 * Lays out a string with inline color tags into positioned text segments and reveals them on a
 * MIDP Graphics one character per draw call, one page of rows at a time. The constructor runs
 * layoutText, which splits the text into segments that each carry a row, an x offset and a color
 * index. draw walks those segments, and topLine, currentIndex and charIndex act as a shared reveal
 * cursor. advance and step move that cursor a page forward or skip the typing, and they return
 * finished. In paginated mode a new page is shown whole rather than typed out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
    /**
     * Segments in layout order; each one holds its row (line), its pixel offset within the row,
     * its color index and its text.
     */
    private TextLine[] lines;
    private int linesPerPage = 3;
    /**
     * First row of the visible page; it grows by linesPerPage each time a page is turned.
     */
    private int topLine = 0;
    /**
     * Index of the segment being typed out; segments before it are drawn in full, and a value
     * equal to lines.length means every segment is revealed.
     */
    private int currentIndex = 0;
    /**
     * Number of characters of the current segment to draw on the next frame; it restarts at 1 for
     * each segment.
     */
    private int charIndex = 1;
    /**
     * Set when the reveal has reached a segment on a row below the page, so advance and step turn
     * the page instead of typing.
     */
    private boolean atPageEnd = false;
    private boolean paginated = false;
    public boolean finished = false;
    private int totalLines = 0;
    /**
     * Palette indexed by the digit that follows '<' in the source text; tag 0, the default, draws
     * in black.
     */
    private int[] colors = new int[] {0x0, 0xFFFFFF, 0xFF3300, 0x9933FF};
    private int lineHeight;
    private boolean coloredText = true;
    private int originX = 0;
    private int originY = 0;
    private int width = 0;
    private int pageHeight = 0;
    /**
     * The system, plain, small font; its height plus two pixels gives lineHeight.
     */
    private static int fontHeight = Font.getFont(0, 0, 8).getHeight();
    private int anchorX;
    private int anchorY;
    private Font font = Font.getFont(0, 0, 8);
    /**
     * Graphics anchor TOP|LEFT (16|4); the constructor switch uses it to derive originX and
     * originY from x and y.
     */
    private int anchor = 20;
    private boolean started = false;

    public TextScroller(Host host, String text, boolean paginated, int x, int y, int actualWidth) {
        this.anchorX = x;
        this.anchorY = y;
        this.originX = 2;
        this.originY = 0;
        this.width = actualWidth;
        this.lineHeight = fontHeight + 2;
        this.pageHeight = this.linesPerPage * this.lineHeight;
        this.paginated = paginated;
        // Wraps the text 18 pixels narrower than the box; draw starts text 10 pixels in from
        // originX.
        this.layoutText(text, actualWidth - 18);

        // With anchor fixed at 20, the Top-Left case runs, so the origin is (x, y); the bottom
        // cases lift the box by pageHeight, which is three rows of fontHeight + 2 at this point.
        switch (this.anchor) {
            case 17: // Top-Center
                this.originX = this.anchorX - (this.width >> 1);
                this.originY = this.anchorY;
                break;
            case 20: // Top-Left
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                break;
            case 24: // Top-Right
                this.originX = this.anchorX - this.width;
                this.originY = this.anchorY;
                break;
            case 33: // Bottom-Center
                this.originX = this.anchorX - (this.width >> 1);
                this.originY = this.anchorY - this.pageHeight;
                break;
            case 36: // Bottom-Left
                this.originX = this.anchorX;
                this.originY = this.anchorY - this.pageHeight;
                break;
            case 40: // Bottom-Right
                this.originX = this.anchorX - this.width;
                this.originY = this.anchorY - this.pageHeight;
                break;
        }
    }

    /**
     * Changes the page size and, when paginated, moves currentIndex to the first segment below the
     * new page so the whole page shows at once; atPageEnd and the origin computed in the
     * constructor are left as they are.
     */
    public final void setLinesPerPage(int count) {
        this.linesPerPage = count;
        this.pageHeight = this.linesPerPage * this.lineHeight;
        if (this.paginated) {
            boolean pageSet = false;
            for (int i = 0; i < this.lines.length; i++) {
                if (this.paginated && !pageSet && this.lines[i].line >= this.topLine + this.linesPerPage) {
                    this.currentIndex = i;
                    pageSet = true;
                }
            }
            if (!pageSet) {
                this.currentIndex = this.lines.length;
            }
        }
    }

    private void addLine(Vector textLines, int row, int offsetX, int colorTag, String textToDraw) {
        textLines.addElement(new TextLine(row, offsetX, colorTag, textToDraw));
    }

    /**
     * Splits text into colored segments. '<' followed by one digit starts a color, and '>' ends it
     * and falls back to color 0. A row is closed when the accumulated width reaches maxWidth or a
     * newline is seen. Wrapping is per character, so a word can break in the middle.
     */
    private void layoutText(String text, int maxWidth) {
        int row = 0;
        Vector segments = new Vector();
        int currentWidth = 0;
        int segmentX = 0;
        StringBuffer segmentText = new StringBuffer();
        int currentColorTag = 0;
        for (int i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) == '<') {
                // Flushes the text gathered so far under the old color; the next segment starts at
                // the current row width.
                if (i != 0 && segmentText.length() != 0) {
                    addLine(segments, row, segmentX, currentColorTag, segmentText.toString());
                    segmentText.delete(0, segmentText.length());
                    segmentX = currentWidth;
                }
                // Reads only the single digit after '<' and skips it with i++. Example: for
                // "<2Hi>", tag 2 is set at i=0 and "Hi" is gathered. The final '>' is the last
                // character, so the end-of-text branch emits "Hi" in color 2.
                currentColorTag = Integer.parseInt(text.substring(i + 1, i + 2));
                i++;
            } else if (c == '>') {
                if (i != text.length() - 1 && segmentText.length() != 0) {
                    addLine(segments, row, segmentX, currentColorTag, segmentText.toString());
                    segmentText.delete(0, segmentText.length());
                    currentColorTag = 0;
                    segmentX = currentWidth;
                }
            } else {
                // A newline character is also measured and appended, so it ends up at the end of
                // its segment.
                currentWidth += this.font.charWidth(text.charAt(i));
                segmentText.append(c);
            }
            // The wrap check runs after every character, tags included, so the character that
            // reaches maxWidth stays on the old row.
            if (currentWidth >= maxWidth || (c == '\n' && segmentText.length() != 0)) {
                currentWidth = 0;
                addLine(segments, row, segmentX, currentColorTag, segmentText.toString());
                segmentX = 0;
                segmentText.delete(0, segmentText.length());
                row++;
            } else if (i == text.length() - 1 && segmentText.length() != 0) {
                addLine(segments, row, segmentX, currentColorTag, segmentText.toString());
                segmentText.delete(0, segmentText.length());
            }
        }
        this.lines = new TextLine[segments.size()];
        boolean pageSet = false;
        // In paginated mode, currentIndex jumps to the first segment on row linesPerPage or below,
        // so the first page appears whole with atPageEnd already set. Otherwise currentIndex stays
        // 0 and typing starts at the first segment.
        for (int i = 0; i < segments.size(); i++) {
            this.lines[i] = (TextLine) segments.elementAt(i);
            if (this.paginated && !pageSet && this.lines[i].line >= this.topLine + this.linesPerPage) {
                this.currentIndex = i;
                this.atPageEnd = true;
                pageSet = true;
            }
            // Rows are numbered from 0, so the last segment's row plus one gives the row count.
            if (i == segments.size() - 1) {
                this.totalLines = this.lines[i].line + 1;
            }
        }
        // Everything fits on the first page, so every segment counts as revealed.
        if (this.paginated && !pageSet) {
            this.currentIndex = this.lines.length;
        }
    }

    /**
     * Draws the visible rows and advances the typing by one character per call, so each call both
     * renders and moves state. Segments before currentIndex are drawn whole, and the current one
     * is cut to charIndex characters. The method returns there, so later segments stay hidden.
     */
    public final void draw(Graphics g) {
        if (this.coloredText) {
            g.setColor(0xFF00);
        }
        g.setFont(this.font);
        int textX = this.originX + 10;
        int textY = this.originY + 4;
        for (int i = 0; i < this.lines.length; i++) {
            if (this.lines[i].line >= this.topLine && this.lines[i].line < this.topLine + this.linesPerPage) {
                if (i < this.currentIndex) {
                    g.setColor(this.colors[this.lines[i].colorIndex]);
                    g.drawString(this.lines[i].text, textX + this.lines[i].offsetX, textY + (this.lines[i].line - this.topLine) * this.lineHeight, 20);
                } else if (i == this.currentIndex) {
                    g.setColor(this.colors[this.lines[i].colorIndex]);
                    if (this.lines[i].text.length() != 0) {
                        // Capping at length - 1 means the last character only appears once the
                        // segment is passed. Example: "abc" draws "a", then "ab"; then
                        // currentIndex moves on, and the next frame draws "abc" whole.
                        if (this.charIndex > this.lines[i].text.length() - 1) {
                            this.charIndex = this.lines[i].text.length() - 1;
                        }
                        g.drawString(this.lines[i].text.substring(0, this.charIndex), textX + this.lines[i].offsetX, textY + (this.lines[i].line - this.topLine) * this.lineHeight, 20);
                    }
                    this.charIndex++;
                    if (this.charIndex > this.lines[i].text.length() - 1) {
                        this.charIndex = 1;
                        this.currentIndex++;
                        // If the next segment lies below the page, typing pauses until advance or
                        // step turns the page; with no next segment the text is finished.
                        if (this.currentIndex < this.lines.length) {
                            if (this.lines[this.currentIndex].line >= this.topLine + this.linesPerPage) {
                                this.atPageEnd = true;
                                return;
                            }
                            return;
                        }
                        this.finished = true;
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Does nothing unless atPageEnd is set. It then moves topLine down a page. When paginated,
     * currentIndex jumps past the new page so the page appears at once; otherwise currentIndex is
     * left at the first segment of the new page, and draw types it out. With no rows left, it sets
     * finished.
     */
    public final boolean advance() {
        if (this.atPageEnd) {
            if (this.topLine + this.linesPerPage < this.totalLines) {
                this.topLine += this.linesPerPage;
                this.atPageEnd = false;
                if (this.paginated) {
                    boolean pageSet = false;
                    for (int i = 0; i < this.lines.length; i++) {
                        if (this.paginated && !pageSet && this.lines[i].line >= this.topLine + this.linesPerPage) {
                            this.currentIndex = i;
                            pageSet = true;
                        }
                    }
                    if (!pageSet) {
                        this.currentIndex = this.lines.length;
                    }
                }
            } else {
                this.finished = true;
            }
            // Paginated mode never types, so the new page is treated as complete straight away and
            // the next call turns the page again.
            if (this.paginated) {
                this.atPageEnd = true;
            }
        }
        return this.finished;
    }

    /**
     * In the middle of a page, reveals the rest of the page at once by moving currentIndex to the
     * first segment below it, or to lines.length when there is none. At a page end it turns the
     * page as advance does. finished is only set by a call made after the last page is fully
     * shown.
     */
    public final boolean step() {
        if (!this.atPageEnd) {
            for (int i = 0; i < this.lines.length; i++) {
                if (this.lines[i].line >= this.topLine + this.linesPerPage) {
                    this.currentIndex = i;
                    this.charIndex = 1;
                    this.atPageEnd = true;
                    break;
                }
            }
            if (!this.atPageEnd) {
                this.currentIndex = this.lines.length;
                this.atPageEnd = true;
                this.charIndex = 1;
            }
        } else {
            if (this.topLine + this.linesPerPage < this.totalLines) {
                this.topLine += this.linesPerPage;
                this.atPageEnd = false;
                if (this.paginated) {
                    boolean pageSet = false;
                    for (int i = 0; i < this.lines.length; i++) {
                        if (this.paginated && !pageSet && this.lines[i].line >= this.topLine + this.linesPerPage) {
                            this.currentIndex = i;
                            pageSet = true;
                        }
                    }
                    if (!pageSet) {
                        this.currentIndex = this.lines.length;
                    }
                }
            } else {
                this.finished = true;
            }
            if (this.paginated) {
                this.atPageEnd = true;
            }
        }
        return this.finished;
    }
}
