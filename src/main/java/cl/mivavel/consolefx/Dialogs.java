package cl.mivavel.consolefx;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Window;

/**
 * Imágenes del paquete y diálogos de error.
 */
final class Dialogs {

    private Dialogs() {
    }

    static Image loadImage(final String name) {
        return new Image(Dialogs.class.getResource(name).toExternalForm());
    }

    /**
     * Alerta modal con el mensaje del error, o su descripción cuando no tiene mensaje.
     */
    static void showError(final Throwable t, final Window owner) {
        final var dlg = new Alert(Alert.AlertType.ERROR);
        dlg.initOwner(owner);
        dlg.setTitle(Messages.INSTANCE.getText("Error"));
        dlg.setHeaderText(null);
        dlg.setContentText((t.getMessage() != null) ? t.getMessage() : t.toString());
        dlg.showAndWait();
    }
}
