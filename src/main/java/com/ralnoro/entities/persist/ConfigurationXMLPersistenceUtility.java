/*
 * Parses an attribute's configuration XML into a ParsedConfigurationXMLObject using the JDK DOM
 * parser. Only the root's direct child elements are examined. Enumeration children add value and
 * label pairs, and a DynamicValues child sets a provider, looked up by handler name, together with
 * a query type. Null or blank text gives an empty parsed object rather than an error.
 */
package com.ralnoro.entities.persist;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the configuration XML of an attribute:
 * <pre>
 * &lt;Configuration multipleValues="true"&gt;
 *   &lt;Enumeration&gt;&lt;Value value="A" label="Alpha"/&gt;...&lt;/Enumeration&gt;
 *   &lt;DynamicValues handler="name" queryType="type"/&gt;
 * &lt;/Configuration&gt;
 * </pre>
 * A DynamicValues handler is looked up by name in the handlers passed in.
 */
public final class ConfigurationXMLPersistenceUtility {

    private ConfigurationXMLPersistenceUtility() {
    }

    /**
     * @throws IllegalArgumentException when the text is no configuration, or names an unknown handler
     */
    public static ParsedConfigurationXMLObject createParsedConfigurationXMLObject(String configurationXML, Map dynamicValuesHandlers) {
        ParsedConfigurationXMLObject parsed = new ParsedConfigurationXMLObject();
        if (configurationXML == null || configurationXML.trim().length() == 0) {
            return parsed;
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(configurationXML))).getDocumentElement();
        } catch (Exception e) {
            // Any failure of parser setup or parsing becomes an IllegalArgumentException that
            // carries the cause.
            throw new IllegalArgumentException("Not a configuration: " + e.getMessage(), e);
        }
        // DOM's getAttribute gives "" when the attribute is absent, so multiple values stay off
        // unless the attribute is "true" in any case.
        parsed.setMultipleValuesAllowed("true".equalsIgnoreCase(root.getAttribute("multipleValues")));
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if ("Enumeration".equals(e.getTagName())) {
                for (Node v = e.getFirstChild(); v != null; v = v.getNextSibling()) {
                    if (v instanceof Element && "Value".equals(v.getNodeName())) {
                        Element value = (Element) v;
                        // A Value without a label uses its value as the label, so <Value
                        // value="A"/> adds ("A", "A"). A missing value attribute gives an empty
                        // string.
                        String label = value.hasAttribute("label") ? value.getAttribute("label") : value.getAttribute("value");
                        parsed.addEnumerationValue(value.getAttribute("value"), label);
                    }
                }
            } else if ("DynamicValues".equals(e.getTagName())) {
                String handler = e.getAttribute("handler");
                Object provider = dynamicValuesHandlers == null ? null : dynamicValuesHandlers.get(handler);
                // A null map, an unknown name and an object of another class all fail the same
                // way. A later DynamicValues element replaces an earlier one's provider and query
                // type.
                if (!(provider instanceof ParsedConfigurationXMLObject.DynamicValuesProvider)) {
                    throw new IllegalArgumentException("No values handler " + handler);
                }
                parsed.setDynamicValuesProvider((ParsedConfigurationXMLObject.DynamicValuesProvider) provider);
                parsed.setQueryType(e.getAttribute("queryType"));
            }
        }
        return parsed;
    }
}
