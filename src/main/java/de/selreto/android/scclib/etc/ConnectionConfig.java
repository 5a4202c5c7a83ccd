/*
 * Immutable session settings created only through ConnectionConfigBuilder. The constructor copies
 * the builder's current values, so later builder changes don't affect a config that is already
 * built. The builder's defaults are scale 100, name Android, no password and port 5901.
 */
package de.selreto.android.scclib.etc;

/**
 * Settings of one VNC session: scale in percent of the screen size, session name, password (null
 * for none) and the port the server listens on.
 */
public class ConnectionConfig {

    private final int scalePercent;
    private final String sessionName;
    private final String password;
    private final int port;

    private ConnectionConfig(ConnectionConfigBuilder builder) {
        scalePercent = builder.scalePercent;
        sessionName = builder.sessionName;
        password = builder.password;
        port = builder.port;
    }

    public int getScalePercent() {
        return scalePercent;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public static class ConnectionConfigBuilder {

        private int scalePercent = 100;
        private String sessionName = "Android";
        private String password;
        private int port = 5901;

        /**
         * The setters return void, so calls can't be chained, and none of them checks its range.
         */
        public void setScalePercent(int scalePercent) {
            this.scalePercent = scalePercent;
        }

        public void setSessionName(String sessionName) {
            this.sessionName = sessionName;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPort(int port) {
            this.port = port;
        }

        /**
         * Can be called repeatedly; each call copies the builder's current values into a new
         * config.
         */
        public ConnectionConfig build() {
            return new ConnectionConfig(this);
        }
    }
}
