/*
 * Matches versions against a range whose two ends are each inclusive or exclusive. The toMinMax
 * factories build and validate a range, the String one turning "*" into an open end. compareTo
 * places a candidate below (-1), inside (0) or above (1) the range, and isMatch is true only for
 * inside.
 */
package com.weldero.connectivity.etx.core.model;

public class VersionNumberMinMaxFilter implements IVersionNumberFilter {
	public VersionNumber min;
	public VersionNumber max;
	public boolean min_inclusive;
	public boolean max_inclusive;


	// ctors
	// default to empty inclusive min & max
	public VersionNumberMinMaxFilter() {
		this.min = new VersionNumber();
		this.max = new VersionNumber();
		this.min_inclusive = true;
		this.max_inclusive = true;
	}

	// friendliest core ctor
	static public VersionNumberMinMaxFilter toMinMax(
		VersionNumber min
		,boolean min_inclusive
		,VersionNumber max
		,boolean max_inclusive) 
		throws IllegalArgumentException
	{
		VersionNumberMinMaxFilter result = new VersionNumberMinMaxFilter();
		
		result.min = min;
		result.min_inclusive = min_inclusive;
		result.max = max;
		result.max_inclusive = max_inclusive;
		
		// Equal ends pass only when both are inclusive: 1.2 to 1.2 inclusive is a one-version
		// range, while making either end exclusive throws.
		int min_max_compared = result.min.compareTo(result.max);
		if (min_max_compared >= 0 && !(min_max_compared==0 && result.min_inclusive && result.max_inclusive) ) {
			throw new IllegalArgumentException();
		}
		
		return result;
	}

	// friendliest constructor
	static public VersionNumberMinMaxFilter toMinMax(
		String min
		,boolean min_inclusive
		,String max
		,boolean max_inclusive) 
		throws IllegalArgumentException
	{
		VersionNumberMinMaxFilter result = new VersionNumberMinMaxFilter();
		
		result.min_inclusive = min_inclusive;
		// A "*" lower end becomes version "0" and is forced inclusive whatever min_inclusive says.
		if (min.compareTo("*") == 0) {
			result.min = VersionNumber.toVersion("0");
			result.min_inclusive = true;
		} else {
			result.min = VersionNumber.toVersion(min);
		}
		
		result.max_inclusive = max_inclusive;
		// A "*" upper end becomes the version parsed from Integer.MAX_VALUE's decimal text, also
		// forced inclusive.
		if (max.compareTo("*") == 0) {
			result.max = VersionNumber.toVersion(String.valueOf(Integer.MAX_VALUE));
			result.max_inclusive = true;
		} else {
			result.max = VersionNumber.toVersion(max);
		}
		
		// Runs after the "*" substitution, so it sees the forced inclusive flags.
		int min_max_compared = result.min.compareTo(result.max);
		if (min_max_compared >= 0 && !(min_max_compared==0 && result.min_inclusive && result.max_inclusive) ) {
			throw new IllegalArgumentException();
		}

		return result;
	}

    @Override
    public int compareTo(VersionNumber o) {
		// lowcompare > 0 means the candidate is above min; with min 1.0 exclusive, candidate 1.0
		// gives 0 and returns -1.
		int lowcompare = o.compareTo(this.min);
		if (!(this.min_inclusive && lowcompare == 0) && !(lowcompare > 0)) {
			return -1;
        }

		// Max 2.0 inclusive accepts 2.0; exclusive, 2.0 returns 1.
		int highcompare = o.compareTo(this.max);
		if ((this.max_inclusive && highcompare == 0) || (highcompare < 0)) {
			return 0;
        }

        return 1;

    }

	@Override
	public boolean isMatch(String rightasstring) {
		VersionNumber right = VersionNumber.toVersion(rightasstring);
		return this.isMatch(right);
	}

	@Override
	public boolean isMatch(VersionNumber right) {
		return this.compareTo(right) == 0;
	}

}
