package jp.solvaro.kmcvoting.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Votifier V1 (RSA block) と V2 (トークン署名付き JSON) の投票を受け付けるサーバー。
 */
public final class VotifierServer {

    private static final Logger LOGGER = Logger.getLogger("KMCVoting");
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String host;
    private final int port;
    private final byte[] token;
    private final PrivateKey privateKey;
    private final VoteReceiver receiver;

    private ServerSocket serverSocket;
    private Thread thread;

    public VotifierServer(String host, int port, String token, File privateKeyFile, VoteReceiver receiver)
            throws IOException, GeneralSecurityException {
        this.host = host;
        this.port = port;
        this.token = token.getBytes(StandardCharsets.UTF_8);
        this.receiver = receiver;

        String pem = new String(Files.readAllBytes(privateKeyFile.toPath()), StandardCharsets.US_ASCII)
                .replace("-----BEGIN PRIVATE KEY-----", "")
                .replace("-----END PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        this.privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    public void start() throws IOException {
        final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(host));
        serverSocket = socket;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        client.setSoTimeout(5000);
                        handle(client);
                    } catch (IOException | GeneralSecurityException | RuntimeException e) {
                        if (!socket.isClosed()) {
                            LOGGER.log(Level.WARNING, "Failed to handle a vote connection.", e);
                        }
                    }
                }
            }
        }, "KMCVoting Votifier");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            serverSocket.close();
            // The port is freed only once the accepting thread has left accept(): wait for it.
            thread.join();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to close the Votifier server.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(Socket client) throws IOException, GeneralSecurityException {
        String challenge = new BigInteger(130, RANDOM).toString(32);
        OutputStream out = client.getOutputStream();
        out.write(("VOTIFIER 2 " + challenge + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();

        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] block = new byte[256];
        in.readFully(block, 0, 2);

        if (block[0] == 0x73 && block[1] == 0x3A) {
            byte[] message = new byte[in.readUnsignedShort()];
            in.readFully(message);

            JsonObject answer = new JsonObject();
            try {
                handleV2(new String(message, StandardCharsets.UTF_8), challenge);
                answer.addProperty("status", "ok");
            } catch (GeneralSecurityException | RuntimeException e) {
                LOGGER.warning("Rejected a V2 vote: " + e);
                answer.addProperty("status", "error");
                answer.addProperty("cause", e.getClass().getSimpleName());
                answer.addProperty("error", String.valueOf(e.getMessage()));
            }
            out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return;
        }

        in.readFully(block, 2, 254);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        String[] lines = new String(cipher.doFinal(block), StandardCharsets.UTF_8).split("\n");

        if (lines.length < 5 || !"VOTE".equals(lines[0].trim())) {
            throw new IOException("The V1 block is not a vote.");
        }
        receiver.onVote(lines[2].trim(), lines[3].trim(), Long.parseLong(lines[4].trim()), lines[1].trim());
    }

    private void handleV2(String message, String challenge) throws GeneralSecurityException {
        JsonObject json = GSON.fromJson(message, JsonObject.class);
        String payload = json.get("payload").getAsString();

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token, "HmacSHA256"));
        byte[] signature = Base64.getDecoder().decode(json.get("signature").getAsString());
        if (!MessageDigest.isEqual(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), signature)) {
            throw new SignatureException("Signature is not valid.");
        }

        JsonObject vote = GSON.fromJson(payload, JsonObject.class);
        if (!challenge.equals(vote.get("challenge").getAsString())) {
            throw new SignatureException("Challenge is not valid.");
        }
        receiver.onVote(
                vote.get("username").getAsString(),
                vote.get("address").getAsString(),
                vote.get("timestamp").getAsLong(),
                vote.get("serviceName").getAsString()
        );
    }

    public interface VoteReceiver {
        void onVote(String username, String address, long timestamp, String serviceName);
    }
}
