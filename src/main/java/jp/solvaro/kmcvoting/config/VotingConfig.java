/*
 * Manages the kmcvoting folder under the given config directory: config.json with host, port,
 * token and command templates, plus an RSA key pair stored as PEM files. load must be called
 * before the getters return file-backed values. It creates the folder, reads or writes
 * config.json, generates a token when none is set, creates keys when both are missing, and saves
 * again only if a token was generated. Until then the fields hold the defaults set here.
 */
package jp.solvaro.kmcvoting.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class VotingConfig {

    /**
     * Pretty printing keeps the saved config.json readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File directory;
    private final File configFile;
    private final File publicKeyFile;
    private final File privateKeyFile;

    private String host = "0.0.0.0";
    private int port = 8192;
    private String token = "";
    /**
     * LinkedHashMap keeps template order as written in, and saved back to, config.json.
     */
    private Map<String, String> commands = new LinkedHashMap<String, String>();

    public VotingConfig(File configDirectory) {
        this.directory = new File(configDirectory, "kmcvoting");
        this.configFile = new File(directory, "config.json");
        this.publicKeyFile = new File(directory, "public.key");
        this.privateKeyFile = new File(directory, "private.key");
        // Built-in template that survives unless config.json supplies its own "default" entry.
        this.commands.put("default", "say Vote received from {username}");
    }

    /**
     * Generates 32 random bytes as 64 lowercase hex characters when the token is null or blank;
     * returns true only when a token was created. The & 0xFF keeps negative bytes two digits, e.g.
     * -1 becomes 255, written "ff".
     */
    private boolean ensureToken() throws IOException {
        if (token == null || token.trim().isEmpty()) {
            byte[] randomBytes = new byte[32];

            new SecureRandom().nextBytes(randomBytes);

            StringBuilder result = new StringBuilder(64);
            for (byte b : randomBytes) {
                result.append(String.format("%02x", b & 0xFF));
            }
            token = result.toString();
            return true;
        }

        return false;
    }

    public void load() throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create KMCVoting directory: " + directory);
        }

        loadConfig();

        boolean configChanged = ensureToken();

        // Runs before the save, so if key generation throws, a newly generated token is not
        // written.
        ensureKeyPair();

        if (configChanged) {
            saveConfig();
        }

    }

    private void loadConfig() throws IOException {
        // A first start writes the defaults with an empty token; load then generates the token and
        // saves again.
        if (!configFile.exists()) {
            saveConfig();
            return;
        }

        try (FileReader reader = new FileReader(configFile)) {
            ConfigData data = GSON.fromJson(reader, ConfigData.class);

            if (data == null) {
                throw new IOException("config.json is empty or invalid.");
            }

            if (data.host != null && !data.host.trim().isEmpty()) {
                this.host = data.host;
            }

            // Out-of-range values such as 0 or 70000 keep the current port, 8192 by default.
            if (data.port >= 1 && data.port <= 65535) {
                this.port = data.port;
            }

            // An empty token string is kept here and then replaced by ensureToken.
            if (data.token != null) {
                this.token = data.token;
            }

            // File entries are merged over the built-in defaults, so the "default" entry stays
            // unless overridden; entries with a null key or value are skipped.
            if (data.commands != null) {
                for (Map.Entry<String, String> entry : data.commands.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        commands.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Could not parse config.json.", e);
        }
    }

    /**
     * Writes the current field values, overwriting config.json in full.
     */
    public void saveConfig() throws IOException {
        ConfigData data = new ConfigData();
        data.host = host;
        data.port = port;
        data.token = token;
        data.commands = commands;

        try (FileWriter writer = new FileWriter(configFile)) {
            GSON.toJson(data, writer);
        }
    }

    private void ensureKeyPair() throws IOException {
        boolean publicExists = publicKeyFile.exists();
        boolean privateExists = privateKeyFile.exists();

        // Existing keys are never regenerated, so a published public key stays valid across
        // restarts.
        if (publicExists && privateExists) {
            return;
        }

        // Exactly one file present means the pair cannot be matched, so loading stops instead of
        // creating a new pair.
        if (publicExists != privateExists) {
            throw new IOException(
                    "Only one KMCVoting key exists. Restore the matching key pair before continuing."
            );
        }

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);

            KeyPair keyPair = generator.generateKeyPair();

            // The public key is written first; if the private write fails, the next load finds
            // only one file and stops at the check above.
            writePem(publicKeyFile, "PUBLIC KEY", keyPair.getPublic().getEncoded());
            writePem(privateKeyFile, "PRIVATE KEY", keyPair.getPrivate().getEncoded());

            restrictPrivateKeyPermissions();
        } catch (Exception e) {
            throw new IOException("Could not generate RSA key pair.", e);
        }
    }

    private void writePem(File file, String type, byte[] encoded) throws IOException {
        // Lines are 64 characters with no trailing separator. Example: a 294-byte RSA-2048 public
        // key encodes to 392 characters, which is six full lines plus one of eight; the "\n"
        // before the END line ends that last line.
        String base64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(encoded);

        StringBuilder pem = new StringBuilder();
        pem.append("-----BEGIN ").append(type).append("-----\n");
        pem.append(base64);
        pem.append("\n-----END ").append(type).append("-----\n");

        Files.write(file.toPath(), pem.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Leaves the private key readable and writable by its owner only, where the filesystem
     * supports POSIX permissions.
     */
    private void restrictPrivateKeyPermissions() {
        try {
            Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(privateKeyFile.toPath(), permissions);
        } catch (UnsupportedOperationException ignored) {
            // Non-Posix filesystems. Do nothing.
        } catch (IOException ignored) {
            // Keep the default permissions.
        }
    }

    public File getDirectory() {
        return directory;
    }

    public File getConfigFile() {
        return configFile;
    }

    public File getPublicKeyFile() {
        return publicKeyFile;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns a copy, so callers cannot change the stored templates; each call allocates a new
     * map.
     */
    public Map<String, String> getCommands() {
        return new LinkedHashMap<String, String>(commands);
    }

    /**
     * Shape of config.json as read and written by Gson; the field names are the JSON keys.
     */
    private static final class ConfigData {
        String host = "0.0.0.0";
        int port = 8192;
        String token = "";
        Map<String, String> commands = new LinkedHashMap<String, String>();
    }
}
