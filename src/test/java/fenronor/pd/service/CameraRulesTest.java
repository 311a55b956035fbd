/*
 * Checks speed-camera lookup and alerting against a camera file written before the service starts.
 * It also builds a CamerasDataBase from no resources and checks the Rc4 cipher. The camera test
 * relies on freshProcess running first. MobilityService.state.bearing, a shared static, is set
 * before each group of checkAlert calls.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fenronor.pd.service.camera.CameraFile;
import fenronor.pd.service.camera.CamerasDataBase;
import fenronor.pd.service.camera.SpeedControl;
import java.math.BigInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Speed-camera checks, from the camera file the service loads, and the cipher of the encrypted files. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

  @Test
  public void cameraAheadOverTheLimitAlertsAndOtherwiseNot() throws Exception {
    TestSupport.freshProcess();
    // One camera, at 32.004, 34.8 with limit 50, is written to the file the service loads. The
    // write must therefore come before createService.
    CameraFile.write(TestSupport.app(), MobilityService.CAMERA_FILE, 32.004, 34.8, 50, 0);
    MobilityService service = TestSupport.createService().get();
    SpeedControl cameras = service.speedControl;

    // 0.004° of latitude is about 445 m and 0.1° is about 11 km; only the first counts as near.
    assertTrue("445 m away", cameras.checkIfCameraNear(32.0, 34.8, 15));
    assertFalse("11 km away", cameras.checkIfCameraNear(32.1, 34.8, 15));

    MobilityService.state.bearing = 0;
    // 15 m/s is 54 km/h, 8 % over the limit of 50. With the last flag true, the 10 % tolerance (55
    // km/h) absorbs the excess. 10 m/s is 36 km/h, which is under the limit.
    assertTrue("54 km/h toward a 50 camera", cameras.checkAlert(service, 32.0, 34.8, 8, 15, false));
    assertFalse("within the 10 % tolerance", cameras.checkAlert(service, 32.0, 34.8, 8, 15, true));
    assertFalse("36 km/h", cameras.checkAlert(service, 32.0, 34.8, 8, 10, false));
    // Heading north (bearing 0) from 32.008, the driver has already passed the camera at 32.004.
    assertFalse("the camera is behind", cameras.checkAlert(service, 32.008, 34.8, 8, 15, false));
    MobilityService.state.bearing = 180;
    assertFalse("heading away from its direction", cameras.checkAlert(service, 32.0, 34.8, 8, 15, false));
  }

  @Test
  public void aDatabaseBuiltFromResourcesUpdates() {
    // An empty resource id array must still let update complete without throwing.
    new CamerasDataBase(TestSupport.app(), new int[0]).update();
  }

  @Test
  public void rc4MatchesItsKnownVectorAndUndoesItself() {
    byte[] cipher = Rc4.encrypt("Key".getBytes(), "Plaintext".getBytes());
    // %018x pads the result to 18 hex digits, two for each of the 9 output bytes, so a leading
    // zero byte would still be shown. Encrypting the cipher text again with the same key must
    // restore the input.
    assertEquals("bbf316e8d940af0ad3", String.format("%018x", new BigInteger(1, cipher)));
    assertArrayEquals("Plaintext".getBytes(), Rc4.encrypt("Key".getBytes(), cipher));
  }
}
