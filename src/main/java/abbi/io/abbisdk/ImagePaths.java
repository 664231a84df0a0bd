/*
 * Builds, once when the class is first initialized, the full location strings for the images used
 * elsewhere, by joining one of two base prefixes from HttpClient with a file name. Paths built
 * from localAssetDir and from remoteAssetDir mostly insert an "android/" folder plus the segment
 * returned by ViewUtils2.getDensityBucket(), so the file is looked up under a folder named by that
 * call's result. All fields are public, static and non-final. HEADER_BUTTON_ICON and the numbered
 * preload fields copy earlier values rather than build new paths.
 */
package abbi.io.abbisdk;

/**
 * Unified access to images, either on Assets, or remotely.
 */
public class ImagePaths {
    // ASSET PATHS
    private static String remoteAssetDir = HttpClient.getAssetsUrl();
    /**
     * The prefix from getSdkAssetsUrl is used by the flat-named files below, the first
     * density-foldered group and expandedSearchIconPath. remoteAssetDir serves every other path.
     */
    private static String localAssetDir = HttpClient.getSdkAssetsUrl();
    // sdk assets
    public static String logoImage = localAssetDir + "walkme_logo.png";
    public static String captureElementIcon = localAssetDir + "capture_element.png";
    public static String previewIcon = localAssetDir + "preview_icon.png";
    public static String simulateIcon = localAssetDir + "simulate_icon.png";
    public static String checkmarkIcon = localAssetDir + "checkmark.png";
    public static String airplaneBlueIcon = localAssetDir + "airplane-blue.png";
    public static String airplaneWhiteIcon = localAssetDir + "airplane-white.png";
    public static String arrowBackIcon = localAssetDir + "arrow-back.png";
    public static String searchIcon = localAssetDir + "search-icon.png";
    /**
     * From here on, the segment from ViewUtils2.getDensityBucket() sits between "android/" and the
     * file name. It is evaluated once per field at class initialization, so a later change in that
     * call's result updates no path. Example: if it returned "b", this field would be
     * localAssetDir + "android/b/walkme_logo_title.png".
     */
    public static String logoTitleImage = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/walkme_logo_title.png";
    public static String closeIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/close.png";

    public static String editIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/edit.png";
    public static String infoIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/info.png";
    public static String capturePlusIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/capture_plus.png";
    public static String elementStateIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/element_state.png";
    public static String visibleIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/visible.png";
    public static String invisibleIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/invisible.png";
    public static String captureRegionMarker = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/capture_region_marker.png";
    public static String captureRegionExpand = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/capture_region_expand.png";
    public static String captureRegionNarrow = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/capture_region_narrow.png";
    public static String cancelWhiteIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/cancel_white.png";
    public static String preciseIconActive = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/precise_icon_active.png";
    public static String preciseIconInactive = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/precise_icon_inactive.png";
    public static String captureRegionCancel = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/capture_region_cancel.png";
    public static String captureRegionConfirm = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/capture_region_confirm.png";
    public static String stopCaptureIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/stop_capture.png";
    public static String dockUpIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/dock_up.png";
    public static String dockDownIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/dock_down.png";
    public static String launcherIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/launcher.png";
    public static String shoutoutIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/shoutout.png";
    public static String surveyIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/survey.png";
    public static String walkthruIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/walkthru.png";
    public static String smartWalkthruIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/smart_walkthru.png";
    /**
     * filterListIcon and filterListActiveIcon differ only in the "_active" suffix of the file
     * name. They resolve against the same prefix and folder.
     */
    public static String filterListIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/ic_filter_list.png";
    public static String filterListActiveIcon = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/ic_filter_list_active.png";

    /**
     * This is a format pattern, not a finished path: the %d is filled by String.format, so
     * String.format(ratePattern, 3) ends in "/rate_3.png". A percent sign inside the prefix or the
     * density segment would be read as a further format specifier.
     */
    public static String ratePattern = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/rate_%d.png";
    /**
     * This pattern follows the same scheme for the filled variant: String.format(rateFillPattern,
     * 2) ends in "/rate_fill_2.png".
     */
    public static String rateFillPattern = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/rate_fill_%d.png";
    /**
     * Unlike its remote neighbours, xCloseIcon has no "android/" or density folder, so one file
     * name is used regardless of the density segment.
     */
    public static String xCloseIcon = remoteAssetDir + "Xclose.png";
    public static String splitOutlinedIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/split_outlined.png";

    /**
     * All nine step paths from here to gotoStepIcon are remote and density-foldered. gotoStepIcon
     * lacks the "wt_" file-name prefix the other eight share but uses the same folder layout.
     */
    public static String autoStepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_auto_step.png";
    public static String capturePendingStepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_capture_pending_step.png";
    public static String pendingStepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_pending_step.png";
    public static String popupStepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_popup_step.png";
    public static String recaptureStepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_recapture_step.png";
    public static String stepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_step.png";
    public static String waitForStepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_waitfor_step.png";
    public static String dataStepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_wdata_step.png";
    public static String gotoStepIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/goto_step.png";

    public static String exitPreviewIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/exit_preview.png";
    public static String refreshPreviewIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/refresh_preview.png";
    public static String languageIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/language.png";
    public static String previewAnotherIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/preview_another.png";
    public static String pwmMoreIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/pwm_more.png";
    public static String discardEditsIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/discard_edits.png";
    public static String saveEditsIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/save_edits.png";
    public static String editWtIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/edit_wt.png";
    public static String previewWtIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/preview_wt.png";
    public static String appInfoIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/app_info.png";
    public static String exitPowerModeIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/exit_powermode.png";
    public static String captureIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/capture.png";
    public static String capturedItemsIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/captured_items.png";
    public static String previewImage = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/preview.png";
    public static String simulateModeIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/simulate.png";

    /**
     * The connected group has five pairs, for launcher, shoutout, survey, swt and wt. Each pair
     * holds an icon and a matching file ending in "_bg", all remote and density-foldered.
     */
    public static String connectedLauncherIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_launcher.png";
    public static String connectedShoutoutIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_shoutout.png";
    public static String connectedSurveyIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_survey.png";
    public static String connectedSwtIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_swt.png";
    public static String connectedWtIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_wt.png";
    public static String connectedShoutoutBg = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_shoutout_bg.png";
    public static String connectedWtBg = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_wt_bg.png";
    public static String connectedSwtBg = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_swt_bg.png";
    public static String connectedSurveyBg = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_survey_bg.png";
    public static String connectedLauncherBg = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/connected_launcher_bg.png";

    /**
     * expandedSearchIconPath resolves against localAssetDir even though it sits among remote
     * paths.
     */
    public static String expandedSearchIconPath = localAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/search_expanded.png";
    public static String startIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_start_step.png";
    public static String screenIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_screen_step.png";
    public static String goalIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_goal_step.png";
    public static String flaggedIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_flagged_step.png";
    public static String campaignIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_campaign_step.png";
    public static String annotationIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_annotation.png";
    public static String annotationActiveIcon = remoteAssetDir + "android/" + ViewUtils2.getDensityBucket() + "/wt_annotation_active.png";
    /**
     * HEADER_BUTTON_ICON copies the string pwmMoreIcon held at initialization, so assigning a new
     * value to pwmMoreIcon later leaves this field unchanged. It must stay below pwmMoreIcon, or
     * the reference would be an illegal forward reference.
     */
    public static String HEADER_BUTTON_ICON = pwmMoreIcon;

    // step icons loaded ahead of the walkthrough panel
    public static String PRELOAD_ICON_1 = autoStepIcon;
    /**
     * Like HEADER_BUTTON_ICON, each preload slot is a copy taken at class initialization. Slots 1
     * to 9 follow the step icons in their declaration order, from autoStepIcon to gotoStepIcon.
     */
    public static String PRELOAD_ICON_2 = capturePendingStepIcon;
    public static String PRELOAD_ICON_3 = pendingStepIcon;
    public static String PRELOAD_ICON_4 = popupStepIcon;
    public static String PRELOAD_ICON_5 = recaptureStepIcon;
    public static String PRELOAD_ICON_6 = stepIcon;
    public static String PRELOAD_ICON_7 = waitForStepIcon;
    public static String PRELOAD_ICON_8 = dataStepIcon;
    public static String PRELOAD_ICON_9 = gotoStepIcon;
    /**
     * The tenth slot is the only one outside the step group and points at the remote
     * split_outlined file.
     */
    public static String PRELOAD_ICON_10 = splitOutlinedIcon;
}
