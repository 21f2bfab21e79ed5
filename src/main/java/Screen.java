/*
 * Frame-loop contract that GameView.setScreen receives: sizing, per-frame update and paint, key
 * input, and suspend and resume.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
   void setScreenSize(int width, int height);

   void start();

   boolean isAnimated();

   int getFrameInterval();

   int getMaxFrameStep();

   void updateScreen(long delta, long time);

   void paintScreen(Graphics g);

   void queueKey(int code, int keyCode);

   void resume();

   void suspend();
}
