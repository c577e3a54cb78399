/**
 * Lays out list items as positioned tokens and turns them into queued draw commands on the shared
 * game. render has two paths. When the scroll offset is unchanged and no full redraw is asked for,
 * it redraws only the items whose highlight changed. Otherwise it redraws every item, then the
 * title bar and scroll marks. The static fields carry offset, selection and current colour between
 * calls.
 */
class Token {
  int type;
  int y;
  int x;
  Object[] args;

  /**
   * The first count tokens are drawn. When the title is visible, tokens[0].args[0] holds the title
   * string.
   */
  static Token[] tokens = null;
  static int count = 0;
  static int lastOffset = 0;
  static int lastSelected;

  /**
   * The colour last queued, used to skip repeated colour commands. Setting it to -1 at each render
   * forces the first colour to be queued.
   */
  static int currentColor;

  Token(int type) {
    this.type = type;
    switch (this.type) {
      case 0:
        this.args = new Object[1];
        break;
      // For type 1, args[0][0] is an id matched against slots[4], args[0][1] is the text colour,
      // and args[1] holds the item's lines.
      case 1:
        this.args = new Object[2];
        this.args[0] = new int[5];
        break;
      case 3:
        this.args = new Object[4];
        break;
    }
  }

  public static void render(boolean redrawAll) {
    currentColor = -1;

    final int selected = TekkenCB.instance.state[2];
    final int page = TekkenCB.instance.state[1];
    final boolean titleVisible = TekkenCB.instance.titleVisible[0];
    // The title takes a row, so page drops by one. Example: page 3 with a title gives a 32-pixel
    // offset.
    final int offset = (titleVisible ? page - 1 : page) * 16;//adjust scroll offset
    if(!redrawAll && lastOffset == offset) {
      //only repaint the items whose highlight changed
      if (lastSelected != selected) {
        for (int i = 0; i < count; i++) {
          final Token t = tokens[i];
          if(t.type == 1) {
            final int[] a0 = (int[]) t.args[0];
            final int id = a0[0];
            if (id < 0)
              continue;

            final int x0 = t.x;
            final int y0 = t.y - offset;
            // Only items matching the previous or new selection are repainted.
            if(lastSelected >= 0 && id == ((int[])TekkenCB.instance.slots[4])[lastSelected]
                || selected >= 0 && id == ((int[])TekkenCB.instance.slots[4])[selected]
            ) {
              int color = a0[1];
              int color0 = TekkenCB.instance.state[7];

              final String[] data = (String[]) t.args[1];
              if(selected >= 0 && id == ((int[])TekkenCB.instance.slots[4])[selected]) {
                //selected item: swap fill and text colours
                final int tmp = color0;
                color0 = color;
                color = tmp;
              }

              int xi = x0, yi = y0;
              //visibility is checked on the item's first line only
              for(int ii = 0; ii < data.length && 0 <= y0 && y0 <= 223; xi = 0, yi += 16, ii++) {
                int linemaxwidth = TekkenCB.instance.font.stringWidth(data[ii]);

                if(currentColor != color0) {
                  currentColor = color0;
                  TekkenCB.instance.queueDraw(5, null, color0, 0, 0, 0);
                }
                TekkenCB.instance.queueDraw(4, null, xi, yi, linemaxwidth, 16);

                if(currentColor != color) {
                  currentColor = color;
                  TekkenCB.instance.queueDraw(5, null, color, 0, 0, 0);
                }
                // The text baseline sits 2 pixels above the row bottom, at yi+14.
                TekkenCB.instance.queueDraw(2, data[ii], xi, yi + 16 - 2, 0, 0);
              }

            }//if
          }//if
        }//for i

        lastSelected = selected;
      }
      return;
    }
    lastOffset = offset;

    if (currentColor != TekkenCB.instance.state[7]) {
      currentColor = TekkenCB.instance.state[7];
      TekkenCB.instance.queueDraw(5, null, TekkenCB.instance.state[7], 0, 0, 0);
    }

    TekkenCB.instance.queueDraw(0, null, 0, 0, 0, 0);

    for(int i = 0; i < count; i++) {
      final Token t = tokens[i];
      final int x0 = t.x;
      final int y0 = t.y - offset;

      switch (t.type) {
        case 1: {
          final int[] a0 = (int[]) t.args[0];
          final int id = a0[0];
          int color = a0[1];
          final String[] data = (String[]) t.args[1];
          // The selected item gets a background in its own colour and text in state[7].
          if(selected >= 0) {
            if(id >= 0 && id == ((int[])TekkenCB.instance.slots[4])[selected])
            {
              if(currentColor != color) {
                currentColor = color;
                TekkenCB.instance.queueDraw(5, null, color, 0, 0, 0);
              }

              int tx = x0, ty = y0;
              for (int k = 0; k < data.length; tx = 0, ty += 16, k++) {
                TekkenCB.instance.queueDraw(4, null, tx, ty, TekkenCB.instance.font.stringWidth(data[k]), 16);
              }//for k

              color = TekkenCB.instance.state[7];
            }//if
          }//if

          if(currentColor != color) {
            currentColor = color;
            TekkenCB.instance.queueDraw(5, null, color, 0, 0, 0);
          }

          int xi = x0, yi = y0;
          // Unlike the partial path, this path checks visibility for each line.
          for(int i2 = 0; i2 < data.length && 0 <= yi && yi <= 223; i2++, xi = 0, yi += 16) {
            TekkenCB.instance.queueDraw(2, data[i2], xi, yi + 16 - 2, 0, 0);
          }

          break;
        }
      }//switch
    }//for i

    lastSelected = selected;

    if(titleVisible) {
      if(currentColor != TekkenCB.instance.state[19]) {
        currentColor = TekkenCB.instance.state[19];
        TekkenCB.instance.queueDraw(5, null, TekkenCB.instance.state[19], 0, 0, 0);
      }

      // The title band is drawn after the items, so it covers anything scrolled into the top row.
      TekkenCB.instance.queueDraw(4, null, 0, 0, 200, 16);

      //screen title
      if (currentColor != TekkenCB.instance.state[21]) {
        currentColor = TekkenCB.instance.state[21];
        TekkenCB.instance.queueDraw(5, null, TekkenCB.instance.state[21], 0, 0, 0);
      }
      final String s = (String) tokens[0].args[0];
      // Minus binds tighter than the shift, so the title is centred. Example: width 60 gives x 70.
      TekkenCB.instance.queueDraw(2, s, 200 - TekkenCB.instance.font.stringWidth(s) >> 1, 16 - 2, 0, 0);

      //scroll indicators
      final int listSize = TekkenCB.instance.state[4];
      final int visSize = TekkenCB.instance.state[10];
      if(listSize > visSize) {
        if (currentColor != TekkenCB.instance.state[21]) {
          currentColor = TekkenCB.instance.state[21];
          TekkenCB.instance.queueDraw(5, null, TekkenCB.instance.state[21], 0, 0, 0);
        }

        if(page > 0) {
          TekkenCB.instance.queueDraw(2, "<*", 0, 16 - 2, 0, 0);
        }

        if(page + visSize < listSize) {
          TekkenCB.instance.queueDraw(2, "#>", 200 - 16, 16 - 2, 0, 0);
        }
        TekkenCB.instance.queueDraw(2, "◆", 168, 16 - 2, 0, 0);
        if(currentColor != TekkenCB.instance.state[19]) {
          currentColor = TekkenCB.instance.state[19];
          TekkenCB.instance.queueDraw(5, null, TekkenCB.instance.state[19], 0, 0, 0);
        }

        // At the top, the upper part of the marker at x 168 is covered. At the bottom, the lower
        // part is covered. Between them, a line glyph is drawn over the marker.
        if (page <= 0) {
          TekkenCB.instance.queueDraw(4, null, 168, 0, 16, 7);
        } else if (page + visSize >= listSize) {
          TekkenCB.instance.queueDraw(4, null, 168, 8, 16, 8);
        } else {
          TekkenCB.instance.queueDraw(2, "─", 168, 16 - 2, 0, 0);
        }
      }//if size > visSize
    }//if titleVisible
  }
}
