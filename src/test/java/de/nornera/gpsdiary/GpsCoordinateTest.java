/*
 * Checks GpsCoordinate's conversion from decimal degrees to a degrees-minutes-seconds string and
 * back, its fallback to 0,0 on text it cannot parse, and the static distanceKm between two
 * coordinates. Each test builds its coordinates directly, and the tests share no state.
 */
package de.nornera.gpsdiary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GpsCoordinateTest {

    @Test
    public void toStringAndStringConstructorRoundTripInAllFourHemispheres() {
        double[][] places = {{47.123456, 8.654321}, {-33.856784, 151.215297}, {40.689247, -74.044502}, {-22.951916, -43.210487}};
        // The hemisphere letter comes first, degrees are padded to two digits for latitude and
        // three for longitude, and seconds keep one decimal; e.g. 47.123456 gives 0.123456×60 =
        // 7.40736 minutes, then 0.40736×60 = 24.44 seconds, shown as 07'24.4".
        String[] shown = {"N47°07'24.4\" E008°39'15.6\"", "S33°51'24.4\" E151°12'55.1\"",
                "N40°41'21.3\" W074°02'40.2\"", "S22°57'06.9\" W043°12'37.8\""};
        for (int i = 0; i < places.length; i++) {
            GpsCoordinate coordinate = new GpsCoordinate(places[i][0], places[i][1]);
            assertEquals(shown[i], coordinate.toString());
            GpsCoordinate parsed = new GpsCoordinate(shown[i]);
            // A tenth of an arcsecond is about 0.0000278°, so 0.00003 allows for the rounding the
            // string imposes.
            assertEquals(places[i][0], parsed.getLatitude(), 0.00003);
            assertEquals(places[i][1], parsed.getLongitude(), 0.00003);
            // Parsing the text and printing it again must give the identical text.
            assertEquals(shown[i], parsed.toString());
        }
    }

    @Test
    public void aTenthThatRoundsToTenCarriesIntoSecondsMinutesAndDegrees() {
        assertEquals("N12°20'45.0\" E009°00'00.0\"",
                new GpsCoordinate(12 + 20 / 60.0 + 44.97 / 3600, 8 + 59 / 60.0 + 59.97 / 3600).toString());
        assertEquals("N12°21'00.0\" E008°00'00.0\"",
                new GpsCoordinate(12 + 20 / 60.0 + 59.96 / 3600, 8).toString());
    }

    @Test
    public void aMalformedStringGivesZeroZero() {
        // One bad hemisphere letter discards the whole string, so the valid latitude is not kept
        // either.
        GpsCoordinate coordinate = new GpsCoordinate("N47°07'24.4\" X008°39'15.6\"");
        assertEquals(0, coordinate.getLatitude(), 0);
        assertEquals(0, coordinate.getLongitude(), 0);
        assertEquals(0, new GpsCoordinate("No GPS fix yet").getLatitude(), 0);
        assertEquals(0, new GpsCoordinate("").getLatitude(), 0);
        assertEquals(0, new GpsCoordinate("N47°07'24.4\" E008°").getLongitude(), 0);
    }

    @Test
    public void distanceIsZeroForTheSamePlaceAndRightForAKnownPair() {
        GpsCoordinate origin = new GpsCoordinate(0, 0);
        // The expected distance is exactly zero, not merely small, for an offset of 0.00005° on
        // each axis.
        assertEquals(0, GpsCoordinate.distanceKm(origin, new GpsCoordinate(0.00005, -0.00005)), 0);
        // One degree along the equator of a sphere of radius 6370 km.
        assertEquals(111.177, GpsCoordinate.distanceKm(origin, new GpsCoordinate(0, 1)), 0.001);
        // The same 246.18 km appears in MainActivityTest as the distance from the default last
        // location.
        assertEquals(GpsCoordinate.distanceKm(new GpsCoordinate(48.137280, 11.575806), new GpsCoordinate(47.123456, 8.654321)),
                246.18, 0.01);
    }
}
