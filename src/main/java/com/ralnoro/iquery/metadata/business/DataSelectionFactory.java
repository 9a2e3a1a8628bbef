/*
 * Creates data selections of several kinds and reads them back from DOM elements. Each argument's
 * concrete type is checked before it is passed to the matching implementation constructor or
 * reader. The static methods all go through getInstance(), which returns the one eagerly built
 * base factory, so they never reach a subclass's overrides. A subclass's behaviour is used only
 * when code calls the NonStatic methods on an instance of that subclass. Set operations have no
 * static shortcut and need an instance.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.DataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.LookThroughDataSelectionImpl;
import com.ralnoro.iquery.metadata.business.impl.SetOperationDataSelectionImpl;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Makes data selections: new ones on a business model, look-through ones above a selection, set
 * operations, and selections read back from their XML. Subclasses make selections of their own
 * kinds; the static methods use the default factory.
 */
public class DataSelectionFactory {

    /**
     * Built once when the class is initialized; because the field is private and getInstance is
     * static, nothing can swap in a different factory.
     */
    private static final DataSelectionFactory _instance = new DataSelectionFactory();

    protected DataSelectionFactory() {
    }

    public static DataSelectionFactory getInstance() {
        return _instance;
    }

    public static DataSelection newDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface metadataService) {
        return getInstance().newDataSelectionNonStatic(session, metadataService);
    }

    /** A new data selection based on the model (an information map or another selection). */
    public static DataSelection newDataSelection(BusinessModel baseBusinessModel) {
        return getInstance().newDataSelectionNonStatic(baseBusinessModel);
    }

    public static LookThroughDataSelection newLookThroughDataSelection(DataSelection baseDataSelection) {
        return getInstance().newLookThroughDataSelectionNonStatic(baseDataSelection);
    }

    public static DataSelection readDataSelection(Element dataSelectionElement, Map reuseBusinessModels,
            IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session) throws MetadataException {
        return getInstance().readDataSelectionNonStatic(dataSelectionElement, reuseBusinessModels, metadataService, session);
    }

    public DataSelection newDataSelectionNonStatic(SessionContextInterface session, IntelligentQueryMetadataServiceInterface metadataService) {
        return new DataSelectionImpl(session, metadataService);
    }

    public DataSelection newDataSelectionNonStatic(BusinessModel baseBusinessModel) {
        // instanceof is false for null as well, so a null model and a model of another
        // implementation both end here with the same message key.
        if (!(baseBusinessModel instanceof AbstractBusinessModel)) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        return new DataSelectionImpl((AbstractBusinessModel) baseBusinessModel);
    }

    public LookThroughDataSelection newLookThroughDataSelectionNonStatic(DataSelection baseDataSelection) {
        // The base must be a DataSelectionImpl; any other DataSelection implementation, or null,
        // is refused.
        if (!(baseDataSelection instanceof DataSelectionImpl)) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        return new LookThroughDataSelectionImpl((DataSelectionImpl) baseDataSelection);
    }

    /** A new set operation (a union by default) on the model. */
    public SetOperationDataSelection newSetOperationDataSelection(BusinessModel parentBusinessModel) {
        if (!(parentBusinessModel instanceof AbstractBusinessModel)) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        return new SetOperationDataSelectionImpl((AbstractBusinessModel) parentBusinessModel);
    }

    /**
     * Reads a data selection from its element: a "DataSelection" or a
     * "LookThroughDataSelection".
     */
    public DataSelection readDataSelectionNonStatic(Element modelElement, Map reuseBusinessModels,
            IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session) throws MetadataException {
        // Checked first because getTagName would otherwise throw a NullPointerException on a
        // missing element.
        if (modelElement == null) {
            throw new IllegalArgumentException(getMessage("BusinessQueryImplMapItemNull.txt"));
        }
        String elementName = modelElement.getTagName();
        // Tags are matched exactly and case-sensitively: "dataSelection" fails both tests and
        // falls to the MetadataException below, whose message includes the tag that was found.
        // reuseBusinessModels is passed unchanged to whichever reader runs.
        if (elementName.equals("DataSelection")) {
            return DataSelectionImpl.readInNewDataSelection(session, metadataService, modelElement, reuseBusinessModels);
        }
        if (elementName.equals("LookThroughDataSelection")) {
            return LookThroughDataSelectionImpl.readInNewLookThroughDataSelection(session, metadataService, modelElement, reuseBusinessModels);
        }
        throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter(
            "DataSelectionFactory.InvalidElement.fmt.txt", new Object[] { elementName }));
    }

    protected static String getMessage(String key) {
        return IQMetadataResourceBundle.getStringResource(key);
    }

    /** The child elements of the node, in order. */
    protected static List getSubelements(Node node) {
        // Only Element children are kept, so text, whitespace and comment nodes are skipped; a
        // null node, or one with no element children, gives an empty new list. For
        // <a>x<b/><!--c--><d/></a> the result is [b, d].
        List out = new ArrayList();
        if (node != null) {
            NodeList kids = node.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                if (kids.item(i) instanceof Element) {
                    out.add(kids.item(i));
                }
            }
        }
        return out;
    }
}
