package cl.mivavel.consolefx;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

/**
 * Pestaña de una consola: las líneas recibidas y el campo de comandos.
 */
final class CommandTab
    extends Tab {

    private final ConsoleScene scene;
    private final ChannelSession session;
    private final ListView<String> output;
    private final TextField commandField;

    CommandTab(final ConsoleScene scene, final ChannelSession session) {
        super(session.getName());

        this.scene = scene;
        this.session = session;

        this.output = new ListView<>();
        this.output.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        this.commandField = new TextField();
        this.commandField.setPromptText(Messages.INSTANCE.getText("Command"));
        this.commandField.setOnAction(ev -> this.sendCommand());

        final var pane = new BorderPane(this.output);
        pane.setBottom(this.commandField);
        this.setContent(pane);
    }

    /**
     * Sin conexión pide usuario y contraseña primero; si se cancela no envía nada.
     */
    private void sendCommand() {
        final var command = this.commandField.getText();
        try {
            if (!this.session.isConnected()) {
                final var credentials = LoginDialog.requestCredentials(this.scene.getStage(), this.session);
                if (credentials == null) {
                    return;
                }
                this.session.connect(credentials);
            }
            this.session.send(command);
            this.commandField.clear();
            this.appendOutput("> " + command);
        } catch (final Exception ex) {
            this.scene.showError(ex);
        }
    }

    final void appendOutput(final String line) {
        this.output.getItems().add(line);
        this.output.scrollTo(this.output.getItems().size() - 1);
    }

    final void connectionLost(final Exception ex) {
        this.scene.showError(ex);
    }

    /**
     * Después del evento en curso, para que el clic en la pestaña no se quede con el foco.
     */
    final void focusCommandField() {
        Platform.runLater(this.commandField::requestFocus);
    }

    final void setAllSelected(final boolean selected) {
        if (selected) {
            this.output.getSelectionModel().selectAll();
        } else {
            this.output.getSelectionModel().clearSelection();
        }
    }

    /**
     * Por índice y de atrás hacia adelante, para no quitar líneas iguales no seleccionadas.
     */
    final void removeSelected() {
        final var indices = new ArrayList<>(this.output.getSelectionModel().getSelectedIndices());
        this.output.getSelectionModel().clearSelection();
        indices.sort(Comparator.reverseOrder());
        for (final int i : indices) {
            this.output.getItems().remove(i);
        }
    }
}
