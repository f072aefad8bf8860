/*
 * Part of the stand-in for the app's backend (see StandInServer): the catalogue of life areas
 * (categories, sub-categories, pages, including pages users create) and the profile attributes,
 * with the matching rules the app uses for attribute values.
 */

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Catalogue
{
	static final class Category
	{
		int code;
		String name, color;
		List<SubCategory> subs = new ArrayList<>();
	}

	static final class SubCategory
	{
		int code;
		String name;
		Category parent;
		List<Page> pages = new ArrayList<>();
	}

	static final class Page
	{
		int code;
		String name;
		SubCategory parent;
		int createdBy;
	}

	final List<Category> categories = new ArrayList<>();
	final Map<Integer, Category> catByCode = new LinkedHashMap<>();
	final Map<Integer, SubCategory> subByCode = new LinkedHashMap<>();
	final Map<Integer, Page> pageByCode = new LinkedHashMap<>();
	final JSONArray attributes = new JSONArray();
	final JSONArray availableProfiles;
	private int nextPageCode = 1;

	Catalogue(JSONObject data)
	{
		JSONArray cats = data.getJSONArray("Categories");
		for (int i = 0; i < cats.length(); i++)
		{
			JSONObject c = cats.getJSONObject(i);
			Category cat = new Category();
			cat.code = c.getInt("Code");
			cat.name = c.getString("Name");
			cat.color = c.getString("Color");
			JSONArray subs = c.getJSONArray("SubCategories");
			for (int j = 0; j < subs.length(); j++)
			{
				JSONObject s = subs.getJSONObject(j);
				SubCategory sub = new SubCategory();
				sub.code = s.getInt("Code");
				sub.name = s.getString("Name");
				sub.parent = cat;
				JSONArray pages = s.optJSONArray("Pages");
				for (int k = 0; pages != null && k < pages.length(); k++)
				{
					JSONObject p = pages.getJSONObject(k);
					AddPage(sub, p.getInt("Code"), p.getString("Name"), 0);
				}
				cat.subs.add(sub);
				subByCode.put(sub.code, sub);
			}
			categories.add(cat);
			catByCode.put(cat.code, cat);
		}

		JSONArray attrs = data.getJSONArray("Attributes");
		for (int i = 0; i < attrs.length(); i++)
		{
			JSONObject a = attrs.getJSONObject(i);
			String key = a.getString("Key");
			JSONArray values = new JSONArray();
			JSONArray src = a.getJSONArray("Values");
			for (int j = 0; j < src.length(); j++)
			{
				JSONObject v = src.optJSONObject(j);
				if (v == null)
					v = new JSONObject().put("Value", src.getString(j));
				values.put(new JSONObject()
					.put("Value", v.getString("Value"))
					.put("ShortValue", v.optString("ShortValue", ""))
					.put("FilterValue", v.optString("FilterValue", ""))
					.put("AttributeKey", key));
			}
			attributes.put(new JSONObject()
				.put("Key", key)
				.put("Name", a.optString("Name", key))
				.put("IsMandatory", a.optInt("IsMandatory", 0))
				.put("Values", values));
		}
		availableProfiles = data.optJSONArray("CategoriesAvailableProfiles") != null ? data.getJSONArray("CategoriesAvailableProfiles") : new JSONArray();
	}

	Page AddPage(SubCategory sub, int code, String name, int createdBy)
	{
		Page page = new Page();
		page.code = code > 0 ? code : nextPageCode;
		page.name = name;
		page.parent = sub;
		page.createdBy = createdBy;
		sub.pages.add(page);
		pageByCode.put(page.code, page);
		nextPageCode = Math.max(nextPageCode, page.code + 1);
		return page;
	}

	Page FindPage(SubCategory sub, String name)
	{
		for (Page p : sub.pages)
			if (p.name.equalsIgnoreCase(name))
				return p;
		return null;
	}

	JSONArray CategoriesJson()
	{
		JSONArray res = new JSONArray();
		for (Category c : categories)
		{
			JSONArray subs = new JSONArray();
			for (SubCategory s : c.subs)
				subs.put(new JSONObject().put("Code", s.code).put("Name", s.name).put("Type", "Entity-SubCategory")
					.put("CategoryCode", c.code).put("PagesCount", s.pages.size()));
			res.put(new JSONObject().put("Code", c.code).put("Name", c.name).put("Color", c.color)
				.put("Type", "Entity-Category").put("SubCategories", subs));
		}
		return res;
	}

	static JSONObject PageJson(Page p)
	{
		return new JSONObject().put("Code", p.code).put("Name", p.name).put("Type", "Entity-Page")
			.put("SubCategoryCode", p.parent.code).put("CategoryCode", p.parent.parent.code);
	}

	/** "Category", "SubCategory" or "Page" in the spelling the app uses, or null for anything else. */
	static String ItemType(String type)
	{
		for (String t : new String[] { "Category", "SubCategory", "Page" })
			if (t.equalsIgnoreCase(type))
				return t;
		return null;
	}

	String ItemName(String type, int code)
	{
		if ("Category".equals(type) && catByCode.containsKey(code))
			return catByCode.get(code).name;
		if ("SubCategory".equals(type) && subByCode.containsKey(code))
			return subByCode.get(code).name;
		if ("Page".equals(type) && pageByCode.containsKey(code))
			return pageByCode.get(code).name;
		return null;
	}

	/**
	 * True when the item (type, code) lies within the component given by the three codes (at most
	 * one non-zero; all zero = no component, which contains everything).
	 */
	boolean Within(String type, int code, int catCode, int subCode, int pageCode)
	{
		if (catCode <= 0 && subCode <= 0 && pageCode <= 0)
			return true;
		if (type == null || code <= 0)
			return false;
		Page page = "Page".equals(type) ? pageByCode.get(code) : null;
		SubCategory sub = "SubCategory".equals(type) ? subByCode.get(code) : (page != null ? page.parent : null);
		Category cat = "Category".equals(type) ? catByCode.get(code) : (sub != null ? sub.parent : null);
		if (pageCode > 0)
			return page != null && page.code == pageCode;
		if (subCode > 0)
			return sub != null && sub.code == subCode;
		return cat != null && cat.code == catCode;
	}

	JSONArray AutoComplete(String text)
	{
		String t = text.trim().toUpperCase();
		List<JSONObject> first = new ArrayList<>(), rest = new ArrayList<>();
		if (t.isEmpty())
			return new JSONArray();
		for (Category c : categories)
		{
			Collect(first, rest, t, c.name, new JSONObject().put("ItemCode", c.code).put("ItemText", c.name).put("ItemType", "Category"));
			for (SubCategory s : c.subs)
			{
				Collect(first, rest, t, s.name, new JSONObject().put("ItemCode", s.code).put("ItemText", s.name).put("ItemType", "SubCategory")
					.put("CategoryCode", c.code).put("CategoryName", c.name));
				for (Page p : s.pages)
					Collect(first, rest, t, p.name, new JSONObject().put("ItemCode", p.code).put("ItemText", p.name).put("ItemType", "Page")
						.put("CategoryCode", c.code).put("CategoryName", c.name).put("SubCategoryCode", s.code).put("SubCategoryName", s.name));
			}
		}
		first.addAll(rest);
		JSONArray res = new JSONArray();
		for (int i = 0; i < first.size() && i < 50; i++)
			res.put(first.get(i));
		return res;
	}

	private static void Collect(List<JSONObject> first, List<JSONObject> rest, String text, String name, JSONObject item)
	{
		String n = name.toUpperCase();
		if (n.startsWith(text))
			first.add(item);
		else if (n.contains(text))
			rest.add(item);
	}

	/////////////////////////////// attributes ///////////////////////////////

	JSONObject Attribute(String key)
	{
		for (int i = 0; i < attributes.length(); i++)
			if (attributes.getJSONObject(i).getString("Key").equalsIgnoreCase(key.trim()))
				return attributes.getJSONObject(i);
		return null;
	}

	/** The value entry of attribute key whose Value equals value (ignoring case), or null. */
	JSONObject ValueEntry(String key, String value)
	{
		JSONObject attr = Attribute(key);
		if (attr == null || value == null)
			return null;
		JSONArray values = attr.getJSONArray("Values");
		for (int i = 0; i < values.length(); i++)
			if (values.getJSONObject(i).getString("Value").equalsIgnoreCase(value.trim()))
				return values.getJSONObject(i);
		return null;
	}

	static String FilterOf(JSONObject entry)
	{
		String f = entry.optString("FilterValue", "");
		return f.isEmpty() ? entry.getString("Value") : f;
	}

	/**
	 * Does a profile (attribute Key to Value) satisfy "key = filter"? As in the app: the entry whose
	 * Value is the profile's value must have FilterValue (or Value, when FilterValue is empty) equal
	 * to filter. The plain Value is accepted too. Unknown keys match nobody.
	 */
	boolean ProfileMatches(Map<String, String> profile, String key, String filter)
	{
		JSONObject attr = Attribute(key);
		if (attr == null)
			return false;
		JSONObject entry = ValueEntry(key, profile.get(attr.getString("Key")));
		return entry != null && (FilterOf(entry).equalsIgnoreCase(filter.trim()) || entry.getString("Value").equalsIgnoreCase(filter.trim()));
	}

	/**
	 * Parses "Key = Value || Key = Value" (Values[].AttributeKey = Values[].Value) into a profile
	 * keyed and ordered as the catalogue's attributes, with the catalogue's spelling of each value.
	 */
	Map<String, String> ParseProfile(String text)
	{
		Map<String, String> found = new LinkedHashMap<>();
		for (String[] kv : Pairs(text))
		{
			JSONObject attr = Attribute(kv[0]);
			if (attr == null)
				throw new Backend.Fail("Unknown attribute: " + kv[0], 1001);
			JSONObject entry = ValueEntry(kv[0], kv[1]);
			if (entry == null)
				throw new Backend.Fail("Unknown value for " + attr.getString("Key") + ": " + kv[1], 1001);
			found.put(attr.getString("Key"), entry.getString("Value"));
		}
		return Ordered(found);
	}

	Map<String, String> Ordered(Map<String, String> profile)
	{
		Map<String, String> res = new LinkedHashMap<>();
		for (int i = 0; i < attributes.length(); i++)
		{
			String key = attributes.getJSONObject(i).getString("Key");
			if (profile.containsKey(key))
				res.put(key, profile.get(key));
		}
		return res;
	}

	JSONArray ProfileJson(Map<String, String> profile)
	{
		JSONArray res = new JSONArray();
		for (Map.Entry<String, String> e : profile.entrySet())
			res.put(new JSONObject().put("AttributeKey", e.getKey()).put("AttributeValue", e.getValue())
				.put("AttributeName", Attribute(e.getKey()).getString("Name")));
		return res;
	}

	/** "A = 1 || B = 2" into {A, 1}, {B, 2}; parts that are not exactly "key = value" are refused. */
	static List<String[]> Pairs(String text)
	{
		List<String[]> res = new ArrayList<>();
		if (text == null || text.trim().isEmpty())
			return res;
		for (String part : text.split(" \\|\\| "))
		{
			if (part.trim().isEmpty())
				continue;
			String[] kv = part.split(" = ", -1);
			if (kv.length != 2 || kv[0].trim().isEmpty())
				throw new Backend.Fail("Malformed list entry: " + part, 1001);
			res.add(new String[] { kv[0].trim(), kv[1].trim() });
		}
		return res;
	}
}
