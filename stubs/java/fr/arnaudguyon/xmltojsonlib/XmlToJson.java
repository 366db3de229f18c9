/*
 * Stand-in for the XmlToJson library, which no registry here serves: the members the app calls.
 * The XML is parsed by the JDK's DOM parser; the root element is the one key of the result,
 * an element becomes an object of its attributes and children, repeated children an array,
 * and an element with text alone a string.
 */
package fr.arnaudguyon.xmltojsonlib;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlToJson {

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    private static Object convert(Element element) throws JSONException {
        JSONObject object = new JSONObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); ++i) {
            object.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                Object value = convert(child);
                Object before = object.opt(child.getTagName());
                if (before == null) {
                    object.put(child.getTagName(), value);
                } else if (before instanceof JSONArray) {
                    ((JSONArray) before).put(value);
                } else {
                    object.put(child.getTagName(), new JSONArray().put(before).put(value));
                }
            }
        }
        return object.length() == 0 ? element.getTextContent().trim() : object;
    }

    public static class Builder {

        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
                return new XmlToJson(new JSONObject().put(root.getTagName(), convert(root)));
            } catch (Exception e) {
                throw new IllegalArgumentException("not XML", e);
            }
        }
    }
}
