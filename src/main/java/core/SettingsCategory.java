/*
 * Lists the four settings tabs. Each constant binds its tab view, the section that tab shows, the
 * section's title and description strings, and the section's focusable item ids in top-to-bottom
 * order. entries wraps values(), so it follows declaration order: GENERAL, PROTOCOLS, PLAYBACK,
 * ABOUT.
 */
package core;

import com.ralsatro.receiver.R;

import app.core.EnumEntryList;

/**
 * The tabs of the settings screen: each names its tab view, the section it shows, the section's
 * title and description, and the focusable items of the section from top to bottom.
 */
public enum SettingsCategory {
    GENERAL(R.id.settings_category_general, R.id.settings_section_general, R.string.settings_category_general,
            R.string.settings_category_general_description,
            new int[]{R.id.toggle_receiver, R.id.toggle_auto_start, R.id.action_casting_approval, R.id.action_advanced_settings}),
    PROTOCOLS(R.id.settings_category_protocols, R.id.settings_section_protocols, R.string.settings_category_protocols,
            R.string.settings_category_protocols_description,
            new int[]{R.id.toggle_airplay, R.id.toggle_dlna, R.id.toggle_cast, R.id.toggle_miracast, R.id.toggle_windows}),
    PLAYBACK(R.id.settings_category_playback, R.id.settings_section_playback, R.string.settings_category_playback,
            R.string.settings_category_playback_description,
            new int[]{R.id.toggle_low_latency_interaction, R.id.action_airplay_av_sync, R.id.action_overlay_permission}),
    ABOUT(R.id.settings_category_about, R.id.settings_section_about, R.string.settings_category_about,
            R.string.settings_category_about_description,
            new int[]{R.id.action_troubleshoot, R.id.action_check_update, R.id.action_legal_center, R.id.action_source_code});

    /**
     * Built from values(), so it has one entry per constant in declaration order.
     */
    public static final EnumEntryList entries = new EnumEntryList(values());

    public final int tabId;
    public final int sectionId;
    public final int titleRes;
    public final int descriptionRes;
    /**
     * Ordered top to bottom, so index 0 is the topmost focusable item of the section. Each array
     * belongs to its constant.
     */
    public final int[] itemIds;

    SettingsCategory(int tabId, int sectionId, int titleRes, int descriptionRes, int[] itemIds) {
        this.tabId = tabId;
        this.sectionId = sectionId;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.itemIds = itemIds;
    }
}
