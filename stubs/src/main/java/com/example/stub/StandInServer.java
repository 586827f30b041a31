// Stand-in for the Paper server (stubs/): not a Minecraft server; it renders nothing.
package com.example.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds the worlds "world", "world_nether" and "world_the_end", the online players, the
 * registered listeners and the timer tasks, which run only when ticks are advanced. Loads one
 * plugin from its plugin.yml. The console (main) and the tests drive it through handle().
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Handler(Listener listener, Method method, Class<?> type, boolean ignoreCancelled) {}

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;
        private boolean cancelled;

        private Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private final File root;
    private final PrintStream out;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("Console", message); }

        @Override
        public void sendMessage(Component message) { print("Console", StandInPlayer.plain(message)); }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };
    private JavaPlugin plugin;
    private Set<String> commands = Set.of();
    private long currentTick;

    /** root is the server folder: plugins live in root/plugins/&lt;name&gt;. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new StandInWorld(name));
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml through the loader, creates its main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = description.getString("name", null);
        ConfigurationSection declared = description.getConfigurationSection("commands");
        commands = declared == null ? Set.of() : declared.getKeys(false);
        plugin = (JavaPlugin) loader.loadClass(description.getString("main", null)).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        print("Server", "Enabling " + name);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        if (plugin != null) {
            print("Server", "Disabling " + plugin.getName());
            plugin.onDisable();
        }
        tasks.clear();
    }

    /** Runs one console line; false once the line is "stop". */
    public boolean handle(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "stop" -> { return false; }
                case "join" -> join(a[1], a.length > 2 ? a[2] : "world", a.length > 3 && a[3].equals("op"));
                case "level" -> player(a[1]).setLevel(Integer.parseInt(a[2]));
                case "hand" -> player(a[1]).getInventory().setItemInMainHand(item(a, 2));
                case "set" -> fill(world(a[1]), num(a, 2), num(a, 2), material(a[5]));
                case "fill" -> fill(world(a[1]), num(a, 2), num(a, 5), material(a[8]));
                case "rightclick" -> rightClick(player(a[1]), num(a, 2));
                case "break" -> breakBlock(player(a[1]), num(a, 2));
                case "slot" -> click(player(a[1]), Integer.parseInt(a[2]), item(a, 3));
                case "close" -> close(player(a[1]));
                case "tick" -> tick(Long.parseLong(a[1]));
                case "show" -> show(player(a[1])).forEach(out::println);
                default -> {
                    String name = a[0].substring(0, a[0].length() - 1);
                    if (a[0].endsWith(":") && players.containsKey(name)) {
                        dispatch(players.get(name), line.substring(line.indexOf(':') + 1));
                    } else {
                        dispatch(console, line);
                    }
                }
            }
        } catch (RuntimeException ex) {
            print("Server", "Could not run '" + line.trim() + "': " + ex);
        }
        return true;
    }

    public StandInPlayer join(String name, String worldName, boolean op) {
        StandInWorld w = world(worldName);
        StandInPlayer p = new StandInPlayer(this, name, w, new Location(w, 16 * players.size() + 0.5, 100, 0.5), op);
        players.put(name, p);
        callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void fill(StandInWorld w, int[] from, int[] to, Material type) {
        for (int x = Math.min(from[0], to[0]); x <= Math.max(from[0], to[0]); x++) {
            for (int y = Math.min(from[1], to[1]); y <= Math.max(from[1], to[1]); y++) {
                for (int z = Math.min(from[2], to[2]); z <= Math.max(from[2], to[2]); z++) w.setType(x, y, z, type);
            }
        }
    }

    /** A right click with the main hand on a block of the player's world. */
    public void rightClick(StandInPlayer p, int[] at) {
        callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getWorld().getBlockAt(at[0], at[1], at[2]), EquipmentSlot.HAND));
    }

    /** The block becomes air unless a listener cancels the break. */
    public void breakBlock(StandInPlayer p, int[] at) {
        // The block just becomes air and nothing drops, unlike a real break.
        if (!callEvent(new BlockBreakEvent(p.getWorld().getBlockAt(at[0], at[1], at[2]), p)).isCancelled()) {
            ((StandInWorld) p.getWorld()).setType(at[0], at[1], at[2], Material.AIR);
        }
    }

    /** Places the item (AIR empties the slot) in the player's open inventory, unless the click is cancelled. */
    public void click(StandInPlayer p, int slot, ItemStack item) {
        InventoryView view = p.openView();
        if (view == null) throw new IllegalStateException(p.getName() + " has no open inventory");
        if (!callEvent(new InventoryClickEvent(view, slot)).isCancelled()) view.getTopInventory().setItem(slot, item);
    }

    public void close(StandInPlayer p) {
        InventoryView view = p.openView();
        if (view == null) return;
        p.closeView();
        callEvent(new InventoryCloseEvent(view));
    }

    /** Sends a typed command to the plugin when its plugin.yml declares it. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        if (plugin == null || !commands.contains(label)) {
            sender.sendMessage("Unknown command: " + label);
            return;
        }
        // Only names declared under commands match: no aliases are used and no plugin.yml
        // permission is checked. The plugin's own onCommand is always called, whereas Bukkit runs
        // whatever executor the command has.
        plugin.onCommand(sender, new Command(label) {}, label, Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            for (Task t : List.copyOf(tasks)) {
                if (t.cancelled || currentTick < t.next) continue;
                t.next += Math.max(1, t.period);
                try {
                    t.runnable.run();
                } catch (RuntimeException ex) {
                    plugin.getLogger().log(Level.WARNING, "Task threw an exception", ex);
                }
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }

    public List<String> show(StandInPlayer p) {
        StringBuilder attributes = new StringBuilder();
        for (Attribute a : Attribute.values()) attributes.append(' ').append(a).append('=').append(p.getAttribute(a).getValue());
        List<String> lines = new ArrayList<>(List.of(
                "[show] " + p.getName() + " in " + p.getWorld().getName() + ", level " + p.getLevel(),
                "  inventory:" + contents(p.getInventory()),
                "  attributes:" + attributes,
                "  permissions: " + p.attachedPermissions(),
                "  particles: " + p.particles()));
        if (p.openView() != null) {
            lines.add("  open: " + p.openView().getTitle() + contents(p.openView().getTopInventory()));
        }
        return lines;
    }

    /** " slot=item" for each filled slot. */
    private static String contents(Inventory inv) {
        StringBuilder items = new StringBuilder();
        for (int s = 0; s < inv.getSize(); s++) if (inv.getItem(s) != null) items.append(' ').append(s).append('=').append(inv.getItem(s));
        return items.toString();
    }

    public StandInPlayer player(String name) {
        StandInPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("No player " + name + " is online");
        return p;
    }

    void print(String who, String text) {
        for (String line : text.split("\n")) out.println("[" + who + "] " + line);
    }

    public StandInWorld world(String name) {
        StandInWorld w = worlds.get(name);
        if (w == null) throw new IllegalArgumentException("No world " + name);
        return w;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material " + name);
        return m;
    }

    private static ItemStack item(String[] a, int at) {
        return new ItemStack(material(a[at]), a.length > at + 1 ? Integer.parseInt(a[at + 1]) : 1);
    }

    private static int[] num(String[] a, int at) {
        return new int[] {Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2])};
    }

    /** Calls each handler for the event's type, skipping a cancelled event where ignoreCancelled is set. */
    public <E extends Event> E callEvent(E event) {
        // Handlers run in registration order. The EventHandler priority, by which Bukkit orders
        // them, is ignored.
        for (Handler h : List.copyOf(handlers)) {
            if (!h.type.isInstance(event)) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.listener.getClass().getSimpleName(), cause);
            }
        }
        return event;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // getDeclaredMethods misses handler methods inherited from a superclass, which Bukkit also
        // registers when they are public.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, m.getParameterTypes()[0], annotation.ignoreCancelled()));
        }
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        Task t = new Task(task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    /**
     * The name must match exactly, whereas Bukkit's getPlayerExact ignores case.
     */
    @Override
    public Player getPlayerExact(String name) { return players.get(name); }

    @Override
    public StandInWorld getWorld(String name) { return worlds.get(name); }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped, so unlike in Bukkit the menu keeps no holder.
        return new StandInInventory(size, title);
    }

    /** The console: java -jar server-stub-1.0-server.jar &lt;plugin jar&gt;, one line at a time from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        System.setErr(System.out); // log lines in order with the rest
        if (args.length != 1) {
            System.err.println("Usage: java -jar server-stub-1.0-server.jar <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // each line has run
        }
        server.stop();
    }
}
