/*
 * Runs a railgun arena minigame inside one plugin class: marked items fire an instant hitscan shot
 * on right click and a dash on left click, and kills are scored toward a win. Commands and a
 * chest-style menu edit config-backed spawnpoints per map, change the mode and start a countdown;
 * beginGame then stores each online player's game mode, and stopGame gives it back. The three
 * modes choose weapon stats through getGunStats: config defaults, a random gun per player, or a
 * gun that improves with a Gun Game level. All per-player state sits in UUID-keyed maps and is
 * cleared on start and stop, except debuff levels. Timing uses world game ticks, not wall-clock
 * time.
 */
package com.peldeto.quakecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class QuakeCraftPlugin extends JavaPlugin implements Listener, TabExecutor {

    /**
     * Marks railgun items in their persistent data. isRailgun checks only that this BYTE key
     * exists, so the item's name, material and lore can change without affecting detection.
     */
    private NamespacedKey railgunKey;
    /**
     * Marks spawnpoint placement items. spawnpointMapKey on the same item holds the normalized map
     * name that the placed spawn is saved under.
     */
    private NamespacedKey spawnpointKey;
    private NamespacedKey spawnpointMapKey;
    /**
     * Marks the Gun Game melee weapon. onFinalMelee only ends the game when the attacker's
     * main-hand item has this key.
     */
    private NamespacedKey finalWeaponKey;

    /**
     * Last shot time per player, as the world game tick. isCoolingDown and the action-bar task
     * treat a missing entry as tick -100000, so a player who has never fired is ready at once.
     */
    private final Map<UUID, Long> shootCooldowns = new HashMap<>();
    /**
     * Last dash tick per player, read the same way as shootCooldowns but compared against the dash
     * cooldown.
     */
    private final Map<UUID, Long> dashCooldowns = new HashMap<>();
    /**
     * Kills in the current game. In Gun Game this still counts up, but the sidebar and the win
     * check use gunGameLevels instead.
     */
    private final Map<UUID, Integer> gameKills = new HashMap<>();
    /**
     * Random-mode guns, filled at game start and also on demand by getGunStats. A player keeps the
     * same rolled gun until the game stops.
     */
    private final Map<UUID, GunStats> assignedGuns = new HashMap<>();
    /**
     * Zero-based Gun Game level per player. A player whose level reaches getFinalGunGameLevel
     * holds the golden melee weapon and can no longer shoot.
     */
    private final Map<UUID, Integer> gunGameLevels = new HashMap<>();
    /**
     * Admin-set debuff levels that weaken a player's gun through applyDebuff. Neither beginGame
     * nor stopGame clears this map, so a debuff carries over between games until the debuff
     * command or the menu clears it.
     */
    private final Map<UUID, Integer> debuffLevels = new HashMap<>();
    /**
     * Game tick at which each player's spawn protection ends. Entries are removed lazily by
     * isSpawnProtected once they expire.
     */
    private final Map<UUID, Long> spawnProtectionUntil = new HashMap<>();
    /**
     * Game mode each player had before joining the game. A player with an entry counts as a
     * participant, so quitting or stopping clears their inventory and restores this mode.
     */
    private final Map<UUID, GameMode> previousGameModes = new HashMap<>();
    /**
     * Menu inventories opened by openGui. Because the set is weakly keyed, closed menus can be
     * collected without explicit removal, and onGuiClick uses membership to tell them apart from
     * other inventories.
     */
    private final Set<Inventory> guiInventories = Collections.newSetFromMap(new WeakHashMap<>());
    private final Random random = new Random();

    private boolean gameActive;
    private boolean countdownActive;
    private GameModeType gameMode = GameModeType.NORMAL;
    /**
     * -1 means no countdown task is scheduled. stopGame checks for this before cancelling.
     */
    private int countdownTaskId = -1;
    private int actionbarTaskId = -1;
    /**
     * Created for each game by setupScoreboard and set to null by stopGame. updateSidebar does
     * nothing while it is null.
     */
    private Scoreboard gameScoreboard;
    private Objective gameObjective;

    @Override
    public void onEnable() {
        // Copies the bundled config only when no config file exists yet. copyDefaults and
        // saveConfig then add any missing default keys to an existing file.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();

        // The keys are created before registerEvents so that no handler can run with null keys,
        // since the item checks dereference them.
        railgunKey = new NamespacedKey(this, "railgun");
        spawnpointKey = new NamespacedKey(this, "spawnpoint");
        spawnpointMapKey = new NamespacedKey(this, "spawnpoint_map");
        finalWeaponKey = new NamespacedKey(this, "final_weapon");
        gameMode = parseGameMode(getConfig().getString("default-game-mode", "NORMAL"));

        Bukkit.getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared in the plugin descriptor.
        // Without this check, enabling the plugin would fail instead of just skipping command
        // setup.
        if (getCommand("quakecraft") != null) {
            getCommand("quakecraft").setExecutor(this);
            getCommand("quakecraft").setTabCompleter(this);
        }
        // The action-bar task runs for the whole time the plugin is enabled, not just during
        // games, because it shows railgun readiness to anyone holding one.
        startActionbarTask();
    }

    @Override
    public void onDisable() {
        // Passes false so that shutting down restores players' game modes and scoreboards without
        // a chat broadcast.
        stopGame(false);
        if (actionbarTaskId != -1) {
            Bukkit.getScheduler().cancelTask(actionbarTaskId);
            actionbarTaskId = -1;
        }
    }

    /**
     * Uses HIGHEST priority and ignoreCancelled false, so the handler also receives interactions
     * another listener has already cancelled. Any railgun click then shoots or dashes. Bukkit can
     * fire this event once per hand, but the second call in the same tick is blocked by the
     * cooldown, which is always at least one tick.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        boolean mainIsRailgun = isRailgun(player.getInventory().getItemInMainHand());
        boolean offIsRailgun = isRailgun(player.getInventory().getItemInOffHand());
        if (!mainIsRailgun && !offIsRailgun) {
            return;
        }

        Action action = event.getAction();
        if (getConfig().getBoolean("debug-interactions", false)) {
            player.sendMessage(ChatColor.GRAY + "[QC debug] " + event.getHand() + " " + action + " cancelled=" + event.isCancelled());
        }
        // Cancels the event and denies both block use and item use, so a railgun click never opens
        // containers, tills soil with a hoe or triggers the item's own action.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            shoot(player);
        } else if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            dash(player);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (!isSpawnpointItem(item)) {
            return;
        }

        // Puts the spawn at the horizontal center of the placed block, one block up, so the player
        // stands on top of it. Yaw comes from the placer and pitch is set level. The event is not
        // cancelled, so the marker block stays in the world.
        Location loc = event.getBlockPlaced().getLocation().add(0.5, 1.0, 0.5);
        loc.setYaw(event.getPlayer().getLocation().getYaw());
        loc.setPitch(0.0f);
        // Uses the map name stored on the item. If the item has no stored map, this falls back to
        // the currently selected map.
        String mapKey = getSpawnpointItemMap(item);
        addSpawnpoint(mapKey, loc);
        event.getPlayer().sendMessage(ChatColor.GREEN + "Added QuakeCraft spawnpoint to map " + ChatColor.YELLOW + mapKey + ChatColor.GREEN + " at "
                + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ".");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Removing the saved mode here also takes the player out of the game. Their inventory is
        // cleared before their old mode is restored, so game weapons do not leave with them.
        GameMode previous = previousGameModes.remove(player.getUniqueId());
        if (previous != null) {
            clearQuakeInventory(player);
            player.setGameMode(previous);
        }
        gameKills.remove(event.getPlayer().getUniqueId());
        assignedGuns.remove(event.getPlayer().getUniqueId());
        gunGameLevels.remove(event.getPlayer().getUniqueId());
        spawnProtectionUntil.remove(event.getPlayer().getUniqueId());
        if (gameActive) {
            // Rebuilds the sidebar from the players still online, because updateSidebar lists
            // Bukkit.getOnlinePlayers and the quitting player's score entry would otherwise
            // remain.
            updateSidebar();
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Fall damage to players is always cancelled, even when no game is running, so dashes can
        // never cause fall damage.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            return;
        }
        // Any other damage to a protected player is cancelled, and the shield effect shows that
        // the hit was absorbed.
        if (isSpawnProtected(player)) {
            event.setCancelled(true);
            playSpawnProtectionEffect(player);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        // During a game, sneaking is blocked by cancelling the toggle and forcing the state back
        // to standing. Releasing sneak is never blocked.
        if (!gameActive || !event.isSneaking()) {
            return;
        }
        event.setCancelled(true);
        event.getPlayer().setSneaking(false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFinalMelee(EntityDamageByEntityEvent event) {
        // Only handles Gun Game during an active game where both attacker and victim are players
        // and the attacker holds the marked golden weapon. Every other melee hit goes through
        // normal damage.
        if (!gameActive || gameMode != GameModeType.GUN_GAME) {
            return;
        }
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof Player victim)) {
            return;
        }
        if (!isFinalWeapon(attacker.getInventory().getItemInMainHand())) {
            return;
        }
        if (isSpawnProtected(victim)) {
            event.setCancelled(true);
            playSpawnProtectionEffect(victim);
            return;
        }
        // The hit itself is cancelled. The victim is healed and moved to a spawn before stopGame
        // runs, and stopGame then restores everyone's game mode and ends the game with the
        // attacker announced as winner.
        event.setCancelled(true);
        Bukkit.broadcastMessage(ChatColor.GOLD + attacker.getName() + ChatColor.YELLOW + " landed the golden melee kill and wins!");
        healAndReset(victim);
        teleportToRandomSpawn(victim);
        stopGame(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Only reacts to clicks while one of this plugin's menus is the top inventory. Every click
        // there is cancelled, including clicks in the player's own inventory below it, so items
        // cannot be moved in or out.
        if (!guiInventories.contains(event.getView().getTopInventory())) {
            return;
        }
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType().isAir()) {
            return;
        }
        // Raw slots 0 to 35 address the 36-slot menu, so these cases must match the slots openGui
        // fills. Clicks in the player's own inventory have higher raw slots and reach the empty
        // default case.
        switch (event.getRawSlot()) {
            case 10 -> startCountdown(player);
            case 12 -> stopGame(true);
            case 14 -> {
                // Cycling the mode also saves it as default-game-mode, so the choice survives a
                // restart. Reopening the menu refreshes the mode label.
                gameMode = gameMode.next();
                getConfig().set("default-game-mode", gameMode.name());
                saveConfig();
                player.sendMessage(ChatColor.GREEN + "Game mode set to " + gameMode.displayName + ".");
                openGui(player);
            }
            case 16 -> listSpawnpoints(player);
            case 24 -> {
                selectNextMap();
                player.sendMessage(ChatColor.GREEN + "Selected map " + ChatColor.YELLOW + getSelectedMap() + ".");
                openGui(player);
            }
            case 28 -> removeNearestSpawnpoint(player);
            case 30 -> player.getInventory().addItem(createSpawnpointItem(Material.SANDSTONE));
            case 32 -> {
                // Clears debuffs for every player at once. Guns already in inventories keep their
                // old name and lore until giveGameWeapon hands out a new one.
                debuffLevels.clear();
                player.sendMessage(ChatColor.GREEN + "Cleared all QuakeCraft debuffs.");
            }
            default -> {
            }
        }
    }

    /**
     * Catches any runtime exception from a shot, shows its type and message to the shooter and
     * logs the stack trace, so one failure does not end the interact handler with an error.
     */
    private void shoot(Player player) {
        try {
            doShoot(player);
        } catch (RuntimeException exception) {
            player.sendMessage(ChatColor.RED + "[QuakeCraft] Shot failed: " + exception.getClass().getSimpleName()
                    + " - " + exception.getMessage());
            getLogger().log(Level.SEVERE, "QuakeCraft shot failed for " + player.getName(), exception);
        }
    }

    private void doShoot(Player player) {
        // In Gun Game, a player at the final level holds only the melee weapon, so shooting is
        // refused with a hint instead of firing.
        if (gameActive && gameMode == GameModeType.GUN_GAME && isAtFinalGunGameLevel(player)) {
            player.sendMessage(ChatColor.YELLOW + "Final level: melee someone with the golden weapon to win!");
            return;
        }

        long now = player.getWorld().getGameTime();
        GunStats stats = getGunStats(player);
        // Example with a 20-tick cooldown: a last shot at tick 990 and a current tick of 1000 give
        // 10, which is under 20, so the click is ignored without any sound or trail.
        if (isCoolingDown(shootCooldowns, player, now, stats.cooldownTicks())) {
            return;
        }

        World world = player.getWorld();
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        // The shot's reach is cut at the first solid block. Both the trail and the hit search use
        // this length, so targets behind a wall cannot be hit.
        double distance = distanceToFirstBlock(world, eye, dir, stats.rangeBlocks());

        // The cooldown is stamped before any effects or kills are processed, so an exception later
        // in the shot still counts as a fired shot.
        shootCooldowns.put(player.getUniqueId(), now);

        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.35f);
        spawnTrail(world, eye, dir, distance);

        List<Hit> hits = findHits(player, eye, dir, distance, stats.hitRadiusBlocks());
        int kills = 0;
        // findHits returns targets nearest first. With multikill disabled, the loop stops after
        // the first successful kill. Spawn-protected targets return false and do not count, so the
        // shot can pass on to the next target in line.
        boolean allowMultikill = getConfig().getBoolean("allow-multikill", true);
        for (Hit hit : hits) {
            if (!allowMultikill && kills > 0) {
                break;
            }
            if (killTarget(player, hit.entity())) {
                kills++;
            }
        }

        if (kills > 1) {
            Bukkit.broadcastMessage(ChatColor.GOLD + player.getName() + ChatColor.YELLOW + " got a " + kills + "x multikill!");
        }
    }

    /**
     * Returns the straight-line distance from the eye to the ray's hit point. If nothing is hit
     * within maxRange, maxRange is returned. If the first block struck is passable, the full
     * maxRange is also returned instead of that block's distance.
     */
    private double distanceToFirstBlock(World world, Location eye, Vector dir, double maxRange) {
        RayTraceResult blockHit = world.rayTraceBlocks(eye, dir, maxRange);
        if (blockHit == null || blockHit.getHitBlock() == null) {
            return maxRange;
        }
        if (blockHit.getHitBlock().isPassable()) {
            return maxRange;
        }
        return blockHit.getHitPosition().distance(eye.toVector());
    }

    /**
     * Scans a cube of half-size distance around the eye and keeps living entities, other than the
     * shooter, that shouldKill allows. Each one is tested against a cylinder along the shot ray,
     * and the matches are returned sorted by their distance along the ray.
     */
    private List<Hit> findHits(Player shooter, Location eye, Vector dir, double distance, double hitRadius) {
        List<Hit> hits = new ArrayList<>();
        Vector eyeVec = eye.toVector();
        for (Entity entity : shooter.getWorld().getNearbyEntities(eye, distance, distance, distance)) {
            if (!(entity instanceof LivingEntity living) || entity.equals(shooter) || living.isDead()) {
                continue;
            }
            if (!shouldKill(living)) {
                continue;
            }

            // Project the target's body center onto the shot ray
            Location center = living.getLocation().add(0.0, Math.max(0.4, living.getHeight() * 0.55), 0.0);
            // along is the dot product of the offset with the unit direction, so it measures how
            // far down the ray the target's center lies. A negative value means the target is
            // behind the shooter, and a value beyond distance means it is past the stopping block.
            Vector rel = center.toVector().subtract(eyeVec);
            double along = rel.dot(dir);
            if (along < 0.0 || along > distance) {
                continue;
            }

            Vector closestPoint = eyeVec.clone().add(dir.clone().multiply(along));
            // The allowed radius is the gun's hit radius plus half the target's width, with the
            // width part capped at 0.45. Example: a default radius of 0.75 and a player of width
            // 0.6 give 0.75 + 0.3 = 1.05 blocks from the ray to the body center.
            double allowed = hitRadius + Math.min(0.45, living.getWidth() * 0.5);
            // A second block trace up to the target's own distance catches blocks between the
            // shooter and the target, even when the main trace was treated as clear.
            if (center.toVector().distance(closestPoint) <= allowed && hasLineOfSight(shooter.getWorld(), eye, dir, along)) {
                hits.add(new Hit(living, along));
            }
        }
        hits.sort(Comparator.comparingDouble(Hit::distance));
        return hits;
    }

    /**
     * Counts as clear when no block is hit within maxDistance, or when the block that is hit is
     * passable.
     */
    private boolean hasLineOfSight(World world, Location eye, Vector dir, double maxDistance) {
        RayTraceResult blockHit = world.rayTraceBlocks(eye, dir, maxDistance);
        return blockHit == null || blockHit.getHitBlock() == null || blockHit.getHitBlock().isPassable();
    }

    /**
     * Players can only be killed when kill-players is enabled and they are in neither creative nor
     * spectator mode. Every other living entity depends only on kill-monsters.
     */
    private boolean shouldKill(LivingEntity entity) {
        if (entity instanceof Player player) {
            return getConfig().getBoolean("kill-players", true)
                    && player.getGameMode() != GameMode.CREATIVE
                    && player.getGameMode() != GameMode.SPECTATOR;
        }
        return getConfig().getBoolean("kill-monsters", true);
    }

    /**
     * Returns whether the target counts as killed. Spawn-protected players block the shot and
     * return false. During a game a player hit is scored through scoreGameKill instead of actually
     * dying. Outside a game, players and other mobs have their health set to zero.
     */
    private boolean killTarget(Player shooter, LivingEntity target) {
        if (target instanceof Player playerTarget && isSpawnProtected(playerTarget)) {
            playSpawnProtectionEffect(playerTarget);
            shooter.playSound(shooter.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.7f, 1.0f);
            return false;
        }
        Location bloom = target.getLocation().add(0.0, target.getHeight() * 0.5, 0.0);
        target.getWorld().playSound(bloom, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.4f);
        if (target instanceof Player playerTarget) {
            // During a game the victim's health is never set to zero: scoreGameKill heals and
            // respawns them instead. The method returns before the setHealth call below.
            if (gameActive) {
                scoreGameKill(shooter, playerTarget);
                return true;
            }
            Bukkit.broadcastMessage(ChatColor.RED + playerTarget.getName() + ChatColor.GRAY + " was gibbed by " + ChatColor.GOLD + shooter.getName());
        }
        target.setHealth(0.0);
        return true;
    }

    /**
     * Credits the shooter and moves the victim to a random spawn with fresh protection. It then
     * either advances the shooter's Gun Game level or announces the kill count, and hands the
     * victim a new weapon. The sidebar is refreshed before the win check so the last score is
     * shown before stopGame replaces the scoreboard.
     */
    private void scoreGameKill(Player shooter, Player victim) {
        int kills = gameKills.getOrDefault(shooter.getUniqueId(), 0) + 1;
        gameKills.put(shooter.getUniqueId(), kills);
        healAndReset(victim);
        teleportToRandomSpawn(victim);
        applySpawnProtection(victim);
        if (gameMode == GameModeType.GUN_GAME) {
            advanceGunGame(shooter);
            giveGameWeapon(victim);
        } else {
            Bukkit.broadcastMessage(ChatColor.GOLD + shooter.getName() + ChatColor.GRAY + " shot " + ChatColor.RED + victim.getName() + ChatColor.GRAY + " (" + kills + "/" + getConfig().getInt("kill-goal", 6) + ")");
            giveGameWeapon(victim);
        }
        updateSidebar();

        // The goal used for the win check is at least 1, so a kill-goal of zero or less still
        // needs one kill. Gun Game never wins here, only through the final melee hit.
        int goal = Math.max(1, getConfig().getInt("kill-goal", 6));
        if (gameMode != GameModeType.GUN_GAME && kills >= goal) {
            Bukkit.broadcastMessage(ChatColor.GOLD + shooter.getName() + ChatColor.YELLOW + " wins QuakeCraft!");
            stopGame(true);
        }
    }

    /**
     * Uses the player's max-health attribute value if the attribute exists, otherwise 20. Hunger,
     * fire and momentum are reset as well, so a respawned player does not keep the velocity of the
     * hit.
     */
    private void healAndReset(Player player) {
        double max = 20.0;
        if (player.getAttribute(Attribute.MAX_HEALTH) != null) {
            max = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        }
        player.setHealth(max);
        player.setFoodLevel(20);
        player.setFireTicks(0);
        player.setVelocity(new Vector(0, 0, 0));
    }

    private void dash(Player player) {
        long now = player.getWorld().getGameTime();
        GunStats stats = getGunStats(player);
        if (isCoolingDown(dashCooldowns, player, now, stats.dashCooldownTicks())) {
            return;
        }
        dashCooldowns.put(player.getUniqueId(), now);

        // The dash follows the full look direction, including vertical, and then adds the upward
        // boost. Example with defaults while looking level: horizontal speed 2.2 and vertical
        // speed 0.18.
        Vector velocity = player.getEyeLocation().getDirection().normalize().multiply(stats.dashStrength());
        velocity.setY(velocity.getY() + stats.dashUpwardBoost());
        player.setVelocity(velocity);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.75f, 1.25f);
    }

    /**
     * true while fewer than cooldownTicks game ticks have passed since the stored time. Because a
     * missing entry defaults to -100000, any cooldown shorter than that gap is already over for a
     * first use.
     */
    private boolean isCoolingDown(Map<UUID, Long> map, Player player, long now, int cooldownTicks) {
        return now - map.getOrDefault(player.getUniqueId(), -100000L) < cooldownTicks;
    }

    private void startActionbarTask() {
        // Starts after 1 tick and repeats every 2 ticks. Only players holding a railgun in either
        // hand get the readiness message.
        actionbarTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!isRailgun(player.getInventory().getItemInMainHand()) && !isRailgun(player.getInventory().getItemInOffHand())) {
                    continue;
                }
                long now = player.getWorld().getGameTime();
                long elapsed = now - shootCooldowns.getOrDefault(player.getUniqueId(), -100000L);
                // The cooldown is raised to at least one tick. Example: a 20-tick cooldown with 10
                // ticks elapsed leaves 10 ticks, shown as "Railgun 0.5s". Once elapsed reaches the
                // cooldown, "Railgun ready" is shown instead.
                long remaining = Math.max(0L, Math.max(1, getGunStats(player).cooldownTicks()) - elapsed);
                if (remaining <= 0L) {
                    player.sendActionBar(Component.text("Railgun ready", NamedTextColor.GREEN));
                } else {
                    double seconds = remaining / 20.0;
                    player.sendActionBar(Component.text(String.format(Locale.ROOT, "Railgun %.1fs", seconds), NamedTextColor.YELLOW));
                }
            }
        }, 1L, 2L);
    }

    /**
     * Refuses to start while a game or countdown is already running, or when the selected map has
     * no usable spawnpoints. It also refuses when nobody is online, unless start-when-empty is
     * enabled.
     */
    private void startCountdown(CommandSender sender) {
        if (gameActive || countdownActive) {
            sender.sendMessage(ChatColor.RED + "A QuakeCraft game is already running or counting down.");
            return;
        }
        if (getSpawnpoints().isEmpty()) {
            sender.sendMessage(ChatColor.RED + "Set at least one spawnpoint for map " + getSelectedMap() + " first with /qc spawnpoint <block>.");
            return;
        }
        if (Bukkit.getOnlinePlayers().isEmpty() && !getConfig().getBoolean("start-when-empty", false)) {
            sender.sendMessage(ChatColor.RED + "No players are online.");
            return;
        }

        countdownActive = true;
        int seconds = Math.max(1, getConfig().getInt("countdown-seconds", 10));
        // The one-element array lets the repeating lambda count down a value it cannot otherwise
        // reassign.
        final int[] remaining = {seconds};
        // Runs at once and then every 20 ticks. With 10 seconds it shows 10 down to 1 over ten
        // runs. On the eleventh run the counter is zero, so the task cancels itself by its stored
        // ID, clears the countdown flag and calls beginGame.
        countdownTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            if (remaining[0] <= 0) {
                Bukkit.getScheduler().cancelTask(countdownTaskId);
                countdownTaskId = -1;
                countdownActive = false;
                beginGame();
                return;
            }

            Bukkit.broadcastMessage(ChatColor.GOLD + "QuakeCraft starts in " + remaining[0] + "...");
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendTitle(ChatColor.GOLD + String.valueOf(remaining[0]), ChatColor.YELLOW + "Get ready", 0, 20, 5);
            }
            remaining[0]--;
        }, 0L, 20L);
    }

    /**
     * Resets the game maps, then enrolls only the players online at this moment. Each one has
     * their mode saved and switched to adventure, their score and level set to zero, and is
     * healed, teleported, protected and armed before the shared scoreboard is attached.
     */
    private void beginGame() {
        gameActive = true;
        gameKills.clear();
        assignedGuns.clear();
        gunGameLevels.clear();
        spawnProtectionUntil.clear();
        setupScoreboard();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // putIfAbsent keeps a mode that is already stored, so an earlier mode is never
            // overwritten by the adventure mode this method sets.
            previousGameModes.putIfAbsent(player.getUniqueId(), player.getGameMode());
            player.setGameMode(GameMode.ADVENTURE);
            gameKills.put(player.getUniqueId(), 0);
            gunGameLevels.put(player.getUniqueId(), 0);
            // Random guns are rolled here so that giveGameWeapon a few lines later can print the
            // rolled stats on the item.
            if (gameMode == GameModeType.RANDOM) {
                assignedGuns.put(player.getUniqueId(), randomGun());
            }
            healAndReset(player);
            teleportToRandomSpawn(player);
            applySpawnProtection(player);
            giveGameWeapon(player);
            player.setScoreboard(gameScoreboard);
            player.sendTitle(ChatColor.GOLD + gameMode.displayName, ChatColor.YELLOW + (gameMode == GameModeType.GUN_GAME ? "Level up, then win with melee" : "First to " + getConfig().getInt("kill-goal", 6) + " kills wins"), 5, 35, 10);
        }
        updateSidebar();
        Bukkit.broadcastMessage(ChatColor.GREEN + "QuakeCraft has started in " + gameMode.displayName + " mode!");
    }

    /**
     * Cancels any pending countdown and clears all game state. Each enrolled player gets a cleared
     * inventory and their old mode back, and every online player is moved back to the main
     * scoreboard. The debuffLevels map is left untouched.
     */
    private void stopGame(boolean announce) {
        if (countdownTaskId != -1) {
            Bukkit.getScheduler().cancelTask(countdownTaskId);
            countdownTaskId = -1;
        }
        countdownActive = false;
        gameActive = false;
        gameKills.clear();
        assignedGuns.clear();
        gunGameLevels.clear();
        spawnProtectionUntil.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            GameMode previous = previousGameModes.remove(player.getUniqueId());
            if (previous != null) {
                clearQuakeInventory(player);
                player.setGameMode(previous);
            }
        }
        // Clears stored modes for players who are not online, so a later game does not restore a
        // stale mode for them.
        previousGameModes.clear();
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager != null) {
            Scoreboard main = manager.getMainScoreboard();
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.setScoreboard(main);
            }
        }
        gameScoreboard = null;
        gameObjective = null;
        if (announce) {
            Bukkit.broadcastMessage(ChatColor.GRAY + "QuakeCraft game ended.");
        }
    }

    private void setupScoreboard() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }
        gameScoreboard = manager.getNewScoreboard();
        // Uses a fresh scoreboard for each game, so the objective name never clashes with one from
        // an earlier game.
        gameObjective = gameScoreboard.registerNewObjective("qc_game", "dummy", ChatColor.GOLD + "QuakeCraft");
        gameObjective.setDisplaySlot(DisplaySlot.SIDEBAR);
    }

    /**
     * Every entry is reset and rewritten on each call. The goal or mode line gets score 1000 so it
     * sorts above any player entry, and each player name appears with their kill count, or their
     * level in Gun Game.
     */
    private void updateSidebar() {
        if (gameObjective == null || gameScoreboard == null) {
            return;
        }
        // Copies the entries first, because resetScores changes the set that is being iterated.
        for (String entry : new ArrayList<>(gameScoreboard.getEntries())) {
            gameScoreboard.resetScores(entry);
        }
        String scoreLabel = gameMode == GameModeType.GUN_GAME ? ChatColor.YELLOW + "Mode: Gun Game" : ChatColor.YELLOW + "Goal: " + getConfig().getInt("kill-goal", 6);
        gameObjective.getScore(scoreLabel).setScore(1000);
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        players.sort((a, b) -> Integer.compare(scoreboardValue(b), scoreboardValue(a)));
        for (Player player : players) {
            gameObjective.getScore(ChatColor.WHITE + player.getName()).setScore(scoreboardValue(player));
        }
    }

    private int scoreboardValue(Player player) {
        if (gameMode == GameModeType.GUN_GAME) {
            return gunGameLevels.getOrDefault(player.getUniqueId(), 0);
        }
        return gameKills.getOrDefault(player.getUniqueId(), 0);
    }

    private void giveRailgun(Player player) {
        // Adds a default railgun only when no item in the inventory already has the railgun tag.
        for (ItemStack item : player.getInventory().getContents()) {
            if (isRailgun(item)) {
                return;
            }
        }
        player.getInventory().addItem(createRailgun());
    }

    /**
     * Removes every railgun and golden weapon first, so a player never holds two game weapons. It
     * then gives the golden weapon at the final Gun Game level, or otherwise a railgun built from
     * the player's current stats.
     */
    private void giveGameWeapon(Player player) {
        clearQuakeWeapons(player);
        if (gameMode == GameModeType.GUN_GAME && isAtFinalGunGameLevel(player)) {
            player.getInventory().addItem(createFinalWeapon());
        } else {
            player.getInventory().addItem(createRailgun(getGunStats(player)));
        }
    }

    private void clearQuakeWeapons(Player player) {
        // Works on the array returned by getContents and writes it back in one setContents call,
        // so the removals take effect.
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (isRailgun(contents[i]) || isFinalWeapon(contents[i])) {
                contents[i] = null;
            }
        }
        player.getInventory().setContents(contents);
    }

    private void clearQuakeInventory(Player player) {
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        // Clears the main inventory, the four armor slots and the extra slots, which include the
        // offhand. The extra array length is read from the inventory itself.
        player.getInventory().setExtraContents(new ItemStack[player.getInventory().getExtraContents().length]);
    }

    private void teleportToRandomSpawn(Player player) {
        List<Location> spawns = getSpawnpoints();
        if (spawns.isEmpty()) {
            return;
        }
        // Picks a uniformly random index into the list of valid spawns. Each call receives a
        // clone, so the player is never teleported to a shared Location object.
        int index = (int) (Math.random() * spawns.size());
        player.teleport(spawns.get(index).clone());
    }

    private void applySpawnProtection(Player player) {
        // The protection length is at least one tick. The default of 30 ticks is about 1.5 seconds
        // at 20 ticks per second.
        long ticks = Math.max(1, getConfig().getInt("spawn-invincibility-ticks", 30));
        spawnProtectionUntil.put(player.getUniqueId(), player.getWorld().getGameTime() + ticks);
        playSpawnProtectionEffect(player);
    }

    private void playSpawnProtectionEffect(Player player) {
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.8f, 1.4f);
        player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0.0, 1.0, 0.0), 28, 0.45, 0.7, 0.45, 0.08);
    }

    private boolean isSpawnProtected(Player player) {
        long until = spawnProtectionUntil.getOrDefault(player.getUniqueId(), 0L);
        // Expired and missing entries both return false, and the stored value is removed so the
        // map does not keep old expiry times.
        if (until <= player.getWorld().getGameTime()) {
            spawnProtectionUntil.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    /**
     * Appends the serialized location to the map's list. It also makes that map the selected one,
     * so a newly placed spawn is used by the next game.
     */
    private void addSpawnpoint(String mapKey, Location location) {
        List<String> serialized = new ArrayList<>(getConfig().getStringList(mapPath(mapKey) + ".spawnpoints"));
        serialized.add(serializeLocation(location));
        getConfig().set(mapPath(mapKey) + ".spawnpoints", serialized);
        getConfig().set("selected-map", mapKey);
        saveConfig();
    }

    /**
     * The index refers to the list of valid locations that getSpawnpoints builds, while the raw
     * list can also hold unreadable strings. Each bad entry found at or before the index moves the
     * index one further. Example: for raw entries [A, bad, B], index 1 (B) becomes 2 after the bad
     * entry is skipped, and raw entry 2 is removed.
     */
    private boolean removeSpawnpoint(int index) {
        String mapKey = getSelectedMap();
        List<String> serialized = new ArrayList<>(getConfig().getStringList(mapPath(mapKey) + ".spawnpoints"));
        for (int i = 0; i <= index && i < serialized.size(); i++) {
            if (deserializeLocation(serialized.get(i)) == null) {
                index++;
            }
        }
        if (index < 0 || index >= serialized.size()) {
            return false;
        }
        serialized.remove(index);
        getConfig().set(mapPath(mapKey) + ".spawnpoints", serialized);
        saveConfig();
        return true;
    }

    private void listSpawnpoints(CommandSender sender) {
        List<Location> spawns = getSpawnpoints();
        if (spawns.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No QuakeCraft spawnpoints set for map " + getSelectedMap() + ".");
            return;
        }
        sender.sendMessage(ChatColor.GOLD + "QuakeCraft spawnpoints for map " + ChatColor.YELLOW + getSelectedMap() + ChatColor.GOLD + ":");
        // IDs are printed starting from 1. The spawnpoints remove command subtracts one before
        // calling removeSpawnpoint.
        for (int i = 0; i < spawns.size(); i++) {
            Location loc = spawns.get(i);
            sender.sendMessage(ChatColor.YELLOW + "#" + (i + 1) + ChatColor.GRAY + " " + loc.getWorld().getName() + " "
                    + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
        }
    }

    private void removeNearestSpawnpoint(Player player) {
        List<Location> spawns = getSpawnpoints();
        if (spawns.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "No QuakeCraft spawnpoints set.");
            return;
        }
        int bestIndex = -1;
        double bestDistance = Double.MAX_VALUE;
        // Only spawns in the player's world are compared. Squared distance is enough to find the
        // minimum without a square root.
        for (int i = 0; i < spawns.size(); i++) {
            Location loc = spawns.get(i);
            if (!loc.getWorld().equals(player.getWorld())) {
                continue;
            }
            double distance = loc.distanceSquared(player.getLocation());
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        if (bestIndex == -1) {
            player.sendMessage(ChatColor.RED + "No spawnpoints found in this world.");
            return;
        }
        if (!removeSpawnpoint(bestIndex)) {
            player.sendMessage(ChatColor.RED + "Could not remove the nearest spawnpoint.");
            return;
        }
        player.sendMessage(ChatColor.GREEN + "Removed nearest spawnpoint (#" + (bestIndex + 1) + ").");
    }

    /**
     * Reads the selected map's list and drops entries that are malformed or name an unloaded
     * world. If none remain, it uses the top-level spawnpoints list instead.
     */
    private List<Location> getSpawnpoints() {
        List<Location> spawns = new ArrayList<>();
        for (String value : getConfig().getStringList(mapPath(getSelectedMap()) + ".spawnpoints")) {
            Location loc = deserializeLocation(value);
            if (loc != null) {
                spawns.add(loc);
            }
        }
        if (spawns.isEmpty()) {
            for (String value : getConfig().getStringList("spawnpoints")) {
                Location loc = deserializeLocation(value);
                if (loc != null) {
                    spawns.add(loc);
                }
            }
        }
        return spawns;
    }

    /**
     * Map names come from the direct children of the maps section, sorted case-insensitively, so
     * the menu cycles through them in a stable order.
     */
    private List<String> getMapKeys() {
        if (getConfig().getConfigurationSection("maps") == null) {
            return new ArrayList<>();
        }
        List<String> keys = new ArrayList<>(getConfig().getConfigurationSection("maps").getKeys(false));
        keys.sort(String::compareToIgnoreCase);
        return keys;
    }

    private String getSelectedMap() {
        return normalizeMapKey(getConfig().getString("selected-map", "sandstone"));
    }

    private void setSelectedMap(String mapKey) {
        getConfig().set("selected-map", normalizeMapKey(mapKey));
        saveConfig();
    }

    private void selectNextMap() {
        List<String> keys = getMapKeys();
        if (keys.isEmpty()) {
            return;
        }
        int index = keys.indexOf(getSelectedMap());
        // Wraps from the last map back to the first. If the selected map is not among the saved
        // keys, indexOf gives -1 and the first key is chosen.
        setSelectedMap(keys.get((index + 1) % keys.size()));
    }

    private String mapPath(String mapKey) {
        return "maps." + normalizeMapKey(mapKey);
    }

    /**
     * Example: "Desert Map-2" becomes "desert_map_2". Every read and write of a map path goes
     * through this function, so differently typed names resolve to the same config section.
     */
    private String normalizeMapKey(String mapKey) {
        return mapKey.toLowerCase(Locale.ROOT).replace(' ', '_').replace("-", "_");
    }

    /**
     * Produces "world,x,y,z,yaw,pitch", for example "world,10.5,65.0,-3.5,90.0,0.0", which
     * deserializeLocation splits on commas.
     */
    private String serializeLocation(Location location) {
        return location.getWorld().getName()
                + "," + location.getX()
                + "," + location.getY()
                + "," + location.getZ()
                + "," + location.getYaw()
                + "," + location.getPitch();
    }

    /**
     * Returns null when there are fewer than six fields, when the world is not loaded, or when a
     * number does not parse. Callers skip null entries instead of failing.
     */
    private Location deserializeLocation(String value) {
        String[] parts = value.split(",");
        if (parts.length < 6) {
            return null;
        }
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        try {
            return new Location(
                    world,
                    Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]),
                    Float.parseFloat(parts[4]),
                    Float.parseFloat(parts[5])
            );
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Places small glowing block displays along the ray, with their material, spacing, size and
     * lifetime read from config and clamped. Example with the defaults over 80 blocks: points at
     * 1.4, 2.4, up to 79.4, giving 79 segments that each disappear after 5 ticks.
     */
    private void spawnTrail(World world, Location start, Vector dir, double maxDistance) {
        Material configured = materialFromConfig("trail-material", Material.LIGHT_GRAY_STAINED_GLASS);
        // Falls back to glass when the configured material is not a block, because a block display
        // can only show block data.
        if (!configured.isBlock()) {
            configured = Material.LIGHT_GRAY_STAINED_GLASS;
        }
        final Material trailMaterial = configured;

        double spawnOffset = Math.max(0.0, getConfig().getDouble("trail-start-offset-blocks", 1.4));
        // Spacing has a floor of half a block, which limits the number of entities spawned per
        // shot: about two per block of range at most.
        double spacing = Math.max(0.5, getConfig().getDouble("trail-spacing-blocks", 1.0));
        int lifetimeTicks = Math.max(1, getConfig().getInt("trail-lifetime-ticks", 5));
        float displaySize = (float) Math.max(0.04, Math.min(0.75, getConfig().getDouble("trail-display-size", 0.16)));

        for (double d = spawnOffset; d < maxDistance; d += spacing) {
            Location point = start.clone().add(dir.clone().multiply(d));
            spawnTrailParticles(world, point);
            BlockDisplay display = world.spawn(point, BlockDisplay.class, segment -> {
                segment.setBlock(trailMaterial.createBlockData());
                segment.setBillboard(Display.Billboard.CENTER);
                segment.setBrightness(new Display.Brightness(15, 15));
                segment.setViewRange(96.0f);
                segment.setInterpolationDuration(Math.min(5, lifetimeTicks));
                // The translation of minus half the size centers the scaled cube on the trail
                // point, instead of placing its corner there.
                segment.setTransformation(new Transformation(
                        new Vector3f(-displaySize * 0.5f, -displaySize * 0.5f, -displaySize * 0.5f),
                        new Quaternionf(),
                        new Vector3f(displaySize, displaySize, displaySize),
                        new Quaternionf()
                ));
            });
            // Each segment gets its own delayed removal, so the trail clears itself even when no
            // other code runs.
            Bukkit.getScheduler().runTaskLater(this, display::remove, lifetimeTicks);
        }
    }

    private void spawnTrailParticles(World world, Location point) {
        if (!getConfig().getBoolean("trail-particles", true)) {
            return;
        }
        world.spawnParticle(Particle.END_ROD, point, 1, 0.015, 0.015, 0.015, 0.0);
        world.spawnParticle(Particle.WHITE_SMOKE, point, 1, 0.02, 0.02, 0.02, 0.0);
    }

    private ItemStack createRailgun() {
        return createRailgun(defaultGun());
    }

    /**
     * The display name and the cooldown, range and radius lore come from the given stats, so each
     * mode's gun shows its own numbers. Example: a 20-tick cooldown appears as "Cooldown: 1.0s".
     */
    private ItemStack createRailgun(GunStats stats) {
        Material material = materialFromConfig("railgun-material", Material.GOLDEN_HOE);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(stats.name());

        List<String> lore = new ArrayList<>();
        for (String line : getConfig().getStringList("lore")) {
            lore.add(color(line));
        }
        lore.add(ChatColor.GRAY + "Cooldown: " + String.format(Locale.ROOT, "%.1fs", stats.cooldownTicks() / 20.0));
        lore.add(ChatColor.GRAY + "Range: " + String.format(Locale.ROOT, "%.0f blocks", stats.rangeBlocks()));
        lore.add(ChatColor.GRAY + "Hit radius: " + String.format(Locale.ROOT, "%.2f", stats.hitRadiusBlocks()));
        meta.setLore(lore);
        meta.setUnbreakable(true);
        // The tag is what makes this item count as a railgun. The material comes from config and
        // could match ordinary items, so the tag is needed to tell them apart.
        meta.getPersistentDataContainer().set(railgunKey, PersistentDataType.BYTE, (byte) 1);

        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createFinalWeapon() {
        ItemStack item = new ItemStack(Material.GOLDEN_SWORD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Golden Gun" + ChatColor.YELLOW + " (Melee)");
        meta.setLore(List.of(ChatColor.YELLOW + "Melee a player to win Gun Game."));
        meta.setUnbreakable(true);
        meta.getPersistentDataContainer().set(finalWeaponKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Takes the map name from the material. Example: SANDSTONE gives map "sandstone", which is
     * also the default selected map.
     */
    private ItemStack createSpawnpointItem(Material material) {
        return createSpawnpointItem(material, normalizeMapKey(material.name()));
    }

    private ItemStack createSpawnpointItem(Material material, String mapKey) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        String normalizedMap = normalizeMapKey(mapKey);
        meta.setDisplayName(ChatColor.GOLD + "QuakeCraft Spawnpoint: " + ChatColor.YELLOW + normalizedMap);
        meta.setLore(List.of(ChatColor.YELLOW + "Place to add a spawn for map " + normalizedMap + "."));
        meta.getPersistentDataContainer().set(spawnpointKey, PersistentDataType.BYTE, (byte) 1);
        meta.getPersistentDataContainer().set(spawnpointMapKey, PersistentDataType.STRING, normalizedMap);
        item.setItemMeta(meta);
        return item;
    }

    private boolean isRailgun(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(railgunKey, PersistentDataType.BYTE);
    }

    private boolean isSpawnpointItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(spawnpointKey, PersistentDataType.BYTE);
    }

    private String getSpawnpointItemMap(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return getSelectedMap();
        }
        String value = item.getItemMeta().getPersistentDataContainer().get(spawnpointMapKey, PersistentDataType.STRING);
        // A stored map name is normalized again before use, and an item with no stored name falls
        // back to the selected map.
        return value == null ? getSelectedMap() : normalizeMapKey(value);
    }

    private boolean isFinalWeapon(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(finalWeaponKey, PersistentDataType.BYTE);
    }

    private Material materialFromConfig(String path, Material fallback) {
        // The config value is upper-cased before lookup. A name that does not match any material
        // returns the fallback.
        Material material = Material.matchMaterial(getConfig().getString(path, fallback.name()).toUpperCase(Locale.ROOT));
        return material == null ? fallback : material;
    }

    /**
     * Turns names like "grass", "plains" or "desert" into block materials. Hyphens become
     * underscores. Unknown names return null, which the spawnpoint command rejects.
     */
    private Material spawnpointMaterial(String input) {
        String normalized = input.toUpperCase(Locale.ROOT).replace("-", "_");
        if (normalized.equals("GRASS") || normalized.equals("PLAINS")) {
            normalized = "GRASS_BLOCK";
        }
        if (normalized.equals("DESERT")) {
            normalized = "SANDSTONE";
        }
        return Material.matchMaterial(normalized);
    }

    private String color(String input) {
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    /**
     * Builds a new 36-slot menu each time, so labels such as mode, map and spawn count are
     * current. The slot numbers must match the cases in onGuiClick.
     */
    private void openGui(Player player) {
        Inventory inv = Bukkit.createInventory(null, 36, ChatColor.GOLD + "QuakeCraft");
        inv.setItem(10, guiItem(Material.LIME_CONCRETE, ChatColor.GREEN + "Start Game", List.of(ChatColor.GRAY + "Starts the countdown.")));
        inv.setItem(12, guiItem(Material.RED_CONCRETE, ChatColor.RED + "Stop Game", List.of(ChatColor.GRAY + "Stops the current game.")));
        inv.setItem(14, guiItem(Material.COMPARATOR, ChatColor.GOLD + "Mode: " + gameMode.displayName, List.of(ChatColor.GRAY + "Click to cycle modes.", ChatColor.YELLOW + "Normal, Random Guns, Gun Game")));
        inv.setItem(16, guiItem(Material.MAP, ChatColor.YELLOW + "List Spawnpoints", List.of(ChatColor.GRAY + "Prints spawnpoint IDs in chat.", ChatColor.GRAY + "Map: " + getSelectedMap(), ChatColor.GRAY + "Current: " + getSpawnpoints().size())));
        inv.setItem(24, guiItem(Material.GRASS_BLOCK, ChatColor.AQUA + "Selected Map: " + getSelectedMap(), List.of(ChatColor.GRAY + "Click to cycle saved maps.", ChatColor.GRAY + "Use /qc map <name> for exact choice.")));
        inv.setItem(28, guiItem(Material.BARRIER, ChatColor.RED + "Remove Nearest Spawnpoint", List.of(ChatColor.GRAY + "Removes the closest saved spawn.")));
        inv.setItem(30, guiItem(Material.SANDSTONE, ChatColor.GOLD + "Get Spawnpoint Block", List.of(ChatColor.GRAY + "Place it to add a spawnpoint.")));
        inv.setItem(32, guiItem(Material.MILK_BUCKET, ChatColor.AQUA + "Clear Debuffs", List.of(ChatColor.GRAY + "Clears all runtime gun debuffs.")));
        guiInventories.add(inv);
        player.openInventory(inv);
    }

    private ItemStack guiItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.GOLD + "/qc gui" + ChatColor.GRAY + ", /qc start, /qc stop, /qc mode <normal|random|gun_game>, /qc map <name>, /qc spawnpoints list/remove <id>, /qc debuff <player> [level|clear]");
            return true;
        }

        if (args[0].equalsIgnoreCase("gui")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Only players can open the GUI.");
                return true;
            }
            if (!sender.hasPermission("quakecraft.game")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            openGui(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("quakecraft.reload")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            // Reloading discards values changed in memory. copyDefaults and saveConfig restore any
            // missing keys, and the game mode is read again from the reloaded default.
            reloadConfig();
            getConfig().options().copyDefaults(true);
            saveConfig();
            gameMode = parseGameMode(getConfig().getString("default-game-mode", "NORMAL"));
            sender.sendMessage(ChatColor.GREEN + "QuakeCraft config reloaded.");
            return true;
        }

        if (args[0].equalsIgnoreCase("debug")) {
            if (!sender.hasPermission("quakecraft.debug")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            boolean next = !getConfig().getBoolean("debug-interactions", false);
            getConfig().set("debug-interactions", next);
            saveConfig();
            sender.sendMessage(ChatColor.GREEN + "QuakeCraft interaction debug is now " + (next ? "enabled" : "disabled") + ".");
            return true;
        }

        if (args[0].equalsIgnoreCase("testshoot")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Only players can test shoot.");
                return true;
            }
            if (!sender.hasPermission("quakecraft.debug")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            shoot(player);
            sender.sendMessage(ChatColor.GREEN + "Forced a test shot.");
            return true;
        }

        if (args[0].equalsIgnoreCase("start")) {
            if (!sender.hasPermission("quakecraft.game")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            startCountdown(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("stop")) {
            if (!sender.hasPermission("quakecraft.game")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            stopGame(true);
            return true;
        }

        if (args[0].equalsIgnoreCase("mode")) {
            if (!sender.hasPermission("quakecraft.game")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.YELLOW + "Current mode: " + gameMode.displayName + ". Use normal, random, or gun_game.");
                return true;
            }
            // Hyphens are converted before parsing. parseGameMode maps any unrecognized name to
            // Normal, so this branch always sets some mode and saves it as the default.
            gameMode = parseGameMode(args[1].replace('-', '_'));
            getConfig().set("default-game-mode", gameMode.name());
            saveConfig();
            sender.sendMessage(ChatColor.GREEN + "QuakeCraft mode set to " + gameMode.displayName + ".");
            return true;
        }

        if (args[0].equalsIgnoreCase("map")) {
            if (!sender.hasPermission("quakecraft.game")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
                List<String> maps = getMapKeys();
                sender.sendMessage(ChatColor.GOLD + "Selected map: " + ChatColor.YELLOW + getSelectedMap());
                sender.sendMessage(ChatColor.GOLD + "Saved maps: " + ChatColor.YELLOW + (maps.isEmpty() ? "none" : String.join(", ", maps)));
                return true;
            }
            setSelectedMap(args[1]);
            sender.sendMessage(ChatColor.GREEN + "Selected QuakeCraft map " + ChatColor.YELLOW + getSelectedMap() + ChatColor.GREEN + ".");
            return true;
        }

        if (args[0].equalsIgnoreCase("debuff")) {
            if (!sender.hasPermission("quakecraft.debuff")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Use /qc debuff <player> [level|clear].");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            // Clearing removes the level and re-gives the weapon, so the item's name and lore drop
            // the debuff suffix.
            if (args.length >= 3 && args[2].equalsIgnoreCase("clear")) {
                debuffLevels.remove(target.getUniqueId());
                sender.sendMessage(ChatColor.GREEN + "Cleared QuakeCraft debuff for " + target.getName() + ".");
                giveGameWeapon(target);
                return true;
            }
            int level = 1;
            if (args.length >= 3) {
                try {
                    // A missing level means 1. Negative numbers are raised to 0, and 0 removes the
                    // debuff instead of storing it.
                    level = Math.max(0, Integer.parseInt(args[2]));
                } catch (NumberFormatException exception) {
                    sender.sendMessage(ChatColor.RED + "Debuff level must be a number or clear.");
                    return true;
                }
            }
            if (level <= 0) {
                debuffLevels.remove(target.getUniqueId());
            } else {
                debuffLevels.put(target.getUniqueId(), level);
            }
            // giveGameWeapon replaces the target's game weapon whether or not a game is running,
            // so the new stats take effect at once.
            giveGameWeapon(target);
            sender.sendMessage(ChatColor.GREEN + "Set QuakeCraft debuff for " + target.getName() + " to " + level + ".");
            return true;
        }

        if (args[0].equalsIgnoreCase("spawnpoint")) {
            if (!sender.hasPermission("quakecraft.game")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Only players can receive spawnpoint blocks.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Use /qc spawnpoint <block>, for example /qc spawnpoint sandstone.");
                return true;
            }
            Material input = spawnpointMaterial(args[1]);
            if (input == null || !input.isBlock() || input.isAir()) {
                sender.sendMessage(ChatColor.RED + "That is not a placeable block.");
                return true;
            }
            // The map name comes from the raw argument, not the resolved material. Example:
            // "desert" gives sandstone blocks that add spawns to map "desert".
            String mapKey = normalizeMapKey(args[1]);
            player.getInventory().addItem(createSpawnpointItem(input, mapKey));
            sender.sendMessage(ChatColor.GREEN + "Place the marked " + input.name().toLowerCase(Locale.ROOT) + " block to add a spawnpoint for map " + ChatColor.YELLOW + mapKey + ChatColor.GREEN + ".");
            return true;
        }

        if (args[0].equalsIgnoreCase("spawnpoints")) {
            if (!sender.hasPermission("quakecraft.game")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (args.length >= 2 && !args[1].equalsIgnoreCase("list")) {
                if (args[1].equalsIgnoreCase("remove")) {
                    if (args.length < 3) {
                        sender.sendMessage(ChatColor.RED + "Use /qc spawnpoints remove <id>.");
                        return true;
                    }
                    try {
                        // IDs are one-based from the user's point of view and converted to the
                        // zero-based index that removeSpawnpoint expects.
                        int id = Integer.parseInt(args[2]) - 1;
                        if (removeSpawnpoint(id)) {
                            sender.sendMessage(ChatColor.GREEN + "Removed spawnpoint #" + (id + 1) + ".");
                        } else {
                            sender.sendMessage(ChatColor.RED + "No spawnpoint with that ID.");
                        }
                    } catch (NumberFormatException exception) {
                        sender.sendMessage(ChatColor.RED + "Spawnpoint ID must be a number.");
                    }
                    return true;
                }
                sender.sendMessage(ChatColor.RED + "Use /qc spawnpoints list or /qc spawnpoints remove <id>.");
                return true;
            }
            listSpawnpoints(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("give")) {
            if (!sender.hasPermission("quakecraft.give")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            Player target;
            if (args.length >= 2) {
                target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
            } else if (sender instanceof Player player) {
                target = player;
            } else {
                sender.sendMessage(ChatColor.RED + "Console must use /qc give <player>.");
                return true;
            }
            // Always gives a railgun with the config defaults. During a game, however, shots and
            // dashes use getGunStats, so the player's mode-specific stats still apply when firing.
            target.getInventory().addItem(createRailgun());
            sender.sendMessage(ChatColor.GREEN + "Gave a railgun to " + target.getName() + ".");
            return true;
        }

        sender.sendMessage(ChatColor.RED + "Unknown subcommand.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The first argument gets every subcommand name. Later positions get players, modes,
        // spawnpoint actions, saved maps or debuff levels, depending on the subcommand.
        if (args.length == 1) {
            return List.of("gui", "give", "reload", "testshoot", "debug", "spawnpoint", "spawnpoints", "start", "stop", "mode", "map", "debuff");
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("debuff"))) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return names;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("mode")) {
            return List.of("normal", "random", "gun_game");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("spawnpoints")) {
            return List.of("list", "remove");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("map")) {
            List<String> names = new ArrayList<>(getMapKeys());
            names.add("list");
            return names;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("debuff")) {
            return List.of("1", "2", "3", "clear");
        }
        return Collections.emptyList();
    }

    /**
     * Picks the base stats by mode during a game and uses the config defaults otherwise. Every
     * result then passes through applyDebuff, so debuffs also apply outside a game.
     */
    private GunStats getGunStats(Player player) {
        GunStats base;
        if (gameActive && gameMode == GameModeType.RANDOM) {
            // computeIfAbsent covers players who have no rolled gun, so each of them gets exactly
            // one random gun that stays the same until the maps are cleared.
            base = assignedGuns.computeIfAbsent(player.getUniqueId(), uuid -> randomGun());
        } else if (gameActive && gameMode == GameModeType.GUN_GAME) {
            base = gunGameGun(gunGameLevels.getOrDefault(player.getUniqueId(), 0));
        } else {
            base = defaultGun();
        }
        return applyDebuff(player, base);
    }

    private GunStats defaultGun() {
        // Each config value is clamped to a lower limit: cooldowns at least one tick, range at
        // least 1 block, radius and dash strength at least 0.1. This keeps isCoolingDown and the
        // trail loop working even with bad settings.
        return new GunStats(
                color(getConfig().getString("railgun-name", "&6Rail Gun")),
                Math.max(1, getConfig().getInt("shoot-cooldown-ticks", 20)),
                Math.max(1, getConfig().getInt("dash-cooldown-ticks", 40)),
                Math.max(1.0, getConfig().getDouble("range-blocks", 80.0)),
                Math.max(0.1, getConfig().getDouble("hit-radius-blocks", 0.75)),
                Math.max(0.1, getConfig().getDouble("dash-strength", 2.2)),
                getConfig().getDouble("dash-upward-boost", 0.18)
        );
    }

    /**
     * Rolls stats from fixed ranges: shot cooldown 6 to 100 ticks, dash cooldown 20 to 120 ticks,
     * range 22 to 140 blocks, hit radius 0.25 to 1.5, dash strength 0.7 to 4.1 and upward boost
     * 0.08 to 0.4. The name depends only on the shot cooldown: 70 or more is heavy, and 12 or less
     * is hair trigger.
     */
    private GunStats randomGun() {
        int shootCooldown = 6 + random.nextInt(95);
        int dashCooldown = 20 + random.nextInt(101);
        double range = 22.0 + random.nextDouble() * 118.0;
        double hitRadius = 0.25 + random.nextDouble() * 1.25;
        double dashStrength = 0.7 + random.nextDouble() * 3.4;
        String name = shootCooldown >= 70 ? "Heavy Railgun" : shootCooldown <= 12 ? "Hair Trigger Railgun" : "Random Railgun";
        return new GunStats(
                ChatColor.LIGHT_PURPLE + name,
                shootCooldown,
                dashCooldown,
                range,
                hitRadius,
                dashStrength,
                0.08 + random.nextDouble() * 0.32
        );
    }

    /**
     * Interpolates linearly from weak to strong as the level rises. With the default 6 levels,
     * level 0 gives a 100-tick cooldown, 18 blocks of range and a 0.25 radius, and level 5 gives
     * 12 ticks, 100 blocks and 1.05. Levels at or above the final one are held at the strongest
     * gun.
     */
    private GunStats gunGameGun(int level) {
        int finalLevel = getFinalGunGameLevel();
        int safeLevel = Math.max(0, Math.min(level, finalLevel - 1));
        // When there is only one level, progress is fixed at 1.0, so the only gun is the strongest
        // one and the division by zero is avoided.
        double progress = finalLevel <= 1 ? 1.0 : safeLevel / (double) (finalLevel - 1);
        int shootCooldown = (int) Math.round(100.0 - progress * 88.0);
        int dashCooldown = (int) Math.round(110.0 - progress * 80.0);
        return new GunStats(
                ChatColor.YELLOW + "Gun Game L" + (safeLevel + 1),
                shootCooldown,
                dashCooldown,
                18.0 + progress * 82.0,
                0.25 + progress * 0.8,
                0.7 + progress * 2.0,
                0.14
        );
    }

    /**
     * Each debuff level adds 35 percent to both cooldowns and removes 12 percent from range, hit
     * radius and dash strength, with that multiplier floored at 0.25. Example at level 2: a
     * 20-tick cooldown becomes 34, and an 80-block range becomes 60.8.
     */
    private GunStats applyDebuff(Player player, GunStats stats) {
        int level = Math.max(0, debuffLevels.getOrDefault(player.getUniqueId(), 0));
        if (level <= 0) {
            return stats;
        }
        double cooldownMultiplier = 1.0 + level * 0.35;
        double rangeMultiplier = Math.max(0.25, 1.0 - level * 0.12);
        return new GunStats(
                stats.name() + ChatColor.RED + " -" + level,
                (int) Math.round(stats.cooldownTicks() * cooldownMultiplier),
                (int) Math.round(stats.dashCooldownTicks() * cooldownMultiplier),
                stats.rangeBlocks() * rangeMultiplier,
                Math.max(0.15, stats.hitRadiusBlocks() * rangeMultiplier),
                Math.max(0.4, stats.dashStrength() * rangeMultiplier),
                stats.dashUpwardBoost()
        );
    }

    /**
     * Raises the level by one and re-arms the player. Levels are zero-based, so the announced gun
     * number is one higher. With 6 levels, the sixth kill reaches level 6, which is final, and
     * gives the golden melee weapon.
     */
    private void advanceGunGame(Player player) {
        int nextLevel = gunGameLevels.getOrDefault(player.getUniqueId(), 0) + 1;
        gunGameLevels.put(player.getUniqueId(), nextLevel);
        if (isAtFinalGunGameLevel(player)) {
            Bukkit.broadcastMessage(ChatColor.GOLD + player.getName() + ChatColor.YELLOW + " reached the final golden melee weapon!");
        } else {
            Bukkit.broadcastMessage(ChatColor.GOLD + player.getName() + ChatColor.GRAY + " advanced to gun level " + (nextLevel + 1) + ".");
        }
        giveGameWeapon(player);
    }

    private boolean isAtFinalGunGameLevel(Player player) {
        return gunGameLevels.getOrDefault(player.getUniqueId(), 0) >= getFinalGunGameLevel();
    }

    /**
     * Defaults to 6, and values below 1 are raised to 1.
     */
    private int getFinalGunGameLevel() {
        return Math.max(1, getConfig().getInt("gun-game-levels", 6));
    }

    /**
     * Accepts the names in any case, with hyphens or underscores, plus the aliases random_guns and
     * gungame. Anything else gives Normal instead of an error.
     */
    private GameModeType parseGameMode(String value) {
        String normalized = value.toUpperCase(Locale.ROOT).replace("-", "_");
        if (normalized.equals("RANDOM_GUNS")) {
            normalized = "RANDOM";
        }
        if (normalized.equals("GUNGAME")) {
            normalized = "GUN_GAME";
        }
        try {
            return GameModeType.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return GameModeType.NORMAL;
        }
    }

    private enum GameModeType {
        NORMAL("Normal"),
        RANDOM("Random Guns"),
        GUN_GAME("Gun Game");

        private final String displayName;

        GameModeType(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Steps to the next constant in declaration order and wraps around, so the menu cycles
         * Normal, Random Guns, Gun Game and back to Normal.
         */
        private GameModeType next() {
            GameModeType[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Immutable weapon stats. Cooldowns are in game ticks, and range and hit radius are in blocks.
     * Debuffed and rolled variants are new instances, never changed copies.
     */
    private record GunStats(
            String name,
            int cooldownTicks,
            int dashCooldownTicks,
            double rangeBlocks,
            double hitRadiusBlocks,
            double dashStrength,
            double dashUpwardBoost
    ) {
    }

    /**
     * A target found by findHits. distance is how far along the shot ray the target's center lies,
     * which sets the order kills are applied in.
     */
    private record Hit(LivingEntity entity, double distance) {
    }
}
