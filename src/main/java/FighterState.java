/*
 * Holds one side of a battle: a 20-card deck, a four-card hand, a 64-int stats array and display
 * strings. selectPage fills the deck from the shared player or opponent tables and swaps the page
 * images. reset then deals the first four deck cards into the hand, and dealNext refills the
 * selected slot from the deck as play goes on. pickAttack chooses a slot by card score and sets
 * stats[9]. updateStats records outcomes and, for the player only, recomputes points and rank.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FighterState {
  int[] deck;
  /**
   * Four card ids in hand. A value of -1 marks an empty slot, which the slot-walking loops skip.
   */
  int[] slots;
  public boolean[] flags;
  public int[] stats;
  public String[] names;
  private final TekkenCB owner;

  public FighterState(TekkenCB owner, int side) {
    this.owner = owner;
    this.deck = new int[20];
    this.slots = new int[4];
    this.flags = new boolean[1];
    // Index 0 is the side, 1 the selected slot, 5 the next deck position, 15 the page and 16 the
    // rank. Indexes 22 and 23 hold percent and points, and 56 to 59 hold the outcome totals.
    this.stats = new int[8 * 8];
    this.names = new String[8];
    this.stats[0] = side;
    this.stats[15] = 0;
    this.names[2] = "PLAYER1";
    this.updateNames();
  }

  public void selectPage(int page) {
    // Page images are indexed by stats[15]. Releasing them before the page changes frees the old
    // page's images, not the new page's.
    this.loadMoveImage(1, 0);
    this.loadMoveImage(1, 1);
    this.loadMoveImage(1, 2);

    this.stats[15] = page;

    if(this.stats[0] == 0) {
      // The player's deck is the playerDecks array itself, not a copy, so shuffleDeck reorders
      // playerDecks[page] in place.
      this.deck = this.owner.playerDecks[page];
      this.names[2] = "PLAYER1";
    } else {
      // Until the player's stats[56] exceeds 3, no mirror is chosen and the opponent id stays 0.
      boolean mirror = false;
      int id = 0;
      if(this.owner.players[0].stats[56] > 3) {
        // A mirror needs the same page as the player plus a one-in-five roll. Otherwise id is
        // drawn from 0 to 3. Math.abs of the remainder keeps both draws non-negative.
        if(this.stats[15] == this.owner.players[0].stats[15] && Math.abs(this.owner.random.nextInt() % 5) == 0)
          mirror = true;
        else
          id = Math.abs(this.owner.random.nextInt() % 4);
      }
      if(mirror) {
        //mirror opponent: copies the player's deck and rank
        this.names[2] = "\uff90\uff97\uff70\u3055\u3093";
        // The opponent's own array receives a copy, so shuffling it leaves the source tables
        // unchanged.
        System.arraycopy(this.owner.playerDecks[page], 0, this.deck, 0, 20);
        this.stats[16] = this.owner.players[0].stats[16];
      } else {
        this.names[2] = this.owner.opponentNames[id][page];
        System.arraycopy(this.owner.opponentDecks[id][page], 0, this.deck, 0, 20);
        this.stats[16] = this.owner.opponentRanks[id][page];
      }
    }

    this.updateNames();

    // Only image 0 of the new page is loaded, so images 1 and 2 stay null and drawMove skips them.
    this.loadMoveImage(0, 0);
  }

  public void updateNames() {
    this.names[3] = TekkenCB.instance.labels[31];
    this.names[7] = TekkenCB.instance.labels[32];
    this.names[5] = TekkenCB.instance.texts[12][this.stats[15]];
    this.names[6] = TekkenCB.instance.texts[13][this.stats[15]];
    this.names[4] = TekkenCB.instance.texts[14][this.stats[15]];
  }

  /**
   * outcome indexes counters 56..58, and page selects a 4-wide row starting at 24. Example: page 2
   * and outcome 1 give stats[33].
   */
  public void updateStats(int outcome, int page, int otherRank) {
    this.stats[56 + outcome]++;
    this.stats[24 + (page << 2) + outcome]++;
    this.stats[59]++;
    for(int i = 24; i <= 63; i++)
      this.stats[i] = Math.min(this.stats[i], 999);

    if(this.stats[59] != 0) {
      // The percent of games with outcome 0. Example: 7 of 10 games gives 70.
      this.stats[22] = this.stats[56] * 100 / this.stats[59];
    } else {
      this.stats[22] = 0;
    }

    // The opponent side keeps only its counters. Points and rank change only for side 0.
    if(this.stats[0] == 1)
      return;

    int opponentsWithAvailableRecords = 0;
    for(int i = 0; i < TekkenCB.instance.registers[21]; i++) {
      if(TekkenCB.instance.opponentUsage[i] > 0)
        opponentsWithAvailableRecords++;
    }

    int direction = 0;
    if(0 == outcome) {
      direction = 1;
    } else if(1 == outcome) {
      direction = -1;
    }
    // The step is at least 1 and grows with the rank gap. Example: outcome 0, own rank 2, other
    // rank 5 gives 1-(2-5)=4, so +4. Outcome 1, rank 5 against 2 gives 1+3=4, so -4. Any other
    // outcome gives 0.
    int change = Math.max(1, 1 - direction * (this.stats[16] - otherRank)) * direction;
    this.stats[23] += change;
    this.stats[23] = Math.min(Math.max(0, this.stats[23]), 999);


    // Index of the first limit at or above the points, or 15 past 240. Example: 25 points gives
    // level 4.
    int pointsLevel = 0;
    final int[] pointLimits = new int[]{2, 6, 12, 20, 30, 42, 56, 72, 90, 110, 132, 156, 182, 210, 240};
    for(; pointsLevel < pointLimits.length; pointsLevel++) {
      if(pointLimits[pointsLevel] >= this.stats[23])
        break;
    }

    // The rank is the smallest of three caps, clamped to 0..15. Example: 60 opponents gives 5,
    // level 4, and 70 percent gives 13, so the rank is 4.
    this.stats[16] = Math.max(0, Math.min(15, Math.min(opponentsWithAvailableRecords / 12, Math.min(pointsLevel, this.stats[22] / 5 - 1))));
  }

  public void reset() {
    this.stats[11] = 1;
    this.stats[12] = 100;
    this.stats[13] = 100;
    this.stats[1] = 0;
    this.stats[2] = 0;
    this.stats[3] = 0;
    this.stats[4] = 0;
    this.stats[5] = 0;
    this.stats[6] = 0;
    this.stats[7] = 0;
    this.stats[8] = 0;
    this.stats[9] = 0;
    this.stats[10] = 0;
    // The opening hand is deck[0..3], so a shuffle made before reset decides it. Setting stats[5]
    // to 4 makes dealNext continue from deck[4].
    this.slots[0] = this.deck[0];
    this.slots[1] = this.deck[1];
    this.slots[2] = this.deck[2];
    this.slots[3] = this.deck[3];
    this.stats[5] = 4;
  }

  public void shuffleDeck() {
    for(int i = 0; i < 20; i++) {
      int tmp = this.deck[i];
      // Each position is swapped with a random index from 0 to 19.
      int x = Math.abs(this.owner.random.nextInt() % 20);
      this.deck[i] = this.deck[x];
      this.deck[x] = tmp;
    }
  }

  public MoveData currentMove() {
    return TekkenCB.instance.cards[this.slots[this.stats[1]]];
  }

  public void cycleSlot(int direction) {
    // Direction 0 steps forward from 3 to 0, and any other value steps backward from 0 to 3. The
    // loop stops only on a filled slot, so at least one slot must hold a card.
    do {
      if(direction == 0) {
        if(this.stats[1] >= 3) {
          this.stats[1] = 0;
        } else {
          this.stats[1]++;
        }
      } else {
        if(this.stats[1] <= 0) {
          this.stats[1] = 3;
        } else {
          this.stats[1]--;
        }
      }
    } while(this.slots[this.stats[1]] == -1);
  }

  public int minFrameCount() {
    // Returns the smallest attributes[1] among filled slots, or 99 when every slot is empty.
    int frameCount = 99;
    for(int i = 0; i < 4; i++) {
      int tmp;
      if(this.slots[i] != -1 && (tmp = TekkenCB.instance.cards[this.slots[i]].attributes[1]) < frameCount)
        frameCount = tmp;
    }

    return frameCount;
  }

  void pickAttack() {
    int i, j, k, l;
    // Maps this side's lag in stats[2] behind the other side to a rank in the sorted list. A gap
    // of 3 or more picks the top card, 1..2 the second, -2..0 the third, and lower the fourth.
    i = TekkenCB.instance.players[(this.stats[0] + 1) % 2].stats[2] - this.stats[2];
    if(i >= 3) {
      i = 0;
    } else if(i >= 1) {
      i = 1;
    } else if(i >= -2) {
      i = 2;
    } else {
      i = 3;
    }
    final int arr[][] = new int[4][2];
    int filled = 0;
    for(k = 0; k < 4; k++) {
      arr[k][0] = k;
      if(this.slots[k] != -1) {
        arr[k][1] = TekkenCB.instance.cards[this.slots[k]].attributes[12];
        filled++;
      } else {
        arr[k][1] = -1;
      }
    }
    // With any empty slot, the top-scored entry is taken. Empty slots score -1, so they sort
    // toward the end.
    if(filled < 4)
      i = 0;
    boolean swapped = true;
    // A bubble sort, descending by score, that keeps each slot index beside its score.
    while(swapped) {
      swapped = false;
      for(k = 0; k < 3; k++)
        if(arr[k][1] < arr[k + 1][1]) {
          int iTmp = arr[k][0];
          int jTmp = arr[k][1];
          arr[k][0] = arr[k + 1][0];
          arr[k][1] = arr[k + 1][1];
          arr[k + 1][0] = iTmp;
          arr[k + 1][1] = jTmp;
          swapped = true;
        }

    }

    this.stats[1] = arr[i][0];
    j = 0;
    // j sums counts entries chosen by each character of labels3[2] minus 12353. Indexes past the
    // table's end use counts[4].
    for(k = 0; k < TekkenCB.instance.labels3[2].length(); k++) {
      l = TekkenCB.instance.labels3[2].charAt(k) - 12353;
      if(l >= TekkenCB.instance.counts.length)
        l = 4;
      j += TekkenCB.instance.counts[l];
    }

    if(TekkenCB.instance.players[0].stats[56] <= 3)
      this.stats[2] += 2;
    // The term nextInt() % 50 ranges from -49 to 49. Example: stats[2] 0, 5 frames, j 10 and a
    // random term of 0 give 15000+5500=20500, under the 36000 cap.
    this.stats[9] = Math.min(36000, 3000 * (this.stats[2] + this.currentMove().attributes[1]) + (550 + this.owner.random.nextInt() % 50) * j);
  }

  public void drawMove(Graphics g, int slot, int x, int y, int anchor) {
    if(TekkenCB.instance.images[this.stats[15]][this.stats[0]][slot] != null)
      this.owner.drawAlignedImage(g, TekkenCB.instance.images[this.stats[15]][this.stats[0]][slot], x, y, anchor);
  }

  void loadMoveImage(int set, int idx) {
    // The old image is dropped and collected before the new one loads, so both are not held at
    // once.
    if(TekkenCB.instance.images[this.stats[15]][this.stats[0]][idx] != null) {
      TekkenCB.instance.images[this.stats[15]][this.stats[0]][idx] = null;
      System.gc();
    }
    if(set == 0) {
      // The text index is page*3 + side*24 + idx. Example: page 2, side 1, idx 0 gives 30.
      Image im = TekkenCB.instance.loadImage(this.owner.texts[26][this.stats[15]*3+this.stats[0]*24+idx]);
      TekkenCB.instance.images[this.stats[15]][this.stats[0]][idx] = im;
    }
  }

  public void drawGauge(Graphics g) {
    int left, right;
    int size = 92;
    // The width scales with stats[13] over 92 pixels. Example: 50 gives 46, and negative values
    // draw nothing.
    int w = size * this.stats[13] / 100;
    if(w < 0)
      w = 0;
    // Side 0 fills leftward from x 92, and side 1 fills rightward from x 108.
    if(this.stats[0] == 0) {
      right = size;
      left = right - w;
    } else {
      left = 108;
      right = left + w;
    }
    //filled part
    g.setColor(TekkenCB.instance.registers[12]);
    g.fillRect(left, 0, w, 8);
    g.setColor(TekkenCB.instance.registers[13]);
    g.drawLine(left, 0, left + w, 0);
    g.drawLine(left, 0, left, 8);
    g.setColor(TekkenCB.instance.registers[14]);
    g.drawLine(right - 1, 8, right - 1, 0);
    g.drawLine(right - 1, 8, right - w, 8);

    //empty part
    if(this.stats[0] == 0) {
      left = 0;
    } else {
      left = 108 + w;
    }
    // The empty part covers the other 92-w pixels beside the filled part.
    right = size - w;
    g.setColor(TekkenCB.instance.registers[8]);
    g.fillRect(left, 0, right, 8);
  }

  public void drawSlots(Graphics g, boolean showCards) {
    int i;
    if(showCards) {
      g.setColor(this.owner.registers[6]);
      g.fillRect(0, 155, 200, 79);
      // Each card gets a 50-pixel column, with its text centred 25 pixels in.
      for(i = 0; i < 4; i++) {
        int card;
        if((card = this.slots[i]) != -1) {
          int type = TekkenCB.instance.cards[card].attributes[0];
          int frames = TekkenCB.instance.cards[card].attributes[1];
          g.drawImage(TekkenCB.instance.icons[5 + type], i * 200 / 4, 155, Graphics.TOP | Graphics.LEFT);
          g.setColor(TekkenCB.instance.registers[7]);
          this.owner.drawAlignedString(g, this.owner.texts[2][type], i * 200 / 4 + 200 / 8, 160, 2);
          this.owner.drawAlignedString(g, String.valueOf(frames), i * 200 / 4 + 200 / 8, 181, 1);
          // stats[2] shows as a signed modifier in one of two colours. Zero shows nothing.
          if(this.stats[2] > 0) {
            g.setColor(TekkenCB.instance.registers[8]);
            this.owner.drawAlignedString(g, "+" + String.valueOf(this.stats[2]), i * 200 / 4 + 200 / 8, 181, 0);
          } else if(this.stats[2] < 0) {
            g.setColor(TekkenCB.instance.registers[10]);
            this.owner.drawAlignedString(g, String.valueOf(this.stats[2]), i * 200 / 4 + 200 / 8, 181, 0);
          }
        }
      }

    } else {
      for(i = 0; i < 4; i++) {
        g.setColor(TekkenCB.instance.registers[6]);
        g.fillRect(i * 200 / 4 + 15, 155 + 46, 200 / 4 - 30, 8);
      }
    }
    g.setColor(TekkenCB.instance.registers[15]);
    // The highlight bar of the selected slot is drawn last, over the plain bars.
    g.fillRect(this.stats[1] * 200 / 4 + 15, 155 + 46, 200 / 4 - 30, 8);
  }

  void dealNext() {
    this.stats[8]++;
    // The first reset has stats[8] at 0. Once it reaches 20, further calls leave the hand
    // unchanged.
    if(this.stats[8] < 20) {
      if(this.stats[5] < 20) {
        this.slots[this.stats[1]] = this.deck[this.stats[5]];
        this.stats[5]++;
      } else {
        // With the deck used up, the slot empties and the selection moves forward to the next
        // filled slot.
        this.slots[this.stats[1]] = -1;
        do {
          if(this.stats[1] >= 3) {
            this.stats[1] = 0;
          } else {
            this.stats[1]++;
          }
        } while(this.slots[this.stats[1]] == -1);

      }
    }
  }
}
