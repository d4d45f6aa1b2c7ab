package unnamed;

/**
 * The patient in one bed. health -1 marks an empty bed; illness, decayTimer and count start at 0.
 */
public final class PlayerStats
{
    public int health = -1;
    public int illness = 0;          // kind of illness
    public int decayTimer;           // ticks until health drops
    public int bed = -1;
    public int skill = -1;           // technique that treats it
    public String aids = "";         // digits of the aids to use, in order
    public int face = -1;            // frame of the patient's head
    public int count;

    public PlayerStats() {
        this.aids = "";
        this.decayTimer = 0;
    }
}
