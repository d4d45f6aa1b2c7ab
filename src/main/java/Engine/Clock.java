package Engine;

/**
 * The game clock shown at the top of the ward. It moves one minute per clock interval.
 */
public final class Clock {
    private int hours;
    private int days;
    private int minutes;

    public int getHours() {
        return hours;
    }

    public int getDays() {
        return days;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void advance() {
        if (++minutes >= 60) {
            minutes = 0;
            if (++hours >= 24) {
                hours = 0;
                ++days;
            }
        }
    }
}
