/*
 * Fills the area black, then repeats one tinted image across it; each copy can sit above its
 * resting place by an amount scaled by alpha. loadImage picks one of five tints and sets all ten
 * offsets to the image height, and resetOffsets spreads them out. draw places copy i at offsets[i
 * % 10] * (100 - alpha) / 100 minus the height, clamped to 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends PaintChain implements GameConstants {
    private int type = -1;
    public Image image = null;
    private Rect frameRect = null;
    private int currentIndex = -1;
    private int[] offsets = null;
    private int tileCount = 10;

    public TileLayer(int t) {
        super(null);
        this.type = t;
    }

    public final void loadImage(int num) {
        // Only indexes 0 to 4 load, and asking for the current index again does nothing; a failed
        // load keeps the previous image and offsets.
        if (num != this.currentIndex && num > -1 && num < 5) {
            try {
                this.image = GuiFactory.loadImage(GameConstants.imagePaths[this.type], 1, GameConstants.hudGradientLevels, GameConstants.hudGradientColors[num]);
                this.frameRect = new Rect(0, 0, this.image.getWidth(), this.image.getHeight());
                this.currentIndex = num;
                this.offsets = new int[this.tileCount];
                for (int i = 0; i < this.tileCount; i++) {
                    this.offsets[i] = this.frameRect.height;
                }
            } catch (Exception e) {
            }
        }
    }

    public final void resetOffsets() {
        for (int i = 0; i < this.tileCount; i++) {
            // Needs a successful loadImage first. Each offset becomes the height plus a random
            // amount, so a copy with a larger offset reaches rest sooner as alpha falls.
            this.offsets[i] = this.frameRect.height + LcgRandom.nextInt(this.frameRect.height);
        }
    }

    public final int getLevel() {
        return 2;
    }

    public final void draw(Graphics g, int sx, int sy, int sw, int sh, int alpha, boolean isForeground) {
        if (this.image != null && this.frameRect != null) {
            int ox = -sx - g.getTranslateX();
            g.getTranslateY();
            // Number of copies: sw divided by the image width, rounded up.
            int multipilesCount = sw % this.frameRect.width != 0 ? (sw / this.frameRect.width) + 1 : sw / this.frameRect.width;
            g.setColor(0);
            g.fillRect(sx, sy, sw, sh);
            if (ox != 0) {
                // ox is brought into (-width, 0], and one more copy is added if the shifted run
                // falls short. For width 16, sw 40 and ox 5, ox becomes -11 and 4 copies are
                // drawn, the first showing only its last 5 columns at sx.
                ox = ox % this.frameRect.width;
                if (ox > 0) {
                    ox -= this.frameRect.width;
                }
                if ((multipilesCount * this.frameRect.width) + ox < sw) {
                    multipilesCount++;
                }
            }
            for (int i = 0; i < multipilesCount; i++) {
                int defX = this.frameRect.x;
                int defW = this.frameRect.width;
                int newX = (this.frameRect.width * i) + ox + sx;
                if (i == 0) {
                    defX -= ox;
                    defW += ox;
                    newX -= ox;
                }
                // Example: height 20, offset 30, alpha 50 give dh 15 and dy -5; at alpha 25, dh is
                // 22 and dy 2, which is clamped to 0.
                int dh = (this.offsets[i % this.tileCount] * (100 - alpha)) / 100;
                // tiles slide down from above and never go below the top edge
                int dy = dh - this.frameRect.height;
                if (dy > 0) {
                    dy = 0;
                }
                if (i == multipilesCount - 1) {
                    // The last copy is trimmed to end at sx + sw.
                    defW = sw - (newX - sx);
                }
                GraphicsUtil.drawRegionAnchored(g, this.image, defX, this.frameRect.y, defW, this.frameRect.height, newX, dy, 20);
            }
        }
    }
}
