package abbi.io.abbisdk;

/**
 * A call-to-action view that a survey enables only once its mandatory fields are filled.
 */
public interface CtaHost {
    void setIsEnabled(boolean enable);
}
