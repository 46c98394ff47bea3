package cl.mivavel.consolefx;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Inicio del programa: una ventana con una pestaña por consola.
 */
public final class ConsoleApp
    extends Application {

    @Override
    public void start(final Stage stage) {
        try {
            stage.setScene(new ConsoleScene(stage));
            stage.show();
        } catch (final Exception ex) {
            // sin escena no hay ventana que sea dueña del diálogo: se informa y termina.
            Dialogs.showError(ex, null);
            Platform.exit();
        }
    }

    public static void main(final String[] args) {
        launch(args);
    }
}
