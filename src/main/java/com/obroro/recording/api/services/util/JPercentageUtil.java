/*
 * Gives the used share of a total space as a percentage.
 */
package com.obroro.recording.api.services.util;

public class JPercentageUtil 
{
	public static double getPercentage(final long totalSpace, final long totalUsed) 
	{
		double percentage = 0;
		
		// Non-positive totals give 0; e.g. 250 of 1000 gives 25.0.
		if (totalSpace > 0) 
		{
			final double value = totalUsed*100;
			percentage = (value/totalSpace);
		}
		return percentage;
    }
}
