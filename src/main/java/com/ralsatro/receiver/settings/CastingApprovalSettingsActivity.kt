/*
 * Lets the user pick how casting connections are approved, whether DLNA approval covers one
 * request or all, and which trusted senders to keep. Two PreferencesStore instances are used: one
 * loads and saves CastingSettings, the other lists, removes and clears trusted senders. Each
 * change is written to the store first and then redrawn by updateViews. updateViews relabels the
 * options from the cached settings and rebuilds the sender rows and their D-pad focus links from
 * scratch. onResume reloads the settings so that changes saved while the screen was hidden appear.
 */
package com.ralsatro.receiver.settings

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.core.ApprovalMode
import app.core.CastingSettings
import app.core.PreferencesStore
import com.ralsatro.receiver.R

class CastingApprovalSettingsActivity : Activity() {
        private lateinit var settingsRepository: PreferencesStore
        lateinit var trustedSenders: PreferencesStore
        lateinit var settings: CastingSettings

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_casting_approval_settings)

            settingsRepository = PreferencesStore(this, 2)
            trustedSenders = PreferencesStore(this, 1)
            settings = settingsRepository.load()

            findViewById<TextView>(R.id.option_approval_first).apply {
                setOnClickListener { setApprovalMode(ApprovalMode.FIRST_CONNECTION) }
            }
            findViewById<TextView>(R.id.option_approval_every).apply {
                setOnClickListener { setApprovalMode(ApprovalMode.EVERY_SESSION) }
            }
            findViewById<TextView>(R.id.option_dlna_once).apply {
                setOnClickListener { setDlnaApprovalAll(false) }
            }
            findViewById<TextView>(R.id.option_dlna_all).apply {
                setOnClickListener { setDlnaApprovalAll(true) }
            }
            findViewById<TextView>(R.id.action_clear_trusted_senders).apply {
                setOnClickListener {
                    // Clearing runs before the redraw so the count, the empty text and the button
                    // state all reflect the empty list.
                    trustedSenders.clearTrustedSenders()
                    updateViews()
                }
            }
            findViewById<TextView>(R.id.action_back).apply {
                setOnClickListener { finish() }
            }

            updateViews()
            // Runs after updateViews so that the focus links set there already exist when the
            // first option takes focus.
            findViewById<TextView>(R.id.option_approval_first).requestFocus()
        }

        override fun onResume() {
            super.onResume()
            // Reassigns the cached settings before redrawing, because updateViews reads only this
            // field and not the store.
            settings = settingsRepository.load()
            updateViews()
        }

        fun setApprovalMode(mode: ApprovalMode) {
            // Reloads from the store instead of copying the cached field, so any other setting
            // saved elsewhere since the last load is kept rather than overwritten.
            settings = settingsRepository.load().copy(approvalMode = mode)
            settingsRepository.save(settings)
            updateViews()
        }

        fun setDlnaApprovalAll(all: Boolean) {
            settings = settingsRepository.load().copy(dlnaApprovalAll = all)
            settingsRepository.save(settings)
            updateViews()
        }

        /**
         * Needs settings to be assigned first, because it reads that lateinit field. Each call
         * rebuilds everything, so it can run after any change without leaving stale rows.
         */
        fun updateViews() {
            bindOption(
                viewId = R.id.option_approval_first,
                label = R.string.casting_approval_mode_first,
                selected = settings.approvalMode == ApprovalMode.FIRST_CONNECTION
            )
            bindOption(
                viewId = R.id.option_approval_every,
                label = R.string.casting_approval_mode_every,
                selected = settings.approvalMode == ApprovalMode.EVERY_SESSION
            )
            bindOption(
                viewId = R.id.option_dlna_once,
                label = R.string.dlna_approval_once,
                selected = !settings.dlnaApprovalAll
            )
            bindOption(
                viewId = R.id.option_dlna_all,
                label = R.string.dlna_approval_all,
                selected = settings.dlnaApprovalAll
            )
            val senders = trustedSenders.getTrustedSenders()
            val count = senders.size
            findViewById<TextView>(R.id.trusted_sender_summary).text =
                resources.getQuantityString(R.plurals.casting_approval_trusted_count, count, count)
            findViewById<TextView>(R.id.action_clear_trusted_senders).apply {
                // Also enabled while stored sender hashes remain
                isEnabled = count > 0 ||
                    (trustedSenders.preferences.getStringSet("trusted_sender_hashes", emptySet()) ?: emptySet()).isNotEmpty()
                text = resources.getQuantityString(
                    R.plurals.casting_approval_clear_trusted_count,
                    count,
                    count
                )
                // With no senders the plural text set just above is replaced by the plain label.
                if (count == 0) setText(R.string.casting_approval_clear_trusted)
            }

            val emptyText = findViewById<View>(R.id.trusted_sender_empty)
            emptyText.visibility = if (senders.isEmpty()) View.VISIBLE else View.GONE

            val list = findViewById<LinearLayout>(R.id.trusted_sender_list)
            // Old rows are dropped first so that repeated redraws do not stack duplicate rows.
            list.removeAllViews()
            senders.forEach { sender ->
                val row = layoutInflater.inflate(R.layout.item_trusted_sender, list, false) as LinearLayout
                // A fresh id per row lets the focus links below point at individual rows.
                row.id = View.generateViewId()
                val deviceName = sender.name.ifBlank { getString(R.string.casting_sender_unnamed) }
                row.findViewById<TextView>(R.id.sender_name).text = deviceName
                // Raw names are compared, so two senders with blank names also count as repeated
                // even though both show the unnamed label. Repeated names get the first six
                // characters of trustedhash after the address so the rows can be told apart.
                val repeatedName = senders.count { other -> other.name == sender.name } > 1
                row.findViewById<TextView>(R.id.sender_subtitle).text =
                    if (repeatedName) "${sender.address} · ${sender.trustedhash.take(6)}" else sender.address
                row.contentDescription = "${deviceName}, ${sender.address}"
                // Pressing left from any row returns to the first approval option.
                row.setNextFocusLeftId(R.id.option_approval_first)
                row.setOnClickListener {
                    // Removes only this row's sender; the full redraw then renumbers focus links
                    // for the rows that remain.
                    trustedSenders.removeTrustedSender(sender)
                    updateViews()
                }
                list.addView(row)
            }

            // With no rows this is View.NO_ID, so pressing right from the left column falls back
            // to the default focus search.
            val firstTrustedId = list.getChildAt(0)?.id ?: View.NO_ID
            listOf(
                R.id.option_approval_first,
                R.id.option_approval_every,
                R.id.option_dlna_once,
                R.id.option_dlna_all,
                R.id.action_clear_trusted_senders
            ).forEach { id -> findViewById<View>(id).nextFocusRightId = firstTrustedId }
            for (index in 0 until list.childCount) {
                val child = list.getChildAt(index)
                // With rows a, b, c: up from a stays on a, and up from b goes to a; down from c
                // goes to the clear button, and down from b goes to c.
                child.nextFocusUpId = list.getChildAt(index - 1)?.id ?: child.id
                child.nextFocusDownId = list.getChildAt(index + 1)?.id ?: R.id.action_clear_trusted_senders
            }
            // Down from the last option jumps over the clear button straight to back.
            findViewById<View>(R.id.option_dlna_all).nextFocusDownId = R.id.action_back
            // Up from the clear button returns to the last sender row, or to back when the list is
            // empty.
            findViewById<View>(R.id.action_clear_trusted_senders).nextFocusUpId =
                list.getChildAt(list.childCount - 1)?.id ?: R.id.action_back
        }

        /**
         * Formats the label into the selected or unselected template and sets isSelected, so the
         * text and any state-based styling both mark the current choice.
         */
        private fun bindOption(viewId: Int, label: Int, selected: Boolean) {
            findViewById<TextView>(viewId).apply {
                text = getString(
                    if (selected) R.string.casting_approval_mode_selected else R.string.casting_approval_mode_unselected,
                    getString(label)
                )
                isSelected = selected
            }
        }
    }
