/*
 * Builds the main window's scene from a properties file named by the system property "props.file"
 * (default mivavel-con.ini), creating one ChannelSession and CommandTab for each console name
 * found in keys of the form mivavel.client.<name>.*. The tabs sit in a non-closable TabPane under
 * a MainMenuBar, and any tab change moves focus to that tab's command field. Stage handlers
 * restore the saved window geometry from user Preferences before showing, focus the first tab once
 * shown, and save the geometry while hiding. The package-level methods let other classes close the
 * window, show errors, or change the selection inside the current tab.
 */
package cl.mivavel.consolefx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javafx.geometry.Side;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Escena principal con una pestaña por cada consola configurada.
 */
final class ConsoleScene extends Scene {

    /**
     * User-level node for ConsoleApp's package; saveWindowState writes the window geometry here
     * and restoreWindowState reads it back on the next start.
     */
    private final Preferences prefs;
    private final BorderPane rootPane;
    private final MainMenuBar menuBar;
    private final TabPane tabs;

    private final Stage stage;

    private final Properties config;

    /**
     * Set to the tab built from the first map entry iterated; it cannot stay null after
     * construction because the constructor throws when no console is defined.
     */
    private CommandTab firstTab;

    ConsoleScene(Stage stage)
        throws IOException {
        super(new BorderPane());

        this.stage = stage;

        final var fname = System.getProperty("props.file", "mivavel-con.ini");
        // System properties act as defaults and stringPropertyNames includes defaults, so a
        // console can also be defined with -D options and no file at all.
        this.config = loadProperties(fname);
        // agrupa las propiedades "mivavel.client.<consola>.*" por nombre de consola (en mayúsculas).
        final var pattern = Pattern.compile("^mivavel\\.client\\.(\\w+)\\..+$");
        // Each group keeps the full key names; e.g. mivavel.client.main.uri and
        // mivavel.client.MAIN.user both land in group "MAIN".
        final var chanCfg = new HashMap<String, Properties>();
        for (final var name : this.config.stringPropertyNames()) {
            final var matcher = pattern.matcher(name);
            if (matcher.matches()) {
                final var chanName = matcher.group(1).toUpperCase();
                var chanProps = chanCfg.get(chanName);
                if (chanProps == null) {
                    chanProps = new Properties();
                    chanCfg.put(chanName, chanProps);
                }
                chanProps.put(name, this.config.getProperty(name));
            }
        }
        // Failing here stops construction before any menu, tab or stage handler is set up.
        if (chanCfg.size() == 0) {
            throw new IllegalStateException("No consoles defined in [" + fname + "]");
        }

        prefs = Preferences.userNodeForPackage(ConsoleApp.class);

        // The root is the BorderPane passed to super, so the cast cannot fail.
        rootPane = (BorderPane) this.getRoot();

        menuBar = new MainMenuBar(this);
        rootPane.setTop(this.menuBar);

        tabs = new TabPane();
        tabs.setSide(Side.TOP);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getSelectionModel().selectedItemProperty().addListener((ov, oldTab, newTab) -> {
            if (newTab instanceof CommandTab) {
                ((CommandTab) newTab).focusCommandField();
            }
        });
        // HashMap iteration order decides both the tab order and which tab becomes firstTab, so
        // neither follows the order of the file.
        for (final var e : chanCfg.entrySet()) {
            final var session = new ChannelSession(e.getKey(), e.getValue());
            final var cmdTab = new CommandTab(this, session);
            // The session and its tab refer to each other, so the tab is handed back to the
            // session right after it is built.
            session.setTab(cmdTab);
            if (firstTab == null) // para comenzar a ingresar comandos en esta consola.
            {
                firstTab = cmdTab;
            }

            tabs.getTabs().add(cmdTab);
        }
        rootPane.setCenter(tabs);

        stage.setTitle("MivaVel Console FX");
        stage.getIcons().add(Dialogs.loadImage("window32.jpg"));

        // Geometry must be restored on showing, before layout and display, for the root pane's
        // preferred size to take effect.
        stage.setOnShowing(ev -> restoreWindowState(ev));
        stage.setOnShown(ev -> focusFirstTab(ev));
        stage.setOnHiding(ev -> saveWindowState(ev));
    }

    private static Properties loadProperties(final String fname)
        throws IOException {
        // The file's values override system properties without removing them, because the system
        // properties are only the defaults.
        final var ps = new Properties(System.getProperties());
        final var f = new File(fname);
        // A missing or unreadable file is skipped silently, and only the system properties remain.
        if (f.canRead()) {
            try (final var fs = new FileInputStream(f)) {
                ps.load(fs);
            }
        }
        return ps;
    }

    /**
     * Uses the saved values as they are unless a value is missing (NaN x or y, width or height not
     * positive) or the window was fullscreen or maximized. In those cases it picks a screen and
     * centres a window at 80% of that screen's visual bounds, which gives a sensible size when the
     * window is later restored from fullscreen or maximized.
     */
    private void restoreWindowState(final WindowEvent ev) {
        final var fullscreen = this.prefs.getBoolean("primary.stage.fullscreen", false);
        final var maximized = this.prefs.getBoolean("primary.stage.maximized", false);
        var x = this.prefs.getDouble("primary.stage.x", Double.NaN);
        var y = this.prefs.getDouble("primary.stage.y", Double.NaN);
        var w = this.prefs.getDouble("primary.root.width", 0d);
        var h = this.prefs.getDouble("primary.root.height", 0d);
        Screen sc = null;
        if (Double.isNaN(x) || Double.isNaN(y) || (w <= 0d) || (h <= 0d)) {
            sc = Screen.getPrimary();
        } else if (fullscreen || maximized) {
            // A 1x1 rectangle at the centre of the saved window selects the screen the window was
            // on; if no screen matches, the primary screen is used.
            final var ss = Screen.getScreensForRectangle(Math.round(x + (w / 2d)), Math.round(y + (h / 2d)), 1d, 1d);
            sc = ((ss != null) && (ss.size() > 0)) ? ss.get(0) : Screen.getPrimary();
        }
        if (sc != null) {
            final var sb = sc.getVisualBounds();
            final var sw = sb.getWidth();
            final var sh = sb.getHeight();
            // E.g. bounds of 1920x1040 at 0, 0 give 1536x832 at x 192, y 104.
            w = Math.ceil(4d * sw / 5d);
            h = Math.ceil(4d * sh / 5d);
            x = sb.getMinX() + Math.round((sw - w) / 2d);
            y = sb.getMinY() + Math.round((sh - h) / 2d);
        }
        this.stage.setX(x);
        this.stage.setY(y);
        // Sizing the root pane rather than the stage matches the saved root width and height, so
        // window decorations are not counted.
        this.rootPane.setPrefSize(w, h);
        if (fullscreen) {
            this.stage.setFullScreen(true);
        } else if (maximized) {
            this.stage.setMaximized(true);
        }
    }

    private void focusFirstTab(final WindowEvent ev) {
        if (this.firstTab != null) {
            this.firstTab.focusCommandField();
        }
    }

    /**
     * While maximized or fullscreen, the saved position and size are the enlarged ones, which is
     * why restoreWindowState recomputes them in that case.
     */
    private void saveWindowState(final WindowEvent ev) {
        this.prefs.putBoolean("primary.stage.fullscreen", this.stage.isFullScreen());
        this.prefs.putBoolean("primary.stage.maximized", this.stage.isMaximized());
        this.prefs.putDouble("primary.stage.x", this.stage.getX());
        this.prefs.putDouble("primary.stage.y", this.stage.getY());
        this.prefs.putDouble("primary.root.width", rootPane.getWidth());
        this.prefs.putDouble("primary.root.height", rootPane.getHeight());
    }

    final Stage getStage() {
        return this.stage;
    }

    final void closeWindow() {
        // Firing a close request runs any close-request handling, just as the window's own close
        // button does.
        this.stage.fireEvent(new WindowEvent(this.stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    final void showError(final Throwable t) {
        Dialogs.showError(t, this.stage);
    }

    /**
     * The cast holds because the constructor adds only CommandTab instances.
     */
    final void setAllSelectedInSelectedTab(final boolean selected) {
        final var sel = this.tabs.getSelectionModel().getSelectedItem();
        if (sel != null) {
            ((CommandTab) sel).setAllSelected(selected);
        }
    }

    final void removeSelectedInSelectedTab() {
        final var sel = this.tabs.getSelectionModel().getSelectedItem();
        if (sel != null) {
            ((CommandTab) sel).removeSelected();
        }
    }
}
