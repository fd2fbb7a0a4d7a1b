/*
 * Splits a principal's name into its CN, OU, O, L, ST, C and email attributes once, in the
 * constructor, and serves them through accessors. The constructor stores the name and runs parse,
 * which fills a map keyed by attribute name. The accessors read that map, and getDisplayName and
 * getInfo combine them into a short label or a multi-line summary.
 */
package com.pelvelia.util;

import java.security.Principal;
import java.util.HashMap;

public class DN
{
	/**
	 * Prefixes searched for in the name. Each match is stored under the prefix without its '=', so
	 * the email variants end up under different keys.
	 */
	private static String[] attr = 
	{
		"CN=",
		"OU=",
		"O=",
		"L=",
		"ST=",
		"C=",
		"EmailAddress=",
		"EMAILADDRESS=",
		"E=",
		"EMAIL=",
	};

	private String ident = null;
	private HashMap<String, String> values = new HashMap<String, String>();

	public DN(Principal p)
	{
		ident = p.getName();
		parse();
	}

	/*
	 * Extracts the value of each known attribute from the principal name,
	 * keyed by the attribute name without the trailing '='.
	 */
	private void parse()
	{
		for (String anAttr : attr)
		{
			int start, end;

			start = ident.indexOf(anAttr);

			if (start != -1)
			{
				start += anAttr.length();

				// A quoted value ends at the quote before a comma. For CN="Smith, J", O=X this
				// keeps "Smith, J with its leading quote, and the accessors strip that quote
				// later.
				if (ident.charAt(start) == '\"')
					end = ident.indexOf("\",", start);
				else
					end = ident.indexOf(',', start);

				// The last attribute has no trailing comma, so its value runs to the end of the
				// name.
				if (end == -1)
					end = ident.length();

				values.put(anAttr.substring(0, anAttr.length() - 1), ident.substring(start, end).trim());
			}
		}
	}

	public String commonName()
	{
		String cn = values.get("CN");

		if (cn == null)
			return null;

		// Drops the opening quote that parse leaves on quoted values.
		if (cn.startsWith("\""))
			cn = cn.substring(1, cn.length());

		return cn;
	}

	public String organizationalUnit()
	{
		return values.get("OU");
	}

	public String organisation()
	{
		String org = values.get("O");

		if (org == null)
			return null;

		if (org.startsWith("\""))
			org = org.substring(1, org.length());

		return org;
	}

	public String city()
	{
		return values.get("L");
	}

	public String state()
	{
		return values.get("ST");
	}

	public String country()
	{
		return values.get("C");
	}

	public String email()
	{
		String s;

		// Returns the first email form found, in this order of keys.
		if ((s = values.get("EmailAddress")) != null)
			return s;
		if ((s = values.get("EMAIL")) != null)
			return s;
		if ((s = values.get("EMAILADDRESS")) != null)
			return s;
		if ((s = values.get("EMAIL")) != null)
			return s;
		if ((s = values.get("E")) != null)
			return s;

		return null;
	}

	@Override
	public String toString()
	{
		return ident;
	}

	/**
	 * Falls back from common name to unit to organisation, and returns an empty string rather than
	 * null when none is present.
	 */
	public String getDisplayName()
	{
		String ret;

		if ((ret = commonName()) != null)
			return ret;
		else if ((ret = organizationalUnit()) != null)
			return ret;
		else if ((ret = organisation()) != null)
			return ret;
		else
			return "";
	}

	/**
	 * Builds an optional "Email: ..." line followed by the location parts, separated by commas,
	 * e.g. "Email: a@b\nSales, Acme, Paris, FR.".
	 */
	public String getInfo()
	{
		StringBuilder buf = new StringBuilder();

		if (email() != null)
			buf.append("Email: ").append(email()).append('\n');
		if (organizationalUnit() != null)
			buf.append(organizationalUnit()).append(", ");
		if (organisation() != null)
			buf.append(organisation()).append(", ");
		if (city() != null)
			buf.append(city()).append(", ");
		if (state() != null)
			buf.append(state()).append(", ");
		if (country() != null)
			buf.append(country()).append('.');

		return buf.toString();
	}
}
