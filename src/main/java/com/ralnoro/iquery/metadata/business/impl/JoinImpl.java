/*
 * A join between a left and a right table data source, with a condition, a type and the list of
 * types it may take. The setters for the sources and the condition check changeability, move
 * listening from the old object to the new one, and then fire a definition-changed event. The
 * allowed list is checked only when setType is called. When written, the type is always present,
 * the allowed types only when they are not the shared ALL_JOIN_TYPES object, and the two sources
 * and the condition go under the three relationship names that consumeRelatedObjects reads back.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A join between two table data sources: its condition, its type and the types that users
 * may switch it to.
 */
public class JoinImpl extends AbstractBusinessModelObject implements Join {

    private DataSourceTable _left;
    private DataSourceTable _right;
    private ConditionalExpression _condition;
    /**
     * A new join is INNER until set or read otherwise.
     */
    private JoinType _type = JoinType.INNER;
    /**
     * The shared constant is the default; writeDefinition recognises it by identity.
     */
    private JoinTypeList _allowedTypes = JoinTypeList.ALL_JOIN_TYPES;

    public JoinImpl() {}

    JoinImpl(AbstractBusinessModel model) {
        super(model);
    }

    protected String getDefaultIDPrefix() {
        return "Join";
    }

    protected String getDefinitionElementName() {
        return "Join";
    }

    public DataSourceTable getLeftDataSource() {
        return _left;
    }

    public void setLeftDataSource(DataSourceTable dataSource) throws MetadataException {
        changeableCheck();
        // Runs while _left still holds the old source, so both the old and the new source are
        // passed.
        moveListeningTo(_left, dataSource);
        _left = dataSource;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public DataSourceTable getRightDataSource() {
        return _right;
    }

    public void setRightDataSource(DataSourceTable dataSource) throws MetadataException {
        changeableCheck();
        moveListeningTo(_right, dataSource);
        _right = dataSource;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public ConditionalExpression getJoinCondition() {
        return _condition;
    }

    public void setJoinCondition(ConditionalExpression condition) throws MetadataException {
        changeableCheck();
        moveListeningTo(_condition, condition);
        _condition = condition;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public JoinType getType() {
        return _type;
    }

    /** The type must be one of the allowed types. */
    public void setType(JoinType type) throws MetadataException {
        changeableCheck();
        // Null or a type not in the allowed list throws a MetadataException naming the type, and
        // leaves the type unchanged with no event.
        if (type == null || !_allowedTypes.contains(type)) {
            throw new MetadataException(getMessageFormatter("JoinImpl.TypeNotAllowed.fmt.txt", new Object[]{type}));
        }
        _type = type;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    public JoinTypeList getAllowedTypes() {
        return _allowedTypes;
    }

    public void setAllowedTypes(JoinTypeList types) throws MetadataException {
        changeableCheck();
        // Null restores the full list of join types.
        _allowedTypes = types == null ? JoinTypeList.ALL_JOIN_TYPES : types;
        fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_left);
        intoList.add(_right);
        intoList.add(_condition);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _left = (DataSourceTable)replace(_left, oldObject, newObject);
        _right = (DataSourceTable)replace(_right, oldObject, newObject);
        _condition = (ConditionalExpression)replace(_condition, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // A join missing either source or its condition adds one reason that carries its identity
        // string.
        if (_left == null || _right == null || _condition == null) {
            reasons.add(new com.ralnoro.iquery.metadata.business.Reason(this, 2, 16, "JoinImpl.Incomplete.fmt.txt", new String[]{getIdentityString()}));
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        setAttr(thisElement, "joinType", _type.getPersistentForm());
        // Compared by reference: a list with all types that is a different object is still written
        // out.
        if (_allowedTypes != JoinTypeList.ALL_JOIN_TYPES) {
            List types = _allowedTypes.getTypes();
            List forms = new ArrayList();
            for (int i = 0; i < types.size(); i++) {
                forms.add(((JoinType)types.get(i)).getPersistentForm());
            }
            // Each allowed type's persistent form is joined by commas, so two allowed types give
            // two forms separated by a comma.
            setCommaSeparatedStringAttr(thisElement, "allowJoinTypes", forms);
        }
        writeRelatedObject(_left, thisElement, writingContext, "LeftDataSource");
        writeRelatedObject(_right, thisElement, writingContext, "RightDataSource");
        writeRelatedObject(_condition, thisElement, writingContext, "JoinCondition");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // A missing joinType attribute gives INNER.
        _type = JoinType.consumeValue(attrsProvider, "joinType", JoinType.INNER);
        String allowed = attrsProvider.consumeAttr("allowJoinTypes");
        // Without the attribute, _allowedTypes keeps its current value, which is ALL_JOIN_TYPES
        // for a new join.
        if (allowed != null) {
            List types = new ArrayList();
            for (StringTokenizer st = new StringTokenizer(allowed, ","); st.hasMoreTokens();) {
                // Tokens are trimmed, and forms that fromPersistentForm does not know are skipped:
                // three tokens with one unknown give a list of two, and all unknown give an empty
                // list, which makes every later setType call fail.
                JoinType t = JoinType.fromPersistentForm(st.nextToken().trim());
                if (t != null) {
                    types.add(t);
                }
            }
            _allowedTypes = new JoinTypeList((JoinType[])types.toArray(new JoinType[types.size()]));
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The relationship names match those used in writeDefinition, so the sources and the
        // condition come back to the same fields.
        _left = (DataSourceTable)riHolder.consumeObject("LeftDataSource");
        _right = (DataSourceTable)riHolder.consumeObject("RightDataSource");
        _condition = (ConditionalExpression)riHolder.consumeObject("JoinCondition");
    }

    public Object clone() throws CloneNotSupportedException {
        // Makes clone public and returns whatever the superclass clone gives.
        return super.clone();
    }
}
