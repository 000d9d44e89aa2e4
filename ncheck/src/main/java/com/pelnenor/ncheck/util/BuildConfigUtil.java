/*
 * Reads classpath:buildconfig.json on every call and turns its "components" array into a set of
 * enabled Components.
 */
package com.pelnenor.ncheck.util;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildConfigUtil {
	
	public enum Components {
		BIO_ATTENDANCE, VISITOR
	}

	public static Set<Components> getComponents() {
		Set<Components> components = new HashSet<>();
		JSONObject jsonObject = new JSONObject(ResourceUtil.readFileToString("classpath:buildconfig.json"));
		JSONArray jsonArray = jsonObject.getJSONArray("components");

		for (int i = 0; i < jsonArray.length(); i++) {
			// Each entry must match a constant name exactly, or valueOf throws. Duplicate entries
			// collapse into one member of the set.
			components.add(Components.valueOf(jsonArray.get(i).toString()));
		}

		return components;
	}

}
