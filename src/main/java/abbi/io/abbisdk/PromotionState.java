package abbi.io.abbisdk;

/**
 * The click-through statistics of a happy moment campaign on one screen path ("uri"): its current
 * CTR against the median CTR, kept under the campaign's priority.
 */
public class PromotionState {
    private final String path;
    private final double weight;
    private final double threshold;
    private final long priority;

    public PromotionState(String path, double currentCtr, double medianCtr, long priority) {
        this.path = path;
        this.weight = currentCtr;
        this.threshold = medianCtr;
        this.priority = priority;
    }

    public String getPath() {
        return path;
    }

    /** The current CTR on this path. */
    public double getWeight() {
        return weight;
    }

    /** The median CTR, the bar the session duration is measured against. */
    public double getThreshold() {
        return threshold;
    }

    public long getPriority() {
        return priority;
    }

    /** The campaign's place in its list: its priority. */
    public long getIndex() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PromotionState)) return false;
        PromotionState that = (PromotionState) o;
        return priority == that.priority && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 31 + (int) priority;
    }
}
