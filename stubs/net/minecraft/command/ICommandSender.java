// Stand-in for Minecraft 1.7.10's command sender; not Minecraft itself.
package net.minecraft.command;

import net.minecraft.util.ChatComponentText;

public interface ICommandSender {
    void func_145747_a(ChatComponentText message);
}
