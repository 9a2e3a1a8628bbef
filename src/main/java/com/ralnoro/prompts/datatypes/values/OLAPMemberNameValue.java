/*
 * Writes an OLAP member as uniqueName and caption attributes, plus its data source as a nested
 * DataSourceValue when it has one, and reads them back into an OLAPMemberName. Reading needs
 * consumeAttributes to run before consumeRelatedObjects: the first creates the member with no data
 * source, and the second sets it.
 */
package com.ralnoro.prompts.datatypes.values;

import com.ralnoro.models.OLAPMemberName;
import com.ralnoro.models.OLAPMemberNameInterface;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A persisted OLAP member: its unique name, caption and, when it has one, its data source.
 */
public class OLAPMemberNameValue extends BasePersistedValue {

    private static final long serialVersionUID = 1L;

    public OLAPMemberNameValue() {
    }

    public OLAPMemberNameValue(OLAPMemberNameInterface member) {
        // Other implementations are copied into an OLAPMemberName, keeping the name, caption and
        // data source; an OLAPMemberName or null is kept as given.
        setValue(member instanceof OLAPMemberName || member == null ? member
                : new OLAPMemberName(member.getUniqueName(), member.getCaption(), member.getDataSource()));
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        setValue(new OLAPMemberName(provider.consumeAttr("uniqueName"), provider.consumeAttr("caption"), null));
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        List list = holder.consumeObjects("DataSource");
        // Without a DataSource entry the member keeps a null data source; the cast holds because
        // consumeAttributes has already set an OLAPMemberName.
        if (!list.isEmpty()) {
            ((OLAPMemberName) getValue()).setDataSource((DataSourceInterface) ((DataSourceValue) list.get(0)).getValue());
        }
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        OLAPMemberNameInterface member = (OLAPMemberNameInterface) getValue();
        // A null member writes nothing, yet reading still creates a member rather than null.
        if (member != null) {
            XmlUtil.setAttr(element, "uniqueName", member.getUniqueName());
            XmlUtil.setAttr(element, "caption", member.getCaption());
            // The data source is written only when present, as the one entry of the DataSource
            // list.
            if (member.getDataSource() != null) {
                List list = new ArrayList();
                list.add(new DataSourceValue(member.getDataSource()));
                writeRelatedObjects(list, element, writingContext, "DataSource");
            }
        }
    }
}
