package com.ralnoro.dataselectors.filters;

import com.ralnoro.swing.dataselectors.editors.ExpressionValueEditorInterface;
import com.ralnoro.swing.dataselectors.editors.FilterItemEditorInterface;
import com.ralnoro.swing.dataselectors.editors.PromptValueEditorInterface;
import com.ralnoro.swing.dataselectors.editors.QualifiersEditorInterface;

/**
 * The model of the advanced filter selector: a filter list editor whose test nodes form a
 * logic tree (AND, OR, NOT, groups), for relational or OLAP queries.
 */
public interface AdvancedFilterModelInterface extends SimpleFilterListEditorModelInterface {

    /**
     * The tree that the test nodes of the list form.
     */
    SimpleFilterLogicTreeInterface getSelectionTree();

    boolean isOLAP();

    /**
     * May throw FilterException rather than return false; callers handle both outcomes.
     */
    boolean isValidFilter(FilterLogicTestNodeInterface testNode) throws FilterException;

    /**
     * Label and description of the filter being edited.
     */
    String getFilterLabel();

    void setFilterLabel(String label);

    String getFilterDescription();

    void setFilterDescription(String description);

    /**
     * The factory that makes the test nodes and filter objects.
     */
    FilterObjectFactoryInterface getFilterObjectFactory();

    /** The editors that the selector uses for prompt values, expression values, items and qualifiers. */
    void setPromptValueEditor(PromptValueEditorInterface editor);

    /**
     * Each editor is supplied from outside the model.
     */
    void setExpressionValueEditor(ExpressionValueEditorInterface editor);

    void setFilterItemEditor(FilterItemEditorInterface editor);

    void setFilterQualifierEditor(QualifiersEditorInterface editor);
}
