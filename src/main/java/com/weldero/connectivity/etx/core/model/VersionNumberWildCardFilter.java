/*
 * Matches versions against a four-part pattern of major, minor, beta and build, where any part may
 * be a wildcard. toWildCardMatcher parses a pattern into ver plus four wild flags. isMatch accepts
 * a candidate when every non-wild part equals the candidate's, and compareTo returns 0 for the
 * same cases and otherwise orders by the first differing non-wild part. The clear methods reset a
 * part in ver and make it non-wild, so ver must exist before they run.
 */
package com.weldero.connectivity.etx.core.model;

public class VersionNumberWildCardFilter implements IVersionNumberFilter {
	
	public VersionNumber ver;
	public boolean wildMajor;
	public boolean wildMinor;
	public boolean wildBeta;
	public boolean wildBuild;

	// ctor
	public VersionNumberWildCardFilter() {
		this.setWildMajor();
		this.setWildMinor();
		this.setWildBeta();
		this.setWildBuild();
	}


	// unmarshal
	// parses a dotted or comma separated version whose parts are numbers or * (wildcard);
	// missing parts stay wild, parsing stops at the first part that is neither.
	static public VersionNumberWildCardFilter toWildCardMatcher(String version) {

		VersionNumberWildCardFilter result = new VersionNumberWildCardFilter();

		if (version == null)
			return result;

		String replace_dot = version.replace(".", ",");
		String[] tokens = replace_dot.split(",");
		// Assigned first because clearMajor and the other clear calls dereference ver.
		result.ver = VersionNumber.toVersion("");

		// A part is cleared and then parsed. A number fixes it, "*" makes it wild again, and
		// anything else stops parsing with that part non-wild and later parts still wild. "2.*.5"
		// gives major 2, minor wild, beta 5, build wild. Integer.decode reads "0x10" as 16 and
		// "010" as 8.
		if (tokens.length > 0) {
			try {
				result.clearMajor();
				result.ver.setMajor(Integer.decode(tokens[0]).intValue());
			} catch (Exception parseException) {
				if (tokens[0].compareTo("*") == 0) {
					result.setWildMajor();
				} else {
					return result;
				}
			}
		}

		if (tokens.length > 1) {
			try {
				result.clearMinor();
				result.ver.setMinor(Integer.decode(tokens[1]).intValue());
			} catch (Exception parseException) {
				if (tokens[1].compareTo("*") == 0) {
					result.setWildMinor();
				} else {
					return result;
				}
			}
		}

		if (tokens.length > 2) {
			try {
				result.clearBeta();
				result.ver.setBeta(Integer.decode(tokens[2]).intValue());
			} catch (Exception parseException) {
				if (tokens[2].compareTo("*") == 0) {
					result.setWildBeta();
				} else {
					return result;
				}
			}
		}

		if (tokens.length > 3) {
			try {
				result.clearBuild();
				result.ver.setBuild(Integer.decode(tokens[3]).intValue());
			} catch (Exception parseException) {
				if (tokens[3].compareTo("*") == 0) {
					result.setWildBuild();
				} else {
					return result;
				}
			}
		}

		// Tokens past the fourth are ignored.
		return result;
		}

    /**
     * At the first non-wild part that differs, returns 1 when the filter's value is larger and -1
     * when smaller; pattern 2.* against 3.0 returns -1, against 1.9 returns 1.
     */
    @Override
    public int compareTo(VersionNumber right) {

		// major
		if (this.isWildMajor() || this.ver.getMajor() == right.getMajor()) {

			// minor
			if (this.isWildMinor() || this.ver.getMinor() == right.getMinor()) {

				// beta
				if (this.isWildBeta() || this.ver.getBeta() == right.getBeta()) {

					// build
					if (this.isWildBuild() || this.ver.getBuild() == right.getBuild()) {

						return 0;
					
					}
					
					if (this.ver.getBuild() > right.getBuild())
						return 1;

					else
						return -1;
				
				}
				
				if (this.ver.getBeta() > right.getBeta())
					return 1;

				else
					return -1;
	        }
			
			if (this.ver.getMinor() > right.getMinor())
				return 1;

			else
				return -1;
        }
		
		if (this.ver.getMajor() > right.getMajor())
			return 1;

		else
			return -1;

    }


	@Override
	public boolean isMatch(String rightasstring) {
		VersionNumber right = VersionNumber.toVersion(rightasstring);
		return this.isMatch(right);
	}

	@Override
	public boolean isMatch(VersionNumber right) {		

		if (
			   ( (this.isWildMajor()) || (this.ver.getMajor() == right.getMajor()) )
			&& ( (this.isWildMinor()) || (this.ver.getMinor() == right.getMinor()) )
			&& ( (this.isWildBeta()) || (this.ver.getBeta() == right.getBeta()) )
			&& ( (this.isWildBuild()) || (this.ver.getBuild() == right.getBuild()) )
			) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * Package-private; true when ver compares equal to a default VersionNumber, whatever the wild
	 * flags say.
	 */
	boolean isEmpty() {
		return this.ver.compare(new VersionNumber()) == 0;
	}

	public boolean isWildMajor() {
		return wildMajor;
	}


	public boolean isWildMinor() {
		return wildMinor;
	}


	public boolean isWildBeta() {
		return wildBeta;
	}


	public boolean isWildBuild() {
		return wildBuild;
	}


	public void setWildMajor() {
		wildMajor = true;
	}



	public void setWildMinor() {
		wildMinor = true;
	}



	public void setWildBeta() {
		wildBeta = true;
	}



	public void setWildBuild() {
		wildBuild = true;
	}

    public void clearMajor () {
        ver.clearMajor();
        wildMajor = false;
    }

    public void clearMinor () {
        ver.clearMinor();
        wildMinor = false;
    }

    public void clearBeta () {
        ver.clearBeta();
        wildBeta = false;
    }

    public void clearBuild () {
        ver.clearBuild();
        wildBuild = false;
    }

}
