// Stand-in for the Paper server API.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends LivingEntity implements CommandSender {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    private InventoryView openInventory;
    private String title = "";
    private String actionBar = "";
    private boolean sneaking;
    private int foodLevel = 20;
    private int fireTicks;

    public Player(String name) {
        super("player", 1.8, 0.6);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Any permission is granted exactly when the player is op, whereas Bukkit resolves each
        // node and its defaults.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        // Messages are printed with colour codes stripped instead of being sent to a client.
        Bukkit.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        this.title = ChatColor.stripColor(title + " | " + subtitle);
        Bukkit.out.println("[" + name + "] title: " + this.title);
    }

    public String getTitle() {
        return title;
    }

    public void sendActionBar(Component message) {
        actionBar = PlainTextComponentSerializer.plainText().serialize(message);
    }

    public String getActionBar() {
        return actionBar;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getEyeLocation() {
        // Eye height stays at 1.62 even while sneaking, whereas Bukkit lowers it with the pose.
        return getLocation().add(0.0, 1.62, 0.0);
    }

    /**
     * The body is empty, so no sound is played or recorded.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(this, inventory);
        StringBuilder shown = new StringBuilder("[" + name + "] opened " + inventory.getTitle() + ":");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                shown.append(" ").append(slot).append(" ").append(item.getItemMeta().getDisplayName()).append(";");
            }
        }
        Bukkit.out.println(ChatColor.stripColor(shown.toString()));
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }
}
