/*
 * Holds a game's progress: silver, reputation, the stage, nine aid stock counts, nine
 * learned-skill flags and eight done flags. The constructor starts everything at zero or false
 * with stage 1. reset begins a new run with the given values, ten of each aid and the first three
 * skills learned.
 */
package unnamed;

public final class StageData implements Theme {
   public int silver = 0;
   public int reputation = 0;
   /**
    * Counts from 1; MapScreen2 uses stage - 1 as the map slot.
    */
   public int stage = 1;
   public int[] aidStock;
   public boolean[] skillsLearned;
   public boolean[] doneFlags;

   public StageData() {
      this.aidStock = new int[9];

      for(int i = 0; i < 9; ++i) {
         this.aidStock[i] = 0;
      }

      this.skillsLearned = new boolean[9];

      for(int i = 0; i < 9; ++i) {
         this.skillsLearned[i] = false;
      }

      this.doneFlags = new boolean[8];

      for(int i = 0; i < 8; ++i) {
         this.doneFlags[i] = false;
      }

   }

   /**
    * Builds new arrays rather than clearing the old ones, so anything still holding the previous
    * arrays keeps the old values.
    */
   public final void reset(int silver, int reputation, int newStage) {
      this.silver = silver;
      this.reputation = reputation;
      this.stage = newStage;
      this.aidStock = new int[9];

      for(int i = 0; i < 9; ++i) {
         this.aidStock[i] = 10;
      }

      this.skillsLearned = new boolean[9];

      for(int i = 0; i < 9; ++i) {
         // Only indices 0 to 2 start learned; MapScreen2's skill check counts from index 0 upward.
         if(i < 3) {
            this.skillsLearned[i] = true;
         } else {
            this.skillsLearned[i] = false;
         }
      }

      this.doneFlags = new boolean[8];

      for(int i = 0; i < 8; ++i) {
         this.doneFlags[i] = false;
      }

   }
}
