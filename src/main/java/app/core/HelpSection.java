package app.core;

import com.ralsatro.receiver.R;

/**
 * The tabs of the help screen: each names its tab view, its content panel, and the title and
 * description shown above the panel.
 */
public enum HelpSection {
    QUICK_START(R.id.help_category_quick_start, R.id.help_content_quick_start, R.string.help_category_quick_start,
            R.string.help_category_quick_start_description),
    SENDERS(R.id.help_category_senders, R.id.help_content_senders, R.string.help_category_senders,
            R.string.help_category_senders_description),
    NETWORK(R.id.help_category_network, R.id.help_content_network, R.string.help_category_network,
            R.string.help_category_network_description);

    public static final EnumEntryList ENTRIES = new EnumEntryList(values());

    public final int tabId;
    public final int contentId;
    public final int titleRes;
    public final int descriptionRes;

    HelpSection(int tabId, int contentId, int titleRes, int descriptionRes) {
        this.tabId = tabId;
        this.contentId = contentId;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }
}
