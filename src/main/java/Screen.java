import javax.microedition.lcdui.Graphics;

/**
 * Common surface for forms and canvases, called by the game view's loop.
 */
public interface Screen {
   void setSize2(int width, int height);

   void refresh();

   boolean isReady();

   int getWidth();

   int getHeight();

   void update2(long delta, long time);

   void paint2(Graphics g);

   void queuePoint(int x, int y);

   void hide();

   void show();
}
