/*
 * Builds the window's menu bar, whose items only forward to ConsoleScene: File holds exit, and
 * Edit selects all lines, selects none or removes the selected lines of the tab currently
 * selected. Every label comes from Messages through the shared item helper.
 */
package cl.mivavel.consolefx;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

/**
 * Menú principal: salir, y seleccionar o eliminar líneas de la pestaña actual.
 */
final class MainMenuBar
    extends MenuBar {

    MainMenuBar(final ConsoleScene scene) {
        super();

        final var file = new Menu(Messages.INSTANCE.getText("File"));
        file.getItems().add(item("Exit", ev -> scene.closeWindow()));

        final var edit = new Menu(Messages.INSTANCE.getText("Edit"));
        edit.getItems().addAll(
            item("SelectAll", ev -> scene.setAllSelectedInSelectedTab(true)),
            item("SelectNone", ev -> scene.setAllSelectedInSelectedTab(false)),
            item("RemoveSelected", ev -> scene.removeSelectedInSelectedTab()));

        this.getMenus().addAll(file, edit);
    }

    /**
     * The key is used only to look up the label text in Messages, so each menu entry needs a
     * matching text there.
     */
    private static MenuItem item(final String key, final EventHandler<ActionEvent> action) {
        final var mi = new MenuItem(Messages.INSTANCE.getText(key));
        mi.setOnAction(action);
        return mi;
    }
}
