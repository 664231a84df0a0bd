/*
 * Holds three strings read from a JSON object and offers two helpers over the getter string:
 * pulling out the text inside its first pair of parentheses, and testing for a fixed public
 * prefix.
 */
package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AttributeItem {
	private String elementId;
	private String getter;
	private String dataSource;

	public AttributeItem(JSONObject jsonObject) {
		try {
			elementId = jsonObject.optString("_id");
			getter = jsonObject.optString("getter");
			dataSource = jsonObject.optString("data_source");
		} catch (Exception ignored) {

		}
	}

	public String getElementId() {
		return elementId;
	}

	public String getGetter() {
		return getter;
	}

	/**
	 * The match is lazy and stops at the first ')', so "f(a)(b)" gives "a"; with no parentheses,
	 * or a null getter making the matcher throw, the result is null.
	 */
	public String extractGetterArg() {
		try {
			Pattern parentheses = Pattern.compile("\\((.*?)\\)");
			Matcher matcher = parentheses.matcher(getter);
			if (matcher.find() && matcher.groupCount() > 0) {
				return matcher.group(1);
			}

		} catch (Exception ignored) {
		}
		return null;
	}

	public boolean isPublicGetter() {
		return getter != null && getter.startsWith("APP_PUBLIC");
	}

	public String getDataSource() {
		return dataSource;
	}
}
