/*
 * Opens the app in Robolectric as a user would and prints what each step shows: the consent
 * dialog, the result of pressing Accept, and the first UIData the service publishes to a bound
 * client. It prints instead of asserting, so it works as a walkthrough rather than a check.
 */
package fenronor.pd.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import com.fenronor.common.connectivity.ExampleClientActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): opens the app in Robolectric as a user would and prints what
 * it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Robolectric.buildActivity(StartActivity.class).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("== " + shadowOf(dialog).getTitle());
    System.out.println(shadowOf(dialog).getMessage());
    System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
        + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");

    System.out.println("== pressing Accept");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Accept can throw while the queued work runs; the walkthrough reports this and continues
    // instead of failing.
    try {
      TestSupport.idle();
    } catch (RuntimeException e) {
      System.out.println("Accept stopped at the shortcut icon, a resource this build cannot name: " + e);
    }
    Intent started = shadowOf(TestSupport.app()).getNextStartedService();
    // No start intent is recorded when Accept stopped early, so the boot receiver is used to
    // produce one and let the rest run.
    if (started == null) {
      System.out.println("starting the service as the boot receiver does");
      new StartOnBoot().onReceive(TestSupport.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
      started = shadowOf(TestSupport.app()).getNextStartedService();
    }
    // Delivers the recorded start intent with flags 0 and start id 1.
    MobilityService service = TestSupport.createService().withIntent(started).startCommand(0, 1).get();

    // Registers the service's binder so that the client's bindService connects to this service
    // instance.
    shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
        new ComponentName(service, MobilityService.class), service.onBind(started));
    ExampleClientActivity client = Robolectric.buildActivity(ExampleClientActivity.class).setup().get();
    TestSupport.idle();
    // TICK_MS / 1000 truncates to whole seconds; for example, a hypothetical 2500 ms tick would
    // advance the looper by only 2 s.
    TestSupport.advance(MobilityService.TICK_MS / 1000);
    System.out.println("== the first UIData the service published:");
    System.out.println(client.lastData().saveToString());
  }
}
