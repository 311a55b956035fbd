package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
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
    shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
        new ComponentName(service, MobilityService.class), service.onBind(bind));
    ExampleClientActivity client = Robolectric.buildActivity(ExampleClientActivity.class).setup().get();
    TestSupport.idle();

    TestSupport.advance(15);
    assertNotNull("the run's UIData reached the client", client.lastData());
    assertEquals(MobilityService.wifi.getState(), (int) client.lastData().getAlgorithmState());

    OptionsData options = new OptionsData();
    options.setGPSChecked(true);
    options.setScrOnChecked(true);
    client.sendOptions(options);
    TestSupport.idle();
    assertTrue(MobilityService.options.isGPSChecked());
    TestSupport.advance(15);
    assertEquals("true", client.lastData().getScrOnChecked());

    client.getMessageHandler().unregistrate();
    TestSupport.idle();
    UIData last = client.lastData();
    TestSupport.advance(15);
    assertSame("nothing after unregistering", last, client.lastData());

    controller.destroy();
    TestSupport.freshProcess();
    TestSupport.createService();
    assertTrue("the options were kept", MobilityService.options.isGPSChecked());
    assertTrue(MobilityService.options.isScrOnChecked());
  }
}
