package abbi.io.abbisdk;

/**
 * One entry of the user's path: a view or interaction label and the seconds spent on it.
 */
public class PathEntry {
    private final String label;
    private int duration;

    public PathEntry(String label, int duration) {
        this.label = label;
        this.duration = duration;
    }

    public String getLabel() {
        return label;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
