/*
 * Wires the voting mod into the Forge lifecycle. preInit loads the configuration and hands the
 * token and public key PEM to KMCVotingAPI. init subscribes to tick events and registers a
 * listener that only queues votes. serverStarting launches the VotifierServer, whose receiver
 * turns each incoming vote into an API event. At the end of every server tick the queued votes are
 * drained and turned into commands from the config's templates. Stopping the server stops the
 * VotifierServer and drops pending votes.
 */
package jp.solvaro.kmcvoting;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.solvaro.kmcvoting.api.KMCVotingAPI;
import jp.solvaro.kmcvoting.config.VotingConfig;
import jp.solvaro.kmcvoting.network.VotifierServer;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;

@Mod(modid = KMCVoting.MOD_ID, name = KMCVoting.MOD_NAME, version = KMCVoting.VERSION)
public final class KMCVoting {

    public static final String MOD_ID = "kmcvoting";
    public static final String MOD_NAME = "KMC Voting";
    public static final String VERSION = "1.0.0";

    private static final Logger LOGGER = Logger.getLogger("KMCVoting");

    /**
     * Hands votes from whatever thread calls the listener to the tick handler, which polls them on
     * the server tick; the concurrent queue allows offer and poll from different threads.
     */
    private final ConcurrentLinkedQueue<KMCVotingAPI.Vote> voteQueue = new ConcurrentLinkedQueue<>();
    /**
     * Only queues the vote, so no command runs on the thread that fired it.
     */
    private final KMCVotingAPI.VoteListener commandVoteListener = new KMCVotingAPI.VoteListener() {
        @Override
        public void onVote(KMCVotingAPI.Vote vote) {
            voteQueue.offer(vote);
        }
    };

    private VotingConfig config;
    private VotifierServer votifierServer;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        File configDirectory = event.getModConfigurationDirectory();
        // config is assigned before load, so it is non-null here even if loading then fails.
        config = new VotingConfig(configDirectory);

        try {
            // Must run before the key file is read, because load creates the directory and
            // generates the key pair when neither key file exists.
            config.load();

            // Read as US-ASCII because VotingConfig writes the PEM text in that charset.
            String publicKeyPem = new String(
                    Files.readAllBytes(config.getPublicKeyFile().toPath()),
                    StandardCharsets.US_ASCII
            );

            KMCVotingAPI.init(config.getToken(), publicKeyPem);
            LOGGER.info("KMCVoting configuration loaded.");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to load KMCVoting configuration.", e);

            // Rethrown unchecked so a broken config stops mod loading instead of leaving
            // KMCVotingAPI without a token or key.
            throw new RuntimeException("KMCVoting initialization failed.", e);
        }
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // Registered on both buses so the @SubscribeEvent tick handler below is delivered.
        MinecraftForge.EVENT_BUS.register(this);
        FMLCommonHandler.instance().bus().register(this);
        KMCVotingAPI.registerListener(commandVoteListener);

        LOGGER.info("KMCVoting command listener registered.");
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // Guards against preInit never having assigned the config.
        if (config == null) {
            LOGGER.severe("KMCVoting configuration is unavailable.");
            return;
        }

        try {
            votifierServer = new VotifierServer(
                    config.getHost(),
                    config.getPort(),
                    config.getToken(),
                    config.getPrivateKeyFile(),
                    new VotifierServer.VoteReceiver() {
                        @Override
                        public void onVote(String username, String address, long timestamp, String serviceName) {
                            KMCVotingAPI.fireVote(
                                    KMCVotingAPI.createVote(username, address, timestamp, serviceName)
                            );
                        }
                    }
            );

            votifierServer.start();
            LOGGER.info("KMCVoting V1/V2 server started.");
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Could not start the Votifier server.", e);
            votifierServer = null;
        }

        event.registerServerCommand(new KMCVotingCommand(config));
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        stopVotifierServer();
        // Votes not yet drained by a tick are discarded, not carried into the next server start.
        voteQueue.clear();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Ticks fire in START and END phases; filtering to END drains the queue once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();

        if (server == null) {
            return;
        }

        KMCVotingAPI.Vote vote;
        // Drains everything queued so far, so a burst of votes is handled within a single tick.
        while ((vote = voteQueue.poll()) != null) {
            executeVoteCommands(server, vote);
        }
    }

    /**
     * The "default" template runs for every vote, then a template keyed by the service name runs
     * as well. Example: with {default: "say hi", SiteA: "give {username} 1"} a SiteA vote runs
     * both, default first; a vote whose service is "default" or null runs only the first. Blank
     * templates are skipped.
     */
    private void executeVoteCommands(MinecraftServer server, KMCVotingAPI.Vote vote) {
        Map<String, String> commands = config.getCommands();

        String defaultCommand = commands.get("default");
        if (defaultCommand != null && !defaultCommand.trim().isEmpty()) {
            executeCommand(server, defaultCommand, vote);
        }

        String serviceName = vote.getServiceName();
        // Excluding "default" keeps a vote naming that service from running the default template
        // twice.
        if (serviceName != null && !serviceName.equals("default")) {
            String serviceCommand = commands.get(serviceName);

            if (serviceCommand != null && !serviceCommand.trim().isEmpty()) {
                executeCommand(server, serviceCommand, vote);
            }
        }
    }

    private void executeCommand(MinecraftServer server, String template, KMCVotingAPI.Vote vote) {
        // User-supplied fields go through commandArgument; the timestamp is a long, so it needs no
        // filtering.
        String command = template
                .replace("{username}", commandArgument(vote.getUsername()))
                .replace("{serviceName}", commandArgument(vote.getServiceName()))
                .replace("{address}", commandArgument(vote.getAddress()))
                .replace("{timestamp}", Long.toString(vote.getTimestamp()));

        command = command.trim();

        if (command.isEmpty()) {
            return;
        }

        // Only one leading slash is removed, after trimming, so " /say x" becomes "say x".
        if (command.startsWith("/")) {
            command = command.substring(1);
        }

        try {
            // The integer result is only logged; a RuntimeException is logged as a warning so the
            // remaining queued votes still run.
            int result = server.func_71187_D().func_71556_a(server, command);
            LOGGER.info("Vote command executed. Result: " + result);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Failed to execute vote command.", e);
        }
    }

    private String commandArgument(String value) {
        if (value == null) {
            return "";
        }

        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isISOControl(c) && c != '@') {
                result.append(c);
            }
        }

        return result.toString();
    }

    private void stopVotifierServer() {
        if (votifierServer != null) {
            // Clearing the field after stop lets a repeated call do nothing.
            votifierServer.stop();
            votifierServer = null;
            LOGGER.info("KMCVoting server stopped.");
        }
    }
}
