/*
 * Two theme values that getTheme derives from the stored night_mode setting.
 */
package com.caldaza.vault.utils

enum class ThemeType {
    LIGHT_THEME,
    DARK_THEME
}
