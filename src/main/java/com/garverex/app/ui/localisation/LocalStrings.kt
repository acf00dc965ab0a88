package com.garverex.app.ui.localisation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.domain.model.LocalisationLanguage

// ─────────────────────────────────────────────────────────────────────────────
// CompositionLocal
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Holds the [StringsProvider] for the current composition subtree.
 * Reading it without a provider throws.
 */
val LocalStrings: ProvidableCompositionLocal<StringsProvider> =
    staticCompositionLocalOf {
        // The default runs only when no value was provided above the reader, so failing loudly
        // here surfaces a missing provider at first read instead of rendering blank text. Because
        // the local is static, changing the provided value recomposes the whole subtree.
        error("StringsProvider not provided")
    }

// ─────────────────────────────────────────────────────────────────────────────
// Helper composable
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Resolves a [StringKey] to its display string using the current composition
 * context. Use this inside composables instead of calling
 * [StringsProvider.get] directly.
 *
 * @param key Symbolic identifier of the string.
 * @param language [LocalisationLanguage] to render in.
 * @param args Optional format arguments.
 */
@Composable
fun text(
    key: StringKey,
    language: LocalisationLanguage,
    vararg args: Any
): String = LocalStrings.current.get(key, language, *args)
