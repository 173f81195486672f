// Stand-in for Minecraft 1.7.10's command manager: registered commands and `say`; permission levels are not checked. Not Minecraft itself.
package net.minecraft.command;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.ChatComponentText;

public class CommandHandler {

    private final Map<String, CommandBase> commands = new ConcurrentHashMap<>();

    public void func_71560_a(CommandBase command) {
        commands.put(command.func_71517_b(), command);
    }

    public int func_71556_a(ICommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        CommandBase command = commands.get(words[0]);

        if (command != null) {
            command.func_71515_b(sender, args);
            return 1;
        }
        if ("say".equals(words[0])) {
            System.out.println("[Server] " + String.join(" ", args));
            return 1;
        }
        sender.func_145747_a(new ChatComponentText("Unknown command: " + words[0]));
        return 0;
    }
}
