/*
 * Holds a latitude and longitude in signed decimal degrees and converts them to and from a
 * fixed-width degrees, minutes, seconds and tenths text such as N48°08'14.6" E011°34'31.2". The
 * string constructor accepts only the exact layout toString writes, with two-digit latitude
 * degrees and three-digit longitude degrees. A value therefore round-trips through text to about a
 * tenth of a second. That is finer than the 0.0001-degree tolerance isSamePlace uses to treat two
 * coordinates as equal. distanceKm applies the spherical law of cosines and returns zero for
 * coordinates isSamePlace considers equal.
 */
package de.nornera.gpsdiary;

import java.util.Locale;

public class GpsCoordinate {
 
	private double latitude;
    private double longitude;

    GpsCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude; 
    }
 
    // great-circle distance on a sphere with a radius of 6370 km
    public static double distanceKm(GpsCoordinate first, GpsCoordinate second) {
    	double distance = 0.0f;
    	 
    	// Equal places skip the formula, which also keeps acos away from arguments that rounding
    	// can push just above 1, where it returns NaN.
    	if (!first.isSamePlace(second)) {
    		// Each angle is multiplied by the same factor before the trigonometric calls, because
    		// Java's Math takes radians; the central angle times 6370 gives kilometres.
    		distance = (Math.acos(Math.sin(first.latitude * 0.017453293) * Math.sin(second.latitude * 0.017453293)
	    		+ Math.cos(first.latitude * 0.017453293) * Math.cos(second.latitude * 0.017453293)
	    		* Math.cos(first.longitude * 0.017453293 - second.longitude * 0.017453293)) * 6370);
    	}
    	
    	return distance;
    }
    
	@Override
	public String toString() {
        // The sign is dropped here and restored as the N/S letter at the end; the same steps
        // repeat for longitude below.
        double tempLatDegree = Math.abs(latitude);
        int latDegree = (int)tempLatDegree;
        double tempLatMinute = tempLatDegree - latDegree;
        // Rounds the fraction to eight decimal places so float noise does not push a minute or
        // second down by one: 48.1374 gives fraction 0.1374, then 8.244 minutes, then 14.64
        // seconds, then tenth 6, printing N48°08'14.6".
        tempLatMinute = ((double)Math.round(tempLatMinute * 100.0f * 1000000.0f) / 1000000.0f) / 100.0f;
        double tempLatSec = (tempLatMinute * 60.0f);
        int latMinute = (int)tempLatSec;
        tempLatSec = tempLatSec - latMinute;
        tempLatSec = ((double)Math.round(tempLatSec * 100.0f * 1000000.0f) / 1000000.0f) / 100.0f;
        tempLatSec = (tempLatSec * 60.0f);
        int latSeconds = (int)tempLatSec;
        tempLatSec = tempLatSec - latSeconds;
        tempLatSec = Math.round(tempLatSec * 10.0f);
        int latTenthSeconds = (int)tempLatSec;
    	// A remainder of 0.95 or more rounds to ten tenths and carries upward: 59.96 seconds
    	// becomes second 60, which becomes the next minute with seconds and tenths zero, and
    	// minute 60 likewise carries into the degree.
    	if (latTenthSeconds == 10) {
    		latSeconds++;
	    	if (latSeconds == 60) {
	    		latMinute++;
		    	if (latMinute == 60) {
		    		latDegree++;
		    		latTenthSeconds = 0;
		    		latSeconds = 0;
		    		latMinute = 0;
		    	} else {
		    		latTenthSeconds = 0;
		    		latSeconds = 0;
		    	}
	    	} else {
	    		latTenthSeconds = 0;
	    	}
    	}
        		
        double tempLonDegree = Math.abs(longitude);
        int lonDegree = (int)tempLonDegree;
        double tempLonMinute = tempLonDegree - lonDegree;
        tempLonMinute = ((double)Math.round(tempLonMinute * 100.0f * 1000000.0f) / 1000000.0f) / 100.0f;
        double tempLonSec = (tempLonMinute * 60.0f);
        int lonMinute = (int)tempLonSec;
        tempLonSec = tempLonSec - lonMinute;
        tempLonSec = ((double)Math.round(tempLonSec * 100.0f * 1000000.0f) / 1000000.0f) / 100.0f;
        tempLonSec = (tempLonSec * 60.0f);
        int lonSeconds = (int)tempLonSec;
        tempLonSec = tempLonSec - lonSeconds;
        tempLonSec = Math.round(tempLonSec * 10.0f);
        int lonTenthSeconds = (int)tempLonSec; 
    	if (lonTenthSeconds == 10) {
    		lonSeconds++;
	    	if (lonSeconds == 60) {
	    		lonMinute++;
		    	if (lonMinute == 60) {
		    		lonDegree++;
		    		lonTenthSeconds = 0;
		    		lonSeconds = 0;
		    		lonMinute = 0;
		    	} else {
		    		lonTenthSeconds = 0;
		    		lonSeconds = 0;
		    	}
	    	} else {
	    		lonTenthSeconds = 0;
	    	} 
    	}
    	
	    // Zero counts as north or east; longitude degrees are padded to three digits, which the
	    // parser relies on.
	    if (latitude < 0) {
	    	if (longitude < 0) {	    		
	    	    return String.format(Locale.ENGLISH, "S%02d°%02d'%02d.%1d\" W%03d°%02d'%02d.%1d\"", latDegree, latMinute, latSeconds, latTenthSeconds,
	    	    		lonDegree, lonMinute, lonSeconds, lonTenthSeconds);
	    	} else {
	    	    return String.format(Locale.ENGLISH, "S%02d°%02d'%02d.%1d\" E%03d°%02d'%02d.%1d\"", latDegree, latMinute, latSeconds, latTenthSeconds, 
	    	    		lonDegree, lonMinute, lonSeconds, lonTenthSeconds);
	    	}
	    } else {
	    	if (longitude < 0) {
	    	    return String.format(Locale.ENGLISH, "N%02d°%02d'%02d.%1d\" W%03d°%02d'%02d.%1d\"", latDegree, latMinute, latSeconds, latTenthSeconds,
	    	    		lonDegree, lonMinute, lonSeconds, lonTenthSeconds);
	    	} else {    		
	    	    return String.format(Locale.ENGLISH, "N%02d°%02d'%02d.%1d\" E%03d°%02d'%02d.%1d\"", latDegree, latMinute, latSeconds, latTenthSeconds, 
	    	    		lonDegree, lonMinute, lonSeconds, lonTenthSeconds);
	    	}
	    }
	}

	// parses the format produced by toString(); anything else yields 0/0
	GpsCoordinate(String positionStr) {
		
      	// Needs at least 26 characters. Every position is checked before any digit is read, and a
      	// shorter string or a mismatch leaves the coordinate at 0/0.
      	if (positionStr.length() < 26 || !((positionStr.charAt(0) == 'N'
            	|| positionStr.charAt(0) == 'S')
        		&& Character.isDigit(positionStr.charAt(1)) 		
        		&& Character.isDigit(positionStr.charAt(2))				
        		&& positionStr.charAt(3) == '°'						
        		&& Character.isDigit(positionStr.charAt(4))				
        		&& Character.isDigit(positionStr.charAt(5))				
        		&& positionStr.charAt(6) == '\''							
        		&& Character.isDigit(positionStr.charAt(7))				
        		&& Character.isDigit(positionStr.charAt(8))				
        		&& positionStr.charAt(9) == '.'							
        		&& Character.isDigit(positionStr.charAt(10))				
        		&& positionStr.charAt(11) == '"'
        		&& positionStr.charAt(12) == ' '
        		&& (positionStr.charAt(13) == 'E' || positionStr.charAt(13) == 'W')
        		&& Character.isDigit(positionStr.charAt(14))				
        		&& Character.isDigit(positionStr.charAt(15))				
        		&& Character.isDigit(positionStr.charAt(16))				
        		&& positionStr.charAt(17) == '°'
        		&& Character.isDigit(positionStr.charAt(18))				
        		&& Character.isDigit(positionStr.charAt(19))				
        		&& positionStr.charAt(20) == '\''							
        		&& Character.isDigit(positionStr.charAt(21))				
        		&& Character.isDigit(positionStr.charAt(22))				
        		&& positionStr.charAt(23) == '.'							
        		&& Character.isDigit(positionStr.charAt(24))				
        		&& positionStr.charAt(25) == '"')) {
      		// Any string that fails the layout check becomes 0/0 rather than throwing.
      		this.latitude = 0;
      		this.longitude = 0;
      	} else {
      		// Each field is assembled from fixed character positions: latitude digits at 1-2, 4-5,
      		// 7-8 and 10, longitude at 14-16, 18-19, 21-22 and 24.
      		int latDegree = Character.getNumericValue(positionStr.charAt(1)) * 10
      				+ Character.getNumericValue(positionStr.charAt(2));
      		int latMinute = Character.getNumericValue(positionStr.charAt(4)) * 10
      				+ Character.getNumericValue(positionStr.charAt(5));
      		int latSecond = Character.getNumericValue(positionStr.charAt(7)) * 10
      				+ Character.getNumericValue(positionStr.charAt(8));
      		int latTenthSecond = Character.getNumericValue(positionStr.charAt(10));
      		int lonDegree = Character.getNumericValue(positionStr.charAt(14)) * 100
    				+ Character.getNumericValue(positionStr.charAt(15)) * 10
    				+ Character.getNumericValue(positionStr.charAt(16));
      		int lonMinute = Character.getNumericValue(positionStr.charAt(18)) * 10
    				+ Character.getNumericValue(positionStr.charAt(19));
      		int lonSecond = Character.getNumericValue(positionStr.charAt(21)) * 10
    				+ Character.getNumericValue(positionStr.charAt(22));
      		int lonTenthSecond = Character.getNumericValue(positionStr.charAt(24));

      		// Degrees plus minutes/60 plus (seconds plus tenths/10)/3600, rounded to six decimals:
      		// 48°08'14.6" gives 48 + 0.133333 + 0.004056 = 48.137389.
      		double doubleLatitude = (double)latDegree + (double)latMinute / 60.0f + (((double)latSecond
      				+ (double)latTenthSecond / 10.0f) / 3600.0f);
      		doubleLatitude = (double)Math.round(doubleLatitude * 1000000.0f) / 1000000.0f;
      		double doubleLongitude = (double)lonDegree + (double)lonMinute / 60.0f + (((double)lonSecond
      				+ (double)lonTenthSecond / 10.0f) / 3600.0f);
      		doubleLongitude = (double)Math.round((doubleLongitude) * 1000000.0f) / 1000000.0f  ;
      		
	        // The hemisphere letters restore the sign only after rounding, so S and W values
	        // mirror N and E exactly.
	        if (positionStr.charAt(0) == 'S') doubleLatitude *= -1.0f;	                   
	        if (positionStr.charAt(13) == 'W') doubleLongitude *= -1.0f;	           
            this.latitude = doubleLatitude;
            this.longitude = doubleLongitude;
      	}	   		
	}
    
    public boolean isSamePlace(GpsCoordinate otherPosition) {
        // Both differences must be strictly below 0.0001 degrees, roughly eleven metres of
        // latitude.
        return (Math.abs(this.latitude - otherPosition.latitude) < 0.0001
        	&& Math.abs(this.longitude - otherPosition.longitude) < 0.0001);
    }
    
    public double getLatitude() {
    	return latitude;
    }
    
    public double getLongitude() {
    	return longitude;
    }
}
