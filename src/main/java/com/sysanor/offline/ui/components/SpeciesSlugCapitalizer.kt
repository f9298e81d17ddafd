/*
 * Builds display names from species slugs. The slug is split on '-', '_' or space, blank pieces
 * are dropped, and each piece is capitalized and joined with spaces.
 */
package com.sysanor.offline.ui.components

import java.util.Locale

internal object SpeciesSlugCapitalizer : (String) -> CharSequence {
  override fun invoke(token: String): CharSequence =
    token.replaceFirstChar {
      // Locale.ROOT keeps the capitalization independent of the device locale.
      it.uppercase(Locale.ROOT)
    }
}

/** "war-greymon" becomes "War Greymon". */
internal fun humanizeSpeciesSlug(slug: String): String =
  slug.split('-', '_', ' ').filter { it.isNotBlank() }.joinToString(" ", transform = SpeciesSlugCapitalizer)
