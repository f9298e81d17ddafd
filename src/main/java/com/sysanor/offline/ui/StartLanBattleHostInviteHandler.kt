/*
 * Callback for a generated LAN host invite code. It copies the view model's UI state with that
 * code and a host-ready status, keeping all other fields, then logs that a code was generated.
 */
package com.sysanor.offline.ui

import com.sysanor.offline.R

internal class StartLanBattleHostInviteHandler(
    private val model: SysanorViewModel
) : (String) -> Unit {
    override fun invoke(inviteCode: String) {
        model._ui.value = model._ui.value.copy(
            lanLinkCode = inviteCode,
            lanLinkStatus = model.strings.get(R.string.vm_lan_host_ready)
        )
        model.pushLog(model.strings.get(R.string.vm_lan_host_code_generated))
    }
}
