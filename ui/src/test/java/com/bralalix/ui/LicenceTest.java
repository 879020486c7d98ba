/*
 * Checks the licence status line and the licence key dialog. Each nested class gets a fresh window
 * from WindowTest: one with no stored licence, and one whose stored licence fails to verify.
 */
package com.bralalix.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.Fixtures;
import com.bralalix.core.license.LicenseManager;
import java.util.Base64;
import java.util.Map;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class LicenceTest {

  @Nested
  class WithoutLicence extends WindowTest {

    /**
     * Enters a key, confirms it, and reads the problem dialog's text. It then closes that dialog
     * with OK and the key dialog with Cancel, so the window is back where it started.
     */
    private String refusal(String key) {
      clickOn("#enterLicense");
      interact(() -> lookup("#licenseField").queryAs(TextField.class).setText(key));
      clickOn("OK");
      String shown = lookup("#licenseProblem").queryAs(javafx.scene.control.DialogPane.class).getContentText();
      clickOn("OK");
      clickOn("Cancel");
      return shown;
    }

    @Test
    void theTrialShowsAndKeysTheVendorDidNotSignAreRefused() throws Exception {
      assertEquals("Trial: up to 100 messages are stored.", text("#licenseStatus"));
      assertEquals("Please paste a licence key.", refusal(""));
      // A new key pair gives a key that is well formed but signed with a private key the app does
      // not accept.
      var pair = LicenseManager.generateKeyPair();
      String foreign = LicenseManager.issueWithProducts("a@mail.example", "personal", "2024-01-01",
          Map.of("CHT", 2), pair.getPrivate().getEncoded());
      // The status stays on trial after a refused key.
      assertEquals("This is not a valid licence key.", refusal(foreign));
      assertEquals("Trial: up to 100 messages are stored.", text("#licenseStatus"));
      assertTrue(lookup("#enterLicense").query().isVisible());
    }
  }

  @Nested
  class WithACancelledLicence extends WindowTest {

    @Override
    void beforeStart() throws Exception {
      // Written before the window starts, so the app finds this stored value at launch and rejects
      // it when verifying.
      Fixtures.write(LicenseManager.licensePath(), Base64.getEncoder().encodeToString("no longer valid".getBytes()) + ".x");
    }

    @Test
    void aStoredLicenceThatNoLongerVerifiesShowsTheCancelledText() {
      assertEquals("Your licence was cancelled. Trial: up to 100 messages are stored.", text("#licenseStatus"));
    }
  }
}
