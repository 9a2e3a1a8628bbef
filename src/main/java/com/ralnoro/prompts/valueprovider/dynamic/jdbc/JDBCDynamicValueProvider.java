/*
 * Supplies the choices of a prompt from a SQL query whose text names other prompts in braces. The
 * query text comes from the configuration map, and the names in braces are the dependent prompts.
 * Once each of those has a value in the context, the query runs over a connection from the
 * context's data provider, with each named placeholder turned into a bound parameter, and the
 * first column of every row becomes a choice. The public getValues overloads that take a context
 * all funnel into one private method that pages through the result. The last expanded query text
 * and its result list are kept on the instance, so repeated calls with unchanged prompt values
 * reuse the list instead of querying again.
 */
package com.ralnoro.prompts.valueprovider.dynamic.jdbc;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.storage.valueprovider.jdbc.JDBCValueProvider;
import com.ralnoro.util.SimpleTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * A JDBCDynamicValueProvider provides dynamic prompt values
 * for a prompt based on a database query that references
 * one or more other prompt variables as bind variables.
 *
 */
public class JDBCDynamicValueProvider extends JDBCValueProvider 
                                      implements DynamicValueProviderInterface {
  /**
   * The values retrieved by running the query.
   */
  private List values;
  
  /**
   * Starts with no query and no cached result, so the first call that has all dependent values
   * runs the query.
   */
  public JDBCDynamicValueProvider() {
    super();
    query = null;
    values = null;
    lastExpandedQuery = null;
  }
  
 /**
  * Always reports the provider as not searchable, whatever the locale or context.
  */
 public boolean isSearchable(Locale locale,
     DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException {
   return false;
 }
  
   /**
    * Get the datatype of the value of the prompt for which values are being retrieved.
    */
   public DataTypeInterface getDataType(DynamicPromptValueContextInterface dynamicContext) {
     // The type is always the default string type, whatever the context or the column types the
     // query returns.
     return StringType.DEFAULT_INSTANCE;
   }
   
   /**
    * Returns the number of prompts referenced by the query of this provider.
    */  
   public int getNumberOfDynamicEntries(Locale locale) {
     // Passes a null context, which works because getDependentPrompts reads only the query.
     return getDependentPrompts(locale, null).size();
   }
  
  /**
   * The names are the keys of the template's name dictionary, so each name appears once even if
   * the query uses it in several places, in the order of the map's key set.
   */
  public Collection getDependentPromptNames(Locale locale) {
    SimpleTemplate template = new SimpleTemplate(query);
    Map dependentNames = template.getNameDictionary();
    List dependentPrompts = new ArrayList();
    dependentPrompts.addAll(dependentNames.keySet());
    return dependentPrompts;
  }


  /**
   * Gives the same result as getDependentPromptNames; the locale and context are not used.
   */
  public Collection getDependentPrompts(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext) {
    SimpleTemplate template = new SimpleTemplate(query);
    Map dependentNames = template.getNameDictionary();
    List dependentPrompts = new ArrayList();
    dependentPrompts.addAll(dependentNames.keySet());
    return dependentPrompts;
  }

  /**
   * Returns the values identified by the return types
   * passed in.
   */
  public Object getValues(Locale locale,
                                  DynamicPromptValueContextInterface dynamicPromptValueContext,
                                  ValueType returnType) throws ValueProviderException {
   // A count of -1 means no limit, so this returns every row from the start.
   return getValues(locale, dynamicPromptValueContext, returnType, null, 0, -1);
  }

  /**
   * Returns the values identified by the return types
   * passed in for the specified range.
   */
  public Object getValues(Locale locale,
                                  DynamicPromptValueContextInterface dynamicPromptValueContext,
                                  ValueType returnType, int index, int count) throws ValueProviderException {
    return getValues(locale, dynamicPromptValueContext, returnType, null, index, count);  
  }
  
  /**
   * Returns the values identified by the searchCriteria
   * passed in.
   */
  public Object getValues(Locale locale,
                                  DynamicPromptValueContextInterface dynamicPromptValueContext,
                                  SearchCriteria searchCriteria) throws ValueProviderException {
    // Search requests always ask for a list of values.
    return getValues(locale, dynamicPromptValueContext, ValueType.LIST, searchCriteria, 0, -1);                                                                  
  }
                                  
  /**
   * Returns the values identified by the searchCriteria
   * passed in  for the specified range.
   */
  public Object getValues(Locale locale,
                                  DynamicPromptValueContextInterface dynamicPromptValueContext,
                                  SearchCriteria searchCriteria, int index, int count) throws ValueProviderException {
    return getValues(locale, dynamicPromptValueContext, ValueType.LIST, searchCriteria, index, count);                                                                  
  }
  
 
                                          

    /**
     * Returns the values identified by the return types
     * passed in for the specific range and sub set of values
     */
  private Object getValues(Locale locale,
                           DynamicPromptValueContextInterface dynamicPromptValueContext,
                           ValueType returnType, SearchCriteria searchCriteria, int index, int count)
                                          throws ValueProviderException { 
                                          
    // An unset or empty query yields an empty list without touching the database.
    if (query == null || query.length() == 0)
      return Collections.EMPTY_LIST;

    List labels = getChoiceLabels(dynamicPromptValueContext, searchCriteria, index, count);
    return labels;
  }                                   

  
  private List getChoiceLabels(DynamicPromptValueContextInterface dynamicPromptValueContext,
                                             SearchCriteria searchCriteria, int index, int count)
                                                 throws ValueProviderException {
    if (query == null || query.length() == 0)
      return Collections.EMPTY_LIST;

    // Stores the result back into the field so the next call can hand it back when the expanded
    // query has not changed; after a failure the field holds an empty list.
    values = getQueryResults(dynamicPromptValueContext, values, Locale.getDefault());

    List labels = new ArrayList();
    // Copies from index onward until count items are taken or the values run out; with 5 values,
    // index 1 and count 2 give values 1 and 2, and an index at or past the end gives an empty
    // list.
    for (int i = index; i < values.size() && (count < 0 || labels.size() < count); i++) {
      labels.add(values.get(i));
    }

    return labels;
  }

  /**
   * True when every dependent name that has a prompt definition has an available value; names
   * without a definition are skipped. With no dependent names it is true even without prompt
   * values, and with some names but no prompt values it is false.
   */
  private boolean isAllDependentPromptValuesSet(DynamicPromptValueContextInterface dynamicPromptValueContext, Locale locale) {
    Collection dependentPromptNames = getDependentPrompts(locale, dynamicPromptValueContext);
    PromptValuesInterface promptValues = dynamicPromptValueContext.getPromptValues();
    Iterator iter = dependentPromptNames.iterator();
    while (iter.hasNext()) {
      if ( promptValues == null) return false;
      String dependentPromptName = (String) iter.next();
      // locate the prompt object.
      PromptDefinitionInterface pd = promptValues.getPromptDefinition(dependentPromptName, true);
      if (pd != null && !promptValues.isPromptValueAvailable(pd)) return false;
    }
    return true;
  }

  /**
   * Runs the query with the prompt values as its parameters and returns the values of its first
   * column. If the expanded query is unchanged since the last run, and that run answered, the
   * values passed in are returned instead.
   */
  private List getQueryResults(DynamicPromptValueContextInterface dynamicPromptValueContext, List values, Locale locale) {
    Connection connection = null;
    try {
      // Clearing the last expanded query makes the next complete call run the query instead of
      // reusing an older list.
      if ( !isAllDependentPromptValuesSet(dynamicPromptValueContext, locale) ) {
        lastExpandedQuery = null;
        return Collections.EMPTY_LIST;
      }

      // The values of the prompts that the query names, from the context
      Map promptValues = new HashMap();
      PromptValuesInterface contextValues = dynamicPromptValueContext.getPromptValues();
      Iterator names = getDependentPrompts(locale, dynamicPromptValueContext).iterator();
      while (names.hasNext()) {
        PromptDefinitionInterface pd = contextValues.getPromptDefinition((String) names.next(), true);
        if (pd != null) {
          promptValues.put(pd, contextValues.getPromptValue(pd));
        }
      }
      // Rekeys the map from definitions to prompt names, which the placeholder scan below looks
      // up.
      promptValues = PromptUtil.convertMapToNameValueMap(promptValues);

      SimpleTemplate template = new SimpleTemplate(query);
      String expandedQuery = template.format(promptValues);

      //Regenerate the return value list only if needed.
      if( (expandedQuery.equals(lastExpandedQuery)) && (values != null) )
          return values;

      // Recorded before the query runs; the catch below clears it again if the run fails.
      lastExpandedQuery = expandedQuery;

      // The query with each place of a prompt value, quoted or not, as a parameter
      StringBuffer sql = new StringBuffer();
      List parameters = new ArrayList();
      int at = 0;
      int open;
      // Scans the raw query, not the expanded one, for each brace pair; a '{' with no later '}'
      // ends the scan and the rest is copied as it stands.
      while ((open = query.indexOf('{', at)) >= 0 && query.indexOf('}', open + 1) >= 0) {
        int close = query.indexOf('}', open + 1);
        String name = query.substring(open + 1, close).trim();
        // A name that is not a dependent prompt with a definition is copied through with its
        // braces.
        if (!promptValues.containsKey(name)) {
          sql.append(query, at, close + 1);
        } else if (open > at && query.charAt(open - 1) == '\'' && query.startsWith("'", close + 1)) {
          sql.append(query, at, open - 1).append('?');
          parameters.add(String.valueOf(promptValues.get(name)));
          close++;
        } else {
          sql.append(query, at, open).append('?');
          parameters.add(promptValues.get(name));
        }
        at = close + 1;
      }
      sql.append(query.substring(at));

      DataProviderInterface dataprovider = dynamicPromptValueContext.getDataProvider();

      if (connection == null) {
        // The data provider must be a DataProvider; any other kind fails the cast, which the catch
        // turns into an empty list.
        connection = ((DataProvider) dataprovider).getJDBCConnection(this);
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        for (int i = 0; i < parameters.size(); i++) {
          // JDBC parameters are 1-based and follow the order in which the placeholders appear in
          // the query.
          statement.setObject(i + 1, parameters.get(i));
        }
        ResultSet resultSet = statement.executeQuery();
        values = new ArrayList();
        while (resultSet.next()) {
          // Only the first column of each row is kept.
          Object obj = resultSet.getObject(1);
          values.add(obj);
        }

        statement.close();
      }
      return values;
    } catch (Exception e) {
      // Any failure clears the cached query text and returns an empty list instead of throwing, so
      // callers see no choices rather than an error.
      lastExpandedQuery = null;
      e.printStackTrace();
    } finally {

      // The connection is closed after use whether the query succeeded or failed, and an error
      // while closing is ignored.
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException sqle) {
          // blow it off - cleaning up only
        }
      }
    }

    return Collections.EMPTY_LIST;
  }

  public void configureProvider(Map configurationData) {
 
    // A missing QUERY entry keeps the current query; the cached text and list are not reset here.
    String newQuery = (String) configurationData.get("QUERY"); 
    if (newQuery != null && !newQuery.equals(query)) {
      query = newQuery;
    }
  }

  public Object clone() throws CloneNotSupportedException {
    JDBCDynamicValueProvider clone = (JDBCDynamicValueProvider) super.clone();
    // Only a Vector is copied, shallowly; any other list, such as the ArrayList the query builds,
    // stays shared until either object assigns a new list to its field.
    if (values instanceof Vector) {
      clone.values = (List)((Vector) values).clone();
    } else {
      clone.values = values;
    }
    return clone;
  }
  
  /* (non-Javadoc)
 * @see com.ralnoro.prompts.DynamicValueProviderInterface#getDefinitionElementName()
 */
public String getDefinitionElementName() {
    // The fixed element name for this provider.
    return "JDBCDynamicValueProvider";
  }

public Object getValues(Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType) throws ValueProviderException {
	// The prompt view is not used; this is the same as the call without it.
	return getValues(locale, dynamicPromptValueContext, returnType);
}

public Object getValues(Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType, int index, int count) throws ValueProviderException {
	return getValues(locale, dynamicPromptValueContext, returnType, index, count);
}

public boolean isValueDisplayed() {
	// Always false, whatever the state of the provider.
	return false;
}

public Object getValues(Locale locale) throws ValueProviderException {
	// These overloads, which take no context, return null rather than an empty list, so callers
	// must check for null.
	return null;
}

public Object getValues(Locale locale, int index, int count) throws ValueProviderException {
	return null;
}

public Object getValues(Locale locale, ValueType returnType) throws ValueProviderException {
	return null;
}
}
