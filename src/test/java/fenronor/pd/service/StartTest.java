/*
 * Checks that each auto-start receiver starts MobilityService, and what the consent dialog's
 * buttons lead to. Accept stops at the shortcut icon, before any broadcast or service start.
 * Decline only finishes the activity.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Auto-start and the consent screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /**
   * Pops the next recorded service start, so each call sees only starts made since the previous
   * call. It returns null when there was none, or else the class name of the target component.
   */
  private static String startedService() {
    Intent started = shadowOf(TestSupport.app()).getNextStartedService();
    return started == null ? null : started.getComponent().getClassName();
  }

  @Test
  public void bootUserPresentAndAlarmStartTheService() {
    BroadcastReceiver[] receivers = {new StartOnBoot(), new StartOnUser(), new AlarmReceiver()};
    String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT, AlarmReceiver.CUSTOM_INTENT};
    // Receivers and actions are paired by index. Each assert consumes the start just made, so a
    // receiver that starts nothing fails instead of passing on an earlier start.
    for (int i = 0; i < receivers.length; i++) {
      receivers[i].onReceive(TestSupport.app(), new Intent(actions[i]));
      assertEquals(MobilityService.class.getName(), startedService());
    }
  }

  /**
   * Accept builds the shortcut's icon from a resource that the code names by a hidden name, which
   * this build cannot ship: the click stops there, before the broadcast and the service start.
   */
  @Test
  public void acceptRunsUpToTheShortcutIcon() {
    Robolectric.buildActivity(StartActivity.class).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // The exception surfaces when the main looper runs the queued work, not from performClick
    // itself.
    assertThrows(Resources.NotFoundException.class, TestSupport::idle);
    assertTrue(shadowOf(TestSupport.app()).getBroadcastIntents().isEmpty());
    assertNull(startedService());
  }

  @Test
  public void declineOnlyCloses() {
    ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Runs the posted work so that the finish takes effect before it is checked.
    TestSupport.idle();

    assertTrue(controller.get().isFinishing());
    assertTrue(shadowOf(TestSupport.app()).getBroadcastIntents().isEmpty());
    assertNull(startedService());
  }
}
