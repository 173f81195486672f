// Stand-in for Minecraft 1.7.10's player: a named command sender whose messages go to the console; not Minecraft itself.
package net.minecraft.entity.player;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;

public class EntityPlayer implements ICommandSender {

    private final String name;

    public EntityPlayer(String name) {
        this.name = name;
    }

    public String func_70005_c_() {
        return name;
    }

    @Override
    public void func_145747_a(ChatComponentText message) {
        System.out.println("[to " + name + "] " + message.func_150260_c());
    }
}
