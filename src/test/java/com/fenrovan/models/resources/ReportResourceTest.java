/*
 * Checks the two failure paths of getAddressForLocation: an error status from the stub server, and
 * a refused connection.
 */
package com.fenrovan.models.resources;

import static org.junit.Assert.assertThrows;

import com.fenrovan.spot.Spot;
import com.fenrovan.spot.TestSupport;
import com.fenrovan.spot.models.Location;

import org.apache.http.conn.HttpHostConnectException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Needs the stub Spot server that stubs/with-server.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportResourceTest {

    @Test
    public void errorStatusRaisesRESTException() {
        Location nowhere = new Location();
        // NaN is sent as the text "NaN", which the stub server must answer with an error status.
        nowhere.setCoordinatesByLatLon(Double.NaN, Double.NaN);

        assertThrows(RESTException.class, () -> Spot.reportResource.getAddressForLocation(nowhere));
    }

    @Test
    public void unreachableServerRaisesHostConnectException() throws Exception {
        ReportResource resource = new ReportResource(TestSupport.closedServerUrl());

        // A port that nothing listens on refuses the connection at once; HttpClient raises this as
        // HttpHostConnectException rather than as a timeout.
        assertThrows(HttpHostConnectException.class, () -> resource.getAddressForLocation(new Location()));
    }
}
