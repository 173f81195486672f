package jp.solvaro.kmcvoting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.solvaro.kmcvoting.api.KMCVotingAPI;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KMCVotingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> said = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    private final ICommandSender console = message -> replies.add(message.func_150260_c());
    private final LinkedBlockingQueue<KMCVotingAPI.Vote> heard = new LinkedBlockingQueue<>();
    private final KMCVotingAPI.VoteListener listener = heard::add;
    private MinecraftServer server;
    private int port;

    @After
    public void tearDown() throws Exception {
        KMCVotingAPI.unregisterListener(listener);
        if (server != null) {
            server.stop();
        }
    }

    private File file(String name) {
        return new File(folder.getRoot(), "config/kmcvoting/" + name);
    }

    private JsonObject savedConfig() throws Exception {
        return new JsonParser().parse(new String(Files.readAllBytes(file("config.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void writeConfig(String json) throws Exception {
        file("").mkdirs();
        Files.write(file("config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Loads the mod on a free loopback port, as the launcher does, with a `say` that records its text. */
    private void start(String commands) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        writeConfig("{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"commands\":{" + commands + "}}");
        server = new MinecraftServer(folder.getRoot());
        server.func_71187_D().func_71560_a(new CommandBase() {
            public String func_71517_b() {
                return "say";
            }

            public String func_71518_a(ICommandSender sender) {
                return "say";
            }

            public void func_71515_b(ICommandSender sender, String[] args) {
                said.add(String.join(" ", args));
            }
        });
        KMCVotingAPI.registerListener(listener);
    }

    @Test
    public void preInitWritesDefaultsAndKeepsThemOnRestart() throws Exception {
        server = new MinecraftServer(folder.getRoot());
        JsonObject config = savedConfig();
        assertEquals("0.0.0.0 8192", config.get("host").getAsString() + " " + config.get("port"));
        assertTrue(config.get("token").getAsString().matches("[0-9a-f]{64}"));
        assertTrue(config.getAsJsonObject("commands").has("default"));
        byte[] publicKey = Files.readAllBytes(file("public.key").toPath());
        byte[] privateKey = Files.readAllBytes(file("private.key").toPath());
        assertTrue(new String(privateKey, StandardCharsets.US_ASCII).startsWith("-----BEGIN PRIVATE KEY-----"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file("private.key").toPath())));
        assertEquals(new String(publicKey, StandardCharsets.US_ASCII), KMCVotingAPI.getPublicKeyPem());

        server.stop();
        server = new MinecraftServer(folder.getRoot());
        assertEquals(config, savedConfig());
        assertArrayEquals(publicKey, Files.readAllBytes(file("public.key").toPath()));
        assertArrayEquals(privateKey, Files.readAllBytes(file("private.key").toPath()));
    }

    @Test
    public void brokenConfigOrLoneKeyStopsLoading() throws Exception {
        writeConfig("{");
        assertThrows(RuntimeException.class, () -> new MinecraftServer(folder.getRoot()));

        start("");
        server.stop();
        server = null;
        assertTrue(file("private.key").delete());
        assertThrows(RuntimeException.class, () -> new MinecraftServer(folder.getRoot()));
    }

    @Test
    public void votesRunDefaultAndServiceCommandsFromConfigAtTickEnd() throws Exception {
        start("\"si te@\":\"/say {serviceName} {timestamp} {address}\"");
        JsonObject config = savedConfig();
        assertEquals("127.0.0.1 " + port, config.get("host").getAsString() + " " + config.get("port"));

        KMCVotingAPI.fireVote(KMCVotingAPI.createVote("Al ice@", "1.2.3.4 @x", 42L, "si te@"));
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        assertEquals(0, said.size());
        server.tick();
        assertEquals(Arrays.asList("Vote received from Alice", "site 42 1.2.3.4x"), said);
    }

    @Test
    public void apiListenerThatThrowsDoesNotStopOthers() {
        KMCVotingAPI.VoteListener throwing = vote -> {
            throw new IllegalStateException();
        };
        KMCVotingAPI.registerListener(throwing);
        KMCVotingAPI.registerListener(listener);
        KMCVotingAPI.fireVote(KMCVotingAPI.createVote("Bob", "5.6.7.8", 7L, "site"));
        KMCVotingAPI.unregisterListener(throwing);
        KMCVotingAPI.unregisterListener(listener);
        KMCVotingAPI.fireVote(KMCVotingAPI.createVote("Eve", "5.6.7.8", 7L, "site"));

        assertEquals("Bob", heard.poll().getUsername());
        assertNull(heard.poll());
    }

    @Test
    public void v1VoteIsDecryptedAndFiredAfterABadBlock() throws Exception {
        start("");
        String pem = KMCVotingAPI.getPublicKeyPem().replaceAll("-----[A-Z ]+-----|\\s", "");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
        for (byte[] block : new byte[][]{new byte[256], cipher.doFinal("VOTE\nsite\nBob\n1.2.3.4\n42\n".getBytes(StandardCharsets.UTF_8))}) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                socket.getOutputStream().write(block);
            }
        }

        KMCVotingAPI.Vote vote = heard.poll(5, TimeUnit.SECONDS);
        assertEquals("site Bob 1.2.3.4 42", vote.getServiceName() + " " + vote.getUsername() + " " + vote.getAddress() + " " + vote.getTimestamp());
        assertNull(heard.poll());
    }

    private String sendV2(String key, boolean rightChallenge) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] greeting = in.readLine().split(" ");
            assertEquals("VOTIFIER 2", greeting[0] + " " + greeting[1]);
            String payload = "{\"serviceName\":\"site\",\"username\":\"Bob\",\"address\":\"1.2.3.4\",\"timestamp\":42,\"challenge\":\""
                    + (rightChallenge ? greeting[2] : "wrong") + "\"}";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            JsonObject message = new JsonObject();
            message.addProperty("payload", payload);
            message.addProperty("signature", Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))));
            byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(new byte[]{0x73, 0x3A});
            out.writeShort(bytes.length);
            out.write(bytes);
            return in.readLine();
        }
    }

    @Test
    public void v2VoteIsCheckedAnsweredAndFired() throws Exception {
        start("");
        String token = savedConfig().get("token").getAsString();

        assertEquals("{\"status\":\"ok\"}", sendV2(token, true));
        assertEquals("Bob", heard.poll(5, TimeUnit.SECONDS).getUsername());
        assertTrue(sendV2("wrong", true).startsWith("{\"status\":\"error\""));
        assertTrue(sendV2(token, false).startsWith("{\"status\":\"error\""));
        assertNull(heard.poll());
    }

    @Test
    public void serverStoppingFreesThePortAndABusyPortIsLogged() throws Exception {
        start("");
        server.stop();
        server = null;
        try (ServerSocket busy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            server = new MinecraftServer(folder.getRoot());
        }
        server.func_71187_D().func_71556_a(console, "kmcvoting");
        assertTrue(replies.get(0).startsWith("KMC Voting: port=" + port + ","));
    }

    @Test
    public void commandAnswersItsSubcommands() throws Exception {
        start("");
        for (String line : new String[]{"kmcvoting status", "kmcvoting key", "kmcvoting token", "kmcvoting TOKEN", "kmcvoting nope"}) {
            server.func_71187_D().func_71556_a(console, line);
        }
        String token = "KMC Voting token: " + savedConfig().get("token").getAsString();
        assertTrue(replies.get(0).startsWith("KMC Voting: port=" + port + ","));
        assertEquals(Arrays.asList(KMCVotingAPI.getPublicKeyPem(), token, token, "/kmcvoting <status|key|token|test>"), replies.subList(1, 5));
    }

    @Test
    public void testVoteComesFromPlayersOnly() throws Exception {
        start("");
        server.func_71187_D().func_71556_a(console, "kmcvoting test");
        server.func_71187_D().func_71556_a(new EntityPlayer("Alice") {
            @Override
            public void func_145747_a(ChatComponentText message) {
                replies.add(message.func_150260_c());
            }
        }, "kmcvoting test");
        server.tick();

        assertEquals(Arrays.asList("このコマンドはゲーム内のプレイヤーから実行してください。", "KMC Voting test vote sent."), replies);
        assertEquals(Arrays.asList("Vote received from Alice"), said);
    }
}
