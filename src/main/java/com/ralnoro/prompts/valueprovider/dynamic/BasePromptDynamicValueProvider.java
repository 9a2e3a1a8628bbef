/*
 * Provides the shared base for dynamic prompt value providers: it holds the data provider, the
 * value-displayed flag and the logical server name, and it routes each convenience getValues
 * overload into one of the abstract getValues forms that subclasses implement. When the caller
 * gives no range, the overloads pass start 0 and count -1. Overloads that take a
 * PromptViewInterface drop the view and forward to the context-based abstract form. The defaults
 * return a string data type, no dependent prompts and a count of zero. Persistence lets the
 * superclass handle its own attributes first, then reads or writes the valueDisplayed attribute.
 */
package com.ralnoro.prompts.valueprovider.dynamic;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

public abstract class BasePromptDynamicValueProvider extends AbstractPersistence implements DynamicValueProviderInterface  {

    protected DataTypeInterface dataType;
    private String logicalServerName;
    protected DataProviderInterface dataprovider;
    /**
     * Starts as false and stays false when the valueDisplayed attribute is absent on load.
     */
    protected boolean displayValue;

    /**
     * Delegates to the superclass clone and is public, so code outside the class hierarchy can
     * copy a provider.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setDataProvider( DataProviderInterface dataprovider ) {
        this.dataprovider = dataprovider ;
    }

    public DataProviderInterface getDataProvider() {
        return dataprovider ;
    }

    public void setValueDisplayed(boolean displayValue) {
        this.displayValue = displayValue ;
    }

    public boolean isValueDisplayed() {
        return displayValue ;
    }

    /**
     * Requests the whole list as ValueType.LIST with start 0 and count -1, the same value that
     * DataProviderUtil.ALL_VALUES holds.
     */
    public Object getValues( Locale locale ) throws ValueProviderException {
        return getValues(locale, ValueType.LIST, 0, -1 );
    }

    /**
     * Keeps the caller's window, so getValues(locale, 10, 5) becomes getValues(locale, LIST, 10,
     * 5).
     */
    public Object getValues( Locale locale, int index, int count ) throws ValueProviderException {
        return getValues(locale, ValueType.LIST, index, count);
    }

    public Object getValues(Locale locale, ValueType returnType ) throws ValueProviderException {
        return getValues(locale, returnType, 0, -1);
    }
    /**
     * The context-free overloads above end here or at the SearchCriteria form below; -1 is the
     * count they pass when no range is given.
     */
    public abstract Object getValues( Locale locale, ValueType returnType, int index, int count ) throws ValueProviderException;

    public Object getValues(Locale locale, SearchCriteria searchCriteria) throws ValueProviderException {
        return getValues(locale, searchCriteria, 0, -1);
    }
    public abstract Object getValues( Locale locale, SearchCriteria searchCriteria, int index, int count ) throws ValueProviderException;


    /**
     * Returns the logical name of the server referenced by this provider
     */
    public String getLogicalServerName() {
        return logicalServerName;
    }
    /**
     * Sets the logical name of the server referenced by this provider
     */
    public void setLogicalServerName( String logicalServerName ) {
        this.logicalServerName = logicalServerName;
    }
    /**
     * Returns the shared StringType instance whatever the dataType field holds; a subclass that
     * supplies another type overrides both this method and the context overload.
     */
    public DataTypeInterface getDataType() {
        return StringType.DEFAULT_INSTANCE;
    }
    public DataTypeInterface getDataType(DynamicPromptValueContextInterface dynamicContext) {
        return StringType.DEFAULT_INSTANCE;
    }


    /**
     * Builds a new empty list on each call, so adding to the result never changes what later calls
     * return.
     */
    public Collection getDependentPrompts( Locale locale,
                                           DynamicPromptValueContextInterface dynamicPromptValueContext ) {
        List dependentPrompts = new ArrayList();

        return dependentPrompts;
    }

    /**
     * Returns 0 whatever getValues would produce; subclasses that know their size can override it.
     */
    public int count(){
        return 0;
    }

    /**
     * The prompt view is not passed on; only the locale, context and return type reach the
     * abstract context form, with start 0 and count -1.
     */
    public Object getValues( Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType)
            throws ValueProviderException {
        return getValues(locale, dynamicPromptValueContext, returnType, 0, -1);
    }

    public Object getValues( Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType, int index, int count)
            throws ValueProviderException {
        return getValues( locale, dynamicPromptValueContext, returnType, index, count);
    }

    public Object getValues( Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, SearchCriteria searchCriteria)
            throws ValueProviderException {
        return getValues( locale, dynamicPromptValueContext, searchCriteria, 0, -1);
    }



    /**
     * Search-driven form that takes a context; startIndex and maxValues play the roles of index
     * and count in the other forms.
     */
    public abstract Object getValues( Locale locale,
                                      DynamicPromptValueContextInterface dynamicPromptValueContext,
                                      SearchCriteria searchCriteria,
                                      int startIndex,
                                      int maxValues ) throws ValueProviderException;

    public Object getValues( Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType) throws ValueProviderException {
        return getValues(locale, dynamicPromptValueContext, returnType, 0, -1);
    }



    public abstract Object getValues( Locale locale,DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType, int startIndex, int maxValues )
            throws ValueProviderException;

    /**
     * Only abstract form with neither a return type nor a range, so none of the overloads here
     * reaches it.
     */
    public abstract Object getValues( Locale locale,
                                      DynamicPromptValueContextInterface  dynamicPromptValueContext )
            throws ValueProviderException;


    /**
     * Superclass attributes are consumed first; a missing valueDisplayed attribute yields false,
     * which matches the field's starting value.
     */
    public void consumeAttributes( AttributesProvider provider ) {
        super.consumeAttributes( provider );
        setValueDisplayed( provider.consumeBooleanAttr( "valueDisplayed", false ) );
    }

    /**
     * Written after the superclass definition, with the same false default used when reading, so a
     * provider that is saved and reloaded keeps its flag.
     */
    protected void writeDefinition( Element element, PromptsWritingContext writingContext ) throws BackingStoreException {
        super.writeDefinition( element, writingContext );
        XmlUtil.setBooleanAttr( element, "valueDisplayed", isValueDisplayed(), false );
    }
}
