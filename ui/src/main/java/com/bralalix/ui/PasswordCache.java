package com.bralalix.ui;

import java.nio.file.Path;

/**
 * The password answers of one run. A "try for all" answer, a password or a skip, is offered for
 * the other archives of the run, never again for one whose password was just wrong.
 */
final class PasswordCache {

  /** A cached answer; a null password means skip. */
  static final class Entry {
    final char[] password;

    Entry(char[] password) {
      this.password = password;
    }
  }

  private Entry forAll;

  void clear() {
    forAll = null;
  }

  /** The answer to give without asking, or null to ask. */
  Entry lookup(Path archive, boolean wasWrong) {
    return wasWrong ? null : forAll;
  }

  void remember(Path archive, char[] password, boolean tryAll) {
    if (tryAll) {
      forAll = new Entry(password);
    }
  }
}
