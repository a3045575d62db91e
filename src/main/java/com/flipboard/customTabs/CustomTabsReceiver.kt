package com.flipboard.customTabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import customtabs.CustomTabsActions

/** Receives the custom tab's toolbar clicks (the clicked view's id) and menu items (their action id). */
class CustomTabsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CustomTabsActions.onActionClicked(context, intent.getIntExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_CLICKED_ID, -1),
            intent.getStringExtra("extra_menu_item_action"))
    }
}
