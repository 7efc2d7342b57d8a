/*
 * SAX handler that copies the text of selected elements into a flat JSONObject. An element named
 * rootTag or "Error" opens a region. Inside it, a start tag whose name is in fieldNames turns on
 * capturing, characters appends text, and the matching end tag stores that text under the element
 * name. getResult is read once parsing has finished.
 */
package com.garrovo.my2c2psdk.utils;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

//XML-to-JSON Handler

public final class XmlToJsonHandler extends DefaultHandler {
	
	private JSONObject result;
	private String currentValue;
	private Set<String> fieldNames;
	private boolean capturing;
	private boolean inRoot;
	private String rootTag;
	
	public XmlToJsonHandler(Set<String> fieldNames, String rootTag) {
		capturing = false;
		inRoot = false;

		this.fieldNames = fieldNames;
		this.rootTag = rootTag;
		result = new JSONObject();
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
		inRoot = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A parser without namespace processing leaves localName empty; the name is then qName.
		localName = localName.isEmpty() ? qName : localName;
		// Fields inside an "Error" element are collected the same way as fields inside the root
		// tag.
		if (localName.equals(rootTag) || localName.equals("Error")) {
			inRoot = true;
		} else if (fieldNames.contains(localName) && inRoot){
			capturing = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		localName = localName.isEmpty() ? qName : localName;
		if (localName.equals(rootTag) || localName.equals("Error")) {
			inRoot = false;
		} else if (fieldNames.contains(localName) && inRoot) {
			try {
				if (currentValue == null) {
					currentValue = "";
				}

				// A repeated field name overwrites the earlier value; an empty element is stored
				// as "".
				result.put(localName, currentValue);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			currentValue = null;
		}

		// Capturing is reset on every end tag, so text that follows a nested child inside a field
		// is not appended.
		capturing = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (capturing) {
			// A parser may deliver one element's text in several chunks, so they are concatenated;
			// for example, <Amount>12.50</Amount> inside the root yields {"Amount":"12.50"}.
			currentValue = (currentValue == null ? "" : currentValue) + new String(ch, start, length);
		}
	}
	
	public final JSONObject getResult() {
		return result;
	}
}
