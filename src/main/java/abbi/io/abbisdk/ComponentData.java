/*
 * Holds a style JSON object and an ordered widget list, built from captured JSON, copied from
 * another instance, or given directly, and written back out with toJson. Widgets parsed from JSON
 * are sorted by key with the comparator from ViewUtils, while toJson renumbers them by list
 * position, so the original keys are not kept.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentData {
	private JSONObject style;
	private List<Widget> widgets;
	private int level;

	/**
	 * Each widget is copied through Widget's copy constructor, but the style object is shared with
	 * the source by reference.
	 */
	public ComponentData(ComponentData copy){
		style = copy.getStyle();
		level = copy.level;

		widgets = new ArrayList<>();
		if (copy.getWidgets() != null){
			for (int i = 0; i < copy.getWidgets().size(); i++) {
				Widget c = copy.getWidgets().get(i);
				widgets.add(new Widget(c));
			}
		}
	}

	public ComponentData(JSONObject jsonObject, long timeOfCapture, int level){
		this.level = level;
		style = jsonObject.optJSONObject("style");

		widgets = new ArrayList<>();
		JSONObject jsonObjectWidgets = jsonObject.optJSONObject("widgets");
		if (jsonObjectWidgets == null || jsonObjectWidgets.length() == 0)
			return;

		ArrayList<String> keys = new ArrayList<>();
		Iterator i = jsonObjectWidgets.keys();
		while(i.hasNext()) {
			String key = (String)i.next();
			if (key!=null){
				keys.add(key);
			}
		}

		// Sorting makes the widget order independent of JSON key iteration order; a widget that
		// fails to build is logged and skipped, and the rest are still added.
		Collections.sort(keys, ViewUtils.getKeyComparator());
		for (String key: keys) {
			try {
				widgets.add(WidgetFactory.create(jsonObjectWidgets.getJSONObject(key), timeOfCapture));
			} catch (Exception e) {
				Logger.logError("Can't add widget object from JSON - " + e.getMessage());
			}
		}
	}

	public ComponentData(JSONObject jsonObject, List<Widget> widgetsAttr, int level){
		style = jsonObject;
		widgets = widgetsAttr;
		this.level = level;
	}

	public JSONObject toJson(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("style", style);
			if (widgets != null){
				JSONObject subWidgets = new JSONObject();
				for (int i = 0; i < widgets.size(); i++) {
					Widget widget = widgets.get(i);
					// Keys are list indices, e.g. three widgets are written under "0", "1" and
					// "2".
					subWidgets.put(String.valueOf(i), widget.toJson());
				}
				jsonObject.put("widgets", subWidgets);
			}
		} catch (JSONException e) {
			Logger.logError("JSONException: " + e.getMessage());
		}
		return jsonObject;
	}

	public JSONObject getStyle() {
		return style;
	}

	public List<Widget> getWidgets() {
		return widgets;
	}
}
