// Stand-in for the Paper server API.
package org.bukkit;

public enum ChatColor {
    /**
     * Only these eight colours exist in this stub; Bukkit's ChatColor also defines the remaining
     * colours and formats.
     */
    GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), GOLD('6'), GRAY('7');

    private static final String CODES = "([0-9a-fk-orA-FK-OR])";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + CODES, "\u00a7$1");
    }

    public static String stripColor(String input) {
        return input.replaceAll("\u00a7" + CODES, "");
    }
}
