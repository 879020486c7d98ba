package com.bralalix.ui;

import com.bralalix.core.cleanup.WriteAccess;
import com.bralalix.core.i18n.Messages;

/** The texts for a folder the archive cannot be written to, one per kind of problem. */
final class FolderMessages {

  private FolderMessages() {
  }

  /** The short line under the folder field. */
  static String note(WriteAccess.Failure problem) {
    return Messages.translate("ui.folder.note." + problem.kind());
  }

  /** The explanation in the blocked dialog. */
  static String explain(WriteAccess.Failure problem) {
    return Messages.translate("ui.folder.explain." + problem.kind());
  }

  /** The path with a break opportunity after each separator, so a long path wraps. */
  static String formatPath(String path) {
    return path.replace("/", "/\u200B").replace("\\", "\\\u200B");
  }
}
