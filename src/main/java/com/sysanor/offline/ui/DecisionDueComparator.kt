/*
 * Orders battle challenge summaries by decision due time, with missing due times sorted last.
 */
package com.sysanor.offline.ui

import com.sysanor.offline.sync.model.BattleChallengeSummary

internal val DecisionDueComparator =
    compareBy<BattleChallengeSummary> { it.decisionDueAtEpochMs ?: Long.MAX_VALUE }
