import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: data, both fighters, the event queue and the drawing queue. state[0] is the screen:
 * 0 menu, 1 choosing a card, 2 a turn's result, 3 the record. state[3] counts ticks since the turn
 * began, and state[5], state[6] hold the cards the player and the opponent just played.
 */
public class TekkenCB extends MIDlet {
  static TekkenCB instance;
  int tickPeriod = 100;
  int[] registers = new int[22];
  int[] state = new int[22];
  boolean[] titleVisible = new boolean[1];
  Object[] slots = new Object[5];
  Font font;
  FighterState[] players = new FighterState[2];
  Random random;
  int[][] playerDecks = new int[8][20];
  int[][][] opponentDecks = new int[4][8][20];
  int[][] opponentRanks = new int[4][8];
  String[][] opponentNames = new String[4][8];
  String[] labels = new String[33];
  String[][] texts = new String[27][];
  String[] labels3 = {null, null, "\u3088\u307f"};
  int[] counts = {1, 1, 1, 1, 1};
  int[] opponentUsage;
  MoveData[] cards = new MoveData[64];
  Image[] icons = new Image[9];
  Image[][][] images = new Image[8][2][3];
  BattleCanvas canvas;
  /** Drawing commands: {text, {type, a, b, c, d}}. */
  Vector draws = new Vector();

  /**
   * Builds the data, the fighters and the menu, then shows the canvas full-screen. Only the first
   * call does anything.
   */
  protected synchronized void startApp() throws MIDletStateChangeException {
    if(this.canvas != null)
      return;
    instance = this;
    this.labels[31] = "RANK ";
    this.labels[32] = "POINTS ";
    this.texts[2] = new String[]{"HIGH", "MID", "LOW", "THROW"};
    this.texts[12] = new String[]{"TAKUMI", "XIAO", "BRUNO", "OKSANA", "DAICHI", "SOMCHAI", "HANK", "TIAGO"};
    this.texts[13] = new String[]{"KARATE", "KUNG FU", "BOXING", "SAMBO", "JUDO", "MUAY THAI", "WRESTLING", "CAPOEIRA"};
    this.texts[14] = new String[]{"JAPAN", "CHINA", "UK", "RUSSIA", "JAPAN", "THAILAND", "USA", "BRAZIL"};
    // Pictures page*3 + side*24 + idx; only idx 0 is ever loaded, so only those ship.
    this.texts[26] = new String[48];
    for(int i = 0; i < 48; i++)
      this.texts[26][i] = "/fighter" + i + ".png";

    // Card page*8 + k is move k of that page. Row 0 is the player's deck, rows 1..4 those of
    // opponent ids 0..3, each later id with more of the slow, strong moves.
    final int[][] decks = {
      {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7},
      {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 6, 7},
      {0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 7},
      {0, 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7},
      {1, 2, 3, 3, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 7}};
    final String[] titles = {"ROOKIE", "RIVAL", "ACE", "BOSS"};
    for(int page = 0; page < 8; page++) {
      for(int i = 0; i < 20; i++) {
        this.playerDecks[page][i] = page * 8 + decks[0][i];
        for(int id = 0; id < 4; id++)
          this.opponentDecks[id][page][i] = page * 8 + decks[id + 1][i];
      }
      for(int id = 0; id < 4; id++) {
        this.opponentNames[id][page] = titles[id];
        this.opponentRanks[id][page] = id * 2;
      }
    }
    this.registers[21] = 32;
    this.opponentUsage = new int[this.registers[21]];

    // One record after another in cards.dat, each 6 bytes plus 2 per extra step.
    final String[] moveNames = {"JAB", "STRAIGHT", "LOW KICK", "MID KICK", "HOOK", "SWEEP", "UPPERCUT", "THROW"};
    try {
      final InputStream in = this.getClass().getResourceAsStream("/cards.dat");
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int b; (b = in.read()) >= 0; )
        out.write(b);
      final byte[] data = out.toByteArray();
      for(int i = 0, idx = 0; i < this.cards.length; i++) {
        this.cards[i] = new MoveData(this, moveNames[i % 8], data, idx);
        idx += 6 + 2 * Math.max(0, this.cards[i].attributes[8] - 1);
      }
    } catch(IOException e) {
      throw new MIDletStateChangeException(e.toString());
    }
    for(int i = 5; i <= 8; i++)
      this.icons[i] = this.loadImage("/icon" + i + ".png");

    this.registers[6] = 0x00ffffff;
    this.registers[7] = 0x00000000;
    this.registers[8] = 0x00cc0000;
    this.registers[10] = 0x000000cc;
    this.registers[12] = 0x00ffcc00;
    this.registers[13] = 0x00ffff99;
    this.registers[14] = 0x00996600;
    this.registers[15] = 0x00ff6600;
    this.state[7] = 0x00000000;
    this.state[10] = 13;
    this.state[19] = 0x00336699;
    this.state[21] = 0x00ffffff;
    this.titleVisible[0] = true;

    this.players[0] = new FighterState(this, 0);
    this.players[1] = new FighterState(this, 1);
    this.random = new Random();
    this.font = Font.getDefaultFont();
    this.canvas = new BattleCanvas(this);
    this.canvas.setFullScreenMode(true);
    this.showMenu();
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  /**
   * Both the tick thread and the key thread come here; the lock makes them wait their turn, so
   * events are handled one at a time in the order they arrive. Type 0 is a key, type 1 a tick.
   */
  synchronized void enqueue(int type, int key, Object o) {
    if(type == 1) {
      this.state[3]++;
    } else if(this.state[0] == 0) {
      if(key == Canvas.UP || key == Canvas.DOWN) {
        this.state[2] = Math.max(0, Math.min(this.state[4] - 1, this.state[2] + (key == Canvas.UP ? -1 : 1)));
        Token.render(false);
      } else if(key == Canvas.FIRE) {
        this.startBattle(((int[]) this.slots[4])[this.state[2]]);
      }
    } else if(this.state[0] == 1) {
      if(key == Canvas.LEFT || key == Canvas.RIGHT)
        this.players[0].cycleSlot(key == Canvas.LEFT ? 1 : 0);
      else if(key == Canvas.FIRE)
        this.playTurn();
    } else if(this.state[0] == 2) {
      // The key after a turn's result begins the next turn, or ends the battle.
      final FighterState[] f = this.players;
      if(f[0].stats[13] <= 0 || f[1].stats[13] <= 0 || f[0].minFrameCount() == 99 || f[1].minFrameCount() == 99) {
        this.endBattle();
      } else {
        this.state[0] = 1;
        this.state[3] = 0;
      }
    } else if(key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
      // '*' scrolls the record one row back, '#' one row forward.
      this.state[1] = Math.max(0, Math.min(this.state[4] - this.state[10], this.state[1] + (key == Canvas.KEY_STAR ? -1 : 1)));
      Token.render(false);
    } else if(key == Canvas.FIRE) {
      this.showMenu();
    }
    this.canvas.repaint();
  }

  void showMenu() {
    this.state[0] = 0;
    this.showList("SELECT", this.texts[12], 0);
  }

  /**
   * Makes the Token list: the title, then one item a line. Items are ids 0.. in row order when
   * selected is a row, or all -1 when it is -1.
   */
  void showList(String title, String[] lines, int selected) {
    final int[] ids = new int[lines.length];
    Token.tokens = new Token[lines.length + 1];
    Token.tokens[0] = new Token(0);
    Token.tokens[0].args[0] = title;
    for(int i = 0; i < lines.length; i++) {
      final Token t = new Token(1);
      ids[i] = selected < 0 ? -1 : i;
      t.y = i * 16;
      ((int[]) t.args[0])[0] = ids[i];
      ((int[]) t.args[0])[1] = this.registers[6];
      t.args[1] = new String[]{lines[i]};
      Token.tokens[i + 1] = t;
    }
    Token.count = lines.length + 1;
    this.slots[4] = ids;
    this.state[1] = 0;
    this.state[2] = selected;
    this.state[4] = lines.length;
    Token.render(true);
  }

  void startBattle(int page) {
    this.players[0].selectPage(page);
    this.players[1].selectPage(page);
    for(int i = 0; i < 2; i++) {
      this.players[i].shuffleDeck();
      this.players[i].reset();
    }
    this.state[0] = 1;
    this.state[3] = 0;
  }

  /**
   * Both sides play. A side's time is 3000 per frame and bonus point plus its reaction, capped at
   * 36000; the lower time hits, equal times both.
   */
  void playTurn() {
    final FighterState p = this.players[0], o = this.players[1];
    o.pickAttack();
    p.stats[9] = Math.min(36000, 3000 * (p.stats[2] + p.currentMove().attributes[1]) + this.state[3] * this.tickPeriod);
    if(p.stats[9] <= o.stats[9])
      o.stats[13] -= p.currentMove().attributes[12];
    if(o.stats[9] <= p.stats[9])
      p.stats[13] -= o.currentMove().attributes[12];
    this.state[5] = p.slots[p.stats[1]];
    this.state[6] = o.slots[o.stats[1]];
    p.dealNext();
    o.dealNext();
    this.state[0] = 2;
  }

  /**
   * Outcome 0 when the player has more health left, 1 when less, 2 when equal. Then the record
   * screen, titled with the outcome.
   */
  void endBattle() {
    final FighterState p = this.players[0], o = this.players[1];
    final int page = p.stats[15];
    final int outcome = p.stats[13] > o.stats[13] ? 0 : p.stats[13] < o.stats[13] ? 1 : 2;
    // The opponent is known by its name; the mirror's matches none.
    for(int id = 0; id < 4; id++)
      if(this.opponentNames[id][page].equals(o.names[2]))
        this.opponentUsage[id * 8 + page]++;
    p.updateStats(outcome, page, o.stats[16]);
    o.updateStats(outcome == 2 ? 2 : 1 - outcome, page, p.stats[16]);

    final String[] lines = new String[15];
    lines[0] = p.names[2];
    lines[1] = p.names[3] + p.stats[16];
    lines[2] = p.names[4];
    lines[3] = p.names[5];
    lines[4] = p.names[6];
    lines[5] = p.names[7] + p.stats[23];
    lines[6] = "W" + p.stats[56] + " L" + p.stats[57] + " D" + p.stats[58] + " /" + p.stats[59] + "  " + p.stats[22] + "%";
    for(int k = 0; k < 8; k++)
      lines[7 + k] = this.texts[12][k] + " " + p.stats[24 + k * 4] + "-" + p.stats[25 + k * 4] + "-" + p.stats[26 + k * 4];
    this.state[0] = 3;
    this.showList(new String[]{"WIN", "LOSE", "DRAW"}[outcome], lines, -1);
  }

  synchronized void queueDraw(int type, String s, int a, int b, int c, int d) {
    this.draws.addElement(new Object[]{s, new int[]{type, a, b, c, d}});
  }

  /**
   * Runs the queued commands on g, the buffer's Graphics, and empties the queue: 0 fills the
   * buffer, 2 draws text with its baseline at (a, b), 4 fills a rectangle, 5 sets the colour. In
   * battle, the battle screen is drawn straight on g instead.
   */
  synchronized void flushDraws(Graphics g) {
    final int h = this.canvas.buffer.getHeight();
    g.setFont(this.font);
    if(this.state[0] == 1 || this.state[0] == 2) {
      g.setColor(this.registers[7]);
      g.fillRect(0, 0, 200, h);
      this.players[0].drawMove(g, 0, 50, 28, 2);
      this.players[1].drawMove(g, 0, 150, 28, 2);
      this.players[0].drawGauge(g);
      this.players[1].drawGauge(g);
      g.setColor(this.registers[6]);
      this.drawAlignedString(g, this.players[0].names[2], 0, 10, 0);
      this.drawAlignedString(g, this.players[1].names[2], 200, 10, 1);
      this.players[0].drawSlots(g, this.state[0] == 1);
      if(this.state[0] == 2) {
        g.setColor(this.registers[6]);
        this.drawAlignedString(g, this.cards[this.state[5]].name, 0, 160, 0);
        this.drawAlignedString(g, this.cards[this.state[6]].name, 200, 160, 1);
      }
    }
    for(int i = 0; i < this.draws.size(); i++) {
      final Object[] c = (Object[]) this.draws.elementAt(i);
      final int[] d = (int[]) c[1];
      switch(d[0]) {
        case 0:
          g.fillRect(0, 0, 200, h);
          break;
        case 2:
          g.drawString((String) c[0], d[1], d[2], Graphics.BASELINE | Graphics.LEFT);
          break;
        case 4:
          g.fillRect(d[1], d[2], d[3], d[4]);
          break;
        case 5:
          g.setColor(d[1]);
          break;
      }
    }
    this.draws.removeAllElements();
  }

  Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch(IOException e) {
      return null;
    }
  }

  /**
   * align 0 puts the left edge at x, 1 the right edge, 2 the centre; y is the top.
   */
  void drawAlignedImage(Graphics g, Image img, int x, int y, int anchor) {
    g.drawImage(img, x, y, Graphics.TOP | (anchor == 0 ? Graphics.LEFT : anchor == 1 ? Graphics.RIGHT : Graphics.HCENTER));
  }

  void drawAlignedString(Graphics g, String s, int x, int y, int align) {
    g.drawString(s, x, y, Graphics.TOP | (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.RIGHT : Graphics.HCENTER));
  }
}
