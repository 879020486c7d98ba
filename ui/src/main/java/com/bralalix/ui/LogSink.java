package com.bralalix.ui;

import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.scene.control.TextArea;

/** Appends lines to the log area, on the FX thread whatever thread they come from. */
final class LogSink implements Consumer<String> {

  private final TextArea area;

  LogSink(TextArea area) {
    this.area = area;
  }

  @Override
  public void accept(String line) {
    append(line);
  }

  void append(String line) {
    if (Platform.isFxApplicationThread()) {
      area.appendText(line + "\n");
    } else {
      Platform.runLater(() -> area.appendText(line + "\n"));
    }
  }

  void clear() {
    area.clear();
  }
}
