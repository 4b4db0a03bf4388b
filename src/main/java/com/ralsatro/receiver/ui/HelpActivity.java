/*
 * Shows a help screen split into HelpSection entries, each with a tab and a content view. Each tab
 * gets focus, click and key listeners built from this activity and its section. showSection
 * switches the visible content, marks the active tab, updates the title and description, and links
 * left-focus from the content back to that tab. onCreate wires the tabs and the troubleshoot and
 * back buttons, then shows quick start with focus on its tab.
 */
package com.ralsatro.receiver.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsatro.receiver.R;

import java.util.Iterator;

import app.core.ActionTask;
import app.core.ClickListenerAdapter;
import app.core.ClickListenerFactory;
import app.core.HelpSection;
import app.core.KeyListenerAdapter;
import app.core.SectionFocusListener;
import app.core.SectionKeyListener;
import app.core.TroubleshootAction;
import app.core.WrappedIterator;

public final class HelpActivity extends Activity {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Section last shown; starting at QUICK_START makes the first showSection call from onCreate
     * count as unchanged.
     */
    public HelpSection currentSection;

    public HelpActivity() {
        super();
        this.currentSection = HelpSection.QUICK_START;
    }

    /**
     * Only the chosen section's content gets visibility 0 and an activated tab; every other
     * section gets 8 and is deactivated. The scroll resets to the top only when the section
     * changes. For example, the initial QUICK_START call from onCreate finds changed false and
     * skips scrollTo.
     */
    public final void showSection(HelpSection section, boolean focusContent) {
        boolean changed = this.currentSection != section;
        this.currentSection = section;
        WrappedIterator contentId2 = new WrappedIterator(0, HelpSection.ENTRIES);
        while (contentId2.hasNext()) {
            HelpSection item = (HelpSection) contentId2.next();
            View contentView = findViewById(item.contentId);
            int visibility = item == section ? 0 : 8;
            contentView.setVisibility(visibility);
            View view = findViewById(item.tabId);
            view.setActivated(item == section);
        }
        TextView titleView = (TextView) findViewById(R.id.help_section_title);
        titleView.setText(section.titleRes);
        TextView descriptionView = (TextView) findViewById(R.id.help_section_description);
        descriptionView.setText(section.descriptionRes);
        ScrollView scrollView = (ScrollView) findViewById(R.id.help_content_scroll);
        // Moving left from the content returns focus to the tab of the section being shown.
        scrollView.setNextFocusLeftId(section.tabId);
        if (changed) {
            scrollView.scrollTo(0, 0);
        }
        // onCreate passes false here, so focus can stay on the tab list.
        if (focusContent) {
            scrollView.requestFocus();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Iterator iterator = HelpSection.ENTRIES.iterator();
        while (iterator.hasNext()) {
            HelpSection it = (HelpSection) iterator.next();
            TextView tab = (TextView) findViewById(it.tabId);
            tab.setOnFocusChangeListener(new SectionFocusListener(this, it, 0));
            tab.setOnClickListener(new ClickListenerAdapter(this, it, 2));
            tab.setOnKeyListener(new SectionKeyListener(this, it, 0));
        }
        showSection(HelpSection.QUICK_START, false);
        TroubleshootAction troubleshootAction = new TroubleshootAction(this, 2);
        TextView troubleshootButton = (TextView) findViewById(R.id.action_troubleshoot);
        troubleshootButton.setOnClickListener(new ClickListenerFactory(0, troubleshootAction));
        ActionTask finishAction = new ActionTask(0, this, HelpActivity.class, "finish", "finish()V", 0, 15);
        TextView backButton = (TextView) findViewById(R.id.action_help_back);
        backButton.setOnClickListener(new ClickListenerFactory(0, finishAction));
        View scrollView = (ScrollView) findViewById(R.id.help_content_scroll);
        View troubleshoot = findViewById(R.id.action_troubleshoot);
        View back = findViewById(R.id.action_help_back);
        scrollView.setOnKeyListener(new KeyListenerAdapter(scrollView, this, troubleshoot, 0));
        // Up from either button returns to the content; down points each button at itself, so
        // focus stops there.
        troubleshoot.setNextFocusUpId(R.id.help_content_scroll);
        troubleshoot.setNextFocusDownId(R.id.action_troubleshoot);
        back.setNextFocusUpId(R.id.help_content_scroll);
        back.setNextFocusDownId(R.id.action_help_back);
        // Initial focus goes to the quick-start tab, so remote navigation starts in the tab list.
        View quickStartTab = findViewById(R.id.help_category_quick_start);
        quickStartTab.requestFocus();
        // Immersive full screen: hide navigation and status bars
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }
}
