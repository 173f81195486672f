/*
 * Handles a server command that reports the vote receiver's settings, prints the PEM public key or
 * the token, or fires a test vote through KMCVotingAPI. Its settings come from the VotingConfig
 * supplied at construction.
 */
package jp.solvaro.kmcvoting;

import jp.solvaro.kmcvoting.api.KMCVotingAPI;
import jp.solvaro.kmcvoting.config.VotingConfig;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentText;

/**
 * 投票受信状態の確認とテスト投票を行うコマンド。
 */
public class KMCVotingCommand extends CommandBase {
    private final VotingConfig config;

    public KMCVotingCommand(VotingConfig config) {
        this.config = config;
    }

    @Override
    public String func_71517_b() {
        return "kmcvoting";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kmcvoting <status|key|token|test>";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With no arguments the subcommand defaults to status, and lowercasing makes matching
        // case-insensitive, so "KEY" selects key.
        String sub = args.length > 0 ? args[0].toLowerCase() : "status";
        if ("status".equals(sub)) {
            sender.func_145747_a(new ChatComponentText("KMC Voting: port=" + config.getPort()
                    + ", token configured, RSA public key=" + config.getPublicKeyFile().getPath()));
        } else if ("key".equals(sub)) {
            sender.func_145747_a(new ChatComponentText(KMCVotingAPI.getPublicKeyPem()));
        } else if ("token".equals(sub)) {
            sender.func_145747_a(new ChatComponentText("KMC Voting token: " + config.getToken()));
        } else if ("test".equals(sub)) {
            // Non-player senders are refused before any cast, because the test vote is built from
            // the player's own data.
            if (!(sender instanceof EntityPlayer)) {
                sender.func_145747_a(new ChatComponentText("このコマンドはゲーム内のプレイヤーから実行してください。"));
                return;
            }
            EntityPlayer player = (EntityPlayer) sender;
            // The vote takes its first value from the player's func_70005_c_, a fixed loopback
            // address, the current epoch milliseconds and a fixed test tag.
            KMCVotingAPI.fireVote(new KMCVotingAPI.Vote(player.func_70005_c_(), "127.0.0.1", System.currentTimeMillis(), "KMCVoting-Test"));
            sender.func_145747_a(new ChatComponentText("KMC Voting test vote sent."));
        } else {
            // Any unrecognised subcommand falls back to echoing the usage text.
            sender.func_145747_a(new ChatComponentText(func_71518_a(sender)));
        }
    }
}
