package unnamed;

public final class StageData implements Theme {
   public int cursorRow = 0;
   public int cursorCol = 0;
   public int stage = 1;
   public int[] slotValues;
   public boolean[] slotFlags;
   public boolean[] doneFlags;

   /**
    * Fresh data starts at stage 1 with zeroed values and every flag clear.
    */
   public StageData() {
      this.slotValues = new int[9];

      for(int i = 0; i < 9; ++i) {
         this.slotValues[i] = 0;
      }

      this.slotFlags = new boolean[9];

      for(int i = 0; i < 9; ++i) {
         this.slotFlags[i] = false;
      }

      this.doneFlags = new boolean[8];

      for(int i = 0; i < 8; ++i) {
         this.doneFlags[i] = false;
      }

   }

   /**
    * Replaces all three arrays, so references taken before the call still point to the old ones.
    */
   public final void reset(int row, int col, int newStage) {
      this.cursorRow = row;
      this.cursorCol = col;
      this.stage = newStage;
      this.slotValues = new int[9];

      for(int i = 0; i < 9; ++i) {
         this.slotValues[i] = 10;
      }

      this.slotFlags = new boolean[9];

      for(int i = 0; i < 9; ++i) {
         // Only the first three slot flags start set. MapScreen2 checks whether all nine are set.
         if(i < 3) {
            this.slotFlags[i] = true;
         } else {
            this.slotFlags[i] = false;
         }
      }

      this.doneFlags = new boolean[8];

      for(int i = 0; i < 8; ++i) {
         this.doneFlags[i] = false;
      }

   }
}
