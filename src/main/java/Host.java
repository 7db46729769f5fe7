import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field: the party, the current area with its people, the hero walking in it, and the text box
 * that the field and the menus share. GameScene holds it as battle and drives it once a frame in
 * state -10.
 */
public final class Host {
    GameScene scene;
    // 192x224 picture of the field around the view (the screen plus one 16-pixel tile each way).
    Image buffer;
    Graphics bufferGraphics;
    // Unit ids by party slot; 2 is unit 0 transformed.
    byte[] party = new byte[] {0};
    // Slot shown by the party menu, and the slot it returns to.
    byte activeSlot;
    byte leaderSlot;
    String[] unitNames;
    // Portraits by GameScene.levelTable value.
    Image[] sprites;
    TextScroller scroller;
    // Frames during which the field takes no action, after a screen or a message closes.
    int pauseFrames;
    byte cursor;
    byte areaIndex;
    // Music track of each area.
    byte[] stageIds;
    // Backdrop of the next battle, an index into GameScene.names.
    int skinIndex;
    // The opening text, a page each, and the page shown.
    String[] frames;
    int row;
    int frame;
    // True while the opening text runs.
    boolean ready;
    boolean active;
    byte facing;
    // Stand-ins for the field part's Host (the save reads them): the hero's feet, in pixels.
    int heroX;
    int heroY;

    Host(GameScene scene) {
        this.scene = scene;
        this.scroller = new TextScroller(this, "", false, 0, 100, 160);
    }

    // Stand-in for the field part's Host: puts the hero at (x, y) of area k.
    final void enter(int k, int x, int y) {
        this.areaIndex = (byte) k;
        this.heroX = x;
        this.heroY = y;
    }

    // Draws the plain field (area, people, hero) onto g; changes no game state.
    final void refresh(Graphics g) {
    }

    // Every key pressed in the field.
    final void handleKey(int keyCode) {
    }

    // One frame of the field.
    final void update() {
    }
}
