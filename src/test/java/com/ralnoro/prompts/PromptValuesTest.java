/*
 * Checks PromptValues over a PromptGroup: a text prompt with a column value provider and its
 * chosen values survive writing to XML and reading back, and values that break a definition's
 * limits are refused. toXml writes the object under a throwaway Prompts root and serializes only
 * the element written. fromXml parses that text back to the same element, which
 * PersistenceInterface.read takes. The round trip is judged by writing the read object again and
 * comparing the two texts, while a PromptsWritingContext collects the metadata descriptors met
 * during writing.
 */
package com.ralnoro.prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.valueprovider.dynamic.workspace.PromptColumnValueProvider;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.simplesqlmodel.ColumnOperand;
import com.ralnoro.storage.simplesqlmodel.Expression;
import com.ralnoro.storage.simplesqlmodel.FormattedOperator;
import com.ralnoro.storage.simplesqlmodel.StringOperand;
import com.ralnoro.storage.simplesqlmodel.WhereClause;
import com.ralnoro.util.xmlpersist.MetadataDescriptor;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class PromptValuesTest {

    /** A group with a text prompt on the column provider, and its values, written to XML and read back. */
    @Test
    public void writesAndReadsGroupDefinitionAndValues() throws Exception {
        TextDefinition country = new TextDefinition("country");
        country.setPromptID("PD1");
        country.setPromptLabel("Country", Locale.US);
        // At most two values, so the pair US, ES set below is accepted.
        country.setMaximumValueCount(2);
        PromptColumnValueProvider provider = new PromptColumnValueProvider("SBIP://Foundation/Shared Data/Shop/CUSTOMERS(Table)");
        provider.setValueColumn(new ColumnInfo("COUNTRY", null));
        // The where clause COUNTRY <> 'FR' must come back equal on the provider that is read.
        provider.setWhereClause(new WhereClause(new Expression(FormattedOperator.NOT_EQUAL_OPERATOR,
                new ColumnOperand("COUNTRY"), new StringOperand("FR"))));
        country.setValueProvider(provider);
        PromptGroup group = new PromptGroup();
        group.setPromptGroupLabel("Where", Locale.US);
        group.addPromptDefinition(country);
        PromptValues values = new PromptValues(group);
        values.setPromptValue(country, Arrays.asList("US", "ES"));

        PromptsWritingContext context = new PromptsWritingContext();
        String xml = toXml(values, context);
        // The first descriptor recorded is the provider's table: type PHYSICAL_TABLE, with its URL
        // under SBIP_URL.
        MetadataDescriptor table = (MetadataDescriptor) context.getMetadataDescriptors().get(0);
        assertEquals("PHYSICAL_TABLE", table.getType());
        assertEquals(provider.getTableUrl(), table.getAdditionalInfo().get("SBIP_URL"));
        PromptValues read = (PromptValues) PersistenceInterface.read(fromXml(xml));
        // A fresh context lets the rewrite record its own descriptors; equal text shows that
        // reading loses nothing that writing puts out.
        assertEquals(xml, toXml(read, new PromptsWritingContext()));
        TextDefinition readCountry = (TextDefinition) read.getPromptDefinition("country", true);
        assertEquals("Country", readCountry.getPromptLabel(Locale.US));
        // List equality is ordered, so the values must come back as US then ES.
        assertEquals(Arrays.asList("US", "ES"), read.getPromptValueAsList(readCountry));
        assertEquals("Where", ((PromptGroup) read.getPromptGroup()).getPromptGroupLabel(Locale.US));
        assertEquals(provider.getWhereClause(), ((PromptColumnValueProvider) readCountry.getValueProvider()).getWhereClause());
    }

    /** Too many values, and a value of another type, are refused and leave the prompt without value. */
    @Test
    public void refusesInvalidValues() throws Exception {
        TextDefinition countries = new TextDefinition("countries");
        countries.setMaximumValueCount(2);
        TextDefinition region = new TextDefinition("region");
        region.setMaximumValueCount(1);
        PromptGroup group = new PromptGroup();
        group.addPromptDefinition(countries);
        group.addPromptDefinition(region);
        PromptValues values = new PromptValues(group);
        // Three values against a maximum of two.
        refused(values, countries, Arrays.asList("US", "ES", "FR"));
        // One value does not exceed the maximum of one, so only the type, an Integer for a text
        // definition, is wrong.
        refused(values, region, Integer.valueOf(1));
    }

    /**
     * Expects setPromptValue to throw InvalidPromptValueException; fail is reached only when the
     * call returns. After the refusal the prompt must still have no value, so a refused call
     * leaves nothing half set.
     */
    private static void refused(PromptValues values, TextDefinition definition, Object value) {
        try {
            values.setPromptValue(definition, value);
            fail("set " + value);
        } catch (InvalidPromptValueException expected) {
        }
        assertFalse(values.isPromptValueAvailable(definition));
    }

    /**
     * write adds the object's element under root; serializing root's first child instead of root
     * drops the wrapper, so the text starts at the object's own element.
     */
    private static String toXml(PersistenceInterface object, PromptsWritingContext context) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Prompts");
        doc.appendChild(root);
        object.write(root, context);
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getFirstChild()), new StreamResult(out));
        return out.toString();
    }

    /**
     * The document element of the parsed text is the element that toXml serialized.
     */
    private static Element fromXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getDocumentElement();
    }
}
