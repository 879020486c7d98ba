/*
 * Opens a non-modal window owned by the given stage. It shows the translated manual in a scroll
 * pane above a Buy button that runs the supplied action. The window copies the owner's stylesheets
 * so it matches the main window.
 */
package com.bralalix.ui;

import com.bralalix.core.i18n.Messages;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** The manual in a window of its own, with a Buy button. */
final class HelpPage {

  private HelpPage() {
  }

  static void show(Stage owner, Runnable buy) {
    Label text = new Label(Messages.translate("help.text"));
    text.setId("helpText");
    text.setWrapText(true);
    Button buyButton = new Button(Messages.translate("help.buy"));
    buyButton.setId("helpBuy");
    buyButton.getStyleClass().add("primary");
    buyButton.setOnAction(e -> buy.run());
    VBox content = new VBox(16, text, buyButton);
    content.setPadding(new Insets(22));
    ScrollPane scroll = new ScrollPane(content);
    scroll.setId("helpPage");
    // fitToWidth stretches the content to the viewport width, so the label wraps instead of
    // scrolling sideways.
    scroll.setFitToWidth(true);
    Stage stage = new Stage();
    stage.initOwner(owner);
    stage.setTitle(Messages.translate("help.title"));
    Scene scene = new Scene(scroll, 560, 480);
    // Reads the owner's scene, so the owner must already have one when show is called.
    scene.getStylesheets().addAll(owner.getScene().getStylesheets());
    stage.setScene(scene);
    stage.show();
  }
}
