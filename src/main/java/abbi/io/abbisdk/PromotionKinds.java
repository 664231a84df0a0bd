package abbi.io.abbisdk;

/**
 * The kinds of campaigns ("cls" in the campaign JSON) and the ways they are triggered ("trigger").
 */
public class PromotionKinds {

    public enum PromotionKind {
        PROMOTION("PROMOTION_BUILDER", "shoutout"),
        LAUNCHER("LAUNCHER", "launcher"),
        SWT("SWT", "smart_walkthru"),
        SPLIT("SWT_SPLIT", "split"),
        WAIT_FOR("WAIT_FOR", "wait_for"),
        SURVEY("SURVEY", "survey"),
        NATIVE_SURVEY("NATIVE_SURVEY", "native_survey"),
        WALKTHROUGH("WALKTHROUGH", "walkthrough"),
        DATA("WM_DATA", "data"),
        PENDING("SWT_PENDING", "pending");

        private final String code;
        private final String label;

        PromotionKind(String code, String label) {
            this.code = code;
            this.label = label;
        }

        /** The "cls" value of the campaign JSON. */
        public String getCode() {
            return code;
        }

        /** The campaign type as reported in events. */
        public String getTypeName() {
            return label;
        }
    }

    public enum Trigger {
        HAPPY_MOMENT(0, "happy_moment"),
        STATIC(1, "static"),
        TRIGGER_API(-1, "trigger_API");

        private final int code;
        private final String name;

        Trigger(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /** The "trigger" value of the campaign JSON. */
        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
