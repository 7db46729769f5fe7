/**
 * One coloured segment of a TextScroller row: the row it sits on, its x offset within that row,
 * its colour index and its text.
 */
final class TextLine {
    final int line;
    final int offsetX;
    final int colorIndex;
    final String text;

    TextLine(int line, int offsetX, int colorIndex, String text) {
        this.line = line;
        this.offsetX = offsetX;
        this.colorIndex = colorIndex;
        this.text = text;
    }
}
