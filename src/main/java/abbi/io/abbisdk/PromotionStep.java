/*
 * Describes one campaign step: how it was triggered, its index and order, whether it can be
 * skipped, and a mode whose priority number is reported as the play reason. Several accessors
 * share fields: timestamp doubles as the triggering campaign id, tag as its type, index as the
 * sequence id, sortOrder as the play count, and skippable as skipped. SAFE_START,
 * LINKED_PROMOTION, CONNECT_TO_CAMPAIGN and LAUNCHER count as auto launches, and TRIGGER_API is
 * checked on its own.
 */
package abbi.io.abbisdk;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class PromotionStep {

  private TriggerType triggerType;
  private String triggerApiId;
  private String name;
  private long timestamp;
  private String tag;
  // With these defaults a new step resolves to DEFAULT, priority 0.
  private int index = 0;
  private boolean skippable = false;
  private int sortOrder = 0;
  private StepMode stepMode = StepMode.DEFAULT;

  public int getIndex() {
        return index;
    }
  public void setIndex(int index) {
      this.index = index;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setStepMode(StepMode stepMode) {
    this.stepMode = stepMode;
  }

  public void setTriggerType(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSkippable(boolean skippable) {
    this.skippable = skippable;
  }

  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }

  public void setTag(String tag) {
     this.tag = tag;
     }

  public boolean isSkippable() {
    return skippable;
  }

  public int getSortOrder() {
    return sortOrder;
  }

  public TriggerType getTriggerType() {
    return triggerType;
  }

  // A skippable step always resolves to the SKIPPABLE mode.
  public int resolveStepMode(){
    // The stored mode is overwritten, not just reported, so after one call on a skippable step the
    // mode stays SKIPPABLE (2) even if setSkippable(false) follows; a non-skippable step returns
    // whatever setStepMode last stored, e.g. RELEVANT gives 3.
    if (isSkippable()){
      stepMode = StepMode.SKIPPABLE;
    }

    return stepMode.getPriority();
  }

  public String getTriggerTypeName() {
    // A step with no trigger type reports "auto", the same label as TriggerType.DEFAULT.
    if (triggerType == null) {
      return "auto";
    }
    return triggerType.getLabel();
  }

  public String getName() {
    return name;
  }

  public long getTimestamp() {
    return timestamp;
  }

    public String getTag() {
        return tag;
    }

  public boolean isAutoLaunch(){
    // A null trigger type matches none of the four constants, so it is not an auto launch.
    return triggerType == TriggerType.SAFE_START
        || triggerType == TriggerType.LINKED_PROMOTION
        || triggerType == TriggerType.CONNECT_TO_CAMPAIGN
        || triggerType == TriggerType.LAUNCHER;
  }

  public boolean isTriggerApi(){
    return this.triggerType == TriggerType.TRIGGER_API;
  }

  // Event data of a campaign launched by another one (linked, connected, safe start, launcher) or by
  // the trigger API: the triggering campaign id is kept as the timestamp, its type as the tag.
  public long getTriggeringCampaignId() {
    return timestamp;
  }

  public void setTriggeringCampaignId(long triggeringCampaignId) {
    this.timestamp = triggeringCampaignId;
  }

  public String getTriggeringCampaignType() {
    return tag;
  }

  public void setTriggeringCampaignType(String triggeringCampaignType) {
    this.tag = triggeringCampaignType;
  }

  public String getTriggerApiId() {
    return triggerApiId;
  }

  public void setTriggerApiId(String triggerApiId) {
    this.triggerApiId = triggerApiId;
  }

  public int getSequenceId() {
    return index;
  }

  public void setSequenceId(int sequenceId) {
    this.index = sequenceId;
  }

  public int getPlayReason() {
    // Goes through resolveStepMode, so reading the play reason can change the stored mode of a
    // skippable step.
    return resolveStepMode();
  }

  public int getPlayCount() {
    return sortOrder;
  }

  public String getTrigger() {
    return getTriggerTypeName();
  }

  public TriggerType getSource() {
    return triggerType;
  }

  public void setSkipped(boolean skipped) {
    // Sets the same flag as setSkippable, so a skipped step's next resolved mode becomes
    // SKIPPABLE.
    setSkippable(skipped);
  }

  public boolean isLinked() {
    return isAutoLaunch();
  }

  public boolean isTriggered() {
    return isTriggerApi();
  }

  /** A campaign launched by another one plays as it was linked: it is not edited. */
  public boolean isReadOnly() {
    return isAutoLaunch();
  }

  public boolean isConnected() {
    // Of the four auto-launch triggers, only CONNECT_TO_CAMPAIGN counts as connected.
    return triggerType == TriggerType.CONNECT_TO_CAMPAIGN;
  }

  // Each constant carries the label returned by getTriggerTypeName, e.g. TRIGGER_API gives
  // "trigger_API".
  public enum TriggerType {
    DEFAULT("auto"),
    LINKED_PROMOTION("linked"),
    TRIGGER_API("trigger_API"),
    LAUNCHER("launcher"),
    STATIC("static"),
    HAPPY_MOMENT("happy_moment"),
    SAFE_START("safe_start"),
    CONNECT_TO_CAMPAIGN("connected");

    public String label;


    TriggerType(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }


  // Each priority equals the constant's declaration position, from 0 for DEFAULT to 5 for
  // AUTOMATE_STEP.
  public enum StepMode {
    DEFAULT(0),
    GROUP_STEP(1),
    SKIPPABLE(2),
    RELEVANT(3),
    SELECTED_STEP(4),
    AUTOMATE_STEP(5);


    private int priority;
    StepMode(int priority) {
      this.priority = priority;
    }

    public int getPriority() {
      return priority;
    }
  }
}
