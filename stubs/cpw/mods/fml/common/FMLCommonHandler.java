// Stand-in for Forge 1.7.10's FMLCommonHandler: the event bus and the running server; not Forge itself.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;

import net.minecraft.server.MinecraftServer;

public class FMLCommonHandler {

    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private EventBus bus = new EventBus();
    private MinecraftServer server;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    /** Called by the stand-in server as it starts: each start gets a fresh bus. */
    public void begin(MinecraftServer server) {
        this.server = server;
        this.bus = new EventBus();
    }

    public EventBus bus() {
        return bus;
    }

    public MinecraftServer getMinecraftServerInstance() {
        return server;
    }
}
