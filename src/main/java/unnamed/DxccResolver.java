/*
 * Maps a numeric code at the start of a callsign to a prefix record. The code selects an entry in
 * DxccPrefixes, that entry is resolved through the inherited longest-prefix search, and the
 * record's primPrefix is replaced by the code; other input yields null.
 */
package unnamed;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DxccResolver extends PrefixLookup {
	
	/**
	 * Group 2 is an optional number ending in a slash and group 3 the number after it; lookingAt
	 * only needs the start of the callsign to match.
	 */
	protected Pattern dxccPattern = Pattern.compile( "^((\\d{1,3})/)?(\\d{1,3})([a-zA-Z]+((\\d+)|(/((NA)|(SA)|(EU)|(AF)|(AS)|(OC))-?\\d+)))");
	/**
	 * One matcher is kept per instance and reset on each lookup.
	 */
	protected Matcher dxccMatcher = dxccPattern.matcher("");
	
	public DxccResolver(Context ctx) {
		super(ctx);
	}
	
	@Override
	public PrefixInfo lookup(String callsign) {
        PrefixInfo tmpInfo = null;
		String tmpCs = null;
		Integer seq = -1;
		
		if (callsign.contains("-")) {
			tmpCs = callsign.substring(0, callsign.indexOf('-'));
		}
		else {
			tmpCs = callsign;
		}
		
		tmpCs = tmpCs.toUpperCase();
		dxccMatcher.reset(tmpCs);
		
		if (dxccMatcher.lookingAt()) {
			if (dxccMatcher.group(3) != null) {
				try {
					if (dxccMatcher.group(2) != null && dxccMatcher.group(2).length() > 0) {
						// A number before the slash takes precedence, so "12/34ABC5" selects entry
						// 12 rather than 34.
						seq = Integer.parseInt(dxccMatcher.group(2));
					}
					else {
						seq = Integer.parseInt(dxccMatcher.group(3));
					}
				} catch(NumberFormatException e) {
					// Ignore
				}
				if (DxccPrefixes.dxccPrefixes.containsKey(seq)) {
					tmpInfo = lookupByPrefix((String)DxccPrefixes.dxccPrefixes.get(seq));
					tmpInfo.primPrefix = Integer.toString(seq);
					return tmpInfo;
				}
			}
		}
		return null;
	}

}
