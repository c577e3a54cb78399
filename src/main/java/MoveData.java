/**
 * Decodes one card from a packed byte record starting at idx: six fixed bytes, then one offset and
 * scale byte pair for each step past the first. The decoded values go into attributes. Slot 12
 * holds a score that FighterState.pickAttack sorts by.
 */
class MoveData {
  public String name;
  public int[] scales;
  public int[] offsets;
  public int[] attributes;
  private final TekkenCB owner;

  public MoveData(TekkenCB owner, String name, byte[] data, int idx) {
    this.owner = owner;
    this.attributes = new int[13];
    int i = idx;

    this.name = name;

    this.attributes[0] = data[i] & 0x03;
    this.attributes[1] = (data[i] >> 2 & 0x07) + 3;
    this.attributes[2] = (data[i] >> 5 & 0x07) * 10;

    i++;
    // A 2-bit magnitude that takes the sign of bit 7 of byte i+2. Bit 0 decides whether it lands
    // in attributes[3] or attributes[4].
    int i1 = data[i] >> 1 & 3;

    if((data[i + 2] & 0x80) != 0)
      i1 = -i1;

    if((data[i] & 1) == 0) {
      this.attributes[3] = 0;
      this.attributes[4] = i1;
    } else {
      this.attributes[3] = i1;
      this.attributes[4] = 0;
    }

    this.attributes[5] = data[i] >> 3 & 0x07;
    this.attributes[6] = (data[i] >> 6 & 0x03) + 1;

    i++;
    this.attributes[7] = data[i] & 0x0f;
    this.attributes[8] = data[i] >> 4 & 0x0f;

    i++;
    this.attributes[9] = data[i++] & 0x7f;
    this.attributes[10] = data[i++];
    this.attributes[11] = data[i++];

    if(this.attributes[8] > 1) {
      this.offsets = new int[this.attributes[8] - 1];
      this.scales = new int[this.attributes[8] - 1];

      for(int j = 0; j < this.attributes[8] - 1; j++) {
        this.offsets[j] = data[i++];
        this.scales[j] = data[i++] << 6;
      }
    } else {
      this.offsets = null;
      this.scales = null;
    }

    // Example: base 10, with one pair of offset 4 and scale 2<<6=128, adds 4*128>>8=2, giving 12.
    this.attributes[12] = this.attributes[9];

    for(int j = 1; j < this.attributes[8]; j++)
      this.attributes[12] += this.offsets[j - 1] * this.scales[j - 1] >> 8;
  }
}
