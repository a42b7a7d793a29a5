/*
 * Checks that DirectionsClient builds a Route from the stub server's directions answer. Before
 * each test a server starts on port 0, left for the system to choose. Its maps URL is set as
 * symebex.mapsApiUrl and the client's caches are reset, so every test fetches afresh. After each
 * test the server stops and the property is cleared.
 */
package com.symebex.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symebex.geo.PolylineDecoder;
import com.symebex.model.trip.ride.Route;
import com.symebex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DirectionsClientTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer(0).start();
        System.setProperty("symebex.mapsApiUrl", server.getMapsApiUrl());
        DirectionsClient.getInstance().initCaches();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("symebex.mapsApiUrl");
    }

    @Test
    public void aRouteThroughAWaypointIsBuiltFromTheDirectionsAnswer() throws Exception {
        Route route = DirectionsClient.getInstance().getRoute("48.1,11.5", "48.3,11.5", "48.2,11.6");
        assertEquals(48.1, route.getStartLocation().getLat(), 1e-9);
        assertEquals(48.3, route.getEndLocation().getLat(), 1e-9);
        assertEquals(3, PolylineDecoder.decode(route.getPolyline().getValue()).size());
        assertEquals(2, route.getViaLocations().size());
        assertEquals(11.6, route.getBounds().getNortheast().getLon(), 1e-9);
        // Two legs of about 13.4 km each by the equirectangular rule give about 26.8 km, inside
        // the 22–28 km window.
        assertTrue(route.getDistance() > 2 * 11000 && route.getDistance() < 2 * 14000);
        // The duration is expected as 60 per km of distance, within 2: for 26800 m that is 1608.
        assertEquals(route.getDistance() * 60 / 1000, route.getDuration(), 2);
    }
}
