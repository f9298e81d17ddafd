/*
 * The three temperaments a wild spawn can carry in AdventureWildSpawn.
 */
package com.sysanor.offline.domain

enum class AdventureWildTemperament { CALM, SKITTISH, AGGRESSIVE }
