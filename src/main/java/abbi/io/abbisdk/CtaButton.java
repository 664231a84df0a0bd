package abbi.io.abbisdk;

/**
 * Anything a campaign shows that carries a call to action (a button, an image, a link in a text...).
 */
public interface CtaButton {
    String getCta();

    long getCtaId();

    /**
     * Receives the calls to action of a campaign's views.
     */
    interface CtaListener {
        void onCtaClicked(CtaButton button);

        void onCtaClicked(long ctaId, String cta, long promotionId);

        void onTabChanged(int currentPage, int previousPage, int pageViews);

        /** A carousel's navigation button asked for another page (before the page changes). */
        default void onTabSelected(int currentPage, int previousPage, int pageViews) {
        }

        void onOptionSelected(int index, Integer value, int total);

        void onOptionDeselected(int index, Integer value, int total);
    }
}
