/*
 * Care-call reasons, each paired with a lowercase wire string used for parsing.
 */
package com.sysanor.offline.domain

enum class CareCallReason(val wireValue: String) {
    LIGHTS("lights"),
    SICKNESS("sickness"),
    WASTE("waste"),
    HUNGER("hunger"),
    ENERGY("energy");

    companion object {
        /**
         * Input is trimmed and lowercased before matching; an unknown string gives null.
         */
        fun fromWireValue(value: String): CareCallReason? =
            entries.firstOrNull { it.wireValue == value.trim().lowercase() }
    }
}
