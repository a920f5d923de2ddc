/*
 * Groups Properties entries whose names start with a prefix into a two-level map: the third
 * dot-separated part of the name picks a group and the fourth names a key within it. load fills
 * the map, and get and getProperty read it. reverseLookup scans the groups for the one whose link
 * key holds a given value.
 */
package com.solmeza.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

// class to read in properties for CMS<->Model mapping
public class PropertyMap {
	private HashMap					pMap		= null;
	private String					sPfx		= null;
	private String					sLnk		= null;


	public PropertyMap() {
		init(null, null);
	}

	public PropertyMap(String sPrefix) {
		init(sPrefix, null);
	}

	public PropertyMap(String sPrefix, String sLink) {
		init(sPrefix, sLink);
	}

	private void init(String sPrefix, String sLink) {
		pMap = new HashMap();
		// Null arguments fall back to cms.profile as the prefix and model as the link key.
		this.sPfx = (sPrefix != null) ? sPrefix : "cms.profile";
		this.sLnk = (sLink != null) ? sLink : "model";
	}

	public void load(Properties pProps) {
		if (pProps != null) {
			Enumeration names;
			String sCurName = null;
			String sCurVal = null;
			String[] vTmp = null;

			for (names = pProps.propertyNames(); names.hasMoreElements(); ) {
				sCurName = (String)names.nextElement();
				sCurVal = pProps.getProperty(sCurName);
				vTmp = sCurName.split("\\.");

				// save properties for this prefix with names adjusted
				if (sCurName.startsWith(sPfx) && vTmp.length > 3) {
					sCurName = vTmp[2];

					HashMap hm = (HashMap)pMap.get(sCurName);
					hm = (hm != null) ? hm : new HashMap();
					hm.put(vTmp[3], sCurVal);

					pMap.put(sCurName, hm);

					Trace.detail("PropertyMap: registering " + sCurName +
						"." + vTmp[3] + "=" + sCurVal);
				}
			}
		}
	}

	// return name whose link property matches the given value
	public String reverseLookup(String sVal) {
		String sResult = null;

		try {
			Iterator itr = pMap.keySet().iterator();

			// Stops at the first match. HashMap order is not defined, so when several groups share
			// the value, which one is returned is unspecified.
			while (sResult == null && itr.hasNext()) {
				String sCur = (String)itr.next();
				HashMap hm = get(sCur);
				String sTmp = (hm != null) ? (String)hm.get(sLnk) : null;

				if (sTmp != null && sTmp.equals(sVal))
					sResult = sCur;
			}
		} catch (Exception e) {
			sResult = null;
			Trace.error(e);
		}

		return sResult;
	}

	// return map for named package
	public HashMap get(String sCMS) {
		HashMap hm = null;
		if (pMap != null && sCMS != null)
			hm = (HashMap)pMap.get(sCMS);

		return hm;
	}

	// return property for named package / key
	public String getProperty(String sCMS, String sKey) {
		String sResult = null;
		HashMap hm =
			(pMap != null) ? (HashMap)pMap.get(sCMS) : null;
		try {
			// Returns null when the group is absent or lacks the key.
			sResult = (hm != null) ? (String)hm.get(sKey) : null;
		} catch (Exception e) {
			sResult = null;
		}

		return sResult;
	}
}
