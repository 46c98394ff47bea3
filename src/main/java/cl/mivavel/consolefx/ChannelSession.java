package cl.mivavel.consolefx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javafx.application.Platform;

/**
 * Conexión de una consola: líneas de texto UTF-8 sobre TCP al host y puerto de su URI.
 */
final class ChannelSession {

    private final String name;
    private final Properties props;

    private CommandTab tab;

    private Socket socket;
    private BufferedWriter writer;

    ChannelSession(final String name, final Properties props) {
        super();

        this.name = name;
        this.props = props;
    }

    final String getName() {
        return this.name;
    }

    /**
     * Las claves conservan su forma completa, así que se busca por su última parte.
     */
    final String getUri() {
        for (final var key : this.props.stringPropertyNames()) {
            if (key.endsWith(".uri")) {
                return this.props.getProperty(key);
            }
        }
        return null;
    }

    final void setTab(final CommandTab tab) {
        this.tab = tab;
    }

    final boolean isConnected() {
        return this.socket != null;
    }

    /**
     * Envía usuario y contraseña, una línea cada uno; el servidor responde OK o el motivo del rechazo.
     */
    final void connect(final LoginDialog.Credentials credentials)
        throws IOException {
        final var uri = URI.create(this.getUri());
        final var s = new Socket(uri.getHost(), uri.getPort());
        try {
            final var in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            final var out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            out.write(credentials.username + "\n" + credentials.password + "\n");
            out.flush();
            final var answer = in.readLine();
            if (!"OK".equals(answer)) {
                throw new IOException(Messages.INSTANCE.getText("LoginRefused", this.name, answer));
            }
            this.socket = s;
            this.writer = out;
            final var reader = new Thread(() -> this.readLines(s, in), "console-" + this.name);
            reader.setDaemon(true);
            reader.start();
        } catch (final IOException ex) {
            s.close();
            throw ex;
        }
    }

    final void send(final String command)
        throws IOException {
        try {
            this.writer.write(command + "\n");
            this.writer.flush();
        } catch (final IOException ex) {
            this.close();
            throw ex;
        }
    }

    /**
     * Hilo lector: cada línea va a la pestaña; al cortarse la conexión se avisa, salvo que ya se
     * haya cerrado o reemplazado.
     */
    private void readLines(final Socket s, final BufferedReader in) {
        Exception cause;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                final var text = line;
                Platform.runLater(() -> this.tab.appendOutput(text));
            }
            cause = new IOException(Messages.INSTANCE.getText("ConnectionClosed", this.name));
        } catch (final IOException ex) {
            cause = ex;
        }
        final var error = cause;
        Platform.runLater(() -> {
            if (this.socket == s) {
                this.close();
                this.tab.connectionLost(error);
            }
        });
    }

    private void close() {
        try {
            this.socket.close();
        } catch (final IOException ignored) {
        }
        this.socket = null;
        this.writer = null;
    }
}
