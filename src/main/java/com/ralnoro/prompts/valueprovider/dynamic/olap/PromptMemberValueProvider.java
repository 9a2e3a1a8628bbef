package com.ralnoro.prompts.valueprovider.dynamic.olap;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DynamicPromptValueContextInterface;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.MemberValueValidatorInterface;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.DynamicValueProviderConstants;
import com.ralnoro.prompts.valueprovider.dynamic.PromptDataProviderInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.tree.MetadataEntityTreeNode;
import com.ralnoro.storage.olap.tree.MetadataTreeModel;
import com.ralnoro.storage.valueprovider.SearchCriteria;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueType;
import com.ralnoro.storage.valueprovider.olap.MemberValueProvider;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * Implementation of Member Value Provider that provides dynamic prompt framework
 * specific implementation
 */
public class PromptMemberValueProvider extends MemberValueProvider implements DynamicValueProviderInterface, MemberValueValidatorInterface
{

	/**
	 * Logical server name
	 */
	private String logicalServerName;

	/**
	 * sbip url used to look up the physical cube and its OLAP server
	 */
	private String sbipUrl;

	/**
	 * Empty Constructor
	 */
	public PromptMemberValueProvider()
	{
	}

	/**
	 * Sets up provider using sbip url
	 * 
	 * @param sbipUrl
	 */
	public PromptMemberValueProvider(String sbipUrl)
	{
		this.sbipUrl = sbipUrl;
	}

	/**
	 * Construct a value provider
	 * 
	 * @param session
	 *            Session information
	 */
	public PromptMemberValueProvider(ISession session)
	{
		super(session);
	}

	/**
	 * Sets the Logical Server Name from which the information has to be obtained
	 * 
	 * @param logicalServername
	 */
	public void setLogicalServerName(String logicalServername)
	{
		this.logicalServerName = logicalServername;
	}

	/**
	 * Gets the LogicalServer Name
	 * 
	 * @return
	 */
	public String getLogicalServerName()
	{
		return this.logicalServerName;
	}

	/**
	 * Return the DataType 
	 */
	public DataTypeInterface getDataType(DynamicPromptValueContextInterface dynamicContext) throws ValueProviderException
	{

		return super.getDataType();
	}

	/**
	 * Returns true/false depending on whether the value Provider supports searching
	 * 
	 * @param locale
	 *            the locale
	 * 
	 * @return boolean true if the value provider supports searching
	 */

	public boolean isSearchable(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException
	{

		/**
		 * Return whatever the base value provider returns
		 */
		return super.isSearchable();
	}

	/**
	 * Return all the dependent prompts
	 */
	public Collection getDependentPrompts(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext)
	{
		List dependentPrompts = new ArrayList();
		// always an empty collection
		return dependentPrompts;
	}

	/**
	 * Always returns 0
	 * 
	 * @param dynamicPromptValueContext
	 */
	public int count(DynamicPromptValueContextInterface dynamicPromptValueContext)
	{
		// Callers receive 0 whatever the cube holds; the count is never computed from the server.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.prompts.MemberValueValidatorInterface#isValid(java.lang.String,
	 * com.ralnoro.prompts.DynamicPromptValueContextInterface)
	 */
	public boolean isValid(String memberName, DynamicPromptValueContextInterface dynamicPromptValueContext) throws ValueProviderException
	{
		try
		{

			boolean isValid = false;

			/**
			 * will return false if none of the attributes are set
			 */
			if (null == super.uniqueHierarchyName && null == super.uniqueLevelName && null == super.uniqueMemberName)
			{
				return isValid;
			}

			/**
			 * Metadata interface to proceed with the rest of the operation
			 */
			Metadata metadata = null;

			/**
			 * Get the data provider
			 */
			DataProviderInterface dataprovider = dynamicPromptValueContext.getDataProvider();

			/**
			 * Get the cube name using the sbip url if available
			 */
			if (this.sbipUrl != null && (dataprovider instanceof PromptDataProviderInterface))
			{
				// The physical cube and connection are looked up only when an sbip url is set and
				// the data provider implements PromptDataProviderInterface; otherwise the
				// inherited cubeName and isession are left as they were.
				MetadataInterface physicalCube = ((PromptDataProviderInterface) dataprovider)
						.getPhysicalCube(this.sbipUrl);

				if (physicalCube != null)
				{
					cubeName = physicalCube.getName();

					/**
					 * Get the connection
					 */
					LogicalServerInterface logicalServer = ((DataProvider) dataprovider)
							.getOLAPServer(this.sbipUrl);

					// Replaces the inherited session, so later calls in the base class run against
					// the OLAP server resolved from the sbip url.
					isession = (ISession) ((DataProvider) dataprovider).getConnection(logicalServer);
				}
			}

			// With no session at all there is nothing to query, so the method reports the member
			// as not valid instead of failing.
			if (isession != null)
			{
				metadata = new Metadata(isession);
			}

			if (metadata == null)
			{
				return false;
			}

			/**
			 * Setup the filter to get the member
			 */
			Filter inFilter = new Filter();
			inFilter.setCubeName(cubeName);

			// A null member name skips every check and the method returns false.
			if (memberName != null)
			{
				/**
				 * Set the filter to retrieve the member information using the unique member name
				 */
				inFilter.setUniqueMemberName(memberName);

				MemberInterface member = null;
				try
				{
					// Asks for at most one member starting at position 0; an OLAPException from
					// this lookup counts as "no such member" and yields false, not an error.
					member = metadata.getMembers(inFilter, 0, 1)[0];
				}
				catch (OLAPException oe)
				{
					/**
					 * Assume no member is found
					 */
					return isValid;
				}

				// Names are compared ignoring case, so a member name that differs only in case
				// still matches.
				if (member.getUniqueName().equalsIgnoreCase(memberName))
				{
					/**
					 * Get the level the member
					 */
					LevelInterface level = member.getLevel();

					/**
					 * Check the hierarchy unique name or the dimension unique name
					 */
					if (level.getHierarchy().getUniqueName().equalsIgnoreCase(uniqueHierarchyName)
							|| level.getHierarchy().getDimension().getUniqueName().equalsIgnoreCase(uniqueHierarchyName))
					{
						isValid = true;
						return isValid;
					}

					/**
					 * Check the level unique name
					 */
					if (level.getUniqueName().equalsIgnoreCase(uniqueLevelName))
					{
						isValid = true;
						return isValid;
					}

					/**
					 * Check the member unique name
					 */
					if (member.getUniqueName().equalsIgnoreCase(uniqueMemberName))
					{
						isValid = true;
						return isValid;
					}
				}
			}
			return isValid;
		}
		catch (ServerConnectionException se)
		{
			throw new ValueProviderException(se, se.getMessage());
		}
		catch (OLAPException se)
		{
			throw new ValueProviderException(se, se.getMessage());
		}
		catch (RemoteException se)
		{
			throw new ValueProviderException(se, se.getMessage());
		}
	}

	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType)
			throws ValueProviderException
	{
		int index = 0;
		int count = super.threshold;
		SearchCriteria searchCriteria = null;
		PromptViewInterface promptView = null;
		return getValues(locale, promptView, dynamicPromptValueContext, returnType, searchCriteria, index, count);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.prompts.DynamicValueProviderInterface#getValues(java.util.Locale,
	 * com.ralnoro.prompts.DynamicPromptValueContextInterface,
	 * com.ralnoro.storage.valueprovider.SearchCriteria)
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, SearchCriteria searchCriteria)
			throws ValueProviderException
	{
		PromptViewInterface promptView = null;
		ValueType returnType = ValueType.LIST;
		int index = 0;
		int count = super.threshold;
		return getValues(locale, promptView, dynamicPromptValueContext, returnType, searchCriteria, index, count);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.prompts.DynamicValueProviderInterface#getValues(java.util.Locale,
	 * com.ralnoro.prompts.DynamicPromptValueContextInterface,
	 * com.ralnoro.storage.valueprovider.ValueType, int, int)
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, ValueType returnType, int index,
			int count) throws ValueProviderException
	{
		PromptViewInterface promptView = null;
		SearchCriteria searchCriteria = null;
		return getValues(locale, promptView, dynamicPromptValueContext, returnType, searchCriteria, index, count);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.prompts.DynamicValueProviderInterface#getValues(java.util.Locale,
	 * com.ralnoro.prompts.DynamicPromptValueContextInterface,
	 * com.ralnoro.storage.valueprovider.SearchCriteria, int, int)
	 */
	public Object getValues(Locale locale, DynamicPromptValueContextInterface dynamicPromptValueContext, SearchCriteria searchCriteria,
			int index, int count) throws ValueProviderException
	{
		PromptViewInterface promptView = null;
		ValueType returnType = ValueType.LIST;
		return getValues(locale, promptView, dynamicPromptValueContext, returnType, searchCriteria, index, count);

	}

	public Object getValues(Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext,
			ValueType returnType) throws ValueProviderException
	{
		int index = 0;
		int count = super.threshold;
		SearchCriteria searchCriteria = null;
		return getValues(locale, promptView, dynamicPromptValueContext, returnType, searchCriteria, index, count);
	}

	public Object getValues(Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext,
			ValueType returnType, int index, int count) throws ValueProviderException
	{
		SearchCriteria searchCriteria = null;
		return getValues(locale, promptView, dynamicPromptValueContext, returnType, searchCriteria, index, count);
	}

	public boolean isValueDisplayed()
	{
		return false;
	}

	private Object getValues(Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext,
			ValueType returnType, SearchCriteria searchCriteria, int index, int count) throws ValueProviderException
	{

		Object returnObject = null;

		/**
		 * handle list call, also any search
		 */
		if (returnType == ValueType.LIST
				|| (returnType != ValueType.LIST && searchCriteria != null))
		{
			returnObject = getValuesAsList(locale, promptView, dynamicPromptValueContext, searchCriteria, index, count);
		}
		/**
		 * handle tree call
		 */

		else if (returnType == ValueType.TREE)
		{
			/**
			 * gets the tree values
			 */
			returnObject = getValuesAsTree(locale, promptView, dynamicPromptValueContext);
		}
		else
		{
			// Otherwise try Tree and then List
			returnObject = getValuesAsTree(locale, promptView, dynamicPromptValueContext);
			// For any other type the tree is tried first, and the list is used only when the tree
			// comes back null.
			if (returnObject == null)
			{
				returnObject = getValuesAsList(locale, promptView, dynamicPromptValueContext, searchCriteria, index, count);
			}
		}

		return returnObject;
	}

	private Object getValuesAsList(Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext,
			SearchCriteria searchCriteria, int index, int count) throws ValueProviderException
	{

		try
		{
			/**
			 * Return empty if not all dependent prompt views have values
			 */
			if (null != promptView && !dynamicPromptValueContext.isValueSetForAllDependentPromptViews(promptView))
			{
				return Collections.EMPTY_LIST;
			}

			/**
			 * Get the data provider
			 */
			DataProviderInterface dataprovider = dynamicPromptValueContext.getDataProvider();

			/**
			 * Get the cube name using the sbip url if available
			 */
			if (this.sbipUrl != null && (dataprovider instanceof PromptDataProviderInterface))
			{
				MetadataInterface physicalCube = ((PromptDataProviderInterface) dataprovider)
						.getPhysicalCube(this.sbipUrl);

				if (physicalCube != null)
				{
					cubeName = physicalCube.getName();

					/**
					 * Get the connection
					 */
					LogicalServerInterface logicalServer = ((DataProvider) dataprovider)
							.getOLAPServer(this.sbipUrl);

					isession = (ISession) ((DataProvider) dataprovider).getConnection(logicalServer);
				}
			}
			return super.getValues(locale, searchCriteria, index, count);
		}
		catch (ServerConnectionException se)
		{
			throw new ValueProviderException(se, se.getMessage());
		}
		catch (RemoteException se)
		{
			throw new ValueProviderException(se, se.getMessage());
		}
	}

	private Object getValuesAsTree(Locale locale, PromptViewInterface promptView, DynamicPromptValueContextInterface dynamicPromptValueContext)
			throws ValueProviderException
	{

		Object treeModel = null;

		try
		{
			/**
			 * Return an empty tree if not all dependent prompt views have values
			 */
			if (null != promptView && !dynamicPromptValueContext.isValueSetForAllDependentPromptViews(promptView))
			{
				// Same rule as the list path, but the result is an empty tree with a blank root so
				// callers still receive a tree model.
				return new MetadataTreeModel(new MetadataEntityTreeNode(""));
			}

			/**
			 * Get the data provider
			 */
			DataProviderInterface dataprovider = dynamicPromptValueContext.getDataProvider();

			/**
			 * Get the cube name using the sbip url if available
			 */
			if (this.sbipUrl != null && (dataprovider instanceof PromptDataProviderInterface))
			{
				MetadataInterface physicalCube = ((PromptDataProviderInterface) dataprovider)
						.getPhysicalCube(this.sbipUrl);

				if (physicalCube != null)
				{
					cubeName = physicalCube.getName();

					/**
					 * Get the connection
					 */
					LogicalServerInterface logicalServer = ((DataProvider) dataprovider)
							.getOLAPServer(this.sbipUrl);

					isession = (ISession) ((DataProvider) dataprovider).getConnection(logicalServer);
				}
			}

			/**
			 * Call the super to return tree model
			 */
			treeModel = super.getValues(locale, ValueType.TREE);
		}
		catch (ServerConnectionException se)
		{
			// Unlike the list path, the wrapped exception carries no message text.
			throw new ValueProviderException(se, null);
		}
		catch (RemoteException se)
		{
			throw new ValueProviderException(se, null);
		}

		return treeModel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Only the inherited clone is made; logicalServerName and sbipUrl are carried over by the
		// shallow field copy of Object.clone, if the superclass uses it.
		PromptMemberValueProvider clone = (PromptMemberValueProvider) super.clone();
		return clone;
	}

	/**
	 * Reads the logical server name in addition to the inherited attributes
	 */
	public void consumeAttributes(AttributesProvider provider)
	{
		super.consumeAttributes(provider);
		// Must run after the inherited attributes are consumed so the attribute order matches
		// writeDefinition.
		setLogicalServerName(provider.consumeAttr(DynamicValueProviderConstants.logicalServerName));
	}

	/**
	 * Writes the logical server name in addition to the inherited definition
	 */
	protected void writeDefinition(Element element, com.ralnoro.util.xmlpersist.PromptsWritingContext writingContext) throws BackingStoreException
	{
		super.writeDefinition(element, writingContext);
		XmlUtil.setAttr(element, DynamicValueProviderConstants.logicalServerName, getLogicalServerName());
	}

	/**
	 * Return the prompt name for this object
	 * 
	 * @return the name of the prompt to store in the preference store
	 */
	public String getDefinitionElementName()
	{
		return "PromptMemberValueProvider";
	}

}
