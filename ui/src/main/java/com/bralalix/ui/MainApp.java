/*
 * Runs a five-step JavaFX wizard: the user picks source files, folders or drives, picks a library
 * folder, runs an ArchiveScanner that fills the library, then reviews a free-up plan and moves
 * chosen originals to the trash before a done page. buildScene creates the pages once and stacks
 * them in pageStack; goToStep and showStep only flip their visibility, and refreshNav sets the
 * shared buttons from the current step and from whether activeArchive is set. Scanning, plan
 * screening, trash moves, folder probes and update checks run on daemon threads and hand results
 * back through Task callbacks or Platform.runLater, so fields such as safeItems, partialItems and
 * reportRows are written on the JavaFX thread. A licence from LicenseManager lifts the chat cap
 * passed to the scan and can resume a run stopped at that cap. Each run's inputs, times, plan,
 * moves and log feed a report saved as Excel or CSV.
 */
package com.bralalix.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.bralalix.core.archive.ArchiveScanner;
import com.bralalix.core.cleanup.CleanupFolder;
import com.bralalix.core.cleanup.CleanupItem;
import com.bralalix.core.cleanup.Trash;
import com.bralalix.core.cleanup.WriteAccess;
import com.bralalix.core.i18n.LanguagePacks;
import com.bralalix.core.i18n.Messages;
import com.bralalix.core.license.LicenseManager;
import com.bralalix.core.license.Product;
import com.bralalix.core.license.UpdateCheck;
import com.bralalix.core.report.Report;
import com.bralalix.core.scan.Drives;
import com.bralalix.core.scan.ArchiveExtractor;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.Subscription;

import javax.swing.filechooser.FileSystemView;

/**
 * Main window: a step wizard that collects chat sources, builds a library from them in the chosen folder
 * and then offers to free up space by moving the originals to the trash.
 */
public final class MainApp extends Application {

  /**
   * Chat cap handed to the scan when no licence is held; the same number appears in the trial,
   * cancelled and cap-note texts.
   */
  private static final int TRIAL_CAP = 100;

  /** Lowest licence version this build accepts. */
  private static final int MIN_LICENSE_VERSION = 2;

  /** The product this build is licensed as. */
  private static final Product PRODUCT = Product.CHAT_ATTIC;

  /** App version for the window title, read from the JAR manifest. */
  private static final String VERSION = readVersion();

  /** Archive patterns offered in the file chooser. */
  static final String[] ARCHIVE_GLOBS = {
    "*.zip", "*.rar", "*.7z", "*.tar", "*.gz", "*.tgz", "*.bz2", "*.tbz2", "*.tbz", "*.xz", "*.txz",
    "*.zst", "*.tzst", "*.lz4", "*.lzma", "*.tlz", "*.z", "*.br", "*.sz", "*.cpio", "*.cpgz", "*.ar", "*.deb", "*.arj"
  };

  /** Sources (folders and files) to scan. */
  private final ListView<String> sources = new ListView<>();

  /**
   * Library folder path as typed or picked; startRun trims it and checks write access before
   * anything is written there.
   */
  private final TextField outputField = new TextField();

  /**
   * Read-only log view; LogSink writes to it, and buildReport copies its whole text into the
   * report.
   */
  private final TextArea logArea = new TextArea();
  /**
   * Passed to the scan as its log output and used directly for free-up lines and report save
   * messages.
   */
  private final LogSink logSink = new LogSink(logArea);
  /**
   * One-line state of the current job: working, the done or stopped headline, failures and licence
   * replies; markRunFinished copies it into resultText.
   */
  private final Label summary = new Label();

  /** Running-progress animation: a small spinner + a live elapsed counter (ticks once a second). */
  private final ProgressIndicator spinner = new ProgressIndicator();

  /** The live activity line under the progress header: elapsed time and the current status. */
  private final Label activityLabel = new Label();

  /**
   * Created on the first startProgress and reused afterwards; it calls refreshElapsed once a
   * second until stopProgress stops it.
   */
  private Timeline timeline;
  /**
   * System.nanoTime taken in startProgress; elapsedText measures from it.
   */
  private long startTime;

  /** Latest status line from the running job. Read by the 1s timeline tick. */
  private volatile String status = "";
  /**
   * Licence state text; refreshLicenseUi writes the trial text only when this is empty, so callers
   * that want a fresh state clear it first.
   */
  private final Label licenseLabel = new Label();

  /** Wrapping labels whose width and height follow their container. */
  private final List<Label> labels = new ArrayList<>();
  /** The scene's listeners on fields that outlive it; buildScene ends them before a rebuild. */
  private Subscription sceneListeners = Subscription.EMPTY;

  /**
   * These controls are final fields reused by every buildScene call, which sets their texts and
   * handlers again; other methods enable, hide and relabel them directly.
   */
  private final Button runButton = new Button();
  private final Button cancelButton = new Button();
  private final Button enterLicenseButton = new Button();

  private final Button buyButton = new Button();

  /** Leads from the build step to the free-up screen. */
  private final Button freeUpButton = new Button();

  /**
   * The current run's history capture that the report ({@link #buildReport}) is built from; {@code finishedAt} stays
   * {@code null} until the run ends.
   */
  private ZonedDateTime startedAt;
  /**
   * Also gates the report button in buildReportBar: null means no run has finished since the last
   * snapshot.
   */
  private ZonedDateTime finishedAt;

  /** The scanned source paths, snapshotted as plain strings. */
  private List<String> sourceSnapshot = List.of();
  /** The library folder as it was when the run started. */
  private String outputSnapshot = "";
  /** The finished summary line, kept for the report and the done screen. */
  private String resultText = "";

  /** Every file the free-up step handled, with its outcome and timestamp. */
  private final List<Report.ReportRow> reportRows = new ArrayList<>();

  /** "Save report" in the progress header: writes {@link #buildReport} to Excel/CSV. */
  private final Button saveReportButton = new Button();

  /** Step 1 - choose sources. */
  static final int STEP_CHOOSE = 0;

  /**
   * Created in buildScene; showStep shows it only on STEP_CHOOSE and checks it for null first.
   */
  private Label tagline;

  /** Step 2 - choose the library folder. */
  static final int STEP_LIBRARY = 1;
  /** Step 3 - build. */
  static final int STEP_BUILD = 2;

  /** Step 4 - the free-up selection; its page is rebuilt each time it is entered. */
  static final int STEP_FREE = 3;

  /** Step 5 - done. */
  static final int STEP_DONE = 4;

  /**
   * Message keys of the step bar pills, in STEP_* order; showStep walks this array, so its length
   * sets the number of pills.
   */
  private static final String[] stepKeys = {"ui.wiz.step.choose", "ui.wiz.step.library", "ui.wiz.step.build",
                                            "ui.wiz.step.free", "ui.wiz.step.done"};

  /** Holds every wizard page as a permanent child; only one is visible at a time. */
  private final StackPane pageStack = new StackPane();

  /** The five pages, indexed by STEP_*. */
  private final Node[] pages = new Node[5];

  /**
   * Current wizard step, written only by showStep; buildScene ends with goToStep(step), so a
   * language rebuild keeps the user on the same page.
   */
  private int step = STEP_CHOOSE;

  /** The shared bottom area: the step indicator and the navigation buttons. */
  private final HBox stepBar = new HBox(6);
  /**
   * Filled once by refreshNav while still empty; later calls only change visibility and handlers.
   */
  private final HBox navBar = new HBox(10);
  private final Button backButton = new Button();
  private final Button nextButton = new Button();

  /**
   * Shown only on STEP_DONE; it calls reset.
   */
  private final Button startOverButton = new Button();
  /**
   * Done-page twin of saveReportButton; its disabled state is bound to that button's.
   */
  private final Button saveReportDoneButton = new Button();

  /** Opens the library in the file manager. */
  private final Button openLibraryButton = new Button();

  /**
   * Done page: shows resultText from the finished run.
   */
  private final Label doneRunLabel = new Label();

  /**
   * Done page: shows freeSummary, or the no-free-up text while that is null.
   */
  private final Label doneFreeLabel = new Label();
  /** The last free-up's result; null until the free-up has run on this plan. */
  private String freeSummary;
  /** True once the current run has delivered a plan - gates the free-up button. */
  private boolean planReady;

  /**
   * Folders from the last finished, uncancelled run that the free-up screen offers ticked. The
   * field is only ever replaced with another list, not changed in place, which lets screenFreeUp
   * tell by identity whether the plan was replaced while it was screening.
   */
  private List<CleanupFolder> safeItems = List.of();

  /**
   * Per-file items of the plan with already-trashed ones removed; measured() items go to the
   * middle free-up column unticked, the others are listed as staying. Replaced, not changed in
   * place, like safeItems.
   */
  private List<CleanupItem> partialItems = List.of();

  /** Library folder covered by the current plan. */
  private Path libraryPath;

  /** The active run (null when idle) - what [Cancel] stops. */
  private volatile ArchiveScanner activeArchive;

  /**
   * Archive passwords answered during one run; startRun clears it, askPassword reads and fills it
   * from the worker thread.
   */
  private final PasswordCache passwordCache = new PasswordCache();

  /**
   * Set in start; owner of the dialogs and target of the title updates.
   */
  private Stage primaryStage;

  /**
   * Rebuilt by every buildScene; refreshLicenseUi hides it once licensed and checks it for null.
   */
  private HBox licensePanel;

  /**
   * Not final: reloadLicense replaces it with a fresh instance to re-read the stored licence
   * state.
   */
  private LicenseManager licenseManager = new LicenseManager();

  /**
   * A field so checkForUpdates can disable and relabel it while a check runs.
   */
  private final Hyperlink updateLink = new Hyperlink();
  /**
   * Accepted licence, or null in trial mode; refreshLicenseUi drops one for another product or
   * below MIN_LICENSE_VERSION, reloadLicense drops one found revoked.
   */
  private LicenseManager.License license;

  private static final double GAP_SMALL = 12, PAD_LARGE = 16;

  /** Set when a run stopped at the trial cap; a licence entered afterwards continues the run once. */
  private boolean resumePending;

  /**
   * Rows per free-up list; beyond it a single text row gives the rest as a count, e.g. 2,500
   * folders show 2,000 rows plus a line for 500 more.
   */
  private static final int MAX_LIST_ITEMS = 2000;

  /**
   * Default address of the update info; checkForUpdates lets a system property override it.
   */
  static final String UPDATE_URL = "https://updates.example/update.txt";

  /** Max licence key length. */
  static final int MAX_INPUT_LENGTH = 1000;

  /**
   * Uses the manifest's Implementation-Version, which is null when the classes are not loaded from
   * a JAR carrying that entry; then 0.0.1 is shown. A -SNAPSHOT suffix is dropped from the title
   * text.
   */
  private static String readVersion() {
    Package pkg = MainApp.class.getPackage();
    String version = pkg.getImplementationVersion();
    return version == null ? "0.0.1" : version.replace("-SNAPSHOT", "");
  }

  /**
   * JavaFX entry point on the application thread: starts the log, runs startup preparation,
   * launches the temp sweep, applies the saved language and then builds the window.
   */
  @Override
  public void start(Stage stage) {
    AppLog.start(VERSION);
    Startup.prepare();
    // Temp sweep runs on a daemon thread so it never blocks startup.
    Thread sweep = new Thread(ArchiveExtractor::cleanupStaleTempDirs, "bralalix-temp-sweep");
    sweep.setDaemon(true);
    sweep.start();
    // Must come before buildScene, which reads every visible text through Messages.
    LanguagePacks.applyLanguage();
    this.primaryStage = stage;
    buildScene(stage);
  }

  /** Builds the scene and title anew; called on start and after a language change. */
  private void buildScene(Stage stage) {
    // buildScene runs again after a language change. Clearing avoids keeping labels from the
    // discarded scene in the wrap list, and ending its listeners on the fields keeps them from
    // piling up.
    labels.clear();
    sceneListeners.unsubscribe();
    sceneListeners = Subscription.EMPTY;
    // Icons are cleared before re-adding so a rebuild does not stack duplicates; sizes whose PNG
    // resource is missing are skipped.
    stage.getIcons().clear();
    stage.setTitle("BralaLix " + VERSION);
    for (int s : new int[]{16, 20, 24, 32, 40, 48, 64, 128, 256})
    {
      URL icon = getClass().getResource("icon-" + s + ".png");
      if (icon != null) {
        stage.getIcons().add(new Image(icon.toExternalForm()));
      }
    }
    // Ids give nodes stable names for CSS selectors and Node.lookup.
    sources.setId("sources");
    outputField.setId("output");
    runButton.setId("run");
    summary.setId("summary");
    licenseLabel.setId("licenseStatus");
    enterLicenseButton.setId("enterLicense");
    runButton.setText(Messages.translate("ui.run"));
    cancelButton.setText(Messages.translate("ui.cancel"));
    enterLicenseButton.setText(Messages.translate("ui.enterLicense"));

    buyButton.setId("buyLicense");
    buyButton.setText(Messages.translate("ui.buy"));

    freeUpButton.setId("freeUpSpace");
    // Opens the free-up step; whether it can be clicked comes from updateNextButton.
    freeUpButton.setOnAction(e -> showFreeStep());

    // Sets the button's text and enabled state from planReady, activeArchive and the screening
    // flag before the layout uses it.
    updateNextButton();

    // ── Header: logo, title, site link, feedback, help and language ──
    Label hTitleNavy = new Label("Chat");
    hTitleNavy.getStyleClass().add("h-title");
    Label hTitleBlaze = new Label("Attic");
    hTitleBlaze.getStyleClass().add("h-title-accent");
    HBox titleGroup = new HBox(0, hTitleNavy, hTitleBlaze);
    titleGroup.setAlignment(Pos.CENTER_LEFT);

    // Opens a mailto link through the host services.
    Button feedbackBtn = new Button(Messages.translate("ui.feedback"));
    feedbackBtn.setOnAction(e -> mailFeedback("feedback@support.example", "BralaLix%20feedback"));
    Button helpBtn = new Button(Messages.translate("ui.manual"));
    helpBtn.setId("help");
    // HelpPage gets openBuyPage as a callback; the F1 accelerator further down opens the same
    // page.
    helpBtn.setOnAction(e -> HelpPage.show(primaryStage, this::openBuyPage));

    Button langBtn = new Button(Messages.getLanguageName(), globeIcon());
    langBtn.setId("language");
    langBtn.setGraphicTextGap(7);
    // The tooltip text is fixed, not translated, so it reads the same whatever language is active.
    langBtn.setTooltip(new Tooltip("Language · Sprache · Langue · Idioma · 言語"));
    langBtn.setOnAction(e -> showLanguageDialog());

    Hyperlink siteLink = new Hyperlink(Messages.translate("lang.site"), globeIcon());
    siteLink.setId("siteHint");
    siteLink.setGraphicTextGap(6);
    siteLink.setOnAction(e -> openSitePage());
    // The site link is hidden and takes no space when LanguagePacks.siteAvailable() is false.
    boolean sitesUp = LanguagePacks.siteAvailable();
    siteLink.setVisible(sitesUp);
    siteLink.setManaged(sitesUp);

    Region headerSpacer = new Region();
    HBox.setHgrow(headerSpacer, Priority.ALWAYS);
    // Loaded at 80x80 with the ratio kept and smoothing on, then drawn at 40x40.
    ImageView brand = new ImageView(
        new Image(getClass().getResource("icon-256.png").toExternalForm(), 80, 80, true, true));
    brand.setId("brandLogo");
    brand.setFitWidth(40);
    brand.setFitHeight(40);
    brand.setSmooth(true);

    HBox header = new HBox(GAP_SMALL, brand, titleGroup, headerSpacer, siteLink, feedbackBtn, helpBtn, langBtn);
    header.setAlignment(Pos.CENTER_LEFT);

    // ── Step 1: sources ──
    tagline = new Label(Messages.translate("ui.tagline"));
    tagline.getStyleClass().add("tagline");
    // Wrapping label; adding it to labels lets the wrap code below give it a height for its width.
    tagline.setWrapText(true);
    labels.add(tagline);

    sources.setPrefHeight(220);
    VBox.setVgrow(sources, Priority.ALWAYS);

    sources.setPlaceholder(new Label(Messages.translate("ui.sources.empty")));

    // Cells show the path text; empty cells clear text and graphic because ListView reuses cells
    // for other rows.
    sources.setCellFactory(listView -> new ListCell<>() {
      @Override
      protected void updateItem(String path, boolean empty) {
        super.updateItem(path, empty);
        if (empty || path == null) {
          setText(null);
          setGraphic(null);
        } else {
          setText(path);
        }
      }
    });

    // Opens a multi-file chooser for *.txt plus the archive patterns; each picked file goes
    // through addSource.
    Button addFolder = new Button(Messages.translate("ui.addFiles"));
    addFolder.setOnAction(e -> addFiles(stage, Messages.translate("ui.addFiles.title"),
        Messages.translate("ui.addFiles.filter"), "*.txt"));
    Button addDir = new Button(Messages.translate("ui.addFolder"));
    // The chooser returns null on cancel, which adds nothing.
    addDir.setOnAction(e -> {
      DirectoryChooser chooser = new DirectoryChooser();
      chooser.setTitle(Messages.translate("ui.addFolder.title"));
      File folder = chooser.showDialog(stage);
      if (folder != null) {
        addSource(folder.getAbsolutePath());
      }
    });
    Button addDrive = new Button(Messages.translate("ui.addDrive"));
    addDrive.setOnAction(e -> chooseDrive());
    // Buttons in the order drive, folder, files.
    HBox addBar = new HBox(8, addDrive, addDir, addFolder);

    VBox sourcesCard = card(
        kicker(Messages.translate("ui.step1")),
        wrappedLabel(Messages.translate("ui.step1.sub")),
        sources, addBar);

    // ── Step 2: destination library card ──
    outputField.setPromptText(Messages.translate("ui.output.prompt"));
    Button pickOut = new Button(Messages.translate("ui.browse"));
    // Writing the field text fires its subscriptions, which update the folder note and the Run
    // button.
    pickOut.setOnAction(e -> {
      DirectoryChooser chooser = new DirectoryChooser();
      chooser.setTitle(Messages.translate("ui.browse.title"));
      File folder = chooser.showDialog(stage);
      if (folder != null) {
        outputField.setText(folder.getAbsolutePath());
      }
    });
    HBox outBar = new HBox(8, outputField, pickOut);
    HBox.setHgrow(outputField, Priority.ALWAYS);

    // A note under the target field tells what the chosen folder currently is.
    Label outputHint = wrappedLabel("");
    outputHint.setId("outputNote");
    outputHint.getStyleClass().add("folder-note");

    // Each text change re-describes the folder; the subscription joins sceneListeners so the next
    // rebuild ends it.
    sceneListeners = sceneListeners.and(outputField.textProperty().subscribe((oldValue, text) -> describeFolder(outputHint, text)));
    // Paints the note for text already in the field, e.g. after a language rebuild, since the
    // two-argument subscription only fires on later changes.
    describeFolder(outputHint, outputField.getText());

    VBox outputCard = card(
        kicker(Messages.translate("ui.step2")),
        outBar,
        outputHint,
        wrappedLabel(Messages.translate("ui.step2.sub")));

    // ── License + Run block ──
    licenseLabel.setText("");
    // Reads the stored licence; a null result together with wasRevoked() shows the cancelled text
    // instead of the trial one.
    license = licenseManager.loadStoredLicense();
    if (license == null && licenseManager.wasRevoked()) {
      licenseLabel.setText(Messages.translate("ui.license.cancelled", Messages.formatCount(TRIAL_CAP)));
    }
    licenseLabel.getStyleClass().add("tagline");

    enterLicenseButton.setOnAction(e -> showLicenseDialog());

    Region licenseGrow = new Region();
    HBox.setHgrow(licenseGrow, Priority.ALWAYS);
    buyButton.setOnAction(e -> openBuyPage());

    licensePanel = new HBox(8, licenseLabel, licenseGrow, buyButton, enterLicenseButton);
    licensePanel.setAlignment(Pos.CENTER_LEFT);
    // Runs after licensePanel exists so it can hide the panel; it may also set license to null.
    refreshLicenseUi();

    runButton.getStyleClass().add("primary");
    runButton.setOnAction(e -> startRun());

    // Run state follows both the source list and the folder text; the call below applies the
    // current values once.
    sceneListeners = sceneListeners.and(sources.getItems().subscribe(this::updateRunState));
    sceneListeners = sceneListeners.and(outputField.textProperty().subscribe((oldValue, s) -> updateRunState()));
    updateRunState();

    // ── Progress area: header (kicker + report button) + spinner/summary + log ──
    logArea.setEditable(false);
    logArea.setPrefHeight(150);
    summary.setWrapText(true);
    summary.getStyleClass().add("summary");
    labels.add(summary);

    cancelButton.setId("cancel");
    // Reads the volatile field once so the null check and the cancel call use the same run. The
    // button disables at once and the summary reads stopping until onSucceeded reports the stopped
    // headline.
    cancelButton.setOnAction(e -> {
      ArchiveScanner run = activeArchive;
      if (run != null) {
        run.cancel();
      }
      cancelButton.setDisable(true);
      summary.setText(Messages.translate("ui.stopping"));
    });
    // Hidden until startRun calls setCancelVisible(true).
    cancelButton.setVisible(false);
    cancelButton.setManaged(false);

    // Min, pref and max are all 20, so the spinner keeps that size whatever the row offers.
    spinner.setId("spinner");
    spinner.setMinSize(20, 20);
    spinner.setPrefSize(20, 20);
    spinner.setMaxSize(20, 20);
    spinner.setVisible(false);
    spinner.setManaged(false);
    HBox statusBar = new HBox(8, spinner, summary);
    statusBar.setAlignment(Pos.CENTER_LEFT);

    activityLabel.setId("activity");
    activityLabel.getStyleClass().add("activity");
    // Long paths are cut in the middle, so their start and end stay readable.
    activityLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
    activityLabel.setVisible(false);
    activityLabel.setManaged(false);

    VBox progressCard = card(buildReportBar(), statusBar, activityLabel, logArea);
    // The activity line never grows wider than the card.
    activityLabel.maxWidthProperty().bind(progressCard.widthProperty().subtract(34));
    VBox.setVgrow(logArea, Priority.ALWAYS);

    // Version footer with the "check for updates" link beside it.
    Label versionLabel = new Label(Messages.translate("ui.footer", VERSION));
    versionLabel.setStyle("-fx-text-fill:-attic-muted;-fx-font-size:11px;");
    versionLabel.setId("version");

    // The link stays out of keyboard focus order so it does not take focus from the wizard
    // controls.
    updateLink.setId("checkUpdates");
    updateLink.setText(Messages.translate("ui.update.check"));
    updateLink.setTooltip(new Tooltip(Messages.translate("ui.update.tip")));
    updateLink.setStyle("-fx-font-size:11px;-fx-text-fill:-attic-link;-fx-padding:0 2;");
    updateLink.setOnAction(e -> checkForUpdates());
    updateLink.setFocusTraversable(false);

    Label sep = new Label("·");
    sep.setStyle("-fx-text-fill:-attic-muted;-fx-font-size:11px;");
    HBox footer = new HBox(6, versionLabel, sep, updateLink);
    footer.setAlignment(Pos.CENTER);

    freeUpButton.getStyleClass().add("primary");

    updateNextButton();

    // ── Step pages: all stay in the scene graph, switching only flips visibility ──
    VBox stepChoose = new VBox(14, sourcesCard);
    VBox.setVgrow(sourcesCard, Priority.ALWAYS);
    VBox stepLibrary = new VBox(14, outputCard);
    VBox stepBuild = new VBox(14, progressCard);
    VBox.setVgrow(progressCard, Priority.ALWAYS);
    // Both done labels wrap and join labels for the height fix-up.
    doneRunLabel.setId("doneRun");
    doneRunLabel.getStyleClass().add("summary");
    doneRunLabel.setWrapText(true);
    labels.add(doneRunLabel);
    doneFreeLabel.setId("doneFree");
    doneFreeLabel.setWrapText(true);
    labels.add(doneFreeLabel);
    saveReportDoneButton.setId("saveReportDone");
    saveReportDoneButton.setText(Messages.translate("ui.report.save"));
    saveReportDoneButton.setOnAction(e -> saveReport());
    // Disabled exactly while the report button is.
    saveReportDoneButton.disableProperty().bind(saveReportButton.disableProperty());
    openLibraryButton.setId("openLibrary");
    openLibraryButton.setText(Messages.translate("ui.wiz.openLibrary"));
    // Opens conversations/ inside the library when present; openFolder does nothing while
    // libraryPath is null.
    openLibraryButton.setOnAction(e -> openFolder(resolveLibraryPath(libraryPath)));
    HBox doneFoot = new HBox(10, saveReportDoneButton, openLibraryButton);
    VBox doneCard = card(kicker(Messages.translate("ui.wiz.doneTitle")), doneRunLabel, doneFreeLabel, doneFoot);
    VBox stepDone = new VBox(14, doneCard);

    // Indexes must match the child order in pageStack, because showFreeSelection replaces child
    // STEP_FREE by index.
    pages[STEP_CHOOSE] = stepChoose;
    pages[STEP_LIBRARY] = stepLibrary;
    pages[STEP_BUILD] = stepBuild;
    pages[STEP_FREE] = new VBox();          // placeholder until the free-up screen is built
    pages[STEP_DONE] = stepDone;
    pageStack.getChildren().setAll(pages);
    pageStack.setPadding(new Insets(12, 16, 12, 16));
    // Fit to width and height makes the pages fill the viewport; the negative margins equal
    // pageStack's padding, so the scroll area reaches that far out while the content stays in
    // place.
    ScrollPane pageScroll = new ScrollPane(pageStack);
    pageScroll.setId("pageScroll");
    pageScroll.getStyleClass().add("page-scroll");
    pageScroll.setFitToWidth(true);
    pageScroll.setFitToHeight(true);
    pageScroll.setFocusTraversable(false);
    VBox.setMargin(pageScroll, new Insets(-12, -16, -12, -16));
    VBox.setVgrow(pageScroll, Priority.ALWAYS);

    // ── The shared bottom navigation bar ──
    backButton.setId("wizBack");
    backButton.setText(Messages.translate("ui.wiz.back"));
    nextButton.setId("wizNext");
    nextButton.setText(Messages.translate("ui.wiz.next"));
    nextButton.getStyleClass().add("primary");
    startOverButton.setId("startOver");
    startOverButton.setText(Messages.translate("ui.wiz.startOver"));
    startOverButton.setOnAction(e -> reset());
    // markSecondary adds the style class only if missing, so rebuilds do not stack it.
    for (Button b : List.of(backButton, startOverButton)) {
      markSecondary(b);
    }

    // Outline-only icon: transparent fill with the look set through the icon-red style class.
    SVGPath startOverIcon = new SVGPath();
    startOverIcon.setContent("M3.5 8a5 5 0 1 0 1.6-3.7M3 2v3.5h3.5");
    startOverIcon.setFill(Color.TRANSPARENT);
    startOverIcon.getStyleClass().add("icon-red");
    startOverIcon.setStrokeWidth(1.6);
    startOverButton.setGraphic(startOverIcon);
    startOverButton.setGraphicTextGap(8);

    navBar.setAlignment(Pos.CENTER_LEFT);
    stepBar.setId("stepBar");
    stepBar.setAlignment(Pos.CENTER_LEFT);
    // The nav bar refreshes whenever the source list changes, so Next enables as soon as one
    // source exists.
    sceneListeners = sceneListeners.and(sources.getItems().subscribe(this::refreshNav));

    // The tagline sits between header and step bar; showStep hides it on later steps.
    VBox root = new VBox(14, header, tagline, stepBar, pageScroll, navBar, licensePanel, footer);
    root.setPadding(new Insets(20));

    Scene scene = new Scene(root, 1040, 780);

    // F1 opens the help page.
    scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F1),
        () -> HelpPage.show(primaryStage, this::openBuyPage));

    // Wrapping labels get an explicit height for their current width so they never get cut off.
    Runnable wrapLabels = () -> labels.forEach(l -> {
      // -1 is Region.USE_COMPUTED_SIZE; resetting first keeps the previous fixed height out of the
      // new measurement.
      l.setMinHeight(-1);
      l.setPrefHeight(-1);
      // Uses the bound max width when it is a real number, else the current width; e.g. in a 634
      // px container the max width is 600, and prefHeight(600) becomes both min and pref height.
      double width = l.getMaxWidth();
      if (width <= 0 || width >= Double.MAX_VALUE) {
        width = l.getWidth();
      }
      l.setMinHeight(l.prefHeight(width));
      l.setPrefHeight(l.prefHeight(width));
    });
    // By this point the root is built, so every label in the list already has its parent; each
    // gets a max width of container width minus 34, at least 1.
    labels.forEach(l -> {
      if (l.getParent() instanceof Region container) {
        l.maxWidthProperty().bind(Bindings.createDoubleBinding(
            () -> Math.max(1, container.getWidth() - 34), container.widthProperty()));
        // Resizing any container re-runs the wrap for the whole list.
        container.widthProperty().addListener((o, a, b) -> wrapLabels.run());
      }
      // Text changes defer the wrap with runLater, so the new text is in place before heights are
      // measured.
      sceneListeners = sceneListeners.and(l.textProperty().subscribe((a, b) -> Platform.runLater(wrapLabels)));
    });
    scene.widthProperty().addListener((o, a, b) -> wrapLabels.run());
    // The first wrap is deferred until the current setup has finished.
    Platform.runLater(wrapLabels);

    scene.getStylesheets().add(getClass().getResource("app.css").toExternalForm());
    stage.setScene(scene);

    // Applies CSS before showing so sizes from the stylesheet are known for the first layout.
    scene.getRoot().applyCss();
    stage.setMinWidth(900);
    stage.setMinHeight(460);
    goToStep(step);        // paints the step page and the bottom nav bar
    stage.show();
  }

  /**
   * Describes the typed target folder under the field, probing the file system off the UI thread.
   */
  private void describeFolder(Label folderNote, String input) {
    // A null field text counts as empty, which blanks the note without a probe.
    String typed = input == null ? "" : input.trim();
    // Remember what this note describes: a slow probe for an old path must not overwrite the note for the new one.
    folderNote.setUserData(typed);
    if (typed.isEmpty()) {
      folderNote.setText("");
      return;
    }
    // Checks run in this order: missing, not a directory, library (a regular file at
    // .index/hashes), then empty or other. E.g. a folder holding .index/hashes and three
    // subfolders in conversations/ reads as a library of 3 conversations.
    Thread thread = new Thread(() -> {
      String text;
      try {
        Path target = Path.of(typed);
        if (!Files.exists(target)) {
          text = Messages.translate("ui.folder.new");
        } else if (!Files.isDirectory(target)) {
          text = Messages.translate("ui.folder.file");
        } else if (Files.isRegularFile(target.resolve(".index").resolve("hashes"))) {
          // Only subfolders of conversations/ are counted; files there are ignored.
          long conversations = 0;
          Path library = target.resolve("conversations");
          if (Files.isDirectory(library)) {
            try (Stream<Path> children = Files.list(library)) {
              conversations = children.filter(Files::isDirectory).count();
            }
          }
          text = Messages.translate(conversations == 1
                            ? "ui.folder.library.one" : "ui.folder.library", Messages.formatCount(conversations));
        } else {
          boolean empty;
          try (Stream<Path> children = Files.list(target)) {
            empty = children.findAny().isEmpty();
          }
          text = Messages.translate(empty ? "ui.folder.empty" : "ui.folder.other");
        }
      } catch (Exception failure) {
        text = "";
      }
      // Write access is checked only when a description was found; a problem replaces the text and
      // turns the note red.
      WriteAccess.Failure problem = text.isEmpty() ? null : WriteAccess.checkParent(Path.of(typed));
      boolean warning = problem != null;
      if (warning) {
        text = FolderMessages.note(problem);
      }
      String shown = text;
      // Applied only if the note still describes this input: typing C:\a then C:\ab starts two
      // probes, and a late answer for C:\a is dropped because userData now holds C:\ab.
      Platform.runLater(() -> {
        if (typed.equals(folderNote.getUserData())) {
          folderNote.setText(shown);
          folderNote.setStyle(warning ? "-fx-text-fill: -attic-error;" : "");
        }
      });
    }, "bralalix-folder-note");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Goes to a step: the free-up step builds its screen first, everything else is a plain page switch.
   */
  void goToStep(int newStep) {
    if (newStep == STEP_FREE) {
      // The free-up page is rebuilt on each visit, so it reflects the current safeItems and
      // partialItems.
      showFreeSelection();
    } else {
      showStep(newStep);
    }
  }

  /**
   * Page switch: flips page visibility and repaints the step bar.
   */
  private void showStep(int newStep) {
    // Every page stays in pageStack; managed=false takes hidden pages out of layout as well.
    step = newStep;
    // Only the first step shows the tagline.
    if (tagline != null) {
      tagline.setVisible(newStep == STEP_CHOOSE);
      tagline.setManaged(newStep == STEP_CHOOSE);
    }
    for (int i = 0; i < pages.length; i++) {
      pages[i].setVisible(i == newStep);
      pages[i].setManaged(i == newStep);
    }
    // The pills are rebuilt on each switch rather than restyled.
    stepBar.getChildren().clear();
    for (int i = 0; i < stepKeys.length; i++) {
      if (i > 0) {
        Label separator = new Label("›");
        separator.getStyleClass().add("step-sep");
        stepBar.getChildren().add(separator);
      }
      // Earlier steps get a check mark, the current and later ones their 1-based number; e.g. on
      // STEP_BUILD (2) the pills read ✓ step 1, ✓ step 2, then 3, 4 and 5 with their names.
      String mark = (i < newStep) ? "✓ " : (i + 1) + "  ";
      Label pill = new Label(mark + Messages.translate(stepKeys[i]));
      pill.setId("step" + i);
      pill.getStyleClass().add(i == newStep ? "step-current" : (i < newStep ? "step-done" : "step-todo"));
      stepBar.getChildren().add(pill);
    }
    // Runs after step is set, since refreshNav reads it.
    refreshNav();
  }

  /**
   * Wizard buttons: [Back] | flex | [Cancel] [Run] [Next] [Free up] [Start over], each visible only on its steps.
   */
  private void refreshNav() {
    boolean running = activeArchive != null;

    // Built once; afterwards only visibility and handlers change.
    if (navBar.getChildren().isEmpty()) {
      Region fill = new Region();
      HBox.setHgrow(fill, Priority.ALWAYS);
      navBar.getChildren().setAll(backButton, fill, cancelButton, runButton, nextButton, freeUpButton, startOverButton);
    }

    // Back is disabled while activeArchive is set.
    backButton.setDisable(running);
    // Next is shown only on STEP_CHOOSE, so its target is always STEP_LIBRARY; it needs at least
    // one source.
    nextButton.setDisable(sources.getItems().isEmpty());
    nextButton.setOnAction(e -> goToStep(STEP_LIBRARY));
    // Back targets: library to choose, build to library, done to the free-up page, which is
    // rebuilt from the current plan; other steps clear the handler.
    switch (step) {
      case STEP_LIBRARY -> backButton.setOnAction(e -> goToStep(STEP_CHOOSE));
      case STEP_BUILD -> backButton.setOnAction(e -> goToStep(STEP_LIBRARY));
      case STEP_DONE -> backButton.setOnAction(e -> goToStep(STEP_FREE));
      default -> backButton.setOnAction(null);
    }
    // E.g. on STEP_BUILD during a run, Back (disabled) and Cancel show; after the run, Back and
    // Free up show.
    setShown(backButton, step == STEP_LIBRARY || step == STEP_BUILD || step == STEP_DONE);
    setShown(cancelButton, step == STEP_BUILD && running);
    setShown(runButton, step == STEP_LIBRARY);
    setShown(nextButton, step == STEP_CHOOSE);
    setShown(freeUpButton, step == STEP_BUILD && !running);
    setShown(startOverButton, step == STEP_DONE);
    // The free-up screen brings its own buttons.
    navBar.setVisible(step != STEP_FREE);
    navBar.setManaged(step != STEP_FREE);
  }

  /**
   * Adds the style class only once, so repeated calls do not stack it.
   */
  private static void markSecondary(Button button) {
    if (!button.getStyleClass().contains("secondary")) {
      button.getStyleClass().add("secondary");
    }
  }

  /**
   * Sets visible and managed together, so a hidden node leaves no gap in its parent.
   */
  private static void setShown(Node node, boolean shown) {
    node.setVisible(shown);
    node.setManaged(shown);
  }

  /** Paint the done page from the finished run and the free-up outcome. */
  private void showDone() {
    // resultText and freeSummary come from the last run and free-up; the open button needs
    // libraryPath, which a succeeded run sets.
    doneRunLabel.setText(resultText);
    doneFreeLabel.setText(freeSummary != null ? freeSummary : Messages.translate("ui.wiz.noFree"));
    openLibraryButton.setDisable(libraryPath == null);
    goToStep(STEP_DONE);
  }

  /** Back to a fresh wizard: sources, plan and log forgotten. */
  private void reset() {
    // Clearing the list fires its subscriptions, which disable Run and Next; outputField and
    // libraryPath keep their values.
    sources.getItems().clear();
    logSink.clear();
    summary.setText("");
    safeItems = List.of();
    partialItems = List.of();
    planReady = false;
    freeSummary = null;
    finishedAt = null;
    reportRows.clear();
    // The report stays disabled until the next run finishes.
    saveReportButton.setDisable(true);
    // With planReady false, Free up is disabled again.
    updateNextButton();
    goToStep(STEP_CHOOSE);
  }

  /**
   * The {@code conversations/} folder when the library has one, else the library folder itself.
   */
  private static Path resolveLibraryPath(Path library) {
    // Null in, null out, so callers can pass libraryPath before any run.
    if (library == null) {
      return null;
    }
    Path conversations = library.resolve("conversations");
    return Files.isDirectory(conversations) ? conversations : library;
  }

  /**
   * Open in the file manager, off the UI thread.
   */
  private static void openFolder(Path folder) {
    if (folder == null) {
      return;
    }
    // Desktop.open may block or throw, e.g. when the desktop is not supported, so it runs on its
    // own daemon thread and errors are ignored.
    Thread thread = new Thread(() -> {
      try {
        Desktop.getDesktop().open(folder.toFile());
      } catch (Exception ignored) {
      }
    }, "bralalix-open");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Language chooser; language packs can be installed from inside the dialog.
   */
  private void showLanguageDialog() {
    Dialog<String> dialog = new Dialog<>();
    dialog.initOwner(primaryStage);
    // The stylesheet is added only when the resource exists.
    URL css = getClass().getResource("app.css");
    if (css != null) {
      dialog.getDialogPane().getStylesheets().add(css.toExternalForm());
    }
    Hyperlink siteLink = new Hyperlink(Messages.translate("lang.site"));
    siteLink.setId("languageSite");
    siteLink.setOnAction(e -> openSitePage());
    // Badges 1 to 3 number the link, the install button and the use button.
    HBox linkRow = new HBox(8, badge(1), globeIcon(), siteLink);
    linkRow.setAlignment(Pos.CENTER_LEFT);
    Label header = new Label();
    header.setWrapText(true);
    header.setMaxWidth(440);
    header.setStyle("-fx-font-size: 14px;");
    VBox dialogHeader = new VBox(8, linkRow, header);
    dialogHeader.setPadding(new Insets(14, 16, 6, 16));
    dialog.getDialogPane().setHeader(dialogHeader);

    ListView<LanguagePacks.Pack> list = new ListView<>();
    list.setId("languages");
    list.setPrefHeight(200);
    list.setCellFactory(lv -> new ListCell<>() {
      @Override
      protected void updateItem(LanguagePacks.Pack item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.displayName());
      }
    });
    Label installed = new Label();
    installed.setWrapText(true);
    installed.getStyleClass().add("summary");
    installed.setMaxWidth(440);

    Button choose = new Button(Messages.translate("lang.install"), badge(2));
    choose.setId("installPack");
    choose.setGraphicTextGap(8);
    Label hint = new Label(Messages.translate("lang.hint"));
    hint.setWrapText(true);
    hint.getStyleClass().add("tagline");
    hint.setMaxWidth(440);

    ButtonType useType = new ButtonType(Messages.translate("lang.use"), ButtonBar.ButtonData.OK_DONE);
    ButtonType cancelType = new ButtonType(Messages.translate("lang.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().addAll(useType, cancelType);
    // Buttons sized by their own content instead of a uniform width.
    Button useButton = (Button) dialog.getDialogPane().lookupButton(useType);
    useButton.setId("useLanguage");
    useButton.setGraphic(badge(3));
    useButton.setGraphicTextGap(8);
    ButtonBar.setButtonUniformSize(useButton, false);
    useButton.setMinWidth(Region.USE_PREF_SIZE);
    Button dialogCancelButton = (Button) dialog.getDialogPane().lookupButton(cancelType);
    ButtonBar.setButtonUniformSize(dialogCancelButton, false);
    dialogCancelButton.setMinWidth(Region.USE_PREF_SIZE);

    // The dialog's own texts follow the selected language live.
    Consumer<String> applyDialogLanguage = code -> {
      dialog.setTitle(LanguagePacks.translate(code, "lang.title"));
      header.setText(LanguagePacks.translate(code, "lang.header"));
      choose.setText(LanguagePacks.translate(code, "lang.install"));
      hint.setText(LanguagePacks.translate(code, "lang.hint"));
      useButton.setText(LanguagePacks.translate(code, "lang.use"));
      dialogCancelButton.setText(LanguagePacks.translate(code, "lang.cancel"));
    };
    // Selecting a pack switches the dialog texts to that language before anything is applied.
    list.getSelectionModel().selectedItemProperty().addListener((o, a, selected) -> {
      if (selected != null) {
        applyDialogLanguage.accept(selected.language());
      }
    });

    // Refills the list and preselects the active language.
    Runnable refreshList = () -> {
      list.getItems().setAll(LanguagePacks.listAll());
      String active = Messages.getLanguageTag();
      list.getItems().stream().filter(language -> language.language().equals(active)).findFirst()
          .ifPresent(language -> list.getSelectionModel().select(language));
    };
    refreshList.run();

    // No pack matches the active tag, so the dialog starts with its texts in en.
    if (list.getSelectionModel().getSelectedItem() == null) {
      applyDialogLanguage.accept("en");
    }
    // Chooser title, filter and messages use the language selected in the list, or en when none
    // is.
    choose.setOnAction(e -> {
      LanguagePacks.Pack choice = list.getSelectionModel().getSelectedItem();
      String dialogLanguage = choice == null ? "en" : choice.language();
      FileChooser finder = new FileChooser();
      finder.setTitle(LanguagePacks.translate(dialogLanguage, "lang.install.title"));
      finder.getExtensionFilters().add(new FileChooser.ExtensionFilter(
          LanguagePacks.translate(dialogLanguage, "lang.install.filter"), "*.lang"));
      File picked = finder.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
      if (picked == null) {
        return;
      }
      try {
        // After a successful install the list is refilled and the new pack selected, which also
        // switches the dialog texts to it.
        LanguagePacks.Pack imported = LanguagePacks.installPack(picked.toPath());
        refreshList.run();
        // The freshly installed language becomes the selected one.
        list.getItems().stream().filter(language -> language.language().equals(imported.language())).findFirst()
            .ifPresent(language -> list.getSelectionModel().select(language));
        installed.setText(LanguagePacks.translate(imported.language(), "lang.installed", imported.displayName()));
      } catch (LanguagePacks.PackException collision) {
        // A PackException that carries a language gets the other-app text naming it; without one,
        // the invalid-file text.
        installed.setText(collision.getLang() != null
            ? LanguagePacks.translate(dialogLanguage, "lang.otherApp", collision.getLang())
            : LanguagePacks.translate(dialogLanguage, "lang.invalid"));
      } catch (Exception badFile) {
        installed.setText(LanguagePacks.translate(dialogLanguage, "lang.invalid"));
      }
    });
    VBox languageBox = new VBox(10, list, choose, hint, installed);
    languageBox.setPrefWidth(460);
    dialog.getDialogPane().setContent(languageBox);

    // Yields the selected code only for the use button; cancel or closing yields null, which
    // showAndWait turns into an empty Optional, so nothing changes.
    dialog.setResultConverter(button -> {
      LanguagePacks.Pack selection = list.getSelectionModel().getSelectedItem();
      return button == useType && selection != null ? selection.language() : null;
    });
    dialog.showAndWait().ifPresent(this::onLanguageChanged);
  }

  /**
   * "Buy license": the shop page in the system browser.
   */
  private void openBuyPage() {
    try {
      getHostServices().showDocument("https://" + Messages.translate("ui.buy.page").toLowerCase(Locale.ROOT));
    } catch (Exception ignored) {
    }
  }

  /** Opens the language site named by the current language pack. */
  private void openSitePage() {
    // Same scheme as openBuyPage, with a trailing slash.
    try {
      getHostServices().showDocument(
          "https://" + Messages.translate("lang.site").toLowerCase(Locale.ROOT) + "/");
    } catch (Exception ignored) {
    }
  }

  private void addSource(String path) {
    // Duplicates are matched case-insensitively on the whole string, e.g. C:\Chats and c:\chats
    // count as one; a duplicate only sets the summary text.
    if (sources.getItems().stream().anyMatch(existing -> existing.equalsIgnoreCase(path))) {
      summary.setText(Messages.translate("ui.alreadyAdded", path));
      return;
    }
    sources.getItems().add(path);
  }

  /**
   * Applies a language choice: while idle the scene is rebuilt at once, while a run is active the user is told to
   * restart.
   */
  void onLanguageChanged(String code) {
    // The choice goes to LanguagePacks first; the rest runs only when code differs from the
    // current Messages tag.
    LanguagePacks.selectLanguage(code);
    if (code.equals(Messages.getLanguageTag())) {
      return; // already the current language
    }
    // During a run the scene is left as it is, and an alert in the chosen language says a restart
    // is needed.
    if (activeArchive != null) {
      Alert restart = new Alert(Alert.AlertType.INFORMATION);
      restart.initOwner(primaryStage);
      restart.setTitle(LanguagePacks.translate(code, "lang.title"));
      restart.setHeaderText(LanguagePacks.translate(code, "lang.restart", LanguagePacks.displayName(code)));
      restart.setContentText(null);
      localizeButtons(restart, code);
      restart.showAndWait();
      return;
    }
    // Applies the language, rebuilds the scene and puts the window back to its size from before
    // the rebuild.
    LanguagePacks.applyLanguage();
    double w = primaryStage.getWidth(), h = primaryStage.getHeight();
    buildScene(primaryStage);
    primaryStage.setWidth(w);
    primaryStage.setHeight(h);
  }

  /**
   * Globe icon for the language controls.
   */
  private static Node globeIcon() {
    // Returns a new node on each call because a JavaFX node can have only one parent; the header,
    // the language button and the dialog each need their own.
    SVGPath globe = new SVGPath();
    globe.setContent("M8 1.5a6.5 6.5 0 1 0 0 13a6.5 6.5 0 1 0 0-13M1.5 8h13M3.2 4.9h9.6M3.2 11.1h9.6M8 1.5c-3.2 2.6-3.2 10.4 0 13M8 1.5c3.2 2.6 3.2 10.4 0 13");
    globe.setFill(Color.TRANSPARENT);
    globe.setStrokeWidth(1.3);
    globe.getStyleClass().add("icon-navy");
    return globe;
  }

  /**
   * A small numbered disc.
   */
  private static Node badge(int nr) {
    // Circle of radius 8 with a bold digit on top, fixed at 16x16.
    Circle disc = new Circle(8);
    disc.getStyleClass().add("badge-disc");
    Text label = new Text(Integer.toString(nr));
    label.getStyleClass().add("badge-digit");
    label.setFont(Font.font("System", FontWeight.BOLD, 10));
    StackPane stack = new StackPane(disc, label);
    stack.setMinSize(16, 16);
    stack.setPrefSize(16, 16);
    stack.setMaxSize(16, 16);
    return stack;
  }

  /**
   * Lets the user add a whole drive as a source.
   */
  private void chooseDrive() {
    List<File> drives = Drives.list();
    List<String> entries = new ArrayList<>();
    for (File drive : drives) {
      String name;
      try {
        name = FileSystemView.getFileSystemView().getSystemDisplayName(drive);
      } catch (Exception e) {
        name = drive.getPath();
      }
      // Total bytes divided by 2^30 with integer division, e.g. 500,107,862,016 bytes gives 465;
      // drives under that size, or reporting 0, get no size suffix.
      long gb = drive.getTotalSpace() / (1024L * 1024 * 1024);
      entries.add(drive.getPath() + "  —  " + name + (gb > 0 ? "  (" + gb + " GB)" : ""));
    }
    // With no drives the dialog opens with nothing selected.
    ChoiceDialog<String> dialog = new ChoiceDialog<>(entries.isEmpty() ? null : entries.get(0), entries);
    dialog.setTitle(Messages.translate("ui.drive.title"));
    dialog.setHeaderText(Messages.translate("ui.drive.header"));
    dialog.setContentText(Messages.translate("ui.drive.label"));
    localizeButtons(dialog, null);
    // The drive path is cut back out of the entry at the first two-space dash, e.g. "D:\  —  Data
    // (465 GB)" gives "D:\".
    dialog.showAndWait().ifPresent(choice -> addSource(choice.substring(0, choice.indexOf("  —"))));
  }

  private void addFiles(Stage stage, String title, String label, String... extensions) {
    FileChooser chooser = new FileChooser();
    chooser.setTitle(title);
    // Four filters in this order: the given patterns plus archives, the given patterns only,
    // archives only, and everything.
    List<String> wanted = new ArrayList<>(Arrays.asList(extensions));
    wanted.addAll(Arrays.asList(ARCHIVE_GLOBS));
    chooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter(Messages.translate("ui.addFiles.andArchives", label), wanted),
        new FileChooser.ExtensionFilter(label, Arrays.asList(extensions)),
        new FileChooser.ExtensionFilter(Messages.translate("ui.addFiles.archives"), Arrays.asList(ARCHIVE_GLOBS)),
        new FileChooser.ExtensionFilter(Messages.translate("ui.addFiles.all"), "*.*"));
    // Null on cancel; otherwise each picked file goes through addSource.
    List<File> files = chooser.showOpenMultipleDialog(stage);
    if (files == null) {
      return;
    }
    files.forEach(file -> addSource(file.getAbsolutePath()));
  }

  /**
   * Run is only possible with at least one source and a target folder.
   */
  private void updateRunState() {
    // Blank covers a field of spaces too, matching the trim in startRun.
    runButton.setDisable(sources.getItems().isEmpty() || outputField.getText().isBlank());
  }

  /**
   * Continues a run that stopped at the trial cap once a licence is present ({@link #resumePending}).
   */
  private void resumeAfterLicense() {
    // Does nothing unless a run stopped at the cap is pending, a licence is held and no run is
    // active.
    if (!resumePending || license == null || activeArchive != null) {
      return;
    }
    // The flag is cleared before startRun so a second call cannot start another run.
    resumePending = false;
    startRun();
    // startRun can return early on an unusable folder without setting activeArchive, so the
    // continuing line is logged only when a run really started.
    if (activeArchive != null) {
      logSink.append(Messages.translate("ui.license.continuing"));
    }
  }

  private void startRun() {
    Path folder = Path.of(outputField.getText().trim());
    // An unusable target folder blocks the run before anything is written.
    WriteAccess.Failure unusableReason = WriteAccess.check(folder);
    if (unusableReason != null) {
      showBlockedDialog(folder, unusableReason);
      return;
    }
    // Converted to a new list of Paths here, so later edits to the source list do not reach the
    // running scan.
    List<Path> sourcePaths = sources.getItems().stream().map(Path::of).collect(Collectors.toList());
    // A licence removes the cap; trial mode passes TRIAL_CAP.
    int chatCap = license != null ? Integer.MAX_VALUE : TRIAL_CAP;

    // Inputs are captured and the log and plan cleared first; planReady false makes
    // updateNextButton disable Free up for the new run.
    captureRunSnapshot();
    logSink.clear();
    safeItems = List.of();
    partialItems = List.of();
    planReady = false;
    updateNextButton();
    summary.setText(Messages.translate("ui.working"));
    runButton.setDisable(true);
    startProgress();

    // A new scanner per run; the state directory override applies only when the property is
    // non-blank.
    ArchiveScanner run = new ArchiveScanner();
    // Optional state directory override, e.g. for tests.
    String stateOverride = System.getProperty("attic.stateDir");
    if (stateOverride != null && !stateOverride.isBlank()) {
      run.setRootDir(Path.of(stateOverride));
    }
    // Scanner log lines feed the live status line.
    run.setLogger(this::setStatus);
    passwordCache.clear();
    // The cache was cleared just above, so passwords from an earlier run are not reused.
    run.setPasswordProvider(this::askPassword);
    // Set before goToStep so refreshNav shows Cancel and hides Free up.
    activeArchive = run;
    setCancelVisible(true);

    // A new run forgets the previous free-up result.
    freeSummary = null;
    goToStep(STEP_BUILD);

    Task<ArchiveScanner.ScanCounts> task = new Task<>() {
      @Override
      protected ArchiveScanner.ScanCounts call() throws Exception {
        // Runs on the worker thread; the callbacks below run on the JavaFX thread.
        return run.scan(sourcePaths, folder, logSink, chatCap);
      }
    };
    // A cancelled run gets the stopped headline with the same counts as the done one.
    task.setOnSucceeded(e -> {
      var result = task.getValue();
      String headline = Messages.translate(run.isCancelled() ? "ui.stopped" : "ui.done",
          result.added(), result.conversations(), result.duplicates());
      // Runs that skipped chats at the cap get the trial note and the buy hint appended.
      if (result.hasSkipped()) {
        headline += "  " + Messages.translate("ui.trialCapNote", Messages.formatCount(TRIAL_CAP), result.messagesSeen())
                    + " " + Messages.translate("ui.trialCapBuy");
      }
      summary.setText(headline);
      stopProgress();
      runButton.setDisable(false);
      setCancelVisible(false);
      // Cleared before refreshNav so the bar swaps Cancel for Free up.
      activeArchive = null;
      refreshNav();
      libraryPath = folder;
      // A cancelled run yields an empty plan; otherwise copies of the scanner's folders and items,
      // with already-trashed items removed.
      safeItems = run.isCancelled() ? List.of() : new ArrayList<>(run.getFolders());
      partialItems = run.isCancelled() ? List.of() : new ArrayList<>(run.getItems());
      partialItems = CleanupItem.withoutTrashed(partialItems);
      // Must follow summary.setText, since markRunFinished copies the summary into resultText.
      markRunFinished();
      refreshNav();

      // Free up enables here, then screenFreeUp disables it again while it checks the candidates.
      planReady = true;
      updateNextButton();
      screenFreeUp();

      // A run stopped by the trial cap (not by the user) may continue once a licence is entered.
      resumePending = result.hasSkipped() && !run.isCancelled();
      // E.g. a licence entered while a capped run was still going: that run ends with skipped
      // chats, and a new run starts on a later pulse.
      if (resumePending && license != null) {
        Platform.runLater(this::resumeAfterLicense);
      }
    });
    // A failed run leaves planReady false and finishedAt null, so Free up and the report stay
    // disabled.
    task.setOnFailed(e -> {
      AppLog.error(task.getException());
      summary.setText(Messages.translate("ui.failed", task.getException().getMessage()));
      stopProgress();
      runButton.setDisable(false);
      setCancelVisible(false);
      activeArchive = null;
      refreshNav();
    });
    // A daemon thread, so a running scan does not keep the JVM alive after the window closes.
    Thread worker = new Thread(task, "bralalix-build");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Called on the worker thread when an archive needs a password; asks on the UI thread and waits for the answer.
   */
  private char[] askPassword(Path archive, boolean wasWrong) {
    // passwordCache.lookup decides first, given wasWrong; a non-null entry's password is returned
    // without a dialog.
    PasswordCache.Entry hit = passwordCache.lookup(archive, wasWrong);
    if (hit != null) {
      return hit.password;
    }

    // One-element arrays let the runLater lambda pass results back to this worker thread; the
    // latch's countDown and await order those writes before the reads below.
    char[][] outcome = {null};
    boolean[] tryAll = {false};
    CountDownLatch latch = new CountDownLatch(1);
    Platform.runLater(() -> {
      try {
        Dialog<char[]> dialog = new Dialog<>();
        dialog.initOwner(primaryStage);
        dialog.setTitle(Messages.translate("ui.zip.title"));
        dialog.setHeaderText(Messages.translate(wasWrong ? "ui.zip.wrong" : "ui.zip.header",
            archive.getFileName()));
        dialog.getDialogPane().setId("archivePassword");

        PasswordField blanked = new PasswordField();
        blanked.setId("archivePasswordField");
        blanked.setPromptText(Messages.translate("ui.zip.prompt"));
        // Plain-text twin of the password field for "show password".
        TextField shownPw = new TextField();
        shownPw.setId("archivePasswordShown");
        shownPw.setPromptText(Messages.translate("ui.zip.prompt"));
        // The two fields share one text, so toggling the reveal box keeps what was typed.
        shownPw.textProperty().bindBidirectional(blanked.textProperty());
        shownPw.setVisible(false);
        shownPw.setManaged(false);
        CheckBox reveal = new CheckBox(Messages.translate("ui.zip.show"));
        reveal.setId("archivePasswordShow");
        // Switching fields also moves focus there and puts the caret at the end.
        reveal.selectedProperty().addListener((o, wasSelected, isSelected) -> {
          blanked.setVisible(!isSelected);
          blanked.setManaged(!isSelected);
          shownPw.setVisible(isSelected);
          shownPw.setManaged(isSelected);
          (isSelected ? (TextField) shownPw : (TextField) blanked).requestFocus();
          (isSelected ? (TextField) shownPw : (TextField) blanked).end();
        });
        CheckBox tryAllBox = new CheckBox(Messages.translate("ui.zip.all"));
        tryAllBox.setId("archivePasswordAll");
        // The archive's folder, so the user knows which archive is meant.
        Label location = new Label(String.valueOf(archive.toAbsolutePath().getParent()));
        location.setId("archivePasswordWhere");
        location.setWrapText(true);
        location.setMaxWidth(420);
        location.setStyle("-fx-opacity: 0.7; -fx-font-size: 0.9em;");
        dialog.getDialogPane().setContent(new VBox(8, location, blanked, shownPw, reveal, tryAllBox));

        ButtonType unlock = new ButtonType(Messages.translate("ui.zip.unlock"), ButtonBar.ButtonData.OK_DONE);
        ButtonType skip = new ButtonType(Messages.translate("ui.zip.skip"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(unlock, skip);
        // Unlock stays disabled while the field is empty.
        dialog.getDialogPane().lookupButton(unlock).disableProperty()
            .bind(blanked.textProperty().isEmpty());

        dialog.setResultConverter(button -> button == unlock ? blanked.getText().toCharArray() : null);
        Platform.runLater(blanked::requestFocus);
        char[] given = dialog.showAndWait().orElse(null);
        // Skip, closing, or an empty array all become null, the "no password" answer.
        outcome[0] = given == null || given.length == 0 ? null : given;
        tryAll[0] = tryAllBox.isSelected();
      } finally {
        latch.countDown();
      }
    });
    try {
      // Blocks the worker until the dialog closes; this method must not run on the JavaFX thread,
      // where the queued dialog could never run.
      latch.await();
    } catch (InterruptedException interrupted) {
      // On interrupt the flag is restored and outcome may still be null when cached and returned.
      Thread.currentThread().interrupt();
    }
    // The answer is cached even when null, together with the try-all choice.
    passwordCache.remember(archive, outcome[0], tryAll[0]);
    return outcome[0];
  }

  /**
   * The free-up button is enabled only with a plan, no active run and no screening in progress.
   */
  private void updateNextButton() {
    // The label is the plain next text; the "screening" property key is the flag screenFreeUp sets
    // while it checks the plan.
    freeUpButton.setText(Messages.translate("ui.wiz.next"));
    freeUpButton.setDisable(!planReady || activeArchive != null
                            || freeUpButton.getProperties().containsKey("screening"));
  }

  /**
   * Name of the trash on this platform.
   */
  private static String trashLabel() {
    // The label follows Trash.usesRecycleBin().
    return Messages.translate(Trash.usesRecycleBin()
        ? "ui.free.recycleBin" : "ui.free.trash");
  }

  /**
   * Re-checks the plan's candidates off the UI thread; candidates that may not be moved become kept entries with
   * their reason.
   */
  private void screenFreeUp() {
    // The current lists are captured; onSucceeded compares the fields to these by identity.
    List<CleanupFolder> safeCandidates = safeItems;
    List<CleanupItem> partialCandidates = partialItems;
    // Nothing to screen when there are no folders and no measured items; unmeasured items keep
    // their message as it is.
    if (safeCandidates.isEmpty() && partialCandidates.stream().noneMatch(CleanupItem::measured)) {
      return;
    }
    // Free up stays disabled until the screening flag is removed below.
    freeUpButton.setDisable(true);
    freeUpButton.getProperties().put("screening", Boolean.TRUE);
    Task<ScreenResult> screening = new Task<>() {
      @Override
      protected ScreenResult call() {
        Trash trash = trashManager();
        List<CleanupFolder> safeResult = new ArrayList<>();
        List<CleanupItem> partialResult = new ArrayList<>();
        for (CleanupFolder item : safeCandidates) {
          // A folder that may not be moved becomes a CleanupItem whose message key is free.skip
          // plus the reason; unmeasured items pass through unchecked.
          String reason = skipReason(trash, item.path());
          if (reason == null) {
            safeResult.add(item);
          } else {
            partialResult.add(new CleanupItem(item.path(), "free.skip." + reason));
          }
        }
        for (CleanupItem item : partialCandidates) {
          String reason = item.measured() ? skipReason(trash, item.path()) : null;
          partialResult.add(reason == null ? item : new CleanupItem(item.path(), "free.skip." + reason));
        }
        return new ScreenResult(safeResult, partialResult);
      }
    };
    screening.setOnSucceeded(e -> {
      // Only apply if the plan was not replaced in the meantime.
      if (safeItems == safeCandidates && partialItems == partialCandidates) {
        safeItems = screening.getValue().safe();
        partialItems = screening.getValue().partial();
      }
      // The flag is removed in both outcomes, so Free up can re-enable; a failed screening keeps
      // the unscreened plan.
      freeUpButton.getProperties().remove("screening");
      updateNextButton();
    });
    screening.setOnFailed(e -> {
      AppLog.error(screening.getException());
      freeUpButton.getProperties().remove("screening");
      updateNextButton();
    });
    Thread thread = new Thread(screening, "free-up-screen");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Reason why a candidate file may not be moved, {@code null} if it may.
   */
  private static String skipReason(Trash trash, Path path) {
    // The trash's live reason is checked first; only without one does the static fixedReason
    // decide.
    String witness = trash.liveReason(path);
    if (witness != null) {
      return witness;
    }
    return Trash.fixedReason(path);
  }

  /** Trash backend; {@code -D attic.trashDir} redirects it to a folder. */
  private static Trash trashManager() {
    String trashOverride = System.getProperty("attic.trashDir");
    if (trashOverride == null || trashOverride.isBlank()) {
      // Without the property the platform trash is used.
      return Trash.system();
    }
    return new Trash(new Trash.Folder(Path.of(trashOverride)));
  }

  /**
   * Result of the free-up screening.
   */
  private record ScreenResult(List<CleanupFolder> safe,
                              List<CleanupItem> partial) {
  }

  private void showFreeStep() {
    goToStep(STEP_FREE);
  }

  /**
   * Builds the free-up screen from the current plan and shows it.
   */
  private void showFreeSelection() {
    // The callback ignores an empty selection; the screen's move button is disabled with nothing
    // ticked anyway.
    Node screen = buildFreeScreen(safeItems, partialItems, libraryPath, action -> {
      if (!action.isEmpty()) {
        startFree(action);
      }
    });
    // The new screen replaces both the array slot and the StackPane child at the same index;
    // showStep, not goToStep, shows it, because goToStep would build it again.
    pages[STEP_FREE] = screen;
    pageStack.getChildren().set(STEP_FREE, screen);
    showStep(STEP_FREE);
  }

  /**
   * Header bar of the progress page: the section name on the left, the report button on the right.
   */
  private Node buildReportBar() {
    // The same button instance is reconfigured on each rebuild.
    saveReportButton.setText(Messages.translate("ui.report.save"));
    saveReportButton.setId("saveReport");
    saveReportButton.getStyleClass().add("small-button");
    saveReportButton.setTooltip(new Tooltip(Messages.translate("ui.report.tip")));
    saveReportButton.setDisable(finishedAt == null); // enabled once a run has finished
    saveReportButton.setOnAction(e -> saveReport());

    Region spring = new Region();
    HBox.setHgrow(spring, Priority.ALWAYS);
    HBox bar = new HBox(8, kicker(Messages.translate("ui.progress")), spring, saveReportButton);
    bar.setAlignment(Pos.CENTER_LEFT);
    return bar;
  }

  /**
   * Captures the run's start time and inputs for the report.
   */
  private void captureRunSnapshot() {
    startedAt = ZonedDateTime.now();
    finishedAt = null;
    // Copied to a new unmodifiable list of strings, so later edits to the source list do not reach
    // the report.
    sourceSnapshot = sources.getItems().stream().map(String::valueOf).toList();
    outputSnapshot = outputField.getText().trim();
    resultText = "";
    reportRows.clear();
    saveReportButton.setDisable(true);
  }

  /**
   * Captures the run's end time and summary text.
   */
  private void markRunFinished() {
    finishedAt = ZonedDateTime.now();
    // Reads the summary, so it runs after the headline is set.
    resultText = summary.getText();
    saveReportButton.setDisable(false);
  }

  /**
   * Adds the free-up outcome to the report rows.
   */
  private void recordMoves(ZonedDateTime time, List<CleanupFolder> candidates,
                           Trash.Outcome result) {
    // Sizes are keyed by absolute, normalized path so outcome paths match even when written
    // differently, e.g. lib/./a and lib/a; an unmatched path gets size -1.
    Map<Path, Long> sizes = new HashMap<>();
    for (CleanupFolder candidate : candidates) {
      sizes.put(candidate.path().toAbsolutePath().normalize(), candidate.size());
    }
    // Moved files become rows with success true and an empty reason, skipped ones rows with false
    // and the translated reason.
    for (Path origin : result.moved()) {
      reportRows.add(new Report.ReportRow(time, true, origin,
          sizes.getOrDefault(origin.toAbsolutePath().normalize(), -1L), ""));
    }
    for (Trash.Skip failure : result.skipped()) {
      reportRows.add(new Report.ReportRow(time, false, failure.path(),
          sizes.getOrDefault(failure.path().toAbsolutePath().normalize(), -1L),
          Messages.translate("free.skip." + failure.reason())));
    }
  }

  /**
   * Builds the report from the run's capture and the current plan.
   */
  Report buildReport() {
    // Rows: the remaining folders under the first group, items grouped by measured(), then the
    // recorded moves and the whole log text.
    Report report = new Report("BralaLix " + VERSION, trashLabel());
    report.setRun(startedAt, finishedAt, sourceSnapshot, outputSnapshot, resultText);
    for (CleanupFolder candidate : safeItems) {
      report.addItem(Messages.translate("ui.free.groupSafe"), candidate.path(), candidate.size(), "");
    }
    for (CleanupItem item : partialItems) {
      report.addItem(Messages.translate(item.measured() ? "ui.free.groupPartial3" : "ui.free.groupStay"),
          item.path(), item.size(), item.message());
    }
    report.addMoves(reportRows);
    report.setLog(logArea.getText());
    return report;
  }

  /**
   * Asks where to save the report (Excel by default, CSV optional) and writes it.
   */
  private void saveReport() {
    // The file name stamp is the run's end time, or now when no run has finished.
    ZonedDateTime stamp = finishedAt != null ? finishedAt : ZonedDateTime.now();
    FileChooser chooser = new FileChooser();
    chooser.setTitle(Messages.translate("ui.report.title"));
    FileChooser.ExtensionFilter excel = new FileChooser.ExtensionFilter(
        Messages.translate("ui.report.xlsx"), "*.xlsx");
    FileChooser.ExtensionFilter csv = new FileChooser.ExtensionFilter(
        Messages.translate("ui.report.csv"), "*.csv");
    chooser.getExtensionFilters().setAll(excel, csv);
    chooser.setSelectedExtensionFilter(excel);
    // Excel is the preselected format; the Documents folder under the user's home is the start
    // folder when it exists.
    chooser.setInitialFileName(Report.fileName("BralaLix", stamp) + ".xlsx");
    Path documents = Path.of(System.getProperty("user.home"), "Documents");
    if (Files.isDirectory(documents)) {
      chooser.setInitialDirectory(documents.toFile());
    }
    File file = chooser.showSaveDialog(primaryStage);
    if (file == null) {
      return;                                    // cancelled
    }
    Path path = file.toPath();
    // Add the extension of the chosen filter when the name has none of ours.
    String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
    // E.g. "report" saved with the CSV filter becomes report.csv, while "Report.CSV" is left as is
    // because the check is case-insensitive.
    if (!name.endsWith(".xlsx") && !name.endsWith(".csv")) {
      path = path.resolveSibling(path.getFileName()
          + (chooser.getSelectedExtensionFilter() == csv ? ".csv" : ".xlsx"));
    }
    writeReport(path);
  }

  /**
   * Writes the current report to the given path and logs the outcome.
   */
  void writeReport(Path path) {
    // Errors go to the log, not to a dialog.
    try {
      buildReport().write(path);
      logSink.append(Messages.translate("ui.report.saved", path));
    } catch (IOException | RuntimeException e) {
      logSink.append(Messages.translate("ui.report.failed", e.getMessage()));
    }
  }

  private void startFree(List<CleanupFolder> action) {
    // libraryPath is captured before the task starts.
    Path folder = libraryPath;
    String trashName = trashLabel();
    freeUpButton.setDisable(true);
    runButton.setDisable(true);
    summary.setText(Messages.translate("ui.free.working", trashName));
    startProgress();

    Task<Trash.Outcome> task = new Task<>() {
      @Override
      protected Trash.Outcome call() {
        // moveToTrash gets the chosen folders, the library folder, the status callback and a stop
        // check that returns false.
        return trashManager().moveToTrash(action, folder, MainApp.this::setStatus, () -> false);
      }
    };
    // Runs on the JavaFX thread: logs a timestamped block of moved and skipped files, then builds
    // the summary.
    task.setOnSucceeded(e -> {
      var finding = task.getValue();
      ZonedDateTime now = ZonedDateTime.now();
      logSink.append("");
      logSink.append(Messages.translate("log.free.header", now.format(Report.TIMESTAMP)));
      for (Path moved : finding.moved()) {
        logSink.append("  " + Messages.translate("log.free.moved", moved));
      }
      for (Trash.Skip failed : finding.skipped()) {
        logSink.append("  " + Messages.translate("log.free.skipped",
            failed.path(), Messages.translate("free.skip." + failed.reason())));
      }
      // E.g. 3 moved and 1 skipped gives the done text, two spaces and the skipped count; nothing
      // moved and nothing skipped gives the none text.
      String text = finding.moved().isEmpty() ? ""
          : Messages.translate(finding.moved().size() == 1 ? "ui.free.done.one" : "ui.free.done",
          Messages.formatCount(finding.moved().size()), Messages.formatSize(finding.freedBytes()), trashName);
      if (!finding.skipped().isEmpty()) {
        text += (text.isEmpty() ? "" : "  ") + Messages.translate("ui.free.skipped",
            Messages.formatCount(finding.skipped().size()));
      }
      if (text.isEmpty()) {
        text = Messages.translate("ui.free.none");
      }
      summary.setText(text);
      logSink.append(text);
      // Adds report rows before the plan loses the moved entries.
      recordMoves(now, action, finding);
      // Drop what was moved from the plan.
      HashSet<Path> gone = new HashSet<>(finding.moved());
      // Plan paths are normalized before the lookup while moved paths are used as returned, so
      // matching relies on the outcome listing absolute, normalized paths.
      safeItems = safeItems.stream()
          .filter(item -> !gone.contains(item.path().toAbsolutePath().normalize())).collect(Collectors.toList());
      partialItems = partialItems.stream()
          .filter(item -> !gone.contains(item.path().toAbsolutePath().normalize())).collect(Collectors.toList());
      stopProgress();
      runButton.setDisable(false);
      updateNextButton();

      // The done page shows this longer summary; the summary label keeps the short one.
      freeSummary = summarizeFree(finding, trashName);
      showDone();
    });
    // Goes back to the build page; the disabled free-up page is rebuilt on the next visit and
    // freeSummary stays null.
    task.setOnFailed(e -> {
      AppLog.error(task.getException());
      summary.setText(Messages.translate("ui.failed", task.getException().getMessage()));
      stopProgress();
      runButton.setDisable(false);
      updateNextButton();
      goToStep(STEP_BUILD);
    });
    Thread worker = new Thread(task, "bralalix-free");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Pushes the last node of each column down (or the select-all checkbox right before it) so that the lists of
   * all columns start at the same height.
   */
  private static void alignColumns(VBox... columns) {
    // Each column's content height is the sum of layout height plus spacing over its managed
    // children except the last. E.g. heading 20, note 36 and check box 18 with spacing 8 give 98,
    // a heading alone 28, so the short column's list gets a top margin of 70.
    List<DoubleBinding> contentHeights = new ArrayList<>();
    List<Node> buttons = new ArrayList<>();
    for (VBox column : columns) {
      List<Node> children = column.getChildren();
      // Each column needs at least one child, the one that is pushed down.
      List<Node> content = new ArrayList<>(children.subList(0, children.size() - 1));
      List<Observable> dependencies = new ArrayList<>();
      for (Node child : content) {
        dependencies.add(child.layoutBoundsProperty());
        dependencies.add(child.managedProperty());
      }
      double gap = column.getSpacing();
      contentHeights.add(Bindings.createDoubleBinding(() -> {
        double total = 0;
        for (Node child : content) {
          if (child.isManaged()) {
            total += child.getLayoutBounds().getHeight() + gap;
          }
        }
        return total;
      }, dependencies.toArray(new Observable[0])));
      // If the second-to-last child is a managed CheckBox, it takes the margin so it stays right
      // above its list; otherwise the last child does.
      Node beforeButton = children.size() > 1 ? children.get(children.size() - 2) : null;
      buttons.add(beforeButton instanceof CheckBox && beforeButton.isManaged()
          ? beforeButton : children.get(children.size() - 1));
    }
    Runnable relayout = () -> {
      double tallest = 0;
      for (DoubleBinding height : contentHeights) {
        tallest = Math.max(tallest, height.get());
      }
      for (int i = 0; i < buttons.size(); i++) {
        // Only set the margin when it actually changes, to avoid layout loops.
        double space = Math.max(0, Math.round(tallest - contentHeights.get(i).get()));
        Insets current = VBox.getMargin(buttons.get(i));
        if (current == null || current.getTop() != space) {
          VBox.setMargin(buttons.get(i), new Insets(space, 0, 0, 0));
        }
      }
    };
    // Any content height change re-runs the margins for all columns.
    contentHeights.forEach(height -> height.addListener((o, a, b) -> relayout.run()));
    relayout.run();
  }

  /**
   * A column of the free-up screen, starting with its bold heading.
   */
  private static VBox headingBox(String id, String titleText) {
    // Pref width 0 with a 220 minimum makes columns start from that minimum instead of their
    // content width, so Hgrow shares out the extra width.
    Label heading = new Label(titleText);
    heading.setId(id);
    heading.setStyle("-fx-font-weight: bold;");
    heading.setWrapText(true);
    heading.setMinHeight(Region.USE_PREF_SIZE);
    VBox box = new VBox(8, heading);
    box.setMinWidth(220);
    box.setPrefWidth(0);
    box.setMaxWidth(Double.MAX_VALUE);
    return box;
  }

  /**
   * List for a free-up column; plain text rows cannot be selected.
   */
  private static ListView<Object> buildFreeList(String id, List<Object> data, Map<Object, BooleanProperty> keep) {
    // Rows are the plan objects themselves; String rows are "more" lines, and selecting one is
    // undone on the next pulse.
    ListView<Object> list = new ListView<>(FXCollections.observableArrayList(data));
    list.setId(id);
    list.setEditable(false);
    list.setPrefHeight(360);
    list.setPlaceholder(new Label(Messages.translate("ui.free.groupEmpty")));
    list.setCellFactory(lv -> new ItemCell(lv, keep));
    list.getSelectionModel().selectedItemProperty().addListener((o, a, selected) -> {
      if (selected instanceof String) {
        Platform.runLater(() -> list.getSelectionModel().clearSelection());
      }
    });
    return list;
  }

  /**
   * Min height follows the pref height so wrapped text is not cut off.
   */
  private static Label noteLabel(String id, String text) {
    Label label = new Label(text);
    label.setId(id);
    label.setWrapText(true);
    label.setMaxWidth(Double.MAX_VALUE);
    label.setMinHeight(Region.USE_PREF_SIZE);
    return label;
  }

  /**
   * The free-up screen: three columns (safe to move, movable kept files, staying files) with a live header.
   * @param onConfirm receives the selected candidates once the user confirms
   */
  private Node buildFreeScreen(List<CleanupFolder> safeItems,
                                      List<CleanupItem> partialItems,
                                      Path library,
                                      Consumer<List<CleanupFolder>> onConfirm) {
    String trashName = trashLabel();
    // Sorted by message, then path, so items with the same reason sit together; the copy leaves
    // the caller's list as it was.
    List<CleanupItem> partial = new ArrayList<>(partialItems);
    partial.sort(Comparator.comparing(CleanupItem::message)
                     .thenComparing(item -> item.path().toString()));
    // measured() items go to the middle column, the others to the staying column.
    List<CleanupItem> witnessLost = partial.stream().filter(CleanupItem::measured).collect(Collectors.toList());
    List<CleanupItem> keptOther = partial.stream().filter(item -> !item.measured()).collect(Collectors.toList());

    Label heading = new Label();
    heading.setId("freeHeader");
    heading.setStyle("-fx-font-weight: bold;");
    heading.setWrapText(true);
    Button run = new Button(Messages.translate("ui.free.keptMove", trashName));
    run.setId("freeConfirm");
    run.getStyleClass().add("primary");
    Button cancel = new Button(Messages.translate("ui.wiz.back"));
    cancel.setId("freeCancel");
    markSecondary(cancel);
    Button done = new Button(Messages.translate("ui.wiz.finish"));
    done.setId("freeFinish");
    markSecondary(done);

    // One selection map for all columns - the select-all toggles and the header count read it.
    Map<Object, BooleanProperty> keep = new LinkedHashMap<>();
    // Counts ticked entries and their bytes, e.g. ticked sizes 1000, -1 and 500 give 3 entries and
    // 1500 bytes.
    Runnable updateHeader = () -> {
      long mark = 0, bytes = 0;
      for (Map.Entry<Object, BooleanProperty> entry : keep.entrySet()) {
        if (entry.getValue().get()) {
          mark++;
          // Map keys are only CleanupFolder or CleanupItem. Negative sizes are counted as 0 toward
          // the total.
          bytes += Math.max(0, entry.getKey() instanceof CleanupFolder item ? item.size()
              : ((CleanupItem) entry.getKey()).size());
        }
      }
      heading.setText(Messages.translate(mark == 1 ? "ui.free.header2.one" : "ui.free.header2", Messages.formatCount(mark),
          Messages.formatSize(bytes), trashName));
      // The move button needs at least one ticked entry.
      run.setDisable(mark == 0);
    };

    // Each list shows at most MAX_LIST_ITEMS rows plus a "more" line.
    List<Object> safeRows = new ArrayList<>();
    // First column rows start ticked; only rows up to MAX_LIST_ITEMS get a state in keep.
    for (int i = 0; i < safeItems.size() && i < MAX_LIST_ITEMS; i++) {
      CleanupFolder item = safeItems.get(i);
      safeRows.add(item);
      BooleanProperty selected = new SimpleBooleanProperty(true);
      selected.addListener((o, a, b) -> updateHeader.run());
      keep.put(item, selected);
    }
    if (safeItems.size() > MAX_LIST_ITEMS) {
      // E.g. 2,300 folders add a line for 300 more.
      safeRows.add(Messages.translate("ui.free.keptMore", Messages.formatCount(safeItems.size() - MAX_LIST_ITEMS)));
    }
    List<Object> partialRows = new ArrayList<>();
    for (int i = 0; i < witnessLost.size() && i < MAX_LIST_ITEMS; i++) {
      CleanupItem item = witnessLost.get(i);
      partialRows.add(item);
      BooleanProperty selected = new SimpleBooleanProperty(false);  // unselected by default
      selected.addListener((o, a, b) -> updateHeader.run());
      keep.put(item, selected);
    }
    if (witnessLost.size() > MAX_LIST_ITEMS) {
      partialRows.add(Messages.translate("ui.free.keptMore", Messages.formatCount(witnessLost.size() - MAX_LIST_ITEMS)));
    }
    // Staying files get no select boxes.
    List<Object> stayRows = new ArrayList<>();
    for (int i = 0; i < keptOther.size() && i < MAX_LIST_ITEMS; i++) {
      stayRows.add(keptOther.get(i));
    }
    if (keptOther.size() > MAX_LIST_ITEMS) {
      stayRows.add(Messages.translate("ui.free.keptMore", Messages.formatCount(keptOther.size() - MAX_LIST_ITEMS)));
    }

    // All three lists share keep; the staying rows have no entry there, so their cells get no
    // check box.
    ListView<Object> freeable = buildFreeList("freeList", safeRows, keep);
    ListView<Object> witnesses = buildFreeList("freePartialList", partialRows, keep);
    ListView<Object> kept = buildFreeList("freeStayList", stayRows, keep);

    VBox safeColumn = headingBox("freeSafeHeading", Messages.translate("ui.free.groupSafe"));
    // The note and select-all box appear only when there are folders.
    if (!safeItems.isEmpty()) {
      safeColumn.getChildren().add(noteLabel("freeBody", Messages.translate("ui.free.body", library, trashName)));
      CheckBox allSafe = new CheckBox(Messages.translate("ui.free.all"));
      allSafe.setId("freeAll");
      allSafe.setSelected(true);
      // Sets only entries found in keep, i.e. up to MAX_LIST_ITEMS; refresh repaints the cells,
      // since each cell reads its state only when built.
      allSafe.setOnAction(e -> {
        for (CleanupFolder item : safeItems) {
          BooleanProperty property = keep.get(item);
          if (property != null) {
            property.set(allSafe.isSelected());
          }
        }
        freeable.refresh();
      });
      safeColumn.getChildren().add(allSafe);
    }
    safeColumn.getChildren().add(freeable);
    VBox keptColumn = headingBox("freePartialHeading", Messages.translate("ui.free.groupPartial3"));
    // Same for the middle column, whose select-all box starts unticked.
    if (!witnessLost.isEmpty()) {
      keptColumn.getChildren().add(noteLabel("keptPartial", Messages.translate("ui.free.keptPartial2", trashName)));
      CheckBox allPartial = new CheckBox(Messages.translate("ui.free.all"));
      allPartial.setId("freePartialAll");
      allPartial.setOnAction(e -> {
        for (CleanupItem item : witnessLost) {
          BooleanProperty property = keep.get(item);
          if (property != null) {
            property.set(allPartial.isSelected());
          }
        }
        witnesses.refresh();
      });
      keptColumn.getChildren().add(allPartial);
    }
    keptColumn.getChildren().add(witnesses);
    VBox stayColumn = headingBox("freeStayHeading", Messages.translate("ui.free.groupStay"));
    if (!keptOther.isEmpty()) {
      stayColumn.getChildren().add(noteLabel("freeStayNote", Messages.translate("ui.free.stayNote")));
    }
    stayColumn.getChildren().add(kept);

    for (ListView<Object> listView : List.of(freeable, witnesses, kept)) {
      VBox.setVgrow(listView, Priority.ALWAYS);
    }

    HBox columns = new HBox(GAP_SMALL, safeColumn, keptColumn, stayColumn);
    // Runs after the columns hold all their children, since it picks each column's last nodes.
    alignColumns(safeColumn, keptColumn, stayColumn);
    for (VBox column : List.of(safeColumn, keptColumn, stayColumn)) {
      HBox.setHgrow(column, Priority.ALWAYS);
    }

    VBox screen = new VBox(GAP_SMALL, heading);
    // First header paint; later changes come through the listeners on the selection states.
    updateHeader.run();
    // keep is empty when neither column has a selectable row, e.g. only staying files.
    if (keep.isEmpty()) {
      // Nothing selectable: say why and make "Finish" the primary action.
      heading.setText(partial.isEmpty() && safeItems.isEmpty()
                      ? Messages.translate("ui.free.nothing") : Messages.translate("ui.free.nothingToMove", trashName));
      run.setVisible(false);
      run.setManaged(false);
      done.getStyleClass().remove("secondary");
      done.getStyleClass().add("primary");
    }
    run.setOnAction(e -> {
      // Moving kept files needs an extra confirmation.
      long keptCount = witnessLost.stream().filter(item -> keep.get(item) != null && keep.get(item).get()).count();
      if (keptCount > 0 && !confirmKept(primaryStage, keptCount)) {
        return;
      }
      List<CleanupFolder> result = new ArrayList<>();
      // Builds the move list in keep's insertion order, folders first; items are converted with
      // toFolder().
      keep.forEach((item, value) -> { if (value.get()) {
        result.add(item instanceof CleanupFolder candidate ? candidate : ((CleanupItem) item).toFolder());
      } });
      // The screen is locked with a spinner in the heading and not unlocked here; the free-up
      // callbacks leave this page, and the next visit rebuilds it.
      columns.setDisable(true);
      heading.setText(Messages.translate("ui.free.working", trashName));
      ProgressIndicator spinner = new ProgressIndicator();
      spinner.setId("freeMoving");
      spinner.setPrefSize(20, 20);
      spinner.setMaxSize(20, 20);
      heading.setGraphic(spinner);
      heading.setGraphicTextGap(10);
      run.setDisable(true);
      cancel.setDisable(true);
      done.setDisable(true);
      onConfirm.accept(result);
    });
    // Back to the build page, where Free up can reopen this screen.
    cancel.setOnAction(e -> goToStep(STEP_BUILD));
    done.setOnAction(e -> showDone());
    Region stretch = new Region();
    HBox.setHgrow(stretch, Priority.ALWAYS);
    HBox buttons = new HBox(GAP_SMALL, cancel, stretch, run, done);
    buttons.setAlignment(Pos.CENTER_LEFT);
    screen.getChildren().addAll(columns, buttons);
    VBox.setVgrow(columns, Priority.ALWAYS);
    return screen;
  }

  /**
   * Asks whether the selected kept files should really be moved; true if confirmed.
   */
  private boolean confirmKept(Stage owner, long kept) {
    String trashName = trashLabel();
    // A separate modal stage; the answer lives in a one-element array the handlers write.
    Stage dialog = new Stage();
    dialog.initOwner(owner);
    dialog.initModality(Modality.APPLICATION_MODAL);
    dialog.setTitle(Messages.translate("ui.free.title"));
    Label question = new Label(kept == 1
        ? Messages.translate("ui.free.keptConfirm.one", trashName)
        : Messages.translate("ui.free.keptConfirm", Messages.formatCount(kept), trashName));
    question.setId("keptConfirmText");
    question.setStyle("-fx-font-weight: bold;");
    question.setWrapText(true);

    Button move = new Button(Messages.translate("ui.free.keptMove", trashName));
    move.setId("keptConfirm");
    move.getStyleClass().add("primary");
    Button stay = new Button(Messages.translate("ui.cancel"));
    stay.setId("keptConfirmCancel");
    // Closing the window without a button counts as not confirmed.
    boolean[] confirmed = {false};
    move.setOnAction(e -> { confirmed[0] = true; dialog.close(); });
    stay.setOnAction(e -> dialog.close());
    HBox buttons = new HBox(GAP_SMALL, move, stay);
    buttons.setAlignment(Pos.CENTER);
    VBox content = new VBox(16, question, buttons);
    content.setPadding(new Insets(22));
    content.setPrefWidth(480);
    Scene scene = new Scene(content);
    // Copies the owner scene's stylesheets so the dialog matches the main window.
    scene.getStylesheets().addAll(owner.getScene().getStylesheets());
    dialog.setScene(scene);
    dialog.showAndWait();
    return confirmed[0];
  }

  /**
   * Shows the spinner and the activity line and starts the one-second elapsed tick.
   */
  private void startProgress() {
    // status is cleared so a stale line from the last job does not show.
    startTime = System.nanoTime();
    status = "";
    spinner.setVisible(true);
    spinner.setManaged(true);
    activityLabel.setVisible(true);
    activityLabel.setManaged(true);
    refreshElapsed();
    // The timeline is built once and replayed from start for each job.
    if (timeline == null) {
      timeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> refreshElapsed()));
      timeline.setCycleCount(Animation.INDEFINITE);
    }
    timeline.playFromStart();
  }

  /**
   * The activity text is cleared so the next job starts blank.
   */
  private void stopProgress() {
    if (timeline != null) {
      timeline.stop();
    }
    spinner.setVisible(false);
    spinner.setManaged(false);
    activityLabel.setVisible(false);
    activityLabel.setManaged(false);
    activityLabel.setText("");
  }

  /**
   * Update the live status line. Called from worker threads, so the label write goes onto the UI thread.
   */
  private void setStatus(String path) {
    // The volatile field is written first, then a repaint is queued; each repaint reads the latest
    // status, so a burst of calls shows the newest line.
    this.status = path;
    Platform.runLater(this::refreshElapsed);
  }

  /**
   * Repaints the activity line: elapsed time, followed by the current status if there is one.
   */
  private void refreshElapsed() {
    // Hidden label: nothing to paint, so repaints queued after stopProgress do not write text.
    if (!activityLabel.isVisible()) {
      return;
    }
    String s = status;
    activityLabel.setText(s.isEmpty() ? elapsedText() : elapsedText() + "  ·  " + s);
  }

  /**
   * Time passed since the job started.
   */
  private String elapsedText() {
    // E.g. 125 s shows 2:05 and 3725 s shows 1:02:05.
    long total = Math.max(0, (System.nanoTime() - startTime) / 1_000_000_000L);
    String clock = total >= 3600
        ? String.format("%d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60)
        : String.format("%d:%02d", total / 60, total % 60);
    return Messages.translate("ui.elapsed", clock);
  }

  /**
   * Show/hide the cancel button; showing it also re-enables it.
   */
  private void setCancelVisible(boolean visible) {
    cancelButton.setVisible(visible);
    cancelButton.setManaged(visible);
    // Showing re-enables the button, which the cancel handler disabled.
    if (visible) {
      cancelButton.setDisable(false);
    }
  }

  /**
   * Paints the licence state, the window title and the licence panel's visibility.
   */
  private void refreshLicenseUi() {
    // A licence for another product or of a too old version is dropped.
    if (license != null && !license.hasProduct(PRODUCT.getCode())) {
      licenseLabel.setText(Messages.translate("ui.license.wrongProduct", PRODUCT.getDisplayName()));
      license = null;
    }
    else if (license != null && license.countOf(PRODUCT) < MIN_LICENSE_VERSION) {
      licenseLabel.setText(
          Messages.translate("ui.license.oldVersion", license.countOf(PRODUCT), MIN_LICENSE_VERSION));
      license = null;
    }

    // Text set by the drop branches or by callers is kept; only an empty label gets the trial
    // text.
    boolean licensed = license != null;
    if (licensed) {
      licenseLabel.setText(Messages.translate("ui.license.licensed", license.email()));
    } else if (licenseLabel.getText().isEmpty()) {
      licenseLabel.setText(Messages.translate("ui.license.trial", Messages.formatCount(TRIAL_CAP)));
    }

    // The window title carries the licensee.
    if (primaryStage != null) {
      primaryStage.setTitle(licensed
                            ? "BralaLix " + VERSION + "  —  " + Messages.translate("ui.title.licensed", license.email())
                            : "BralaLix " + VERSION);
    }

    // The panel is hidden once a licence is in place.
    if (licensePanel != null) {
      licensePanel.setVisible(!licensed);
      licensePanel.setManaged(!licensed);
    }
  }

  /**
   * Fetches the update info off the UI thread and reports whether a newer version exists.
   */
  private void checkForUpdates() {
    // The link stays disabled until finishUpdateCheck, so only one check runs from it at a time.
    updateLink.setDisable(true);
    updateLink.setText(Messages.translate("ui.update.checking"));
    Task<UpdateCheck.Info> tracking = new Task<>() {
      @Override
      protected UpdateCheck.Info call() throws Exception {
        // A system property can override the default address.
        return new UpdateCheck(System.getProperty("bralalix.updateUrl", UPDATE_URL)).fetch();
      }
    };
    tracking.setOnSucceeded(e -> {
      finishUpdateCheck();
      // Also re-reads the stored licence, only after a successful fetch.
      reloadLicense();
      var info = tracking.getValue();
      // The download link is passed on only for a newer version.
      boolean newer = UpdateCheck.isNewer(info.version(), VERSION);
      showUpdateResult(newer
          ? Messages.translate("ui.update.available", info.version(), VERSION)
          : Messages.translate("ui.update.latest", VERSION),
          newer ? info.downloadUrl() : null);
    });
    tracking.setOnFailed(e -> {
      AppLog.error(tracking.getException());
      finishUpdateCheck();
      showUpdateResult(Messages.translate("ui.update.failed"), null);
    });
    Thread worker = new Thread(tracking, "bralalix-update-check");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Restores the update link after a check.
   */
  private void finishUpdateCheck() {
    updateLink.setDisable(false);
    updateLink.setText(Messages.translate("ui.update.check"));
    // Resets the hyperlink's visited look after it was clicked.
    updateLink.setVisited(false);
  }

  /** Re-reads the licence state; a licence revoked in the meantime is dropped. */
  private void reloadLicense() {
    // A fresh manager re-reads stored state; the held licence is dropped only when nothing is
    // stored now and a revocation is reported.
    licenseManager = new LicenseManager();
    if (license != null && licenseManager.loadStoredLicense() == null && licenseManager.wasRevoked()) {
      license = null;
      licenseLabel.setText(Messages.translate("ui.license.cancelled", Messages.formatCount(TRIAL_CAP)));
      refreshLicenseUi();
    }
  }

  private void showUpdateResult(String message, String site) {
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.initOwner(primaryStage);
    dialog.setTitle(Messages.translate("ui.update.check"));
    dialog.getDialogPane().setId("updateResult");
    Label text = new Label(message);
    text.setId("updateText");
    text.setWrapText(true);
    text.setMaxWidth(420);
    dialog.getDialogPane().setContent(text);
    ButtonType close = new ButtonType(Messages.translate("ui.update.close"), ButtonBar.ButtonData.CANCEL_CLOSE);
    // Only https download links get a "get it" button.
    if (site == null || !site.startsWith("https://")) {
      dialog.getDialogPane().getButtonTypes().add(close);
      dialog.getDialogPane().lookupButton(close).setId("updateClose");
      // Without a valid link the dialog opens non-blocking with a close button only.
      dialog.show();
      return;
    }
    ButtonType get = new ButtonType(Messages.translate("ui.update.get"), ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(get, close);
    dialog.getDialogPane().lookupButton(get).setId("updateGet");
    dialog.getDialogPane().lookupButton(close).setId("updateClose");
    // Identity converter, so showAndWait returns the pressed button type.
    dialog.setResultConverter(b -> b);
    dialog.showAndWait().filter(b -> b == get).ifPresent(b -> {
      try {
        getHostServices().showDocument(site);
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * Translates the standard OK/Cancel buttons of a dialog; {@code code == null} uses the current language.
   */
  private static void localizeButtons(Dialog<?> dialog, String code) {
    for (ButtonType type : dialog.getDialogPane().getButtonTypes()) {
      // Only the standard OK and CANCEL types are relabelled; custom button types keep their text.
      String key = type == ButtonType.OK ? "ui.ok"
                   : type == ButtonType.CANCEL ? "ui.cancel" : null;
      if (key != null && dialog.getDialogPane().lookupButton(type) instanceof Button button) {
        button.setText(code == null ? Messages.translate(key) : LanguagePacks.translate(code, key));
      }
    }
  }

  /**
   * Asks for a licence key and installs it.
   */
  private void showLicenseDialog() {
    TextInputDialog dialog = new TextInputDialog();
    dialog.setTitle(Messages.translate("ui.license.dialogTitle"));
    dialog.setHeaderText(Messages.translate("ui.license.dialogHeader"));
    dialog.setContentText(Messages.translate("ui.license.dialogLabel"));
    localizeButtons(dialog, null);
    TextField field = dialog.getEditor();
    field.setId("licenseField");
    field.setPrefColumnCount(40);
    // The formatter filters typing and pasting before validateLicense ever sees the text.
    field.setTextFormatter(new TextFormatter<String>(MainApp::filterLicenseInput));
    // An invalid key keeps the dialog open and shows the problem.
    dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
      String problem = validateLicense(field.getText());
      if (problem != null) {
        // Consuming the event keeps the dialog open, with the key selected for retyping.
        event.consume();
        showLicenseError(dialog, problem);
        field.requestFocus();
        field.selectAll();
      }
    });

    // Only reached with a key that passed validateLicense; saveLicense can still throw, and the
    // message goes to the summary.
    dialog.showAndWait().ifPresent(key -> {
      try {
        licenseManager.saveLicense(key);
        license = licenseManager.loadStoredLicense();
        // Cleared so refreshLicenseUi writes the new state rather than keeping an old message.
        licenseLabel.setText("");
        refreshLicenseUi();
        summary.setText(Messages.translate("ui.license.accepted"));
        // Continues a run stopped at the trial cap, if one is pending.
        resumeAfterLicense();
      } catch (Exception e) {
        summary.setText(Messages.translate("ui.license.rejected", e.getMessage()));
      }
    });
  }

  /**
   * Keeps only licence key characters and caps the length at {@link #MAX_INPUT_LENGTH}.
   */
  static TextFormatter.Change filterLicenseInput(TextFormatter.Change change) {
    String inserted = change.getText();
    String kept = inserted.replaceAll("[^A-Za-z0-9._=-]", "");
    // Length the field will have once the replaced range is removed, before the new text is added.
    int projected = change.getControlText().length() - (change.getRangeEnd() - change.getRangeStart());
    int room = MAX_INPUT_LENGTH - projected;
    // E.g. 999 characters held and "A B" pasted: filtering gives "AB", room is 1, so only "A" is
    // inserted; a negative room inserts nothing.
    if (kept.length() > room) {
      kept = kept.substring(0, Math.max(0, room));
    }
    if (!kept.equals(inserted)) {
      // Caret and anchor move back by the removed characters, but not before the insertion start;
      // in the example delta is -2.
      int delta = kept.length() - inserted.length();
      change.setText(kept);
      change.setCaretPosition(Math.max(change.getRangeStart(), change.getCaretPosition() + delta));
      change.setAnchor(Math.max(change.getRangeStart(), change.getAnchor() + delta));
    }
    return change;
  }

  /**
   * Checks a typed licence key; {@code null} if it is acceptable, otherwise the message to show.
   */
  String validateLicense(String key) {
    // Strip trims the key as typed, so whitespace around it does not fail the check.
    String text = key == null ? "" : key.strip();
    if (text.isEmpty()) {
      return Messages.translate("ui.license.err.empty");
    }
    LicenseManager.License probe;
    try {
      // verify throws RuntimeException for unusable keys; a message containing "revoked" gets the
      // cancelled-key text, and a null message becomes the string "null".
      probe = licenseManager.verify(text);
    } catch (RuntimeException e) {
      // Revoked keys get their own message.
      String raw = String.valueOf(e.getMessage());
      return Messages.translate(raw.contains("revoked") ? "ui.license.err.cancelled" : "ui.license.err.invalid");
    }
    if (!probe.hasProduct(PRODUCT.getCode())) {
      return Messages.translate("ui.license.err.wrongProduct", PRODUCT.getDisplayName());
    }
    // E.g. a count of 1 is below MIN_LICENSE_VERSION 2 and is refused.
    if (probe.countOf(PRODUCT) < MIN_LICENSE_VERSION) {
      return Messages.translate("ui.license.err.oldVersion",
          probe.countOf(PRODUCT), MIN_LICENSE_VERSION);
    }
    return null;
  }

  private static void showLicenseError(Dialog<?> owner, String message) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    // Owned by the licence dialog's window, so the error sits above that dialog.
    alert.initOwner(owner.getDialogPane().getScene().getWindow());
    alert.setTitle(Messages.translate("ui.license.err.title"));
    alert.setHeaderText(Messages.translate("ui.license.err.title"));
    alert.setContentText(message);
    alert.getDialogPane().setId("licenseProblem");
    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
    localizeButtons(alert, null);
    alert.showAndWait();
  }

  /**
   * Opens a mailto: link in the system mail client.
   */
  private void mailFeedback(String recipient, String subject) {
    try {
      // The subject is appended as is, so callers pass it already URL-encoded, e.g. %20 for a
      // space.
      getHostServices().showDocument("mailto:" + recipient + "?subject=" + subject);
    } catch (Exception ignored) {
    }
  }

  private static VBox card(Node... children) {
    // Card container with 10 px spacing, PAD_LARGE padding and the card style class.
    VBox box = new VBox(10, children);
    box.setPadding(new Insets(PAD_LARGE));
    box.getStyleClass().add("card");
    return box;
  }

  private static Label kicker(String text) {
    Label label = new Label(text);
    label.getStyleClass().add("kicker");
    return label;
  }

  private Label wrappedLabel(String text) {
    Label label = new Label(text);
    label.setWrapText(true);
    label.getStyleClass().add("tagline");
    // Registers the label in labels; labels made after the wrap setup in buildScene get no width
    // binding.
    labels.add(label);
    return label;
  }

  public static void main(String[] args) {
    // Starts the JavaFX runtime, which then calls start on the application thread.
    launch(args);
  }

  /**
   * Explains why the chosen target folder cannot be used.
   */
  private void showBlockedDialog(Path folder, WriteAccess.Failure error) {
    // The failure kind and message are logged before the dialog opens.
    AppLog.warn("folder not usable: " + folder + "  (" + String.valueOf(error.kind())
         + ": " + error.message() + ")");
    Stage dialog = new Stage();
    dialog.initOwner(primaryStage);
    dialog.initModality(Modality.APPLICATION_MODAL);
    dialog.setTitle(Messages.translate("ui.blocked.title"));
    Label header = new Label(Messages.translate("ui.blocked.header"));
    header.setStyle("-fx-font-weight: bold;");
    header.setWrapText(true);
    Label where = new Label(FolderMessages.formatPath(folder.toString()));
    where.setWrapText(true);
    Label why = new Label(FolderMessages.explain(error));
    why.setWrapText(true);
    Button close = new Button(Messages.translate("ui.close"));
    close.setId("blockedClose");
    close.getStyleClass().add("primary");
    close.setDefaultButton(true);
    close.setOnAction(e -> dialog.close());
    HBox buttons = new HBox(GAP_SMALL, close);
    buttons.setAlignment(Pos.CENTER);
    VBox content = new VBox(GAP_SMALL, header, where, why, buttons);
    content.setPadding(new Insets(22));
    content.setPrefWidth(520);
    dialog.setScene(new Scene(content));
    // Takes the main scene's stylesheets when that scene exists.
    if (primaryStage != null && primaryStage.getScene() != null) {
      dialog.getScene().getStylesheets().setAll(primaryStage.getScene().getStylesheets());
    }
    dialog.showAndWait();
  }

  /**
   * Summary of a free-up for the done screen: moved count and size, then up to eight skipped files with reasons.
   */
  private static String summarizeFree(Trash.Outcome result, String trashName) {
    StringBuilder summary = new StringBuilder();
    int moved = result.moved().size();
    // The moved part comes first; skipped files follow after a blank line.
    if (moved > 0) {
      summary.append(Messages.translate(moved == 1 ? "ui.free.done.one" : "ui.free.done",
          Messages.formatCount(moved), Messages.formatSize(result.freedBytes()), trashName));
    }
    int skipped = result.skipped().size();
    if (skipped > 0) {
      if (summary.length() > 0) {
        summary.append("\n\n");
      }
      // With nothing moved the list gets the none-moved lead text instead of the skipped count.
      summary.append(moved == 0 ? Messages.translate("ui.free.noneList")
          : Messages.translate(skipped == 1 ? "ui.free.skippedList.one" : "ui.free.skippedList", Messages.formatCount(skipped)));
      int shown = 0;
      for (Trash.Skip failure : result.skipped()) {
        // Checked before each line, so exactly 8 files are listed; e.g. 10 skipped show 8 lines
        // and a line for 2 more.
        if (shown == 8) {
          summary.append("\n").append(Messages.translate("ui.free.keptMore", Messages.formatCount(skipped - shown)));
          break;
        }
        summary.append("\n• ").append(failure.path().getFileName())
               .append(" — ").append(Messages.translate("free.skip." + failure.reason()));
        shown++;
      }
    }
    // Nothing moved and nothing skipped gives the none text.
    return summary.length() == 0 ? Messages.translate("ui.free.none") : summary.toString();
  }

  /**
   * Row of a free-up list: optional check box, file name, size or reason, and parent folder.
   */
  private static final class ItemCell extends ListCell<Object> {
    /**
     * Width of the check box slot; rows without a box get an empty region of this width so text
     * columns line up.
     */
    private static final double ICON_WIDTH = 24;

    private final ListView<Object> list;
    private final Map<Object, BooleanProperty> states;

    private ItemCell(ListView<Object> list, Map<Object, BooleanProperty> states) {
      this.list = list;
      this.states = states;
      // Pref width 0 keeps long paths from widening the list; the row binds its width to the list
      // width minus 40 instead.
      setPrefWidth(0);
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
      super.updateItem(item, empty);
      // Text and disabled state are reset on each update because cells are reused for other rows.
      setText(null);
      setDisable(false);
      if (empty || item == null) {
        setGraphic(null);
        return;
      }
      // Text rows ("more" lines) get a wrapping label and no check box.
      if (item instanceof String message) {
        Label note = new Label(message);
        note.setWrapText(true);
        note.maxWidthProperty().bind(list.widthProperty().subtract(40));
        setGraphic(note);
        return;
      }
      Path source;
      String meta;
      if (item instanceof CleanupFolder candidate) {
        source = candidate.path();
        meta = Messages.formatSize(candidate.size());
      } else {
        CleanupItem candidate = (CleanupItem) item;
        source = candidate.path();
        meta = candidate.message();
      }
      // A root path has no file name, so the whole path is shown as the title.
      Path name = source.getFileName();
      Label title = new Label(name == null ? source.toString() : name.toString());
      title.setStyle("-fx-font-weight: bold;");
      Label size = new Label(meta);
      Path parent = source.getParent();
      Label path = new Label(parent == null ? "" : parent.toString());
      path.getStyleClass().add("tagline");
      path.setStyle("-fx-font-size: 11px;");
      for (Label text : List.of(title, size, path)) {
        text.setWrapText(true);
        text.setMinWidth(0);
        text.setMaxWidth(Double.MAX_VALUE);
        text.setMinHeight(Region.USE_PREF_SIZE);
      }
      VBox text = new VBox(2, title, size, path);
      text.setMinWidth(0);
      HBox.setHgrow(text, Priority.ALWAYS);
      // States exist only for the first two columns' rows; staying rows get the empty spacer.
      BooleanProperty keep = states.get(item);
      Region selector;
      if (keep != null) {
        CheckBox checkBox = new CheckBox();
        // Middle-column items get the kept-tick style.
        if (item instanceof CleanupItem) checkBox.getStyleClass().add("kept-tick");
        checkBox.setSelected(keep.get());
        // The box writes to the shared state, which fires the header update; it is not bound back,
        // so select-all calls refresh.
        checkBox.setOnAction(e -> keep.set(checkBox.isSelected()));
        selector = checkBox;
      } else {
        selector = new Region();
      }
      selector.setMinWidth(ICON_WIDTH);
      selector.setPrefWidth(ICON_WIDTH);
      selector.setMaxWidth(ICON_WIDTH);
      HBox row = new HBox(6, selector, text);
      row.setAlignment(Pos.TOP_LEFT);
      row.setMinWidth(0);
      // Width tracks the list minus 40, so long text wraps instead of scrolling sideways.
      row.maxWidthProperty().bind(list.widthProperty().subtract(40));
      row.prefWidthProperty().bind(list.widthProperty().subtract(40));
      setGraphic(row);
    }
  }
}
