/*
 * Shows a modal window that asks for a user name and password for one ChannelSession, titled with
 * its name and URI and centred over its owner. requestCredentials builds the dialog, blocks in
 * showAndWait, and returns the Credentials that onAccept stores once both fields are non-empty.
 * Cancel, Escape or closing the window leave that field null, so the caller receives null.
 */
package cl.mivavel.consolefx;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Diálogo modal que solicita usuario y contraseña para conectarse a una consola.
 */
final class LoginDialog
    extends Stage {
    private final TextField userField;
    private final PasswordField passwordField;

    /**
     * Stays null unless onAccept completes; requestCredentials returns it as it is.
     */
    private Credentials credentials;

    private LoginDialog(final Stage owner, final ChannelSession consoleChannel) {
        super();

        if (owner == null) {
            throw new NullPointerException("owner is null");
        }
        if (consoleChannel == null) {
            throw new NullPointerException("consoleChannel is null");
        }

        this.initOwner(owner);
        this.setResizable(false);
        this.initStyle(StageStyle.DECORATED);
        // Centring waits for the shown event because the dialog's own size is known only then;
        // e.g. owner x 100, width 800, dialog width 300 gives x = 100 + (800 - 300) / 2 = 350.
        this.setOnShown(ev -> {
            Window win;
            if ((win = this.getOwner()) != null) {
                this.setX(win.getX() + ((win.getWidth() - this.getWidth()) / 2d));
                this.setY(win.getY() + ((win.getHeight() - this.getHeight()) / 2d));
            }
        });

        // Application modality blocks input to every other window until the dialog closes.
        this.initModality(Modality.APPLICATION_MODAL);

        this.getIcons().add(Dialogs.loadImage("window32.jpg"));
        this.setTitle(Messages.INSTANCE.getText("ConnectAt", consoleChannel.getName(), consoleChannel.getUri()));

        final var contentBox = new VBox(10d);
        contentBox.setPadding(new Insets(10d, 10d, 10d, 10d));

        final var gpane = new GridPane();
        gpane.setHgap(5d);
        gpane.setVgap(5d);

        this.userField = new TextField();
        this.userField.setPrefColumnCount(20);
        this.userField.setPromptText(Messages.INSTANCE.getText("User"));
        GridPane.setHgrow(this.userField, Priority.ALWAYS);
        gpane.add(this.userField, 1, 0);
        final var userLabel = new Label();
        userLabel.setText(Messages.INSTANCE.getText("User"));
        userLabel.setLabelFor(this.userField);
        gpane.add(userLabel, 0, 0);

        this.passwordField = new PasswordField();
        this.passwordField.setPrefColumnCount(20);
        this.passwordField.setPromptText(Messages.INSTANCE.getText("Password"));
        GridPane.setHgrow(this.passwordField, Priority.ALWAYS);
        gpane.add(this.passwordField, 1, 1);
        final var passLabel = new Label();
        passLabel.setText(Messages.INSTANCE.getText("Password"));
        passLabel.setLabelFor(this.passwordField);
        gpane.add(passLabel, 0, 1);
        contentBox.getChildren().add(gpane);

        final var buttonsBox = new HBox(5d);
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);

        final var ok = new Button(Messages.INSTANCE.getText("Accept"));
        ok.setOnAction(this::onAccept);
        // As the default button, Accept is triggered by Enter, and the cancel button below reacts
        // to Escape.
        ok.setDefaultButton(true);
        ok.setMinWidth(70d);
        buttonsBox.getChildren().add(ok);

        final var ko = new Button(Messages.INSTANCE.getText("Cancel"));
        ko.setOnAction(ev -> this.hide());
        ko.setCancelButton(true);
        ko.setMinWidth(70d);
        buttonsBox.getChildren().add(ko);

        contentBox.getChildren().add(buttonsBox);

        final var scene = new Scene(contentBox);
        this.setScene(scene);
        this.sizeToScene();
    }

    /**
     * Checks the user name first and then the password; the first empty one shows a warning, takes
     * focus and leaves the dialog open.
     */
    private void onAccept(final ActionEvent ev) {
        try {
            var text = this.userField.getText();
            if ((text == null) || (text.isEmpty())) {
                this.showWarning(Messages.INSTANCE.getText("MissingName"));
                this.userField.requestFocus();
                return;
            }

            final String username = text;

            text = this.passwordField.getText();
            if ((text == null) || (text.isEmpty())) {
                this.showWarning(Messages.INSTANCE.getText("MissingPass"));
                this.passwordField.requestFocus();
                return;
            }

            final String password = text;

            // Credentials are stored only here, and hide ends the showAndWait in
            // requestCredentials.
            this.credentials = new Credentials();
            this.credentials.username = username;
            this.credentials.password = password;
            this.hide();
        } catch (final Throwable ex) {
            Dialogs.showError(ex, this);
        }
    }

    /**
     * The warning is owned by this dialog, uses the same title with no header, and blocks until it
     * is dismissed.
     */
    private void showWarning(final String msg) {
        final var dlg = new Alert(Alert.AlertType.WARNING);
        dlg.initOwner(this);
        dlg.setTitle(this.getTitle());
        dlg.setHeaderText(null);
        dlg.setContentText(msg);
        dlg.showAndWait();
    }

    static Credentials requestCredentials(final Stage owner, final ChannelSession consoleChannel) {
        final var dlg = new LoginDialog(owner, consoleChannel);
        dlg.showAndWait();
        return dlg.credentials;
    }

    static final class Credentials {
        String username;
        String password;
    }
}
