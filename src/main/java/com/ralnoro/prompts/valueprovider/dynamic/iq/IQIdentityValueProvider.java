/*
 * A value provider that must be initialized with an options map holding a metadata server and a
 * name; getValue then queries that server through IQUeryUtil. It returns identity groups for one
 * fixed name and an identity-driven property value for any other name. getValues wraps that result
 * as a list of ValueItem objects and ignores paging and return-type arguments. The repository
 * overload of initialize builds the options map from the auth server of the repository's user
 * context.
 */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInitializationInterface;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.storage.valueprovider.ValueProviderValueRetrievalInterface;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.util.ValidateArg;
import com.ralnoro.util.ValueItem;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IQIdentityValueProvider extends AbstractPersistence implements ValueProviderInterface, ValueProviderInitializationInterface, ValueProviderValueRetrievalInterface {

  /**
   * Set only by initialize(Map), and used by every query that getValue makes.
   */
  private MetadataServerInterface server = null;
  /**
   * Marked transient, so Java serialization leaves it out.
   */
  private transient String name = null;
  /**
   * Becomes true only after the server has been accepted and the name has passed its null check;
   * until then getValue throws.
   */
  private boolean initialized = false;
  protected boolean displayValue;

  public void setValueDisplayed(boolean displayValue) {
    this.displayValue = displayValue;
  }

  public boolean isValueDisplayed() {
    return displayValue;
  }

  /**
   * Server and remote failures are rewrapped as ValueProviderException, with the cause and message
   * kept.
   */
  public Object getValue() throws ValueProviderException {
    if (initialized) {
      try {
        if ("SAS.IdentityGroups".equals(name)) {
          getLogger().debug("getValue() for name=SAS.IdentityGroups");
          return IQUeryUtil.getIdentityGroups(server, getLoggerFactory());
        }
        return IQUeryUtil.getIdentityDrivenPropertyValue(server, getLoggerFactory(), name);
      } catch (ServiceException e) {
        throw new ValueProviderException(e, e.getMessage());
      } catch (RemoteException e) {
        throw new ValueProviderException(e, e.getMessage());
      }
    }
    throw new ValueProviderException("You must call initialize() first.");
  }

  /**
   * A non-empty list gives one ValueItem per element, in order, and a single non-list value gives
   * a one-item list. A null value or an empty list gives the immutable Collections.EMPTY_LIST. For
   * example, a value of "x" yields [ValueItem("x")].
   */
  public Object getValues(Locale locale) throws ValueProviderException {
    List list = Collections.EMPTY_LIST;
    Object retVal = this.getValue();
    if ((retVal instanceof List) && (!((List)retVal).isEmpty())) {
        list = new ArrayList();
        Iterator it = ((List)retVal).iterator();
        while (it.hasNext()) {
            ValueItem vi = new ValueItem();
            vi.setValue(it.next());            
            list.add(vi);           
        }        
    } else if ((null != retVal) && !(retVal instanceof List)) {
        ValueItem vi = new ValueItem();
        vi.setValue(retVal);
        list = new ArrayList();
        list.add(vi);
    }
    return list;
  }

  /**
   * Index and count are not applied; the whole list is always returned.
   */
  public Object getValues(Locale locale, int index, int count) throws ValueProviderException {
      return this.getValues(locale);
  }

  public DataTypeInterface getDataType() throws ValueProviderException {
      return StringType.DEFAULT_INSTANCE;
  }

  public Object clone() throws CloneNotSupportedException {
      return super.clone();
  }

  /**
   * If fetching the auth server fails, the error is only logged and SERVER stays absent, so it
   * reaches the SERVER null check in initialize(Map).
   */
  public final void initialize(OMIRepositoryInterface repository, String name) {
    Map options = new HashMap();

    try {
      options.put("SERVER", repository.getUserContext().getAuthServer());
    } catch (ServiceException e) {
      getLogger().error(e.getMessage(),e);
    } catch (RemoteException e) {
      getLogger().error(e.getMessage(),e);
    }

    options.put("NAME", name);

    this.initialize(options);
  }

  /**
   * A String under NAME takes precedence over the prompt name from PROMPT_DEFINITION. If neither
   * supplies a name, the name field keeps any earlier value. Note that server is assigned before
   * the name is checked.
   */
  public void initialize(Map options) {
    ValidateArg.notNull(options, "options");

    Object o = options.get("SERVER");
    ValidateArg.notNull(o, "SERVER");
    if (o instanceof MetadataServerInterface) {
      server = (MetadataServerInterface)o;

      o = options.get("NAME");
      if (o instanceof String) {
        name = (String)o;
      } else {
        o = options.get("PROMPT_DEFINITION");
        if (o instanceof PromptDefinitionInterface) {
          name = ((PromptDefinitionInterface)o).getPromptName();
        }
      }
      ValidateArg.notNull(name, "NAME");
      initialized = true;
      this.getLogger().debug("initialize() for name=", name);
    } else {
      // Thrown before any field changes, so a previous initialization is left intact.
      throw new IllegalArgumentException("The SERVER key needs to have an MetadataServerInterface instance set as the value");
    }
  }

  public String getDefinitionElementName() {
    return "IQIdentityValueProvider";
  }

  @Override
  public Object getValues(Locale locale, ValueType returnType) throws ValueProviderException {
    return this.getValues(locale);
  }

  @Override
  public Object getValues(Locale locale, ValueType returnType, int fromRow, int noOfRows) throws ValueProviderException {
    return this.getValues(locale);
  }
}
