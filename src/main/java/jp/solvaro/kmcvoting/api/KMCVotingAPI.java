/*
 * Static hub between vote sources and consumers: init stores the token and public key PEM,
 * listeners register once, and fireVote passes each Vote to every registered listener in
 * registration order. State is held in static fields shared across the whole process.
 */
package jp.solvaro.kmcvoting.api;

import java.util.concurrent.CopyOnWriteArrayList;

public final class KMCVotingAPI {

    /**
     * Copy-on-write list, so fireVote iterates a snapshot; listeners added or removed during
     * dispatch do not affect the current vote.
     */
    private static final CopyOnWriteArrayList<VoteListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static String token;
    private static String publicKeyPem;

    private KMCVotingAPI() {}

    /**
     * Plain overwrite; calling again replaces both values.
     */
    public static void init(String tokenValue, String publicKeyValue) {
        token = tokenValue;
        publicKeyPem = publicKeyValue;
    }

    /**
     * Nulls are ignored and an equal listener is not added twice, so a listener receives each vote
     * once.
     */
    public static void registerListener(VoteListener listener) {
        if (listener != null) {
            LISTENERS.addIfAbsent(listener);
        }
    }

    public static void unregisterListener(VoteListener listener) {
        LISTENERS.remove(listener);
    }

    public static String getPublicKeyPem() {
        return publicKeyPem;
    }

    public static Vote createVote(String username, String address, long timestamp, String serviceName) {
        return new Vote(username, address, timestamp, serviceName);
    }

    /**
     * A null vote reaches no listener.
     */
    public static void fireVote(Vote vote) {
        if (vote == null) {
            return;
        }

        for (VoteListener listener : LISTENERS) {
            try {
                listener.onVote(vote);
            } catch (Throwable ignored) {
                // 1つのリスナーの失敗を無視する。
            }
        }
    }

    public interface VoteListener {
        void onVote(Vote vote);
    }

    /**
     * Immutable value holder; note that the constructor takes timestamp before serviceName.
     */
    public static final class Vote {
        private final String username;
        private final String address;
        private final String serviceName;
        private final long timestamp;

        public Vote(String username, String address, long timestamp, String serviceName) {
            this.username = username;
            this.address = address;
            this.timestamp = timestamp;
            this.serviceName = serviceName;
        }

        public String getUsername() {
            return username;
        }

        public String getAddress() {
            return address;
        }

        public String getServiceName() {
            return serviceName;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
