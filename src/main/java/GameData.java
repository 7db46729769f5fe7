/*
 * Holds the static tables of images and packed frame data for units, sprites, bosses and effects,
 * plus a tick-based animation stepper. An animation state is three shorts: the current entry
 * index, the ticks left on that entry and a mirror value. initState fills the state, and
 * advanceFrame is then called once per tick, reading each entry's duration from column 1 of the
 * list.
 */
import javax.microedition.lcdui.Image;

public final class GameData {
   static Image[] images = new Image[10];
   static short[][][] unitFrames = new short[10][][];
   static short[][][][] unitSets = new short[10][][][];
   static short[][][][] unitSequences = new short[10][][][];
   /**
    * Sizes the four sprite tables that the static block allocates.
    */
   private static short tableSize = 127;
   static short[][][] spriteFrames;
   static short[][][][] spriteSets;
   static short[][][][] spriteSequences;
   static Image[] spriteImages;
   /**
    * Starts on entry 0 with that entry's duration, so list needs at least one entry with at least
    * two columns.
    */
   static void initState(short[] state, short[][] list, int mirror) {
      state[0] = 0;
      state[1] = list[state[0]][1];
      state[2] = (short)mirror;
   }

   /**
    * Example: with durations {3, 2}, entry 0 stays for the first three calls after initState and
    * the fourth call moves to entry 1. On wrap-around, flags[8] set to 2 sets flags[7] to 2.
    * flags[8] set to 3 raises flags[7] when state[2] is 0 and lowers it otherwise, then clears
    * flags[8] so this step happens once.
    */
   static void advanceFrame(short[] state, short[][] list, byte[] flags) {
      if(state[1] <= 0) {
         ++state[0];
         if(state[0] >= list.length) {
            switch(flags[8]) {
            case 2:
               flags[7] = 2;
               break;
            case 3:
               if(state[2] == 0) {
                  ++flags[7];
               } else {
                  --flags[7];
               }

               flags[8] = 0;
            }

            state[0] = 0;
         }

         state[1] = list[state[0]][1];
      }

      --state[1];
   }

   static short[][][] bossFrames;
   static short[][][] unitAnimStates;
   static Image[] effectImages;
   static short[][][] effectFrames;
   static short[][][][] effectSets;
   static short[][][][] effectSequences;
   static short[][][] effectAnimStates;
   static {
      spriteFrames = new short[tableSize][][];
      spriteSets = new short[tableSize][][][];
      spriteSequences = new short[tableSize][][][];
      spriteImages = new Image[tableSize];
      bossFrames = new short[3][][];
      unitAnimStates = new short[3][][];
      effectImages = new Image[4];
      effectFrames = new short[4][][];
      effectSets = new short[4][][][];
      effectSequences = new short[4][][][];
      effectAnimStates = new short[3][][];
   }
}
