// Stand-in for the Paper server API.
package org.bukkit.command;

import java.util.List;

public final class Command {

    private final String name;
    private final List<String> aliases;
    private TabExecutor executor;
    private TabExecutor tabCompleter;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /**
     * Calls the executor directly, without the permission check or the usage message that Bukkit's
     * PluginCommand sends when the executor returns false.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return tabCompleter.onTabComplete(sender, this, label, args);
    }
}
