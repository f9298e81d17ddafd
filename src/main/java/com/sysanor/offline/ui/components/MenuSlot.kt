/*
 * Lists the menu entries in declaration order, each with a string resource for its label; the
 * first eight also name an icon, while the rest leave it null.
 */
package com.sysanor.offline.ui.components

import androidx.annotation.StringRes
import com.sysanor.offline.R

enum class MenuSlot(@StringRes val labelRes: Int, val vpetIcon: String? = null) {
    PROFILE(R.string.menu_status, "status"), CARE(R.string.menu_food, "meat"), TRAIN(R.string.menu_train, "training"), CLEAN(R.string.menu_clean, "poo"),
    LIGHT(R.string.menu_light, "light"), MEDICINE(R.string.menu_medicine, "bandage"), BATTLE(R.string.menu_battle, "battle"), STAGES(R.string.menu_call, "cry"),
    INVENTORY(R.string.menu_inventory), ADVENTURE(R.string.menu_adventure), CLOCK(R.string.menu_digivolution_clock), JOGRESS(R.string.menu_jogress),
    SYNC(R.string.menu_sync_transfer), LOG(R.string.menu_event_log)
}
