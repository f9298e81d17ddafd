package com.sysanor.offline.ui.components

import java.util.Locale

private object SpeciesSlugCapitalizer : (String) -> CharSequence {
  override fun invoke(token: String): CharSequence =
    token.replaceFirstChar {
      // Locale.ROOT keeps casing independent of the device locale. An empty token comes back
      // unchanged.
      it.uppercase(Locale.ROOT)
    }
}
