/*
 * Runs the MIDlet end to end under JUnit: a class-level setup boots it once in MicroEmulator's
 * headless runner and waits for its canvas, and a per-test setup puts it back on the menu while
 * holding the game's lock. Tests act through key codes handed to the canvas, or set fighter stats
 * under the same lock just before a press. They check the state arrays, the Token list and pixels
 * read back from the canvas buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode and plays it through its keys. Every test
 * begins on the menu.
 */
public class TekkenCBTest {
  static TekkenCB game;

  @BeforeClass
  public static void start() throws Exception {
    // instance is static and set by startApp, so a second run of this setup in the same JVM skips
    // booting the emulator again.
    if(TekkenCB.instance == null)
      org.microemu.app.Headless.main(new String[]{"--device", "device/device.xml", "--appclassloader", "system", "TekkenCB"});
    // Polls at most 100 times at 100 ms, about 10 s; if the canvas never shows, game stays null
    // and every test fails.
    for(int i = 0; i < 100 && (TekkenCB.instance == null || !TekkenCB.instance.canvas.isShown()); i++)
      Thread.sleep(100);
    game = TekkenCB.instance;
  }

  @Before
  public void toMenu() {
    // enqueue and startApp are synchronized on the game, so this reset cannot interleave with a
    // key or tick being handled.
    synchronized(game) {
      game.showMenu();
    }
  }

  static void press(int action) {
    // getKeyCode turns a game action such as FIRE into this device's key code, as a real key press
    // would deliver it.
    game.canvas.keyPressed(game.canvas.getKeyCode(action));
  }

  /** Waits up to 2 s for the paint thread to give the buffer this colour at (x, y). */
  static void assertPixel(int colour, int x, int y) throws InterruptedException {
    final int[] rgb = new int[1];
    // getRGB gives ARGB, so alpha is masked off; the loop re-reads up to 40 times at 50 ms.
    for(int i = 0; i < 40 && (rgb[0] & 0x00ffffff) != colour; i++) {
      Thread.sleep(50);
      game.canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
    }
    assertEquals(colour, rgb[0] & 0x00ffffff);
  }

  /** Starts a battle on the selected page with players[0] at zero wins, so the opponent is id 0. */
  static void battle() {
    game.players[0].stats[56] = 0;
    // FIRE on the menu starts a battle on the id of the highlighted row, and showList makes those
    // ids equal to the row numbers.
    press(Canvas.FIRE);
  }

  /** Plays one turn with these bonus points (3000 ms each) and health, then the key after it. */
  static void turn(int playerBonus, int opponentBonus, int playerHealth, int opponentHealth) {
    final FighterState p = game.players[0], o = game.players[1];
    // Set under the lock so no key or tick sees half-set values; zeroing state[3] leaves only
    // ticks that land before the press as reaction time.
    synchronized(game) {
      p.stats[2] = playerBonus;
      o.stats[2] = opponentBonus;
      p.stats[13] = playerHealth;
      o.stats[13] = opponentHealth;
      game.state[3] = 0;
    }
    press(Canvas.FIRE);
  }

  @Test
  public void startShowsTheMenuOfPagesOnTheCanvas() {
    assertSame(game.canvas, Display.getDisplay(game).getCurrent());
    assertEquals(1, game.players[1].stats[0]);
    assertEquals(0, game.state[0]);
    // The title token plus one per name in texts[12], which holds eight.
    assertEquals(9, Token.count);
    assertEquals("SELECT", Token.tokens[0].args[0]);
    assertEquals(game.texts[12][7], ((String[]) Token.tokens[8].args[1])[0]);
    assertEquals(240, game.canvas.buffer.getHeight());
  }

  @Test
  public void ticksArriveThroughTheQueue() throws Exception {
    final int ticks = game.state[3];
    // Sleeps ten tick periods but asks for only five ticks, leaving slack for thread scheduling.
    Thread.sleep(10 * game.tickPeriod);
    assertTrue(game.state[3] >= ticks + 5);
  }

  @Test
  public void menuDrawsTitleBarAndMovesItsHighlight() throws Exception {
    assertPixel(game.state[19], 100, 4);
    assertPixel(game.registers[6], 0, 16);
    assertPixel(game.state[7], 0, 32);
    press(Canvas.DOWN);
    assertEquals(1, game.state[2]);
    assertPixel(game.state[7], 0, 16);
    assertPixel(game.registers[6], 0, 32);
    // The second UP would reach -1, but enqueue clamps the row at 0.
    press(Canvas.UP);
    press(Canvas.UP);
    assertEquals(0, game.state[2]);
  }

  @Test
  public void everyCardIsReadFromTheDataFile() throws Exception {
    final InputStream in = TekkenCB.class.getResourceAsStream("/cards.dat");
    int length = 0, steps = 0, types = 0;
    while(in.read() >= 0)
      length++;
    for(int i = 0; i < game.cards.length; i++) {
      final MoveData m = game.cards[i];
      // Advances the same way startApp advanced idx: a record with attributes[8] of 3 takes 6 + 2
      // * 2 = 10 bytes, so 0 left means the records cover the file exactly.
      length -= 6 + 2 * Math.max(0, m.attributes[8] - 1);
      steps += m.attributes[8] > 1 ? 1 : 0;
      types |= 1 << m.attributes[0];
      assertTrue(m.attributes[12] > 0);
    }
    assertEquals(0, length);
    assertTrue(steps > 0);
    // Each card sets bit 1 << attributes[0]; 15 means the types seen are exactly 0 to 3.
    assertEquals(15, types);
  }

  @Test
  public void fireStartsABattleOnTheSelectedPage() {
    // DOWN highlights row 1, so both fighters get page 1.
    press(Canvas.DOWN);
    battle();
    final FighterState p = game.players[0], o = game.players[1];
    assertEquals(1, game.state[0]);
    assertEquals(1, p.stats[15]);
    assertEquals(1, o.stats[15]);
    assertEquals("ROOKIE", o.names[2]);
    assertSame(game.playerDecks[1], p.deck);
    assertEquals(p.deck[3], p.slots[3]);
    assertEquals(100, o.stats[13]);
    assertNotNull(game.images[1][0][0]);
    assertNotNull(game.images[1][1][0]);
  }

  @Test
  public void battleScreenShowsGaugesAndCards() throws Exception {
    battle();
    game.players[1].stats[13] = 50;
    assertPixel(game.registers[12], 50, 4);
    assertPixel(game.registers[12], 120, 4);
    assertPixel(game.registers[8], 190, 4);
    assertPixel(game.registers[15], 20, 204);
    assertPixel(game.registers[6], 25, 225);
  }

  @Test
  public void leftAndRightMoveTheCardCursor() {
    battle();
    press(Canvas.LEFT);
    assertEquals(3, game.players[0].stats[1]);
    press(Canvas.RIGHT);
    press(Canvas.RIGHT);
    assertEquals(1, game.players[0].stats[1]);
  }

  @Test
  public void firePlaysATurnAndBothSidesDeal() {
    battle();
    final FighterState p = game.players[0], o = game.players[1];
    press(Canvas.RIGHT);
    final int card = p.slots[1];
    // A bonus of -20 takes 60000 off the player's time so it comes in below the opponent's, and
    // only the opponent loses health.
    turn(-20, 0, 100, 100);
    assertEquals(2, game.state[0]);
    assertEquals(card, game.state[5]);
    assertEquals(100 - game.cards[card].attributes[12], o.stats[13]);
    assertEquals(p.deck[4], p.slots[1]);
    assertEquals(o.deck[4], o.slots[o.stats[1]]);
    // In state 2 any key moves on to the next turn; LEFT does not cycle the cursor there, so
    // stats[1] stays 1.
    press(Canvas.LEFT);
    assertEquals(1, game.state[0]);
    assertEquals(1, p.stats[1]);
  }

  @Test
  public void theLowerTimeHitsAndEqualTimesBothHit() {
    battle();
    final FighterState p = game.players[0], o = game.players[1];
    turn(20, -20, 100, 100);
    assertEquals(100, o.stats[13]);
    assertEquals(100 - game.cards[game.state[6]].attributes[12], p.stats[13]);
    press(Canvas.FIRE);
    // 3000 * (12 + attributes[1]) already reaches the 36000 cap, so both times tie and each side
    // takes the other's damage.
    turn(12, 12, 100, 100);
    assertEquals(36000, p.stats[9]);
    assertEquals(36000, o.stats[9]);
    assertEquals(100 - game.cards[game.state[6]].attributes[12], p.stats[13]);
    assertEquals(100 - game.cards[game.state[5]].attributes[12], o.stats[13]);
  }

  @Test
  public void aWinEndsOnTheRecordAndFireGoesBack() {
    press(Canvas.DOWN);
    battle();
    final FighterState p = game.players[0], o = game.players[1];
    final int usage = game.opponentUsage[1], games = p.stats[59], losses = o.stats[57];
    // Opponent health 1 falls to 0 or below on the hit, so the next FIRE sees it and calls
    // endBattle.
    turn(-20, 0, 100, 1);
    press(Canvas.FIRE);
    assertEquals(3, game.state[0]);
    assertEquals("WIN", Token.tokens[0].args[0]);
    assertEquals(1, p.stats[56]);
    assertEquals(games + 1, p.stats[59]);
    assertEquals(losses + 1, o.stats[57]);
    // opponentUsage is indexed id * 8 + page, so opponent 0 on page 1 is entry 1.
    assertEquals(usage + 1, game.opponentUsage[1]);
    assertEquals("POINTS " + p.stats[23], ((String[]) Token.tokens[6].args[1])[0]);
    assertEquals(-1, game.state[2]);
    press(Canvas.FIRE);
    assertEquals(0, game.state[0]);
    battle();
    assertEquals(1, game.state[0]);
  }

  @Test
  public void outcomeFollowsTheHealthLeft() {
    battle();
    turn(20, -20, 1, 100);
    press(Canvas.FIRE);
    assertEquals("LOSE", Token.tokens[0].args[0]);
    press(Canvas.FIRE);
    battle();
    final FighterState p = game.players[0], o = game.players[1];
    // Every slot holds card 0, so both sides deal the same damage from health 1 and end level,
    // which endBattle calls a draw.
    p.slots[0] = o.slots[0] = o.slots[1] = o.slots[2] = o.slots[3] = 0;
    turn(12, 12, 1, 1);
    press(Canvas.FIRE);
    assertEquals("DRAW", Token.tokens[0].args[0]);
    assertEquals(1, p.stats[58]);
  }

  @Test
  public void starAndPoundScrollTheRecord() {
    battle();
    turn(-20, 0, 100, 1);
    press(Canvas.FIRE);
    // 15 record lines with 13 shown allow a scroll of at most 2, so the third '#' is clamped.
    game.canvas.keyPressed(Canvas.KEY_POUND);
    game.canvas.keyPressed(Canvas.KEY_POUND);
    game.canvas.keyPressed(Canvas.KEY_POUND);
    assertEquals(game.state[4] - game.state[10], game.state[1]);
    game.canvas.keyPressed(Canvas.KEY_STAR);
    assertEquals(game.state[4] - game.state[10] - 1, game.state[1]);
  }
}
