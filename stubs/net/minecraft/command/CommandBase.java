// Stand-in for Minecraft 1.7.10's CommandBase: name, usage, permission level and body; not Minecraft itself.
package net.minecraft.command;

public abstract class CommandBase {

    public abstract String func_71517_b();

    public abstract String func_71518_a(ICommandSender sender);

    public int func_82362_a() {
        return 4;
    }

    public abstract void func_71515_b(ICommandSender sender, String[] args);
}
