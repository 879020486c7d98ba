package com.bralalix.ui;

/** What start-up needs before the window opens. */
final class Startup {

  private Startup() {
  }

  /** Uncaught exceptions, on any thread, go to the log file. */
  static void prepare() {
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> AppLog.error(error));
  }
}
