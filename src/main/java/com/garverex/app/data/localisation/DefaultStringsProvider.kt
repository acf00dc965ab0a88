/*
 * Turns typed keys and domain enum values into display text in one of four languages. Free-form
 * text sits in four per-language maps that are built once when an instance is made; get picks a
 * map from the language, falls back as the class doc describes, then optionally runs the result
 * through String.format. The nine label methods ignore the maps and instead use nested when
 * expressions, outer on language and inner on the enum, with no English fallback. The compiler
 * will not accept a new LocalisationLanguage value, or a new value of any labelled enum, until
 * each affected when has a branch for it. Instances keep no mutable state, so calls can come in
 * any order.
 */
package com.garverex.app.data.localisation

import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CircadianPhase
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.MoodLabel
import com.garverex.app.domain.model.ThemeMode

/**
 * Default in-memory localisation provider.
 * Provides strings for all supported languages. Missing entries fall back
 * to English, then to the key name.
 */
class DefaultStringsProvider : StringsProvider {

    /**
     * English table, and the last source that get consults before it returns the key's enum name,
     * so any key that should never show up raw must appear here. The map is built by mapOf, which
     * keeps insertion order and lets a repeated key silently overwrite the earlier pair, so a
     * copy-paste duplicate leaves no error and only the last text stays. Some entries share text
     * with other keys, for example LABEL_WELLBEING_SUMMARY and SUMMARY_WELLBEING_TITLE, but they
     * are separate entries, so editing one does not change the other.
     */
    private val en: Map<StringKey, String> = mapOf(
        // App
        StringKey.APP_NAME to "GarveRex",

        // Navigation
        StringKey.NAV_DASHBOARD to "Dashboard",
        StringKey.NAV_TRENDS to "Trends",
        StringKey.NAV_INPUTS to "Inputs",
        StringKey.NAV_SOURCES to "Sources",
        StringKey.NAV_EXPORT to "Export",
        StringKey.NAV_SETTINGS to "Settings",
        StringKey.NAV_ABOUT to "About",

        StringKey.LABEL_STANDARD_TIME to "Standard Time",
        StringKey.LABEL_BIO_TIME to "BioTime",
        StringKey.LABEL_CRS to "CRS",
        StringKey.LABEL_CIRCADIAN_PHASE to "Circadian phase",
        StringKey.LABEL_SLEEP_PRESSURE to "Sleep pressure",
        StringKey.LABEL_PREDICTED_SLEEP_WINDOW to "Predicted sleep window",
        StringKey.LABEL_MOOD_ESTIMATE to "Mood estimate",
        StringKey.LABEL_MOOD_STABILITY to "Mood stability",
        StringKey.LABEL_CHRONOTYPE to "Chronotype",
        StringKey.LABEL_DATA_QUALITY to "Data quality",
        StringKey.LABEL_SOURCE_STATUS to "Source status",
        StringKey.LABEL_QUICK_INSIGHTS to "Quick insights",
        StringKey.LABEL_MOOD to "Mood",
        StringKey.LABEL_VALENCE to "Valence",
        StringKey.LABEL_ENERGY to "Energy",
        StringKey.LABEL_STABILITY to "Stability",
        StringKey.LABEL_DATA_SOURCES to "Data sources",
        StringKey.LABEL_LAST_SYNC to "Last sync",
        StringKey.LABEL_QUALITY_CONTRIBUTION to "Quality contribution",

        StringKey.LABEL_DATE_RANGE to "Date range",

        StringKey.LABEL_LANGUAGE to "Language",
        StringKey.LABEL_THEME_MODE to "Theme mode",
        StringKey.LABEL_PRIVACY_MODE to "Privacy mode",
        StringKey.LABEL_RETENTION_PERIOD to "Retention period",
        StringKey.LABEL_USE_24_HOUR to "24-hour time",
        StringKey.LABEL_CHRONOTYPE_MODE to "Chronotype mode",
        StringKey.LABEL_MANUAL_OVERRIDE to "Manual override",
        StringKey.LABEL_ALARM to "Alarm",
        StringKey.LABEL_ALARM_MODE to "Alarm mode",
        StringKey.LABEL_ALARM_TARGET_TIME to "Wake target time",
        StringKey.LABEL_ALARM_WAKE_WINDOW to "Best wake window",
        StringKey.LABEL_ALARM_PREVIEW to "Alarm preview",
        StringKey.LABEL_HEALTH_CONNECT to "Health Connect",
        StringKey.LABEL_FITBIT to "Fitbit integration",
        StringKey.LABEL_LIGHT_SENSOR to "Light sensor",
        StringKey.LABEL_MOTION_SENSOR to "Motion sensor",
        StringKey.LABEL_EXTERNAL_BRIDGE to "External bridge",
        StringKey.LABEL_PLATFORM_SYNC to "CRS platform sync",
        StringKey.LABEL_EXPORT_CSV to "Export CSV",
        StringKey.LABEL_EXPORT_JSON to "Export JSON",
        StringKey.LABEL_WELLBEING_SUMMARY to "Wellbeing summary",
        StringKey.LABEL_CLINICIAN_SUMMARY to "Clinician support summary",
        StringKey.LABEL_START_DATE to "Start date",
        StringKey.LABEL_END_DATE to "End date",

        StringKey.LABEL_SLEEP_QUALITY to "Sleep quality",
        StringKey.LABEL_FATIGUE to "Fatigue",
        StringKey.LABEL_STRESS to "Stress",
        StringKey.LABEL_MORNING_ALERTNESS to "Morning alertness",
        StringKey.LABEL_EVENING_ENERGY to "Evening energy",
        StringKey.LABEL_CURRENT_MOOD to "Current mood",
        StringKey.LABEL_CALM_TENSION to "Calm to tension",
        StringKey.LABEL_MENTAL_CLARITY to "Mental clarity",
        StringKey.LABEL_PERCEIVED_JET_LAG to "Perceived jet lag",
        StringKey.LABEL_BEDTIME to "Bedtime",
        StringKey.LABEL_WAKE_TIME to "Wake time",
        StringKey.LABEL_NOTE to "Daily note",
        StringKey.LABEL_CONFIDENCE to "Confidence",
        StringKey.LABEL_MANUAL_INPUT to "Manual input",
        StringKey.LABEL_DEVELOPER_DEBUG to "Developer debug",
        StringKey.LABEL_HEALTH_CONNECT_SETUP to "Health Connect setup",
        StringKey.LABEL_HEALTH_CONNECT_DIAGNOSTICS to "Health Connect diagnostics",
        StringKey.LABEL_CRS_PLATFORM_SETUP to "CRS platform setup",
        StringKey.LABEL_PLATFORM_BASE_URL to "Platform base URL",
        StringKey.LABEL_PLATFORM_CLIENT_ID to "Platform client ID",
        StringKey.LABEL_PLATFORM_CLIENT_SECRET to "Platform client secret",
        StringKey.LABEL_PLATFORM_REDIRECT_URI to "Platform redirect URI",
        StringKey.LABEL_PLATFORM_SYNC_DIRECTION to "Sync direction",
        StringKey.LABEL_PLATFORM_SYNC_PREFERENCE to "Sync preference",
        StringKey.LABEL_PLATFORM_SCOPE to "Granted scope",

        // Actions
        StringKey.ACTION_SAVE_INPUTS to "Save inputs",
        StringKey.ACTION_RESET_LOCAL_DATA to "Reset local data",
        StringKey.ACTION_GENERATE to "Generate",
        StringKey.ACTION_OPEN_ABOUT to "About GarveRex",
        StringKey.ACTION_INSTALL_HEALTH_CONNECT to "Install or update Health Connect",
        StringKey.ACTION_GRANT_HEALTH_PERMISSIONS to "Grant Health Connect permissions",
        StringKey.ACTION_REFRESH_HEALTH_CONNECT to "Refresh Health Connect",
        StringKey.ACTION_OPEN_HEALTH_CONNECT_ACCESS to "Open Health Connect access",
        StringKey.ACTION_DISCONNECT_HEALTH_CONNECT to "Disconnect Health Connect",
        StringKey.ACTION_SCHEDULE_NEXT_ALARM to "Schedule next alarm",
        StringKey.ACTION_CANCEL_ALARM to "Cancel alarm",
        StringKey.ACTION_CONNECT_CRS_PLATFORM to "Connect CRS platform",
        StringKey.ACTION_SYNC_CRS_PLATFORM to "Sync CRS platform now",
        StringKey.ACTION_DISCONNECT_CRS_PLATFORM to "Disconnect CRS platform",
        StringKey.ACTION_LAST_7_DAYS to "Last 7 days",
        StringKey.ACTION_LAST_30_DAYS to "Last 30 days",
        StringKey.ACTION_TODAY to "Today",

        // Statuses
        StringKey.STATUS_AVAILABLE to "Available",
        StringKey.STATUS_UNAVAILABLE to "Unavailable",
        StringKey.STATUS_ENABLED to "Enabled",
        StringKey.STATUS_DISABLED to "Disabled",

        // About
        StringKey.ABOUT_BIOTIME to "BioTime is a local estimate of how your rhythm is tracking relative to clock time.",
        StringKey.ABOUT_CRS to "CRS is a wellbeing-oriented rhythm score that reflects sleep timing, regularity, light, activity, and alignment.",
        StringKey.ABOUT_MOOD to "Mood estimates are observational and non-clinical. They describe energy, valence, and stability patterns.",
        StringKey.ABOUT_PRIVACY to "GarveRex is local-first. Exports are created on device and integrations remain optional.",
        StringKey.ABOUT_NON_DIAGNOSTIC to "This app is not a diagnostic device and does not provide psychiatric or medical judgement.",
        StringKey.ABOUT_LOCAL_FIRST to "All core estimates can run offline and the architecture is ready for future CRS ecosystem sync.",

        // Summaries
        StringKey.SUMMARY_WELLBEING_TITLE to "Wellbeing summary",
        StringKey.SUMMARY_CLINICIAN_TITLE to "Clinician support summary",
        StringKey.SUMMARY_DISCLAIMER to "Informational, observational, and non-diagnostic. Intended to support reflective review only.",
        StringKey.SUMMARY_RHYTHM to "Rhythm summary",
        StringKey.SUMMARY_SLEEP to "Sleep timing summary",
        StringKey.SUMMARY_MOOD to "Mood pattern summary",
        StringKey.SUMMARY_DATA_QUALITY to "Data quality context",
        StringKey.SUMMARY_GENTLE_INSIGHT to "Gentle insight",

        // Messages
        StringKey.MESSAGE_INPUTS_SAVED to "Inputs saved locally.",
        StringKey.MESSAGE_EXPORT_READY to "Export prepared locally.",
        StringKey.MESSAGE_LOCAL_DATA_RESET to "Local GarveRex data was reset.",
        StringKey.MESSAGE_LIMITED_DATA to "This estimate is based on limited source data."
    )

    /**
     * Czech table, read only when get receives CZECH. Any key left out of it resolves to the
     * English text instead of failing, so a partial table still compiles and runs. As in every
     * table here, a duplicated key keeps only its last value.
     */
    private val cs: Map<StringKey, String> = mapOf(
        StringKey.APP_NAME to "GarveRex",
        StringKey.NAV_DASHBOARD to "Přehled",
        StringKey.NAV_TRENDS to "Trendy",
        StringKey.NAV_INPUTS to "Vstupy",
        StringKey.NAV_SOURCES to "Zdroje",
        StringKey.NAV_EXPORT to "Export",
        StringKey.NAV_SETTINGS to "Nastavení",
        StringKey.NAV_ABOUT to "O aplikaci",
        StringKey.LABEL_STANDARD_TIME to "Běžný čas",
        StringKey.LABEL_BIO_TIME to "BioTime",
        StringKey.LABEL_CRS to "CRS",
        StringKey.LABEL_CIRCADIAN_PHASE to "Cirkadiánní fáze",
        StringKey.LABEL_SLEEP_PRESSURE to "Spánkový tlak",
        StringKey.LABEL_PREDICTED_SLEEP_WINDOW to "Odhadované okno spánku",
        StringKey.LABEL_MOOD_ESTIMATE to "Odhad nálady",
        StringKey.LABEL_MOOD_STABILITY to "Stabilita nálady",
        StringKey.LABEL_CHRONOTYPE to "Chronotyp",
        StringKey.LABEL_DATA_QUALITY to "Kvalita dat",
        StringKey.LABEL_SOURCE_STATUS to "Stav zdrojů",
        StringKey.LABEL_QUICK_INSIGHTS to "Rychlé postřehy",
        StringKey.LABEL_MOOD to "Nálada",
        StringKey.LABEL_VALENCE to "Valence",
        StringKey.LABEL_ENERGY to "Energie",
        StringKey.LABEL_STABILITY to "Stabilita",
        StringKey.LABEL_DATA_SOURCES to "Zdroje dat",
        StringKey.LABEL_LAST_SYNC to "Poslední synchronizace",
        StringKey.LABEL_QUALITY_CONTRIBUTION to "Přínos ke kvalitě",
        StringKey.LABEL_DATE_RANGE to "Rozsah dat",
        StringKey.LABEL_LANGUAGE to "Jazyk",
        StringKey.LABEL_THEME_MODE to "Režim vzhledu",
        StringKey.LABEL_PRIVACY_MODE to "Režim soukromí",
        StringKey.LABEL_RETENTION_PERIOD to "Doba uchování",
        StringKey.LABEL_USE_24_HOUR to "24hodinový čas",
        StringKey.LABEL_CHRONOTYPE_MODE to "Režim chronotypu",
        StringKey.LABEL_MANUAL_OVERRIDE to "Ruční nastavení",
        StringKey.LABEL_ALARM to "Budík",
        StringKey.LABEL_ALARM_MODE to "Režim budíku",
        StringKey.LABEL_ALARM_TARGET_TIME to "Cílový čas probuzení",
        StringKey.LABEL_ALARM_WAKE_WINDOW to "Nejlepší okno probuzení",
        StringKey.LABEL_ALARM_PREVIEW to "Náhled budíku",
        StringKey.LABEL_HEALTH_CONNECT to "Health Connect",
        StringKey.LABEL_FITBIT to "Integrace Fitbit",
        StringKey.LABEL_LIGHT_SENSOR to "Světelný senzor",
        StringKey.LABEL_MOTION_SENSOR to "Pohybový senzor",
        StringKey.LABEL_EXTERNAL_BRIDGE to "Externí most",
        StringKey.LABEL_PLATFORM_SYNC to "Synchronizace CRS platformy",
        StringKey.LABEL_EXPORT_CSV to "Export CSV",
        StringKey.LABEL_EXPORT_JSON to "Export JSON",
        StringKey.LABEL_WELLBEING_SUMMARY to "Přehled wellbeing",
        StringKey.LABEL_CLINICIAN_SUMMARY to "Podpůrné shrnutí pro klinika",
        StringKey.LABEL_START_DATE to "Počáteční datum",
        StringKey.LABEL_END_DATE to "Koncové datum",
        StringKey.LABEL_SLEEP_QUALITY to "Kvalita spánku",
        StringKey.LABEL_FATIGUE to "Únava",
        StringKey.LABEL_STRESS to "Stres",
        StringKey.LABEL_MORNING_ALERTNESS to "Ranní bdělost",
        StringKey.LABEL_EVENING_ENERGY to "Večerní energie",
        StringKey.LABEL_CURRENT_MOOD to "Aktuální nálada",
        StringKey.LABEL_CALM_TENSION to "Klid až napětí",
        StringKey.LABEL_MENTAL_CLARITY to "Mentální jasnost",
        StringKey.LABEL_PERCEIVED_JET_LAG to "Vnímaný jet lag",
        StringKey.LABEL_BEDTIME to "Čas usnutí",
        StringKey.LABEL_WAKE_TIME to "Čas probuzení",
        StringKey.LABEL_NOTE to "Denní poznámka",
        StringKey.LABEL_CONFIDENCE to "Důvěra",
        StringKey.LABEL_MANUAL_INPUT to "Ruční vstup",
        StringKey.LABEL_DEVELOPER_DEBUG to "Vývojářský debug",
        StringKey.LABEL_HEALTH_CONNECT_SETUP to "Nastavení Health Connect",
        StringKey.LABEL_HEALTH_CONNECT_DIAGNOSTICS to "Diagnostika Health Connect",
        StringKey.LABEL_CRS_PLATFORM_SETUP to "Nastavení CRS platformy",
        StringKey.LABEL_PLATFORM_BASE_URL to "Základní URL platformy",
        StringKey.LABEL_PLATFORM_CLIENT_ID to "Client ID platformy",
        StringKey.LABEL_PLATFORM_CLIENT_SECRET to "Client secret platformy",
        StringKey.LABEL_PLATFORM_REDIRECT_URI to "Redirect URI platformy",
        StringKey.LABEL_PLATFORM_SYNC_DIRECTION to "Směr synchronizace",
        StringKey.LABEL_PLATFORM_SYNC_PREFERENCE to "Preference synchronizace",
        StringKey.LABEL_PLATFORM_SCOPE to "Udělený scope",
        StringKey.ACTION_SAVE_INPUTS to "Uložit vstupy",
        StringKey.ACTION_RESET_LOCAL_DATA to "Vymazat lokální data",
        StringKey.ACTION_GENERATE to "Vytvořit",
        StringKey.ACTION_OPEN_ABOUT to "O GarveRex",
        StringKey.ACTION_INSTALL_HEALTH_CONNECT to "Nainstalovat nebo aktualizovat Health Connect",
        StringKey.ACTION_GRANT_HEALTH_PERMISSIONS to "Udělit oprávnění Health Connect",
        StringKey.ACTION_REFRESH_HEALTH_CONNECT to "Obnovit Health Connect",
        StringKey.ACTION_OPEN_HEALTH_CONNECT_ACCESS to "Otevřít přístup Health Connect",
        StringKey.ACTION_DISCONNECT_HEALTH_CONNECT to "Odpojit Health Connect",
        StringKey.ACTION_SCHEDULE_NEXT_ALARM to "Naplánovat další budík",
        StringKey.ACTION_CANCEL_ALARM to "Zrušit budík",
        StringKey.ACTION_CONNECT_CRS_PLATFORM to "Připojit CRS platformu",
        StringKey.ACTION_SYNC_CRS_PLATFORM to "Synchronizovat CRS platformu",
        StringKey.ACTION_DISCONNECT_CRS_PLATFORM to "Odpojit CRS platformu",
        StringKey.ACTION_LAST_7_DAYS to "Posledních 7 dní",
        StringKey.ACTION_LAST_30_DAYS to "Posledních 30 dní",
        StringKey.ACTION_TODAY to "Dnes",
        StringKey.STATUS_AVAILABLE to "Dostupné",
        StringKey.STATUS_UNAVAILABLE to "Nedostupné",
        StringKey.STATUS_ENABLED to "Zapnuto",
        StringKey.STATUS_DISABLED to "Vypnuto",
        StringKey.ABOUT_BIOTIME to "BioTime je lokální odhad toho, jak se váš rytmus vztahuje k hodinovému času.",
        StringKey.ABOUT_CRS to "CRS je wellbeing skóre rytmu založené na spánku, pravidelnosti, světle, aktivitě a sladění.",
        StringKey.ABOUT_MOOD to "Odhady nálady jsou observační a neklinické. Popisují energii, valenci a stabilitu.",
        StringKey.ABOUT_PRIVACY to "GarveRex je local-first. Exporty vznikají v zařízení a integrace jsou volitelné.",
        StringKey.ABOUT_NON_DIAGNOSTIC to "Tato aplikace není diagnostické zařízení a neposkytuje psychiatrické ani lékařské závěry.",
        StringKey.ABOUT_LOCAL_FIRST to "Všechny hlavní odhady mohou běžet offline a architektura je připravena na budoucí sync CRS ekosystému.",
        StringKey.SUMMARY_WELLBEING_TITLE to "Přehled wellbeing",
        StringKey.SUMMARY_CLINICIAN_TITLE to "Podpůrné shrnutí pro klinika",
        StringKey.SUMMARY_DISCLAIMER to "Informativní, observační a nediagnostické. Pouze pro podporu reflexe.",
        StringKey.SUMMARY_RHYTHM to "Shrnutí rytmu",
        StringKey.SUMMARY_SLEEP to "Shrnutí načasování spánku",
        StringKey.SUMMARY_MOOD to "Shrnutí náladového vzorce",
        StringKey.SUMMARY_DATA_QUALITY to "Kontext kvality dat",
        StringKey.SUMMARY_GENTLE_INSIGHT to "Jemný postřeh",
        StringKey.MESSAGE_INPUTS_SAVED to "Vstupy byly lokálně uloženy.",
        StringKey.MESSAGE_EXPORT_READY to "Export byl připraven lokálně.",
        StringKey.MESSAGE_LOCAL_DATA_RESET to "Lokální data GarveRex byla vymazána.",
        StringKey.MESSAGE_LIMITED_DATA to "Tento odhad vychází z omezených zdrojových dat."
    )

    /**
     * Hungarian table, read only for HUNGARIAN. A key added to StringKey but not here shows the
     * English entry, or the enum name if English also lacks it. Brand and acronym entries such as
     * the app name and CRS are repeated verbatim rather than left out, so they resolve from this
     * map and not through the fallback.
     */
    private val hu: Map<StringKey, String> = mapOf(
        StringKey.APP_NAME to "GarveRex",
        StringKey.NAV_DASHBOARD to "Áttekintés",
        StringKey.NAV_TRENDS to "Trendek",
        StringKey.NAV_INPUTS to "Bevitelek",
        StringKey.NAV_SOURCES to "Források",
        StringKey.NAV_EXPORT to "Export",
        StringKey.NAV_SETTINGS to "Beállítások",
        StringKey.NAV_ABOUT to "Névjegy",
        StringKey.LABEL_STANDARD_TIME to "Normál idő",
        StringKey.LABEL_BIO_TIME to "BioTime",
        StringKey.LABEL_CRS to "CRS",
        StringKey.LABEL_CIRCADIAN_PHASE to "Cirkadián fázis",
        StringKey.LABEL_SLEEP_PRESSURE to "Alvásnyomás",
        StringKey.LABEL_PREDICTED_SLEEP_WINDOW to "Becsült alvási ablak",
        StringKey.LABEL_MOOD_ESTIMATE to "Hangulatbecslés",
        StringKey.LABEL_MOOD_STABILITY to "Hangulati stabilitás",
        StringKey.LABEL_CHRONOTYPE to "Kronotípus",
        StringKey.LABEL_DATA_QUALITY to "Adatminőség",
        StringKey.LABEL_SOURCE_STATUS to "Forrásállapot",
        StringKey.LABEL_QUICK_INSIGHTS to "Gyors megfigyelések",
        StringKey.LABEL_MOOD to "Hangulat",
        StringKey.LABEL_VALENCE to "Valencia",
        StringKey.LABEL_ENERGY to "Energia",
        StringKey.LABEL_STABILITY to "Stabilitás",
        StringKey.LABEL_DATA_SOURCES to "Adatforrások",
        StringKey.LABEL_LAST_SYNC to "Utolsó szinkron",
        StringKey.LABEL_QUALITY_CONTRIBUTION to "Minőségi hozzájárulás",
        StringKey.LABEL_DATE_RANGE to "Dátumtartomány",
        StringKey.LABEL_LANGUAGE to "Nyelv",
        StringKey.LABEL_THEME_MODE to "Témamód",
        StringKey.LABEL_PRIVACY_MODE to "Adatvédelmi mód",
        StringKey.LABEL_RETENTION_PERIOD to "Megőrzési idő",
        StringKey.LABEL_USE_24_HOUR to "24 órás idő",
        StringKey.LABEL_CHRONOTYPE_MODE to "Kronotípus mód",
        StringKey.LABEL_MANUAL_OVERRIDE to "Kézi felülbírálat",
        StringKey.LABEL_ALARM to "Ébresztő",
        StringKey.LABEL_ALARM_MODE to "Ébresztő mód",
        StringKey.LABEL_ALARM_TARGET_TIME to "Ébredési célidő",
        StringKey.LABEL_ALARM_WAKE_WINDOW to "Legjobb ébredési ablak",
        StringKey.LABEL_ALARM_PREVIEW to "Ébresztő előnézet",
        StringKey.LABEL_HEALTH_CONNECT to "Health Connect",
        StringKey.LABEL_FITBIT to "Fitbit integráció",
        StringKey.LABEL_LIGHT_SENSOR to "Fényszenzor",
        StringKey.LABEL_MOTION_SENSOR to "Mozgásérzékelő",
        StringKey.LABEL_EXTERNAL_BRIDGE to "Külső híd",
        StringKey.LABEL_PLATFORM_SYNC to "CRS platform szinkron",
        StringKey.LABEL_EXPORT_CSV to "CSV export",
        StringKey.LABEL_EXPORT_JSON to "JSON export",
        StringKey.LABEL_WELLBEING_SUMMARY to "Jólléti összegzés",
        StringKey.LABEL_CLINICIAN_SUMMARY to "Klinikai támogató összegzés",
        StringKey.LABEL_START_DATE to "Kezdő dátum",
        StringKey.LABEL_END_DATE to "Záró dátum",
        StringKey.LABEL_SLEEP_QUALITY to "Alvásminőség",
        StringKey.LABEL_FATIGUE to "Fáradtság",
        StringKey.LABEL_STRESS to "Stressz",
        StringKey.LABEL_MORNING_ALERTNESS to "Reggeli éberség",
        StringKey.LABEL_EVENING_ENERGY to "Esti energia",
        StringKey.LABEL_CURRENT_MOOD to "Jelenlegi hangulat",
        StringKey.LABEL_CALM_TENSION to "Nyugalom és feszültség",
        StringKey.LABEL_MENTAL_CLARITY to "Mentális tisztaság",
        StringKey.LABEL_PERCEIVED_JET_LAG to "Eszlelt jet lag",
        StringKey.LABEL_BEDTIME to "Lefekvés ideje",
        StringKey.LABEL_WAKE_TIME to "Ébredés ideje",
        StringKey.LABEL_NOTE to "Napi jegyzet",
        StringKey.LABEL_CONFIDENCE to "Bizonyosság",
        StringKey.LABEL_MANUAL_INPUT to "Kézi bevitel",
        StringKey.LABEL_DEVELOPER_DEBUG to "Fejlesztői hibakeresés",
        StringKey.LABEL_HEALTH_CONNECT_SETUP to "Health Connect beállítás",
        StringKey.LABEL_HEALTH_CONNECT_DIAGNOSTICS to "Health Connect diagnosztika",
        StringKey.LABEL_CRS_PLATFORM_SETUP to "CRS platform beállítás",
        StringKey.LABEL_PLATFORM_BASE_URL to "Platform alap URL",
        StringKey.LABEL_PLATFORM_CLIENT_ID to "Platform kliensazonosító",
        StringKey.LABEL_PLATFORM_CLIENT_SECRET to "Platform kliens titok",
        StringKey.LABEL_PLATFORM_REDIRECT_URI to "Platform átirányítási URI",
        StringKey.LABEL_PLATFORM_SYNC_DIRECTION to "Szinkronizálási irány",
        StringKey.LABEL_PLATFORM_SYNC_PREFERENCE to "Szinkronizálási beállítás",
        StringKey.LABEL_PLATFORM_SCOPE to "Megadott hatókör",
        StringKey.ACTION_SAVE_INPUTS to "Bevitelek mentése",
        StringKey.ACTION_RESET_LOCAL_DATA to "Helyi adatok törlése",
        StringKey.ACTION_GENERATE to "Generálás",
        StringKey.ACTION_OPEN_ABOUT to "A BioClockról",
        StringKey.ACTION_INSTALL_HEALTH_CONNECT to "Health Connect telepítése vagy frissítése",
        StringKey.ACTION_GRANT_HEALTH_PERMISSIONS to "Health Connect engedélyek megadása",
        StringKey.ACTION_REFRESH_HEALTH_CONNECT to "Health Connect frissítése",
        StringKey.ACTION_OPEN_HEALTH_CONNECT_ACCESS to "Health Connect hozzáférés megnyitása",
        StringKey.ACTION_DISCONNECT_HEALTH_CONNECT to "Health Connect leválasztása",
        StringKey.ACTION_SCHEDULE_NEXT_ALARM to "Következő ébresztő ütemezése",
        StringKey.ACTION_CANCEL_ALARM to "Ébresztő törlése",
        StringKey.ACTION_CONNECT_CRS_PLATFORM to "CRS platform csatlakoztatása",
        StringKey.ACTION_SYNC_CRS_PLATFORM to "CRS platform szinkronizálása",
        StringKey.ACTION_DISCONNECT_CRS_PLATFORM to "CRS platform leválasztása",
        StringKey.ACTION_LAST_7_DAYS to "Utolsó 7 nap",
        StringKey.ACTION_LAST_30_DAYS to "Utolsó 30 nap",
        StringKey.ACTION_TODAY to "Ma",
        StringKey.STATUS_AVAILABLE to "Elérhető",
        StringKey.STATUS_UNAVAILABLE to "Nem érhető el",
        StringKey.STATUS_ENABLED to "Bekapcsolva",
        StringKey.STATUS_DISABLED to "Kikapcsolva",
        StringKey.ABOUT_BIOTIME to "A BioTime helyi becslés arról, hogyan viszonyul a ritmusod az óra szerinti időhöz.",
        StringKey.ABOUT_CRS to "A CRS jóllétközpontú ritmuspontszám, amely az alvásidőzítést, rendszerességet, fényt, aktivitást és igazodást tükrözi.",
        StringKey.ABOUT_MOOD to "A hangulatbecslések megfigyelés jellegűek és nem klinikaiak. Energiát, valenciát és stabilitási mintákat írnak le.",
        StringKey.ABOUT_PRIVACY to "A GarveRex helyben működik elsőször. Az exportok az eszközön készülnek, az integrációk pedig opcionálisak.",
        StringKey.ABOUT_NON_DIAGNOSTIC to "Ez az alkalmazás nem diagnosztikai eszköz, és nem ad pszichiátriai vagy orvosi ítéletet.",
        StringKey.ABOUT_LOCAL_FIRST to "Minden alapbecslés offline is működhet, és az architektúra készen áll a jövőbeli CRS ökoszisztéma-szinkronra.",
        StringKey.SUMMARY_WELLBEING_TITLE to "Jólléti összegzés",
        StringKey.SUMMARY_CLINICIAN_TITLE to "Klinikai támogató összegzés",
        StringKey.SUMMARY_DISCLAIMER to "Tájékoztató, megfigyelésen alapuló és nem diagnosztikus. Csak reflektív áttekintést támogat.",
        StringKey.SUMMARY_RHYTHM to "Ritmusösszegzés",
        StringKey.SUMMARY_SLEEP to "Alvásidőzítési összegzés",
        StringKey.SUMMARY_MOOD to "Hangulati minta összegzés",
        StringKey.SUMMARY_DATA_QUALITY to "Adatminőségi kontextus",
        StringKey.SUMMARY_GENTLE_INSIGHT to "Finom megfigyelés",
        StringKey.MESSAGE_INPUTS_SAVED to "A bevitelek helyben elmentve.",
        StringKey.MESSAGE_EXPORT_READY to "Az export helyben elkészült.",
        StringKey.MESSAGE_LOCAL_DATA_RESET to "A helyi GarveRex adatok törölve lettek.",
        StringKey.MESSAGE_LIMITED_DATA to "Ez a becslés korlátozott forrásadatokon alapul."
    )

    /**
     * Spanish table, read only for SPANISH. Its entries are plain text with no format specifiers,
     * just like the other three maps. So if get is called with args for any of these keys, the
     * text comes back unchanged, because String.format ignores extra arguments a template does not
     * reference.
     */
    private val es: Map<StringKey, String> = mapOf(
        StringKey.APP_NAME to "GarveRex",
        StringKey.NAV_DASHBOARD to "Inicio",
        StringKey.NAV_TRENDS to "Tendencias",
        StringKey.NAV_INPUTS to "Entradas",
        StringKey.NAV_SOURCES to "Fuentes",
        StringKey.NAV_EXPORT to "Exportar",
        StringKey.NAV_SETTINGS to "Ajustes",
        StringKey.NAV_ABOUT to "Acerca de",
        StringKey.LABEL_STANDARD_TIME to "Hora estándar",
        StringKey.LABEL_BIO_TIME to "BioTime",
        StringKey.LABEL_CRS to "CRS",
        StringKey.LABEL_CIRCADIAN_PHASE to "Fase circadiana",
        StringKey.LABEL_SLEEP_PRESSURE to "Presión de sueño",
        StringKey.LABEL_PREDICTED_SLEEP_WINDOW to "Ventana de sueño prevista",
        StringKey.LABEL_MOOD_ESTIMATE to "Estimación del ánimo",
        StringKey.LABEL_MOOD_STABILITY to "Estabilidad del ánimo",
        StringKey.LABEL_CHRONOTYPE to "Cronotipo",
        StringKey.LABEL_DATA_QUALITY to "Calidad de datos",
        StringKey.LABEL_SOURCE_STATUS to "Estado de fuentes",
        StringKey.LABEL_QUICK_INSIGHTS to "Ideas rápidas",
        StringKey.LABEL_MOOD to "Ánimo",
        StringKey.LABEL_VALENCE to "Valencia",
        StringKey.LABEL_ENERGY to "Energía",
        StringKey.LABEL_STABILITY to "Estabilidad",
        StringKey.LABEL_DATA_SOURCES to "Fuentes de datos",
        StringKey.LABEL_LAST_SYNC to "Última sincronización",
        StringKey.LABEL_QUALITY_CONTRIBUTION to "Contribución a la calidad",
        StringKey.LABEL_DATE_RANGE to "Rango de fechas",
        StringKey.LABEL_LANGUAGE to "Idioma",
        StringKey.LABEL_THEME_MODE to "Modo de tema",
        StringKey.LABEL_PRIVACY_MODE to "Modo de privacidad",
        StringKey.LABEL_RETENTION_PERIOD to "Periodo de retención",
        StringKey.LABEL_USE_24_HOUR to "Hora de 24 horas",
        StringKey.LABEL_CHRONOTYPE_MODE to "Modo de cronotipo",
        StringKey.LABEL_MANUAL_OVERRIDE to "Ajuste manual",
        StringKey.LABEL_ALARM to "Alarma",
        StringKey.LABEL_ALARM_MODE to "Modo de alarma",
        StringKey.LABEL_ALARM_TARGET_TIME to "Hora objetivo para despertar",
        StringKey.LABEL_ALARM_WAKE_WINDOW to "Mejor ventana para despertar",
        StringKey.LABEL_ALARM_PREVIEW to "Vista previa de alarma",
        StringKey.LABEL_HEALTH_CONNECT to "Health Connect",
        StringKey.LABEL_FITBIT to "Integración Fitbit",
        StringKey.LABEL_LIGHT_SENSOR to "Sensor de luz",
        StringKey.LABEL_MOTION_SENSOR to "Sensor de movimiento",
        StringKey.LABEL_EXTERNAL_BRIDGE to "Puente externo",
        StringKey.LABEL_PLATFORM_SYNC to "Sincronización CRS",
        StringKey.LABEL_EXPORT_CSV to "Exportar CSV",
        StringKey.LABEL_EXPORT_JSON to "Exportar JSON",
        StringKey.LABEL_WELLBEING_SUMMARY to "Resumen de bienestar",
        StringKey.LABEL_CLINICIAN_SUMMARY to "Resumen de apoyo clínico",
        StringKey.LABEL_START_DATE to "Fecha inicial",
        StringKey.LABEL_END_DATE to "Fecha final",
        StringKey.LABEL_SLEEP_QUALITY to "Calidad del sueño",
        StringKey.LABEL_FATIGUE to "Fatiga",
        StringKey.LABEL_STRESS to "Estrés",
        StringKey.LABEL_MORNING_ALERTNESS to "Alerta matinal",
        StringKey.LABEL_EVENING_ENERGY to "Energía vespertina",
        StringKey.LABEL_CURRENT_MOOD to "Ánimo actual",
        StringKey.LABEL_CALM_TENSION to "Calma a tensión",
        StringKey.LABEL_MENTAL_CLARITY to "Claridad mental",
        StringKey.LABEL_PERCEIVED_JET_LAG to "Jet lag percibido",
        StringKey.LABEL_BEDTIME to "Hora de dormir",
        StringKey.LABEL_WAKE_TIME to "Hora de despertar",
        StringKey.LABEL_NOTE to "Nota diaria",
        StringKey.LABEL_CONFIDENCE to "Confianza",
        StringKey.LABEL_MANUAL_INPUT to "Entrada manual",
        StringKey.LABEL_DEVELOPER_DEBUG to "Depuración de desarrollador",
        StringKey.LABEL_HEALTH_CONNECT_SETUP to "Configuración de Health Connect",
        StringKey.LABEL_HEALTH_CONNECT_DIAGNOSTICS to "Diagnóstico de Health Connect",
        StringKey.LABEL_CRS_PLATFORM_SETUP to "Configuración de la plataforma CRS",
        StringKey.LABEL_PLATFORM_BASE_URL to "URL base de la plataforma",
        StringKey.LABEL_PLATFORM_CLIENT_ID to "ID de cliente de la plataforma",
        StringKey.LABEL_PLATFORM_CLIENT_SECRET to "Secreto de cliente de la plataforma",
        StringKey.LABEL_PLATFORM_REDIRECT_URI to "URI de redirección de la plataforma",
        StringKey.LABEL_PLATFORM_SYNC_DIRECTION to "Dirección de sincronización",
        StringKey.LABEL_PLATFORM_SYNC_PREFERENCE to "Preferencia de sincronización",
        StringKey.LABEL_PLATFORM_SCOPE to "Alcance concedido",
        StringKey.ACTION_SAVE_INPUTS to "Guardar entradas",
        StringKey.ACTION_RESET_LOCAL_DATA to "Restablecer datos locales",
        StringKey.ACTION_GENERATE to "Generar",
        StringKey.ACTION_OPEN_ABOUT to "Sobre GarveRex",
        StringKey.ACTION_INSTALL_HEALTH_CONNECT to "Instalar o actualizar Health Connect",
        StringKey.ACTION_GRANT_HEALTH_PERMISSIONS to "Conceder permisos de Health Connect",
        StringKey.ACTION_REFRESH_HEALTH_CONNECT to "Actualizar Health Connect",
        StringKey.ACTION_OPEN_HEALTH_CONNECT_ACCESS to "Abrir acceso de Health Connect",
        StringKey.ACTION_DISCONNECT_HEALTH_CONNECT to "Desconectar Health Connect",
        StringKey.ACTION_SCHEDULE_NEXT_ALARM to "Programar la próxima alarma",
        StringKey.ACTION_CANCEL_ALARM to "Cancelar alarma",
        StringKey.ACTION_CONNECT_CRS_PLATFORM to "Conectar plataforma CRS",
        StringKey.ACTION_SYNC_CRS_PLATFORM to "Sincronizar plataforma CRS ahora",
        StringKey.ACTION_DISCONNECT_CRS_PLATFORM to "Desconectar plataforma CRS",
        StringKey.ACTION_LAST_7_DAYS to "Últimos 7 días",
        StringKey.ACTION_LAST_30_DAYS to "Últimos 30 días",
        StringKey.ACTION_TODAY to "Hoy",
        StringKey.STATUS_AVAILABLE to "Disponible",
        StringKey.STATUS_UNAVAILABLE to "No disponible",
        StringKey.STATUS_ENABLED to "Activado",
        StringKey.STATUS_DISABLED to "Desactivado",
        StringKey.ABOUT_BIOTIME to "BioTime es una estimación local de cómo tu ritmo se relaciona con la hora del reloj.",
        StringKey.ABOUT_CRS to "CRS es una puntuación de ritmo orientada al bienestar que refleja sueño, regularidad, luz, actividad y alineación.",
        StringKey.ABOUT_MOOD to "Las estimaciones de ánimo son observacionales y no clínicas. Describen energía, valencia y estabilidad.",
        StringKey.ABOUT_PRIVACY to "GarveRex es local-first. Las exportaciones se crean en el dispositivo y las integraciones son opcionales.",
        StringKey.ABOUT_NON_DIAGNOSTIC to "Esta app no es un dispositivo diagnóstico y no ofrece juicio psiquiátrico ni médico.",
        StringKey.ABOUT_LOCAL_FIRST to "Todas las estimaciones principales pueden funcionar sin conexión y la arquitectura está lista para la sincronización futura con CRS.",
        StringKey.SUMMARY_WELLBEING_TITLE to "Resumen de bienestar",
        StringKey.SUMMARY_CLINICIAN_TITLE to "Resumen de apoyo clínico",
        StringKey.SUMMARY_DISCLAIMER to "Informativo, observacional y no diagnóstico. Diseñado solo para apoyar la revisión reflexiva.",
        StringKey.SUMMARY_RHYTHM to "Resumen del ritmo",
        StringKey.SUMMARY_SLEEP to "Resumen del horario de sueño",
        StringKey.SUMMARY_MOOD to "Resumen del patrón de ánimo",
        StringKey.SUMMARY_DATA_QUALITY to "Contexto de calidad de datos",
        StringKey.SUMMARY_GENTLE_INSIGHT to "Idea suave",
        StringKey.MESSAGE_INPUTS_SAVED to "Entradas guardadas localmente.",
        StringKey.MESSAGE_EXPORT_READY to "Exportación preparada localmente.",
        StringKey.MESSAGE_LOCAL_DATA_RESET to "Los datos locales de GarveRex se restablecieron.",
        StringKey.MESSAGE_LIMITED_DATA to "Esta estimación se basa en datos de fuente limitados."
    )

    /**
     * Resolves text in two stages: lookup with fallback, then optional formatting. For example,
     * get(StringKey.NAV_SETTINGS, LocalisationLanguage.SPANISH) finds "Ajustes" in es and returns
     * it directly because args is empty. get(StringKey.ACTION_TODAY, LocalisationLanguage.CZECH)
     * returns "Dnes". When a map has no entry the lookup yields null, and the elvis chain moves to
     * the next source, so this method never returns null and never throws on a missing key.
     */
    override fun get(key: StringKey, language: LocalisationLanguage, vararg args: Any): String {
        // The when is used as an expression with no else branch, so it compiles only while it
        // names every LocalisationLanguage value; a new language needs a branch here plus a table.
        // Because the chain ends in key.name, which is a non-null String, template is non-null and
        // the format step needs no null check.
        val template = when (language) {
            // For ENGLISH a miss here is followed by a second en lookup that misses the same way,
            // so English goes straight from the table to key.name. For example, a key absent from
            // en comes back as its enum name, such as "APP_NAME".
            LocalisationLanguage.ENGLISH -> en[key]
            // A Czech miss falls through the elvis to en[key], so the user sees English text for
            // that key while the rest of the screen stays Czech.
            LocalisationLanguage.CZECH -> cs[key]
            // Hungarian follows the same path: hu first, then en, then the enum name.
            LocalisationLanguage.HUNGARIAN -> hu[key]
            // Spanish is the last branch needed for the when to be exhaustive; its misses resolve
            // like the other non-English languages.
            LocalisationLanguage.SPANISH -> es[key]
        } ?: en[key] ?: key.name

        // With no args the template is returned as is, so a template written with %% to show a
        // literal percent sign would show both characters when read unformatted but one when
        // formatted. A template that names more specifiers than args are passed throws a
        // missing-argument exception from the formatter. Kotlin's String.format without a Locale
        // formats using the JVM default locale, not the language parameter, so digits and
        // separators follow the device setting. For example, a template "%d days" with args 7
        // yields "7 days".
        return if (args.isEmpty()) template else String.format(template, *args)
    }

    /**
     * Maps each CircadianPhase to a fixed name per language. It does not use the tables, so get's
     * fallback to English or to the enum name does not apply; every language branch must name all
     * phases itself. Both whens are expressions with no else, so adding a CircadianPhase value
     * fails compilation here until all four inner whens handle it.
     */
    override fun phaseLabel(phase: CircadianPhase, language: LocalisationLanguage): String =
        when (language) {
            // Five phases are named here, and the compiler checks that they cover the type, so
            // this list is the full set of values a caller can pass.
            LocalisationLanguage.ENGLISH -> when (phase) {
                CircadianPhase.NIGHT_RECOVERY -> "Night recovery"
                CircadianPhase.MORNING_ACTIVATION -> "Morning activation"
                CircadianPhase.DAY_FOCUS -> "Day focus"
                CircadianPhase.EVENING_UNWIND -> "Evening unwind"
                CircadianPhase.LATE_ACTIVE -> "Late active"
            }
            // The Czech names are written out in full. A missing translation cannot fall back to
            // English here; the compiler rejects any case left unhandled instead.
            LocalisationLanguage.CZECH -> when (phase) {
                CircadianPhase.NIGHT_RECOVERY -> "Noční obnova"
                CircadianPhase.MORNING_ACTIVATION -> "Ranní aktivace"
                CircadianPhase.DAY_FOCUS -> "Denní soustředění"
                CircadianPhase.EVENING_UNWIND -> "Večerní zklidnění"
                CircadianPhase.LATE_ACTIVE -> "Pozdní aktivita"
            }
            // The Hungarian branch covers the same five values in the same order as the English
            // one, which makes side-by-side checks easier but is not required by the compiler.
            LocalisationLanguage.HUNGARIAN -> when (phase) {
                CircadianPhase.NIGHT_RECOVERY -> "Éjszakai regeneráció"
                CircadianPhase.MORNING_ACTIVATION -> "Reggeli aktiválódás"
                CircadianPhase.DAY_FOCUS -> "Nappali fókusz"
                CircadianPhase.EVENING_UNWIND -> "Esti lecsendesedés"
                CircadianPhase.LATE_ACTIVE -> "Késői aktivitás"
            }
            // The Spanish branch closes the outer when; the result of whichever inner when runs
            // becomes the function's return value through the expression body.
            LocalisationLanguage.SPANISH -> when (phase) {
                CircadianPhase.NIGHT_RECOVERY -> "Recuperación nocturna"
                CircadianPhase.MORNING_ACTIVATION -> "Activación matinal"
                CircadianPhase.DAY_FOCUS -> "Enfoque diurno"
                CircadianPhase.EVENING_UNWIND -> "Desaceleración vespertina"
                CircadianPhase.LATE_ACTIVE -> "Actividad tardía"
            }
        }

    /**
     * Returns the chronotype name for display. Like the other label methods it takes no format
     * arguments and reads no map, so the text comes back exactly as written in the branch for the
     * requested language.
     */
    override fun chronotypeLabel(chronotype: Chronotype, language: LocalisationLanguage): String =
        when (language) {
            // Three Chronotype values are handled, and because the inner when has no else, a
            // fourth value added to the type would stop this file compiling until every language
            // names it.
            LocalisationLanguage.ENGLISH -> when (chronotype) {
                Chronotype.MORNING -> "Morning"
                Chronotype.INTERMEDIATE -> "Intermediate"
                Chronotype.EVENING -> "Evening"
            }
            // The Czech names are single adjectives; the caller supplies any surrounding label,
            // for example by pairing this with get(LABEL_CHRONOTYPE, language).
            LocalisationLanguage.CZECH -> when (chronotype) {
                Chronotype.MORNING -> "Ranní"
                Chronotype.INTERMEDIATE -> "Střední"
                Chronotype.EVENING -> "Večerní"
            }
            // Hungarian names follow the same one-word form as the other languages.
            LocalisationLanguage.HUNGARIAN -> when (chronotype) {
                Chronotype.MORNING -> "Reggeli"
                Chronotype.INTERMEDIATE -> "Köztes"
                Chronotype.EVENING -> "Esti"
            }
            // Spanish branch; it is the last case needed for the outer when over
            // LocalisationLanguage to be exhaustive.
            LocalisationLanguage.SPANISH -> when (chronotype) {
                Chronotype.MORNING -> "Matutino"
                Chronotype.INTERMEDIATE -> "Intermedio"
                Chronotype.EVENING -> "Vespertino"
            }
        }

    /**
     * Names the eight MoodLabel values per language. The parameter shares its type's name, so
     * inside the body moodLabel refers to the value passed in, while MoodLabel.X refers to the
     * enum. As elsewhere, the absence of an else branch means an added mood value breaks
     * compilation here rather than showing a default.
     */
    override fun moodLabel(moodLabel: MoodLabel, language: LocalisationLanguage): String =
        when (language) {
            // English mood names. These strings are independent of the mood-related entries in the
            // tables, so changing, say, LABEL_MOOD does not affect them.
            LocalisationLanguage.ENGLISH -> when (moodLabel) {
                MoodLabel.CALM -> "Calm"
                MoodLabel.BALANCED -> "Balanced"
                MoodLabel.FOCUSED -> "Focused"
                MoodLabel.DRAINED -> "Drained"
                MoodLabel.FLAT -> "Flat"
                MoodLabel.TENSE -> "Tense"
                MoodLabel.OVERLOADED -> "Overloaded"
                MoodLabel.RESTORATIVE -> "Restorative"
            }
            // The Czech set covers every MoodLabel case listed in the English branch; the compiler
            // enforces only that each case appears, not that the words match in meaning.
            LocalisationLanguage.CZECH -> when (moodLabel) {
                MoodLabel.CALM -> "Klidná"
                MoodLabel.BALANCED -> "Vyvážená"
                MoodLabel.FOCUSED -> "Soustředěná"
                MoodLabel.DRAINED -> "Vyčerpaná"
                MoodLabel.FLAT -> "Plocha"
                MoodLabel.TENSE -> "Napjatá"
                MoodLabel.OVERLOADED -> "Přetížená"
                MoodLabel.RESTORATIVE -> "Obnovující"
            }
            // Hungarian mood names, one word each, returned unchanged to the caller.
            LocalisationLanguage.HUNGARIAN -> when (moodLabel) {
                MoodLabel.CALM -> "Nyugodt"
                MoodLabel.BALANCED -> "Kiegyensúlyozott"
                MoodLabel.FOCUSED -> "Fókuszált"
                MoodLabel.DRAINED -> "Kimerült"
                MoodLabel.FLAT -> "Lapos"
                MoodLabel.TENSE -> "Feszült"
                MoodLabel.OVERLOADED -> "Túlterhelt"
                MoodLabel.RESTORATIVE -> "Helyreállító"
            }
            // The Spanish branch closes this method; whatever text it yields goes straight back
            // without formatting, so characters such as % in these strings would be shown
            // literally.
            LocalisationLanguage.SPANISH -> when (moodLabel) {
                MoodLabel.CALM -> "Calma"
                MoodLabel.BALANCED -> "Equilibrado"
                MoodLabel.FOCUSED -> "Enfocado"
                MoodLabel.DRAINED -> "Agotado"
                MoodLabel.FLAT -> "Plano"
                MoodLabel.TENSE -> "Tenso"
                MoodLabel.OVERLOADED -> "Sobrecargado"
                MoodLabel.RESTORATIVE -> "Restaurador"
            }
        }

    /**
     * Names each DataSourceType for display. Several results overlap in meaning with table keys,
     * for example MANUAL and LABEL_MANUAL_INPUT, but the two are stored separately, so text edited
     * in one place does not change the other. Seven source types are handled in each language, and
     * the exhaustive inner when makes sure a new source type gets a name in every language before
     * the code compiles.
     */
    override fun dataSourceLabel(type: DataSourceType, language: LocalisationLanguage): String =
        when (language) {
            // In English the two device sensor sources carry the platform name as a prefix, which
            // tells them apart from the general LABEL_LIGHT_SENSOR and LABEL_MOTION_SENSOR entries
            // in the tables.
            LocalisationLanguage.ENGLISH -> when (type) {
                DataSourceType.MANUAL -> "Manual input"
                DataSourceType.LIGHT_SENSOR -> "Android light sensor"
                DataSourceType.MOTION_SENSOR -> "Android motion sensor"
                // This source name is the same string in all four language branches, so it is a
                // fixed brand name rather than a translation.
                DataSourceType.HEALTH_CONNECT -> "Health Connect"
                DataSourceType.FITBIT -> "Fitbit import"
                DataSourceType.EXTERNAL_SENSOR_BRIDGE -> "External sensor bridge"
                DataSourceType.CRS_PLATFORM_SYNC -> "CRS platform sync"
            }
            // In Czech the platform name comes before the sensor noun, following the same pattern
            // as the English entries at this level.
            LocalisationLanguage.CZECH -> when (type) {
                DataSourceType.MANUAL -> "Ruční vstup"
                DataSourceType.LIGHT_SENSOR -> "Android světelný senzor"
                DataSourceType.MOTION_SENSOR -> "Android pohybový senzor"
                DataSourceType.HEALTH_CONNECT -> "Health Connect"
                DataSourceType.FITBIT -> "Import Fitbit"
                DataSourceType.EXTERNAL_SENSOR_BRIDGE -> "Most externích senzorů"
                DataSourceType.CRS_PLATFORM_SYNC -> "Synchronizace CRS platformy"
            }
            // Hungarian source names; CRS_PLATFORM_SYNC here matches the LABEL_PLATFORM_SYNC text
            // in the Hungarian table, but each is maintained on its own.
            LocalisationLanguage.HUNGARIAN -> when (type) {
                DataSourceType.MANUAL -> "Kézi bevitel"
                DataSourceType.LIGHT_SENSOR -> "Android fényszenzor"
                DataSourceType.MOTION_SENSOR -> "Android mozgásérzékelő"
                DataSourceType.HEALTH_CONNECT -> "Health Connect"
                DataSourceType.FITBIT -> "Fitbit import"
                DataSourceType.EXTERNAL_SENSOR_BRIDGE -> "Külső szenzorhíd"
                DataSourceType.CRS_PLATFORM_SYNC -> "CRS platform szinkron"
            }
            // Spanish puts the platform name after the noun; like the other branches it must list
            // all seven types for the when to compile.
            LocalisationLanguage.SPANISH -> when (type) {
                DataSourceType.MANUAL -> "Entrada manual"
                DataSourceType.LIGHT_SENSOR -> "Sensor de luz Android"
                DataSourceType.MOTION_SENSOR -> "Sensor de movimiento Android"
                DataSourceType.HEALTH_CONNECT -> "Health Connect"
                DataSourceType.FITBIT -> "Importación Fitbit"
                DataSourceType.EXTERNAL_SENSOR_BRIDGE -> "Puente de sensores externo"
                DataSourceType.CRS_PLATFORM_SYNC -> "Sincronización plataforma CRS"
            }
        }

    /**
     * Names the three ThemeMode values. The result is display text only; nothing here maps a mode
     * to an actual theme, so what a mode does is decided elsewhere.
     */
    override fun themeModeLabel(mode: ThemeMode, language: LocalisationLanguage): String =
        when (language) {
            // English theme names. Each inner when returns a string literal, so the method
            // allocates nothing per call beyond what the when dispatch needs.
            LocalisationLanguage.ENGLISH -> when (mode) {
                ThemeMode.SYSTEM -> "System"
                ThemeMode.LIGHT -> "Light"
                ThemeMode.DARK -> "Dark"
            }
            // The Czech SYSTEM entry is the same literal as the English one; because this method
            // has no fallback, the text shown for Czech is always this branch's literal.
            LocalisationLanguage.CZECH -> when (mode) {
                ThemeMode.SYSTEM -> "System"
                ThemeMode.LIGHT -> "Světlý"
                ThemeMode.DARK -> "Tmavý"
            }
            // Hungarian theme names, used only when the caller passes HUNGARIAN.
            LocalisationLanguage.HUNGARIAN -> when (mode) {
                ThemeMode.SYSTEM -> "Rendszer"
                ThemeMode.LIGHT -> "Világos"
                ThemeMode.DARK -> "Sötét"
            }
            // Spanish theme names; this is the last branch the outer when needs to cover
            // LocalisationLanguage.
            LocalisationLanguage.SPANISH -> when (mode) {
                ThemeMode.SYSTEM -> "Sistema"
                ThemeMode.LIGHT -> "Claro"
                ThemeMode.DARK -> "Oscuro"
            }
        }

    /**
     * Names the two ChronotypeMode values. If the enum gains a third mode, all four inner whens
     * must be extended before the class compiles, since none of them has an else.
     */
    override fun chronotypeModeLabel(mode: ChronotypeMode, language: LocalisationLanguage): String =
        when (language) {
            // English uses short words here, while the tables hold the longer
            // LABEL_CHRONOTYPE_MODE heading that a screen would show beside this value.
            LocalisationLanguage.ENGLISH -> when (mode) {
                ChronotypeMode.AUTO -> "Auto"
                ChronotypeMode.MANUAL -> "Manual"
            }
            // The Czech entries are adverbs, matching how the English branch reads as a setting
            // value rather than as a noun.
            LocalisationLanguage.CZECH -> when (mode) {
                ChronotypeMode.AUTO -> "Automaticky"
                ChronotypeMode.MANUAL -> "Ručně"
            }
            LocalisationLanguage.HUNGARIAN -> when (mode) {
                ChronotypeMode.AUTO -> "Automatikus"
                ChronotypeMode.MANUAL -> "Kézi"
            }
            // The Spanish MANUAL entry is the same literal as the English one; the branch still
            // has to list it, because no English fallback exists in the label methods.
            LocalisationLanguage.SPANISH -> when (mode) {
                ChronotypeMode.AUTO -> "Automático"
                ChronotypeMode.MANUAL -> "Manual"
            }
        }

    /**
     * Names the two AlarmMode values. The text is separate from LABEL_STANDARD_TIME and
     * ABOUT_BIOTIME in the tables, so the mode names and the dashboard headings can differ even
     * where they read alike.
     */
    override fun alarmModeLabel(mode: AlarmMode, language: LocalisationLanguage): String =
        when (language) {
            // English names. BIO_TIME_SMART_WINDOW keeps the BioTime term untranslated, as the
            // tables do for LABEL_BIO_TIME.
            LocalisationLanguage.ENGLISH -> when (mode) {
                AlarmMode.STANDARD_TIME -> "Standard time"
                AlarmMode.BIO_TIME_SMART_WINDOW -> "BioTime smart window"
            }
            // Czech keeps the BioTime term and translates only the descriptive words after it.
            LocalisationLanguage.CZECH -> when (mode) {
                AlarmMode.STANDARD_TIME -> "Standardní čas"
                AlarmMode.BIO_TIME_SMART_WINDOW -> "BioTime chytré okno"
            }
            // Hungarian follows the same split: the fixed term stays, and the rest is translated.
            LocalisationLanguage.HUNGARIAN -> when (mode) {
                AlarmMode.STANDARD_TIME -> "Standard idő"
                AlarmMode.BIO_TIME_SMART_WINDOW -> "BioTime okos ablak"
            }
            // In the Spanish branch, STANDARD_TIME returns the same text as LABEL_STANDARD_TIME in
            // the es table, but each is stored separately.
            LocalisationLanguage.SPANISH -> when (mode) {
                AlarmMode.STANDARD_TIME -> "Hora estándar"
                AlarmMode.BIO_TIME_SMART_WINDOW -> "Ventana inteligente BioTime"
            }
        }

    /**
     * Names the three CrsSyncDirection values. Only text is produced; which way data moves for a
     * given value is handled outside this class.
     */
    override fun crsSyncDirectionLabel(direction: CrsSyncDirection, language: LocalisationLanguage): String =
        when (language) {
            // The English names state the direction relative to the platform, so PULL means data
            // arriving on the device and PUSH means data leaving it.
            LocalisationLanguage.ENGLISH -> when (direction) {
                CrsSyncDirection.PULL_FROM_PLATFORM -> "Pull from platform"
                CrsSyncDirection.PUSH_TO_PLATFORM -> "Push to platform"
                CrsSyncDirection.TWO_WAY -> "Two-way"
            }
            // Czech uses verbs for the one-way cases and an adverb for TWO_WAY, all as fixed
            // literals.
            LocalisationLanguage.CZECH -> when (direction) {
                CrsSyncDirection.PULL_FROM_PLATFORM -> "Stáhnout z platformy"
                CrsSyncDirection.PUSH_TO_PLATFORM -> "Odeslat na platformu"
                CrsSyncDirection.TWO_WAY -> "Obousměrně"
            }
            // Hungarian direction names; the when must still list all three cases.
            LocalisationLanguage.HUNGARIAN -> when (direction) {
                CrsSyncDirection.PULL_FROM_PLATFORM -> "Letöltés a platformról"
                CrsSyncDirection.PUSH_TO_PLATFORM -> "Küldés a platformra"
                CrsSyncDirection.TWO_WAY -> "Kétirányú"
            }
            // Spanish direction names, returned without any formatting or fallback.
            LocalisationLanguage.SPANISH -> when (direction) {
                CrsSyncDirection.PULL_FROM_PLATFORM -> "Importar desde la plataforma"
                CrsSyncDirection.PUSH_TO_PLATFORM -> "Enviar a la plataforma"
                CrsSyncDirection.TWO_WAY -> "Bidireccional"
            }
        }

    /**
     * Names the three CrsSyncPreference values. It ends the class, and like the eight label
     * methods before it, it needs a branch for every language and every preference value, because
     * each when here is an expression with no else.
     */
    override fun crsSyncPreferenceLabel(preference: CrsSyncPreference, language: LocalisationLanguage): String =
        when (language) {
            // English preference names. NEWEST_AVAILABLE is the only value whose name does not
            // mention a side, local or platform.
            LocalisationLanguage.ENGLISH -> when (preference) {
                CrsSyncPreference.LOCAL_FIRST -> "Local first"
                CrsSyncPreference.PLATFORM_FIRST -> "Platform first"
                CrsSyncPreference.NEWEST_AVAILABLE -> "Newest available"
            }
            // Czech names start with the same adverb for the two side-based preferences, so they
            // stay parallel in a list.
            LocalisationLanguage.CZECH -> when (preference) {
                CrsSyncPreference.LOCAL_FIRST -> "Přednostně lokálně"
                CrsSyncPreference.PLATFORM_FIRST -> "Přednostně platforma"
                CrsSyncPreference.NEWEST_AVAILABLE -> "Nejnovější dostupné"
            }
            // Hungarian uses a shared noun for both side-based preferences and a separate phrase
            // for NEWEST_AVAILABLE.
            LocalisationLanguage.HUNGARIAN -> when (preference) {
                CrsSyncPreference.LOCAL_FIRST -> "Helyi elsőbbség"
                CrsSyncPreference.PLATFORM_FIRST -> "Platform elsőbbség"
                CrsSyncPreference.NEWEST_AVAILABLE -> "Legújabb elérhető"
            }
            // Spanish is the final branch of the last outer when; its inner when returns the text
            // that becomes the method's result through the expression body.
            LocalisationLanguage.SPANISH -> when (preference) {
                CrsSyncPreference.LOCAL_FIRST -> "Prioridad local"
                CrsSyncPreference.PLATFORM_FIRST -> "Prioridad plataforma"
                CrsSyncPreference.NEWEST_AVAILABLE -> "Más reciente disponible"
            }
        }
}
