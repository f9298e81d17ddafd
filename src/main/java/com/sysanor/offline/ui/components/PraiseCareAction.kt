/*
 * Turns the care callback into a no-argument action that always sends CareAction.PRAISE.
 */
package com.sysanor.offline.ui.components

import com.sysanor.offline.domain.model.CareAction

internal class PraiseCareAction(private val onCareAction: (CareAction) -> Unit) : () -> Unit {
    override fun invoke() {
        onCareAction(CareAction.PRAISE)
    }
}
