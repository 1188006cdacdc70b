/*
 * Holds one navigation entry: a folder, a label, an attribute map, an optional parameter map and a
 * direct-URL flag. The attributes decide whether the entry is a root or a leaf and where it pops
 * to. The parameters supply the target URL and a query string. Both maps are kept by reference, so
 * changes made through getAttributes, getParams or removeAttribute are seen by whoever built them,
 * and the reverse.
 */
package com.veltelin.abcco40.system;

import java.util.HashMap;
import java.util.Map;

public class NavItem
{
	private HashMap<String, String> params;
	private HashMap<String, String> attributes;

	private String folder;
	private String label;
	private boolean directUrl;

	public NavItem(String folder, String label, HashMap<String, String> attributes,
				   HashMap<String, String> params, boolean directUrl)
	{
		this.folder = folder;
		this.label = label;
		this.attributes = attributes;
		this.params = params;
		this.directUrl = directUrl;
	}

	public NavItem(String folder, String label, HashMap<String, String> attributes, boolean directUrl)
	{
		// Leaves params null, which makes getUrl and buildQueryString return an empty string.
		this(folder, label, attributes, null, directUrl);
	}

	public String getAttribute(String key)
	{
		if(null == attributes)
			return "";
		// A key that is present but mapped to null returns null rather than the empty string.
		return attributes.containsKey(key) ? attributes.get(key) : "";
	}

	public HashMap<String, String> getAttributes()
	{
		return this.attributes;
	}

	/**
	 * The folder is stored as given and trimmed on every read.
	 */
	public String getFolder()
	{
		return folder.trim();
	}

	public void removeAttribute(String key)
	{
		if(attributes.containsKey(key))
			attributes.remove(key);
	}

	public String buildQueryString()
	{
		// Entries are joined in HashMap iteration order, which is not insertion order, and are
		// written exactly as stored, skipping PageName in any case. For example {a=1,
		// PageName=Home} builds "?a=1&", which is cut to "?a=1", while {PageName=Home} alone
		// builds "?" and ends as "".
		if(null == params || params.size() < 1)
			return "";

		String result = "?";
		for(Map.Entry<String, String> param: params.entrySet())
		{
			String k = param.getKey();
			String v = param.getValue();

			if(k.equalsIgnoreCase("PageName"))
				continue;

			result += k + "=" + v + "&";
		}

		// drop the trailing '&' (or the lone '?')
		result = result.substring(0, result.length() - 1);

		return result;
	}

	public String getLabel()
	{
		return label.trim();
	}

	public String getPopToFolder()
	{
		return attributes.containsKey("poptofolder") ? attributes.get("poptofolder") : "";
	}

	public String getPopToPage()
	{
		return attributes.containsKey("poptopage") ? attributes.get("poptopage") : "";
	}
	
	public String getUrl()
	{
		if(null == params || params.size() < 1)
			return "";
		
		return params.containsKey("url") ? params.get("url") : "";
	}

	public HashMap<String, String> getParams()
	{
		return params;
	}

	public boolean isDirectUrl()
	{
		return this.directUrl;
	}

	/**
	 * Matches the level attribute without regard to case, so an entry with any other level, or
	 * with none, is neither leaf nor root.
	 */
	public boolean isLeaf()
	{
		return (attributes.containsKey("level") &&
				attributes.get("level").equalsIgnoreCase("leaf"));
	}

	public boolean isRoot()
	{
		return (attributes.containsKey("level") &&
				attributes.get("level").equalsIgnoreCase("root"));
	}
}
