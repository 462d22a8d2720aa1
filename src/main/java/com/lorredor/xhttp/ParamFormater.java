/*
 * Converts request parameter maps into the forms the HTTP requests send: Apache name-value pairs,
 * a JSON object string, or a key=value&... string. formatToJSON handles scalars, JSON objects and
 * lists itself and hands any other object to wrap, which copies that object's declared fields into
 * a JSONObject by reflection.
 */
package com.lorredor.xhttp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamFormater {
	
	public static List<NameValuePair> formatToPairs(Map<String, String> paramsMap){
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Pair order follows the map's iteration order, which for a HashMap is unspecified.
		Iterator<Map.Entry<String, String>> iterator = paramsMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			nvps.add( new BasicNameValuePair(param.getKey(), param.getValue()) );
		}
		return nvps;
	}
	
	public static String formatToJSON(Map<String, Object> paramsMap){
		JSONObject json = new JSONObject();
		Iterator<Map.Entry<String, Object>> iterator = paramsMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Object> param = iterator.next();
			try {
				// Strings, the listed boxed numbers and JSONObject values go in as they are. These
				// branches all do the same put, so their order does not matter.
				if (param.getValue() instanceof String) {
					json.put( param.getKey(), param.getValue() );
				} else if (param.getValue() instanceof Integer) {
					json.put( param.getKey(), param.getValue() );
				} else if (param.getValue() instanceof Float) {
					json.put( param.getKey(), param.getValue() );
				} else if (param.getValue() instanceof Double) {
					json.put( param.getKey(), param.getValue() );
				} else if (param.getValue() instanceof Long) {
					json.put( param.getKey(), param.getValue() );
				} else if (param.getValue() instanceof JSONObject) {
					json.put( param.getKey(), param.getValue() );
				} else if (param.getValue() instanceof List<?>){
					List<?> list = (List<?>)param.getValue();
					JSONArray array = new JSONArray();
					// List elements that are Integer or String are appended directly, and anything
					// else is reflected through wrap. Null elements are dropped rather than stored
					// as JSON null.
					for (Object object : list) {
						if (object instanceof Integer) {
							Integer value = (Integer)object;
							array.put(value.intValue());
						} else if (object instanceof String) {
							String value = (String)object;
							array.put(value);
						} else if (object == null) {
							//nothing to be appended
						} else {
							array.put(wrap(object));
						}
					}
					json.put( param.getKey(), array );
				} else if (param.getValue() == null) {
					// A null map value becomes an empty string, not JSON null.
					json.put( param.getKey(), "" );
				} else {
					json.put( param.getKey(), wrap(param.getValue()) );
				}
				
			} catch (JSONException e) {
				// A failing put is logged, only that entry is skipped, and the loop carries on
				// with the rest.
				e.printStackTrace();
			}
		}
		
		return json.toString();
	}
	
	public static String parseParams(Map<String, Object> paramsMap) {
		StringBuffer sb = new StringBuffer();
		
		Iterator<Map.Entry<String, Object>> iterator = paramsMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Object> param = iterator.next();
			// Values are joined by plain string concatenation without encoding, so a map holding
			// a=1 and b=null gives "a=1&b=null&" before the trailing ampersand is cut.
			sb.append( param.getKey() + "=" + param.getValue() + "&" );
		}
		String params = sb.toString();
		// An empty map gives an empty string, and this check avoids calling substring with an end
		// of -1.
		if(params.length() != 0) {
			params = params.substring(0, params.length() - 1);
		}
		return params;
	}
	
	public static JSONObject wrap(Object o){
		JSONObject json = new JSONObject();
		
		// getDeclaredFields returns only the fields declared on the object's own class, static
		// ones included, so inherited fields are not written.
		Field[] fields = o.getClass().getDeclaredFields();
		for(Field field : fields){
			// this$0 is the hidden outer-instance reference of a non-static inner class, so it is
			// skipped rather than written out.
			if(field.getName().equals("this$0")){
				continue;
			}
			try {
				field.setAccessible(true);
				if(field.getType().getName().equals("int")){
					json.put(field.getName(), field.getInt(o));
				} else if (field.getType().getName().equals("float")) {
					json.put(field.getName(), field.getFloat(o));
				} else if (field.getType().getName().equals("boolean")) {
					json.put(field.getName(), field.getBoolean(o));
				} else if (field.getType().getName().equals("double")) {
					json.put(field.getName(), field.getDouble(o));
				} else if (field.getType().getName().equals("byte")) {
					json.put(field.getName(), field.getByte(o));
				} else if (field.getType().getName().equals("long")) {
					json.put(field.getName(), field.getLong(o));
				} else if (field.getType().getName().equals("int")) {
					json.put(field.getName(), field.getInt(o));
				} else if (field.getType().getName().equals("Float")) {
					json.put(field.getName(), field.getFloat(o));
				} else if (field.getType().getName().equals("Boolean")) {
					json.put(field.getName(), field.getBoolean(o));
				} else if (field.getType().getName().equals("Double")) {
					json.put(field.getName(), field.getDouble(o));
				} else if (field.getType().getName().equals("Byte")) {
					json.put(field.getName(), field.getByte(o));
				} else if (field.getType().getName().equals("Long")) {
					json.put(field.getName(), field.getLong(o));
				} else if (field.getType().getName().equals("String")) {
					json.put(field.getName(), field.get(o) == null ? "" : field.get(o).toString());
				} else {
					json.put(field.getName(), field.get(o) == null ? "" : field.get(o).toString());
				}
			} catch (JSONException e) {
				// Each failing field is logged and left out, and the remaining fields are still
				// written.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
