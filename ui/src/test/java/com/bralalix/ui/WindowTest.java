/*
 * Base class for the window tests. Before each test it points the app's state and trash folders at
 * a fresh temp folder and runs the beforeStart hook. It then starts MainApp through TestFX. After
 * each test it closes the window, restores English and clears the properties the tests set. It
 * also deletes the .bralalix folder under the home directory and the open log. The helpers read
 * labels and lists, fill in fields on the FX thread, run a build, and wait on the open log.
 */
package com.bralalix.ui;

import com.bralalix.core.i18n.LanguagePacks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Starts the window as the program does, with its state, trash and home in test folders. */
abstract class WindowTest extends FxRobot {

  static final Path HOME = Path.of(System.getProperty("user.home"));
  /**
   * The BRALALIX_OPEN_LOG environment variable must be set before the tests run; the log lists
   * every address and folder the app has opened.
   */
  static final Path OPENED = Path.of(System.getenv("BRALALIX_OPEN_LOG"));

  @TempDir Path tmp;
  MainApp app;

  @BeforeAll
  static void toolkit() throws Exception {
    FxToolkit.registerPrimaryStage();
  }

  @BeforeEach
  void startWindow() throws Exception {
    // Set before the app starts so that it reads the test folders at launch.
    System.setProperty("attic.stateDir", tmp.resolve("state").toString());
    System.setProperty("attic.trashDir", tmp.resolve("trash").toString());
    // Subclasses set their own properties or files here, after the folder properties and before
    // the launch.
    beforeStart();
    app = (MainApp) FxToolkit.setupApplication(MainApp.class);
  }

  /** Settings a test needs before the window opens. */
  void beforeStart() throws Exception {
  }

  @AfterEach
  void stopWindow() throws Exception {
    // Stages are closed before the application is cleaned up.
    FxToolkit.cleanupStages();
    FxToolkit.cleanupApplication(app);
    System.clearProperty("bralalix.updateUrl");
    // The selection is set and applied so the next test's window starts in English.
    LanguagePacks.selectLanguage("en");
    LanguagePacks.applyLanguage();
    System.clearProperty("bralalix.langdir");
    Path state = HOME.resolve(".bralalix");
    if (Files.exists(state)) {
      try (Stream<Path> walk = Files.walk(state)) {
        // Reverse order deletes each file before the folder that holds it.
        for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
          Files.delete(p);
        }
      }
    }
    Files.deleteIfExists(OPENED);
  }

  static void waitUntil(BooleanSupplier condition) throws Exception {
    // Polls the condition for up to 60 seconds and throws if it never holds.
    WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, condition::getAsBoolean);
    // Then lets pending FX events run, so the lookups that follow see the updated scene.
    WaitForAsyncUtils.waitForFxEvents();
  }

  String text(String query) {
    return lookup(query).queryLabeled().getText();
  }

  List<String> sources() {
    // The list view's live items, so addSources changes what the window shows.
    return lookup("#sources").<String>queryListView().getItems();
  }

  void addSources(Path... paths) {
    // Runs on the FX thread through interact, because the list belongs to the scene.
    interact(() -> Stream.of(paths).forEach(p -> sources().add(p.toString())));
  }

  void setOutput(Path folder) {
    interact(() -> lookup("#output").queryAs(TextField.class).setText(folder.toString()));
  }

  /** Runs a build into {@code library} from the library step and waits for its summary. */
  String build(Path library) throws Exception {
    setOutput(library);
    interact(() -> app.goToStep(MainApp.STEP_LIBRARY));
    clickOn("#run");
    // Finished, stopped and failed runs all end the wait, so a failing build shows up in the
    // returned summary rather than as a timeout.
    waitUntil(() -> text("#summary").startsWith("Done") || text("#summary").startsWith("Stopped")
        || text("#summary").startsWith("Failed"));
    return text("#summary");
  }

  /** The addresses and folders handed to the browser, mail and file-manager stand-in so far. */
  List<String> opened() throws Exception {
    // Empty until the app has opened something.
    return Files.exists(OPENED) ? Files.readAllLines(OPENED) : List.of();
  }

  void waitOpened(String address) throws Exception {
    waitUntil(() -> {
      try {
        // A read that fails counts as not yet opened, so the wait keeps polling.
        return opened().contains(address);
      } catch (Exception e) {
        return false;
      }
    });
  }
}
