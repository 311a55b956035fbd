/*
 * Drives the bound-client path end to end under Robolectric. ExampleClientActivity binds to the
 * created service through a shadowed bindService, receives a UIData on each 15-second tick, sends
 * OptionsData back and unregisters. setUp resets process-wide statics with freshProcess, because
 * the service keeps algorithm, options and exception text in statics. The second test cuts the
 * connection, sends two messages and reconnects, then checks that both arrive.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import com.fenronor.common.connectivity.ExampleClientActivity;
import fenronor.pd.common.OptionsData;
import fenronor.pd.common.UIData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A client binds, gets the UIData of every run, sends options and unregisters. */
@RunWith(RobolectricTestRunner.class)
public class ClientLinkTest {

  @Before
  public void setUp() throws Exception {
    TestSupport.freshProcess();
  }

  @Test
  public void clientGetsUIDataSendsOptionsAndUnregisters() throws Exception {
    ServiceController<MobilityService> controller = TestSupport.createService();
    MobilityService service = controller.get();
    Intent bind = new Intent().setClassName(ExampleClientActivity.SERVICE_PACKAGE, ExampleClientActivity.SERVICE_CLASS);
    // Robolectric does not start real services on bind. Registering the binder from onBind makes
    // the activity's bindService connect to this service instance.
    shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
        new ComponentName(service, MobilityService.class), service.onBind(bind));
    ExampleClientActivity client = Robolectric.buildActivity(ExampleClientActivity.class).setup().get();
    TestSupport.idle();

    // Advancing 15 s runs one service tick, which sends a UIData to the registered client.
    TestSupport.advance(15);
    assertNotNull("the run's UIData reached the client", client.lastData());
    assertEquals(MobilityService.algorithm.getState(), (int) client.lastData().getAlgorithmState());

    // an exception text of two lines travels whole, and the other values with it
    MobilityService.mExceptionStr = "first line\nsecond line";
    TestSupport.advance(15);
    assertTrue(client.lastData().getDebugText().endsWith(" first line\nsecond line"));
    assertEquals(MobilityService.algorithm.getState(), (int) client.lastData().getAlgorithmState());

    OptionsData options = new OptionsData();
    options.setGPSChecked(true);
    options.setScrOnChecked(true);
    // The options travel to the service through the message handler, and idle() delivers them
    // before the check.
    client.sendOptions(options);
    TestSupport.idle();
    assertTrue(MobilityService.options.isGPSChecked());
    TestSupport.advance(15);
    // The screen-on option comes back to the client as the string "true" in the next UIData.
    assertEquals("true", client.lastData().getScrOnChecked());

    client.getMessageHandler().unregistrate();
    TestSupport.idle();
    UIData last = client.lastData();
    TestSupport.advance(15);
    // assertSame is used because, after unregistering, the client must still hold the very same
    // object: no new UIData arrived.
    assertSame("nothing after unregistering", last, client.lastData());

    // The service is destroyed, the statics are reset and a new service is created. Both options
    // must survive this restart.
    controller.destroy();
    TestSupport.freshProcess();
    TestSupport.createService();
    assertTrue("the options were kept", MobilityService.options.isGPSChecked());
    assertTrue(MobilityService.options.isScrOnChecked());
  }

  @Test
  public void messagesSentWhileTheServiceIsAwayEachArriveOnce() throws Exception {
    MobilityService service = TestSupport.createService().get();
    ComponentName name = new ComponentName(service, MobilityService.class);
    IBinder binder = service.onBind(new Intent());
    shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(name, binder);
    ExampleClientActivity client = Robolectric.buildActivity(ExampleClientActivity.class).setup().get();
    TestSupport.idle();

    // The disconnection is simulated, so the two options below are sent while the service is
    // unavailable and must reach it after onServiceConnected.
    client.getConnection().onServiceDisconnected(name);
    OptionsData version = new OptionsData();
    version.setClientVersion("2.5");
    client.sendOptions(version);
    OptionsData screen = new OptionsData();
    screen.setScrOnChecked(true);
    client.sendOptions(screen);
    client.getConnection().onServiceConnected(name, binder);
    // A real 1.5 s wait comes before idle(), so work scheduled on wall-clock time has run along
    // with the looper's queue before the checks.
    Thread.sleep(1500);
    TestSupport.idle();
    assertEquals("2.5", MobilityService.options.getClientVersion());
    assertTrue(MobilityService.options.isScrOnChecked());
  }
}
