/*
 * Names the two sides of a nearby battle, as reported by Completed events.
 */
package com.sysanor.offline.link

enum class NearbyBattleRole { HOST, JOINER }
