// Stand-in for the Paper server: a console server that loads the plug-in jars in plugins/, ticks a
// main thread 20 times a second and takes the typed lines a real player or console would cause.
// Everything a player would see is printed as "[name] text" or "[name kind] text".
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StubServer implements Server {
    /** Every line printed, for tests that run the server in-process. */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private final File dir;
    private final boolean onlineMode;
    private final List<World> worlds = List.of(new World("world"), new World("world_nether"), new World("world_the_end"));
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Set<UUID> playedBefore = new HashSet<>();
    private final File playedFile;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Thread mainThread = Thread.currentThread();
    /** Held here so that the logger, and a filter a plug-in sets on it, is never collected. */
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            String name = record.getLoggerName();
            StringBuilder line = new StringBuilder("[" + record.getLevel() + "] ");
            if (name != null && !name.isEmpty() && !name.equals("Minecraft")) line.append('[').append(name).append("] ");
            line.append(record.getMessage());
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append('\n').append(trace);
            }
            print(line.toString());
        }
        @Override public void flush() {}
        @Override public void close() {}
    };
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message.replaceAll("§.", "")); }
        @Override public void sendMessage(Component message) { print(plain(message)); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private volatile boolean running = true;

    /** A server whose working folder is dir: server.properties, plugins/ and the played-before list. */
    public StubServer(File dir) throws IOException {
        this.dir = dir;
        Properties properties = new Properties();
        File propertiesFile = new File(dir, "server.properties");
        if (propertiesFile.exists()) {
            try (Reader reader = Files.newBufferedReader(propertiesFile.toPath())) { properties.load(reader); }
        }
        onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "false"));
        playedFile = new File(dir, "played-before.txt");
        if (playedFile.exists()) Files.readAllLines(playedFile.toPath()).forEach(id -> playedBefore.add(UUID.fromString(id)));
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(logHandler);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("."));
        server.loadPlugins();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    if (!typed.isBlank()) server.scheduler.runTask(null, () -> server.run(typed));
                }
            } catch (IOException e) {
                server.getLogger().warning("Console input closed: " + e.getMessage());
            }
            server.scheduler.runTask(null, server::stop);
        }, "Console");
        input.setDaemon(true);
        input.start();
        server.getLogger().info("Done! Lines: join <name> <ip>, quit, chat, move, break, place, interact, drop,"
                + " damage, click, respawn, block, op, tab <command>, stop, or a console command.");
        while (server.running) {
            server.tick();
            Thread.sleep(50);
        }
    }

    public void loadPlugins() throws Exception {
        File[] jars = new File(dir, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Each jar is loaded and enabled before the next is read, in the order listFiles returns,
        // with no depend or softdepend ordering and no separate load stage, unlike Bukkit, which
        // loads every plug-in before enabling them in dependency order.
        for (File jar : jars) load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads the plug-in whose plugin.yml the loader holds, registers its commands and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { description = new PluginDescriptionFile(in); }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(dir, "plugins/" + description.getName()));
        description.getCommands().forEach((name, properties) -> {
            PluginCommand command = new PluginCommand(name);
            // Only the bare name and its aliases are registered; Bukkit also registers each
            // command under a "pluginname:command" form.
            commands.put(name, command);
            if (properties != null && properties.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> commands.putIfAbsent(alias.toString(), command));
            }
        });
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Runs one typed line; call it on the main thread. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "stop" -> stop();
                case "op" -> {
                    ops.add(words[1].toLowerCase(Locale.ROOT));
                    print("Made " + words[1] + " a server operator");
                }
                case "block" -> print(getWorld(words[1]).getBlockAt(Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), Integer.parseInt(words[4])).getType().name());
                case "tab" -> print("[tab] " + String.join(", ", tabComplete(console, line.stripLeading().substring(4))));
                case "quit", "chat", "move", "break", "place", "interact", "drop", "damage", "click", "respawn" -> {
                    Player player = getPlayerExact(words[1]);
                    if (player == null) print("No player named " + words[1] + " is online");
                    else act(player, words, line.trim().split("\\s+", 3));
                }
                default -> dispatch(console, line.trim());
            }
        } catch (IOException | RuntimeException e) {
            print("Cannot run '" + line + "': " + e);
        }
    }

    private void act(Player player, String[] words, String[] chatWords) {
        switch (words[0]) {
            case "quit" -> quit(player);
            case "chat" -> chat(player, chatWords[2]);
            case "move" -> {
                Location from = player.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
                if (!cancelled(player, new PlayerMoveEvent(player, from, to))) player.moveTo(to);
            }
            case "break", "place" -> {
                boolean breaking = words[0].equals("break");
                Block block = player.getLocation().getWorld().getBlockAt(Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                Event event = breaking ? new BlockBreakEvent(player) : new BlockPlaceEvent(player);
                if (!cancelled(player, event)) block.setType(breaking ? Material.AIR : Material.STONE);
            }
            case "interact" -> cancelled(player, new PlayerInteractEvent(player));
            case "drop" -> cancelled(player, new PlayerDropItemEvent(player));
            case "damage" -> cancelled(player, new EntityDamageEvent(player));
            case "click" -> cancelled(player, new InventoryClickEvent(player.getOpenInventory(),
                    Integer.parseInt(words[2]), player));
            case "respawn" -> {
                // Any online player can be respawned, dead or not; Paper fires this event only
                // when a dead player respawns.
                PlayerRespawnEvent event = new PlayerRespawnEvent(player, worlds.get(0).getSpawnLocation());
                pluginManager.callEvent(event);
                player.teleport(event.getRespawnLocation());
            }
        }
    }

    /** Fires a cancellable event and tells the player when a listener cancelled it. */
    private boolean cancelled(Player player, Event event) {
        pluginManager.callEvent(event);
        boolean cancelled = ((Cancellable) event).isCancelled();
        if (cancelled) show(player.getName(), "cancelled", event.getClass().getSimpleName());
        return cancelled;
    }

    private void join(String name, String ip) throws IOException {
        if (getPlayerExact(name) != null) {
            print(name + " is already online");
            return;
        }
        // The UUID is always the offline-mode one built from the name, even when online-mode is
        // true, unlike Paper, which takes the account's UUID from Mojang in online mode.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(address);
        // Fired synchronously on the main thread, whereas Paper fires this event off the main
        // thread during login.
        pluginManager.callEvent(preLogin);
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            show(name, "kick", plain(preLogin.kickMessage()));
            return;
        }
        Player player = new Player(this, name, uuid, new InetSocketAddress(address, 25565),
                worlds.get(0).getSpawnLocation(), playedBefore.contains(uuid));
        players.put(uuid, player);
        getLogger().info(name + "[/" + ip + "] joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        if (playedBefore.add(uuid)) {
            Files.writeString(playedFile.toPath(), uuid + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        getLogger().info(player.getName() + " left the game");
    }

    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            getLogger().info(player.getName() + " issued server command: " + text);
            if (!cancelled(player, new PlayerCommandPreprocessEvent(player, text))) dispatch(player, text.substring(1));
        } else if (!cancelled(player, new AsyncPlayerChatEvent(player, text))) {
            getLogger().info("<" + player.getName() + "> " + text);
        }
    }

    /** Runs a command line (without its slash) for a player or the console. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // The executor's result is ignored and no permission is tested first; Bukkit tests the
            // command's permission and, when the executor returns false, sends the usage text.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** The completions a command offers for the last word of the line, as a client asks with the tab key. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick() { scheduler.mainThreadHeartbeat(); }

    public void stop() {
        // Plug-ins are disabled in load order, whereas Bukkit disables them in reverse.
        for (Plugin plugin : pluginManager.getPlugins()) pluginManager.disablePlugin(plugin);
        Logger.getLogger("").removeHandler(logHandler);
        running = false;
    }

    /**
     * No PlayerKickEvent is fired, so listeners cannot cancel or reword a kick; Paper fires one
     * before disconnecting.
     */
    public void kick(Player player, Component message) {
        if (!player.isOnline()) return;
        show(player.getName(), "kick", plain(message));
        quit(player);
    }

    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    public void show(String who, String kind, String text) { print("[" + who + (kind == null ? "" : " " + kind) + "] " + text); }

    private void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    public static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    private Player getPlayerExact(String name) {
        for (Player player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public boolean getOnlineMode() { return onlineMode; }
    @Override public List<World> getWorlds() { return worlds; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    @Override
    public World getWorld(String name) {
        for (World world : worlds) if (world.getName().equals(name)) return world;
        return null;
    }

    /** The online player of that name, else the one whose name it begins, the closest in length. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String prefix = name.toLowerCase(Locale.ROOT);
        for (Player player : players.values()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (found == null || player.getName().length() < found.getName().length())) found = player;
        }
        return found;
    }
}
