// Stand-in for a Paper server: loads plug-in jars and turns console lines into the commands and events they handle.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    private final File directory;
    private final PrintStream out;
    private final World world = new World("world");
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Player> offline = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            out.println("[console] " + ChatColor.stripColor(message));
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInServer(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        Bukkit.out = out;
        Bukkit.players = new ArrayList<>();
        Bukkit.worlds = new ArrayList<>(List.of(world));
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.scoreboardManager = new ScoreboardManager();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            try {
                if (!server.run(line)) {
                    return;
                }
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception);
            }
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getConstructor().newInstance();
        Map<String, Command> own = new HashMap<>();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            // The command's permission key in plugin.yml is never read, so nothing stops a sender
            // lacking it; Paper tests that permission before running the command.
            Command command = new Command(entry.getKey(), (List<String>) entry.getValue().getOrDefault("aliases", List.of()));
            own.put(entry.getKey(), command);
            // Commands are registered only under their bare name and aliases, so a later plugin
            // overwrites an earlier one's entry; Paper also registers each command under a label
            // prefixed with the plugin name.
            commands.put(entry.getKey(), command);
            command.getAliases().forEach(alias -> commands.put(alias, command));
        }
        plugin.init(name, new File(directory, "plugins/" + name), own);
        // Only onEnable is called; Paper calls onLoad on every plugin before enabling any and
        // orders loading by depend and softdepend, while this stub enables each jar at once in
        // argument order.
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    public void stop() {
        // Plugins are disabled in load order; Paper disables them in the reverse order of loading.
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    public boolean run(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "" -> {
            }
            case "stop" -> {
                stop();
                return false;
            }
            case "tick" -> {
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    world.tick();
                    Bukkit.getScheduler().tick();
                }
            }
            case "join" -> {
                // A rejoining player gets back the same Player object with whatever state it kept,
                // and no join event fires; Paper creates a new Player for each login and fires
                // PlayerJoinEvent.
                Player player = offline.containsKey(words[1]) ? offline.remove(words[1]) : new Player(words[1]);
                world.addEntity(player, words.length >= 5 ? location(words, 2) : new Location(world, 0, 64, 0));
                Bukkit.players.add(player);
            }
            case "op" -> Bukkit.getPlayerExact(words[1]).setOp(true);
            case "setblock" -> world.getBlockAt(number(words[1]), number(words[2]), number(words[3])).setType(Material.valueOf(words[4].toUpperCase(Locale.ROOT)));
            case "spawn" -> world.addEntity(new LivingEntity(words[1], 1.95, 0.6), location(words, 2));
            case "entities" -> {
                for (Entity entity : world.getEntities()) {
                    out.println("entity " + entity.getType() + (entity instanceof Player player ? " " + player.getName() : "") + " at " + format(entity.getLocation()));
                }
            }
            default -> {
                if (line.startsWith("/")) {
                    dispatch(console, line.trim().substring(1));
                    return true;
                }
                Player player = Bukkit.getPlayerExact(words[0]);
                if (player == null) {
                    out.println("No player or line named " + words[0]);
                    return true;
                }
                act(player, words, line.substring(line.indexOf(words[0]) + words[0].length()).stripLeading());
            }
        }
        return true;
    }

    private void act(Player player, String[] words, String rest) {
        PlayerInventory inventory = player.getInventory();
        switch (rest.startsWith("/") ? "/" : words[1]) {
            case "/" -> dispatch(player, rest.substring(1));
            case "tab" -> {
                String text = rest.substring(rest.indexOf('/') + 1);
                String[] parts = text.split(" ", -1);
                Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
                if (command != null) {
                    List<String> completions = command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                    out.println("[" + player.getName() + "] completions: " + String.join(", ", completions));
                }
            }
            case "right", "left" -> call(new PlayerInteractEvent(player, words[1].equals("right") ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
            case "hold" -> inventory.setHeldItemSlot(number(words[2]));
            case "place" -> {
                ItemStack item = inventory.getItemInMainHand();
                if (item == null || !item.getType().isBlock()) {
                    out.println(player.getName() + " holds no block");
                    return;
                }
                Block block = world.getBlockAt(number(words[2]), number(words[3]), number(words[4]));
                Material before = block.getType();
                block.setType(item.getType());
                if (call(new BlockPlaceEvent(block, item, player)).isCancelled()) {
                    block.setType(before);
                } else {
                    // The stack always shrinks by one, whatever the game mode; in Paper a
                    // creative-mode placement leaves the stack unchanged.
                    item.setAmount(item.getAmount() - 1);
                    if (item.getAmount() <= 0) {
                        inventory.setItem(inventory.getHeldItemSlot(), null);
                    }
                }
            }
            case "click" -> {
                if (player.getOpenInventory() != null) {
                    call(new InventoryClickEvent(player.getOpenInventory(), number(words[2])));
                }
            }
            case "hit" -> damage(new EntityDamageByEntityEvent(player, Bukkit.getPlayerExact(words[2]), DamageCause.ENTITY_ATTACK, 1.0));
            case "fall" -> damage(new EntityDamageEvent(player, DamageCause.FALL, 1.0));
            case "sneak" -> {
                if (!call(new PlayerToggleSneakEvent(player, true)).isCancelled()) {
                    player.setSneaking(true);
                }
            }
            case "tp" -> {
                Location to = location(words, 2);
                if (words.length < 7) {
                    to.setYaw(player.getLocation().getYaw());
                    to.setPitch(player.getLocation().getPitch());
                }
                player.teleport(to);
            }
            case "quit" -> {
                call(new PlayerQuitEvent(player));
                Bukkit.players.remove(player);
                world.removeEntity(player);
                offline.put(player.getName(), player);
            }
            case "info" -> info(player);
            default -> out.println("Unknown action " + words[1]);
        }
    }

    private void dispatch(CommandSender sender, String text) {
        String[] parts = text.trim().split(" +");
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private <T extends Event> T call(T event) {
        return Bukkit.getPluginManager().callEvent(event);
    }

    private void damage(EntityDamageEvent event) {
        if (!call(event).isCancelled() && event.getEntity() instanceof LivingEntity living) {
            // Health is only clamped at zero; no death event fires, unlike Paper, where reaching
            // zero health fires a death event.
            living.setHealth(Math.max(0.0, living.getHealth() - event.getDamage()));
        }
    }

    private void info(Player player) {
        String name = player.getName() + ": ";
        Vector velocity = player.getVelocity();
        out.println(name + "at " + format(player.getLocation()) + String.format(Locale.ROOT, ", velocity %.2f %.2f %.2f", velocity.getX(), velocity.getY(), velocity.getZ())
                + ", health " + player.getHealth() + ", " + player.getGameMode() + (player.isSneaking() ? ", sneaking" : "") + ", holding slot " + player.getInventory().getHeldItemSlot());
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                ItemMeta meta = contents[slot].getItemMeta();
                out.println(ChatColor.stripColor(name + "slot " + slot + " " + contents[slot].getType() + " x" + contents[slot].getAmount() + " \"" + meta.getDisplayName() + "\" " + String.join(" / ", meta.getLore())));
            }
        }
        out.println(name + "title " + player.getTitle());
        out.println(name + "action bar " + player.getActionBar());
        Objective sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            List<String> entries = new ArrayList<>(player.getScoreboard().getEntries());
            entries.sort(Comparator.comparingInt(entry -> -sidebar.getScore(entry).getScore()));
            StringBuilder shown = new StringBuilder(name + "sidebar " + sidebar.getDisplayName());
            entries.forEach(entry -> shown.append(" | ").append(entry).append(" ").append(sidebar.getScore(entry).getScore()));
            out.println(ChatColor.stripColor(shown.toString()));
        }
    }

    private Location location(String[] words, int from) {
        float yaw = words.length > from + 3 ? Float.parseFloat(words[from + 3]) : 0.0f;
        float pitch = words.length > from + 4 ? Float.parseFloat(words[from + 4]) : 0.0f;
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]), yaw, pitch);
    }

    private static int number(String word) {
        return Integer.parseInt(word);
    }

    private static String format(Location location) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f yaw %.1f pitch %.1f", location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }
}
