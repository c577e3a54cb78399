/*
 * Connects the device to the game through one event queue. A background thread queues a tick event
 * every tickPeriod ms. Key presses queue key events, with direction and fire keys turned into game
 * actions. Painting has the game flush its queued drawing into a 200-pixel-wide off-screen image,
 * which is then copied to the screen at x 161.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BattleCanvas extends Canvas implements Runnable {
  TekkenCB game;
  Image buffer;
  /**
   * The last Graphics given to paint. It is used to detect a new Graphics object, and run also
   * uses it to show its error.
   */
  Graphics graphics;

  public BattleCanvas(TekkenCB game) {
    this.game = game;
    // The tick thread starts here, so ticks can be queued before the first paint.
    buffer = Image.createImage(200, getHeight());
    (new Thread(this)).start();
  }

  /**
   * Queues a type 1 tick event every game.tickPeriod ms. A failure inside sleep is ignored. Any
   * other exception ends the loop for good and prints it on the last painted Graphics.
   */
  public void run() {
    Thread.currentThread().setPriority(10);
    try {
      while (true) {
        this.game.enqueue(1, 0, null);
        
        try {
          Thread.sleep(this.game.tickPeriod);
        } catch(Exception ex) { }
      }
    } catch(Exception e) {
      if(this.graphics != null) {
        this.graphics.setColor(0x00ffffff);
        this.graphics.fillRect(0, 16, this.getWidth(), 16);
        this.graphics.setColor(0x000000ff);
        this.graphics.drawString("eventerr" + e, 0, 16, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public void paint(Graphics g) {
    // The full-width background fill runs only when a new Graphics object arrives, not on every
    // frame.
    if(this.graphics != g) {
      this.graphics = g;
      g.setColor(this.game.registers[7]);
      g.fillRect(0, 0, 478, this.getHeight());
    }
    Thread.currentThread().setPriority(10);
    try {
      this.game.flushDraws(this.buffer.getGraphics());
    } catch(Exception e) {
      g.setColor(0x00ffffff);
      g.fillRect(0, 16, this.getWidth(), 16);
      g.setColor(0x000000ff);
      g.drawString("painterr" + e, 0, 16, Graphics.TOP | Graphics.LEFT);

    }

    // The buffer is copied even after a drawing error, so the error strip and the buffer can both
    // appear.
    g.drawImage(this.buffer, 161, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected void keyRepeated(int keycode) {
    this.keyPressed(keycode);
  }

  protected void keyPressed(int keycode) {
    Thread.currentThread().setPriority(5);
    int action;

    if(keycode != 0) {
      action = this.getGameAction(keycode);

      // Only these five actions replace the key code. Any other key, and key code 0, is queued
      // with its raw value.
      if( action == Canvas.DOWN || action == Canvas.UP || action == Canvas.RIGHT || action == Canvas.LEFT || action == Canvas.FIRE) {
        keycode = action;
      }
    }

    this.game.enqueue(0, keycode, null);
  }
}
