// Stand-in for the Minecraft 1.7.10 server and Forge's loader: it loads the mod, ticks it and reads console lines.
// It is not Minecraft or Forge, only what the mod needs to run.
package net.minecraft.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentText;

public class MinecraftServer implements ICommandSender {

    private final CommandHandler commandManager = new CommandHandler();
    private final Object mod;

    /** Loads the mod and calls its handlers in Forge's order: pre-init, init, server starting. */
    public MinecraftServer(File runDirectory) throws Exception {
        FMLCommonHandler.instance().begin(this);
        mod = Class.forName("jp.solvaro.kmcvoting.KMCVoting").newInstance();
        fire(new FMLPreInitializationEvent(new File(runDirectory, "config")));
        fire(new FMLInitializationEvent());
        fire(new FMLServerStartingEvent(this));
    }

    private void fire(Object event) throws Exception {
        for (Method method : mod.getClass().getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
                try {
                    method.invoke(mod, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
    }

    public void tick() {
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    public void stop() throws Exception {
        fire(new FMLServerStoppingEvent());
    }

    public CommandHandler func_71187_D() {
        return commandManager;
    }

    @Override
    public void func_145747_a(ChatComponentText message) {
        System.out.println(message.func_150260_c());
    }

    /** Runs a console line: {@code <Name> text} runs text as the player Name, anything else as the console. */
    public int runConsoleLine(String line) {
        int nameEnd = line.indexOf("> ");
        if (line.startsWith("<") && nameEnd > 1) {
            return commandManager.func_71556_a(new EntityPlayer(line.substring(1, nameEnd)), line.substring(nameEnd + 2));
        }
        return commandManager.func_71556_a(this, line);
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(new File(args.length > 0 ? args[0] : "run"));
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
        serverThread.scheduleAtFixedRate(server::tick, 0, 50, TimeUnit.MILLISECONDS);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !"stop".equals(line.trim())) {
            String command = line;
            serverThread.submit(() -> server.runConsoleLine(command)).get();
        }
        serverThread.submit(() -> {
            server.stop();
            return null;
        }).get();
        serverThread.shutdown();
    }
}
