/*
 * Drives ConsoleScene through TestFX with the texts in Spanish, covering one tab per console, the
 * error for a missing file, login against a local echo server, the login dialog's warnings and
 * cancel, and the menu actions. Each test calls open first, which points the props.file system
 * property at a fresh temporary file and then builds the scene. The property and the scene field
 * are shared and are overwritten on every call.
 */
package cl.mivavel.consolefx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
final class ConsoleSceneTest {

    private ConsoleScene scene;

    /** Crea la escena como ConsoleApp, leyendo un ini temporal con estas líneas. */
    private ConsoleScene open(final FxRobot robot, final String... lines) throws Exception {
        // The property is set before the scene is built, because the scene loads the file named by
        // props.file, as the no-existe.ini message shows.
        final var ini = Files.createTempFile("consoles", ".ini");
        Files.write(ini, List.of(lines));
        System.setProperty("props.file", ini.toString());
        // The Stage is built and shown on the FX thread, and checked exceptions are wrapped
        // because the Runnable cannot throw them.
        robot.interact(() -> {
            try {
                final var stage = new Stage();
                this.scene = new ConsoleScene(stage);
                stage.setScene(this.scene);
                stage.show();
            } catch (final Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return this.scene;
    }

    /**
     * This takes the first list view found, which is that console's output in the tests that use
     * it, since each of them defines one console.
     */
    private static ListView<String> output(final FxRobot robot) {
        return robot.lookup(".list-view").queryListView();
    }

    private static String alertText(final FxRobot robot) {
        return robot.lookup(".dialog-pane").<DialogPane>query().getContentText();
    }

    @Test
    void tabsPerConsoleAndErrorWithoutConsoles(final FxRobot robot) throws Exception {
        // The keys for a1 and A1 end up in a single tab named A1, and otra.clave makes none, so
        // exactly two tabs are expected, and the names are sorted so that tab order does not
        // matter.
        final var s = open(robot, "mivavel.client.a1.uri=tcp://localhost:1", "mivavel.client.A1.x=1",
            "mivavel.client.b2.uri=tcp://localhost:2", "otra.clave=3");
        final var tabs = robot.lookup(".tab-pane").<TabPane>query().getTabs();
        assertEquals(List.of("A1", "B2"), tabs.stream().map(t -> t.getText()).sorted().toList());
        robot.interact(() -> s.getStage().hide());

        final var error = new AtomicReference<Exception>();
        // The file does not exist, so the constructor throws, and its message repeats the path as
        // given.
        System.setProperty("props.file", "no-existe.ini");
        robot.interact(() -> {
            try {
                new ConsoleScene(new Stage());
            } catch (final Exception ex) {
                error.set(ex);
            }
        });
        assertEquals("No consoles defined in [no-existe.ini]", error.get().getMessage());
    }

    @Test
    void loginSendsCommandsAndShowsReplies(final FxRobot robot) throws Exception {
        // Port 0 takes any free port, which then goes into the URI of console c1.
        try (final var server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // acepta dos conexiones; cada una entra solo con ana/buena y recibe el eco de cada comando.
            final var serverThread = new Thread(() -> {
                // There are two accepts, one for the refused login and one for the retry, and when
                // ok is false the loop is skipped and try-with-resources closes the socket.
                for (int i = 0; i < 2; i++) {
                    try (final var c = server.accept()) {
                        final var in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                        final var out = new PrintWriter(c.getOutputStream(), true, StandardCharsets.UTF_8);
                        final var ok = "ana".equals(in.readLine()) && "buena".equals(in.readLine());
                        out.println(ok ? "OK" : "rechazado");
                        String line;
                        while (ok && ((line = in.readLine()) != null)) {
                            out.println("eco " + line);
                        }
                    } catch (final Exception ignored) {
                    }
                }
            });
            serverThread.setDaemon(true);
            serverThread.start();
            open(robot, "mivavel.client.c1.uri=tcp://localhost:" + server.getLocalPort());

            robot.clickOn(".text-field").write("hola").type(KeyCode.ENTER);
            // The wrong password makes the server answer rechazado, so connect throws and the
            // alert shows the refusal for C1.
            robot.clickOn("Usuario").write("ana").type(KeyCode.TAB).write("mala").type(KeyCode.ENTER);
            WaitForAsyncUtils.waitForFxEvents();
            assertEquals("La consola C1 rechazó el acceso: rechazado", alertText(robot));
            // ENTER closes the alert.
            robot.type(KeyCode.ENTER);

            // sin conexión vuelve a pedir usuario y contraseña.
            robot.clickOn(".text-field").type(KeyCode.ENTER);
            // The failed attempt left hola in the field, because the field is cleared only after a
            // successful send, so this login sends hola.
            robot.clickOn("Usuario").write("ana").type(KeyCode.TAB).write("buena").type(KeyCode.ENTER);
            robot.clickOn(".text-field").write("adios").type(KeyCode.ENTER);
            final var items = output(robot).getItems();
            // The echoes are added from the reader thread through runLater, so the test waits
            // until all four lines are present.
            WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> items.size() == 4);
            assertEquals(List.of("> hola", "eco hola", "> adios", "eco adios"), items);
        }
    }

    @Test
    void loginDialogWarnsOnEmptyFieldsAndCancelSendsNothing(final FxRobot robot) throws Exception {
        // Port 1 is never dialled, because the dialog is cancelled before connect.
        open(robot, "mivavel.client.c1.uri=tcp://localhost:1");
        robot.clickOn(".text-field").write("hola").type(KeyCode.ENTER);
        robot.clickOn("Aceptar");
        assertEquals("Falta el nombre de usuario.", alertText(robot));
        robot.type(KeyCode.ENTER);
        // The user field keeps focus after the warning, so ana is typed into it.
        robot.write("ana").clickOn("Aceptar");
        assertEquals("Falta la contraseña.", alertText(robot));
        robot.type(KeyCode.ENTER);
        robot.clickOn("Cancelar");
        WaitForAsyncUtils.waitForFxEvents();
        // Alerts are Stages too, so a count of one means that only the main window is still
        // showing.
        assertEquals(1, robot.listWindows().stream().filter(w -> w.isShowing() && w instanceof Stage).count());
        assertTrue(output(robot).getItems().isEmpty());
        assertEquals("hola", robot.lookup(".text-field").<TextField>query().getText());
    }

    @Test
    void menuSelectsRemovesLinesAndExits(final FxRobot robot) throws Exception {
        final var s = open(robot, "mivavel.client.c1.uri=tcp://localhost:1");
        final var list = output(robot);
        // Duplicate lines check that removal goes by index and not by value.
        robot.interact(() -> list.getItems().addAll("uno", "dos", "uno", "dos"));

        robot.clickOn("Edición").clickOn("Seleccionar todo");
        assertEquals(4, list.getSelectionModel().getSelectedIndices().size());
        robot.clickOn("Edición").clickOn("Seleccionar nada");
        assertTrue(list.getSelectionModel().getSelectedIndices().isEmpty());

        // This selects uno at 0 and dos at 3, and removing them from the back leaves dos and uno
        // from indices 1 and 2.
        robot.interact(() -> list.getSelectionModel().selectIndices(0, 3));
        robot.clickOn("Edición").clickOn("Eliminar seleccionadas");
        assertEquals(List.of("dos", "uno"), list.getItems());

        robot.clickOn("Archivo").clickOn("Salir");
        assertFalse(s.getStage().isShowing());
    }
}
