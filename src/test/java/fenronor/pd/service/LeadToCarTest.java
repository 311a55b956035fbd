/*
 * Checks where the NavigateToCar shortcut leads, using Robolectric. The shortcut activity finishes
 * at once and starts MobilityService with its action. openShortcut passes that start intent to the
 * service that setUp created, then returns the activity the service started. The parking state is
 * set on the static MobilityService.algorithm beforehand. A known spot leads to NavigateActivity
 * and a walking-time broadcast; with no spot, the service opens NoParkingMessage instead.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shortcut's activity leads the user to the car, or says that no spot is known. */
@RunWith(RobolectricTestRunner.class)
public class LeadToCarTest {
  /**
   * A new controller is built for every test; openShortcut delivers the shortcut's start intent to
   * it.
   */
  private ServiceController<MobilityService> service;

  @Before
  public void setUp() throws Exception {
    // This runs before createService, so each test's service is built after the process reset.
    TestSupport.freshProcess();
    service = TestSupport.createService();
  }

  /** Opens the shortcut's activity and hands its service start to the service. */
  private Intent openShortcut() {
    ActivityController<NavigateToCar> shortcut = Robolectric.buildActivity(NavigateToCar.class).setup();
    // The shortcut activity must already be finishing after setup, because starting the service is
    // its whole job.
    assertTrue(shortcut.get().isFinishing());
    Intent start = shadowOf(TestSupport.app()).getNextStartedService();
    assertEquals(NavigateToCar.ACTION, start.getAction());
    assertEquals(MobilityService.class.getName(), start.getComponent().getClassName());
    // startCommand uses flags 0 and start id 1. What the service does with this command decides
    // which activity getNextStartedActivity returns.
    service.withIntent(start).startCommand(0, 1);
    return shadowOf(TestSupport.app()).getNextStartedActivity();
  }

  @Test
  public void parkedCarOpensTheOptionsAndTheWalkingTime() throws Exception {
    // Of these values, only 3 and the spot 32.0/34.75 and the time 1_700_000_000_000L are checked
    // below; that time comes back unchanged as EXTRA_TIME.
    MobilityService.algorithm.set_state(3, 2, 32.0f, 34.75f, 0, 0, 4, 1_700_000_000_000L, 0, true, 0, 0);
    // A network fix 0.01 degrees away from the spot in each axis gives the service a current
    // position.
    TestSupport.fix(LocationManager.NETWORK_PROVIDER, 32.01, 34.76, 0, 50);
    Intent navigate = openShortcut();

    assertEquals(NavigateActivity.class.getName(), navigate.getComponent().getClassName());
    String[] uris = navigate.getStringArrayExtra(NavigateActivity.EXTRA_URIS);
    // The float 32.0f prints as "32.0", so both URIs begin with the stored spot exactly.
    assertTrue(uris[0].startsWith("geo:32.0,34.75"));
    assertTrue(uris[1].startsWith("google.navigation:q=32.0,34.75"));
    assertArrayEquals(new String[] {Intent.ACTION_VIEW, Intent.ACTION_VIEW}, navigate.getStringArrayExtra(NavigateActivity.EXTRA_CLASS_NAMES));
    assertEquals(2, navigate.getStringArrayExtra(NavigateActivity.EXTRA_TITLES).length);
    assertEquals(2, navigate.getStringArrayExtra(NavigateActivity.EXTRA_MESSAGES).length);
    assertEquals(1_700_000_000_000L, navigate.getLongExtra(NavigateActivity.EXTRA_TIME, 0));

    // The walking time is broadcast later, so this loop polls the recorded broadcasts every 50 ms
    // for up to 30 s. If none arrives, walking stays null and the assertion below throws a
    // NullPointerException.
    long deadline = System.nanoTime() + 30_000_000_000L;
    Intent walking = null;
    while (walking == null && System.nanoTime() < deadline) {
      Thread.sleep(50);
      List<Intent> sent = shadowOf(TestSupport.app()).getBroadcastIntents();
      for (Intent intent : sent) if (MobilityService.FENRONOR_WALKING_TIME.equals(intent.getAction())) walking = intent;
    }
    // Only the first key of the extras is read, so the value under that key must be the walking
    // time.
    assertEquals("no route server: zero walking time", 0, walking.getExtras().getInt(walking.getExtras().keySet().iterator().next()));
  }

  /** NavigateActivity titles itself from a string that the code names by a hidden name. */
  @Test
  public void navigateActivityStopsAtItsTitleResource() {
    MobilityService.algorithm.set_state(3, 2, 32.0f, 34.75f, 0, 0, 4, 1_700_000_000_000L, 0, true, 0, 0);
    Intent navigate = openShortcut();
    assertThrows(Resources.NotFoundException.class, () -> Robolectric.buildActivity(NavigateActivity.class, navigate).setup());
  }

  @Test
  public void noSpotOpensTheNoParkingMessageWhoseButtonClosesIt() {
    // With the spot cleared, the same shortcut path must choose NoParkingMessage.
    MobilityService.algorithm.resetParking();
    Intent message = openShortcut();
    assertEquals(NoParkingMessage.class.getName(), message.getComponent().getClassName());

    ActivityController<NoParkingMessage> screen = Robolectric.buildActivity(NoParkingMessage.class, message).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The click's effect is queued on the main looper, so the looper is idled before finishing is
    // checked.
    TestSupport.idle();
    assertTrue(screen.get().isFinishing());
  }
}
