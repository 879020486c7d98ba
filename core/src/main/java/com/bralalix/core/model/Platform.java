package com.bralalix.core.model;

import java.util.Locale;

/** Messaging platform a record was exported from. */
public enum Platform {
  WHATSAPP("WhatsApp"),
  IMESSAGE("iMessage"),
  SMS("SMS/MMS"),
  TELEGRAM("Telegram"),
  MESSENGER("Facebook Messenger"),
  INSTAGRAM("Instagram"),
  SIGNAL("Signal"),
  OTHER("Other");

  private final String label;

  Platform(String label) {
    this.label = label;
  }
  /** Human-readable name. */
  public String getLabel() {
    return label;
  }

  /** Lowercase key, e.g. {@code whatsapp}. */
  public String getKey() {
    // Locale.ROOT keeps keys the same under any default locale, so IMESSAGE always gives imessage.
    return name().toLowerCase(Locale.ROOT);
  }
}
