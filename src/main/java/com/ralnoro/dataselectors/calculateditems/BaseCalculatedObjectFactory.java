package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.dataselectors.filters.DefaultFilterValue;
import com.ralnoro.dataselectors.filters.FilterValueInterface;
import com.ralnoro.expressions.visuals.DataSourceTreeInterface;
import com.ralnoro.expressions.visuals.DefaultFunctionTree;
import com.ralnoro.expressions.visuals.DefaultOperationList;
import com.ralnoro.expressions.visuals.FunctionTreeInterface;
import com.ralnoro.expressions.visuals.OperationListInterface;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.dataservices.PossibleFilterValue;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ParseExpressionException;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ChainedException;
import com.ralnoro.util.UncheckedException;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.fs.ServicesLogFactory;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The generic implementation to be used as calculated item business logic.
 */
public abstract class BaseCalculatedObjectFactory implements CalculatedObjectFactoryInterface 
{
	/** Root directory for resource bundle messages. */
	public static final String RB_KEY 							= "BaseCalculatedObjectFactory.";
	/** Business model - metadata layer view of the solution or package. */
	BusinessModel _businessModel  								= null;
	/** Properties object in sync with the underlying data layer server
	 * and driver capabilities. */
	ServerProperties _serverProperties  						= null;
	/** Cached list of mathematical operations supported by the data layer. */
	OperationListInterface _operationList 						= null;
	/** Cached list of functions, with descriptions, for the data layer. */
	FunctionTreeInterface  _functionTree  						= null;
	/** Cached tree of physical data sources available in the metadata layer. */
	DataSourceTreeInterface _physicalDataSourceTree 			= null;
	/** Cached tree of business data sources available in the metadata layer. */
	DataSourceTreeInterface _dataItemDataSourceTree 			= null;
	
	/** 
	 * The locale to use when parsing calculated items, for creating and updating them, 
	 * if different from the default locale of the JVM. 
	 */
	private Locale locale;
	/**
	 * The utility for building and parsing metadata expression strings.
	 */
	static StringExpressionUtil _stringExpressionUtil  			= null;
	
	private CommonLoggerInterface log = null;
	
	protected HashMap parseExpressionMap;
	
	/** 
	 * Default indicator for where to expect the expressions to be
	 * resolved within the metadata (physical or business domains).  The default is for
	 * business item logic and must be changed to physical item
	 * logic after class construction if desired.
	 */
	ResourceScope _scope = ResourceScope.BUSINESS_SCOPE;

	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.NoMetadataService"
	 */
	public static String ERROR_NOMETADATASERVICE = 
		RB.getStringResource(RB_KEY,"ErrorMessage.NoMetadataService.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.NoDataServices"
	 */
	public static String ERROR_NODATASERVICES =
		RB.getStringResource(RB_KEY,"ErrorMessage.NoDataServices.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.RemovingDataItem"
	 */
	public static String ERROR_REMOVINGDATAITEM =
		RB.getStringResource(RB_KEY,"ErrorMessage.RemovingDataItem.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.CreatingDataItem"
	 */
	public static String ERROR_CREATINGDATAITEM =
		RB.getStringResource(RB_KEY,"ErrorMessage.CreatingDataItem.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.AddingDataItem"
	 */
	public static String ERROR_ADDINGDATAITEM =
		RB.getStringResource(RB_KEY,"ErrorMessage.AddingDataItem.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.UpdatingDataItem"
	 */
	public static String ERROR_UPDATINGDATAITEM =
		RB.getStringResource(RB_KEY,"ErrorMessage.UpdatingDataItem.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.UpdatingExpr"
	 */
	public static String ERROR_UPDATINGEXPR =
		RB.getStringResource(RB_KEY,"ErrorMessage.UpdatingExpr.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.FindingIconImage"
	 */
	public static String ERROR_FINDINGICONIMAGE =
		RB.getStringResource(RB_KEY,"ErrorMessage.FindingIconImage.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.ParsngExprText"
	 */
	public static String ERROR_PARSINGEXPRTEXT =
		RB.getStringResource(RB_KEY,"ErrorMessage.ParsngExprText.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.FormattingExprText"
	 */
	public static String ERROR_FORMATTINGEXPRTEXT =
		RB.getStringResource(RB_KEY,"ErrorMessage.FormattingExprText.txt");
	
	/**
	 * Used to save the cached Map built during the 
	 * {@link #getLevelNameMap(boolean)} operation.
	 */
	private Map _cachedDataItemLevelsNamed = null;
	/**
	 * Used to save the cached Map built during the
	 * {@link #getLevelNameMap(boolean)} and 
	 * {@link #getMemberNames(String)} process.
	 */
	private Map _cachedDataItemLevelsNamedMembers = new HashMap();
	
	/** The starting id value for duplicate names. */
	int _simpleDuplicateStartIndex = INDEX_SIMPLE_DUPLICATE_START;
	/** The static format to apply to duplicate names. */
	String _simpleDuplicateNameFormat = FORMAT_SIMPLE_DUPLICATE_NAME;
	/** The static format to apply when displaying the names of level objects. */
	String _simpleDisplayNameFormat = FORMAT_SIMPLE_DISPLAYNAME;
	
	/** Whether the data source tree has been initialized. */
	private boolean _inittedDST = false;
	/** The scope used when the DST was cached. */
	private ResourceScope _scopeOfDST = null;
	/** The cached data source tree model object. */
	private DataSourceTreeInterface _dataSourceTree = null;
	
	/** Multi-purpose map of cached lists from business model children. */
	public Map _cachedChildrenLists = new HashMap();
	/** logic to parse time & date functions.  */
	protected DataSelection _timeDateSyntaxDataSelection = null;
	/** cache for the parsing of time or date functions. */
	protected Map _timeDateLookupCache = new HashMap();
	
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.TypeNotSet"
	 */
	public static String ERROR_TYPENOTSET = 
		RB.getStringResource(RB_KEY,"ErrorMessage.TypeNotSet.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.TypeInvalid"
	 */
	public static String ERROR_TYPEINVALID = 
		RB.getStringResource(RB_KEY,"ErrorMessage.TypeInvalid.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.InvalidItem"
	 */
	public static String ERROR_INVALIDITEM = 
		RB.getStringResource(RB_KEY,"ErrorMessage.InvalidItem.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.InvalidExpr"
	 */
	public static String ERROR_INVALIDEXPR = 
		RB.getStringResource(RB_KEY,"ErrorMessage.InvalidExpr.txt");
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.InvalidItem.Label"
	 */
	public static String ERROR_INVALIDITEM_LABEL = 
		RB.getStringResource(RB_KEY,"ErrorMessage.InvalidItem.Label.txt");
	/** The maximum number of characters that a column name can contain,
	 * when the column is displayed to the user in an olap cube. */
	public static int MAXIMUM_OLAPLABELLENGTH = 30;
	/** 
	 * Message resource definition for RESOURCE BUNDLE:      "ErrorMessage.InvalidItem.OlapLabelLength"
	 * @see #MAXIMUM_OLAPLABELLENGTH
	 */
	public static String ERROR_INVALIDITEM_OLAPLABELLENGTH =
		RB.getStringResource(RB_KEY,"ErrorMessage.InvalidItem.OlapLabelLength.fmt.txt");
	/** Exception message from the last time the expression (DataItem/Expression pair)
	 * was validated. */
	public String lastInvalidCalculatedItemMessage = null;
	
	/** 
	 * The image name for generic data sources.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_DATASOURCE = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_DATASOURCE.image");
	/** 
	 * The image name for the data source collections.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_COLLECTION = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_COLLECTION.image");
	/** 
	 * The image name for closed folder collections.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_FOLDER_CLOSED =
		RB.getStringResource(RB_KEY,"IMAGENAME_FOLDER_CLOSED.image");
	/** 
	 * The image name for opened folder collections.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_FOLDER_OPENED =
		RB.getStringResource(RB_KEY,"IMAGENAME_FOLDER_OPENED.image");
	/** 
	 * The image name for dataset-type tables.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_DATASET =
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_DATASET.image");
	/** 
	 * The image name for column-type tables.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_TYPE_COLUMN =
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_TYPE_COLUMN.image");
	/** 
	 * The image name for prompt-type (reference) objects.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_TYPE_PROMPT = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_TYPE_PROMPT.image");
	/** 
	 * The image name for cube-type tables.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_CUBE = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_CUBE.image");
	/** 
	 * The image name for cube-level-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_CUBE_LEVEL = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_CUBE_LEVEL.image");
	/** 
	 * The image name for cube-dimension-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_CUBE_DIMENSION = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_CUBE_DIMENSION.image");
	/** 
	 * The image name for cube-hierarchy-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_CUBE_HIERARCHY = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_CUBE_HIERARCHY.image");
	/** 
	 * The image name for cube-measure-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_CUBE_MEASURE = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_CUBE_MEASURE.image");
	/** 
	 * The image name for filter-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_FILTER = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_FILTER.image");
	/** 
	 * The image name for prompted-filter-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_PROMPTED_FILTER = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_PROMPTED_FILTER.image");
	/** 
	 * The image name for measure-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_MEASURE = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_MEASURE.image");
	/** 
	 * The image name for detail-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_DETAIL = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_DETAIL.image");
	/** 
	 * The image name for category-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_CATEGORY = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_CATEGORY.image");
	/** 
	 * The image name for prompted-measure-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_PROMPTED_MEASURE = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_PROMPTED_MEASURE.image");
	/** 
	 * The image name for prompted-detail-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_PROMPTED_DETAIL = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_PROMPTED_MEASURE.image");
	/** 
	 * The image name for prompted-category-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_OBJECT_PROMPTED_CATEGORY = 
		RB.getStringResource(RB_KEY,"IMAGENAME_OBJECT_PROMPTED_CATEGORY.image");
	/** 
	 * The image name for character-column-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_COLUMN_TYPE_CHARACTER = 
		RB.getStringResource(RB_KEY,"IMAGENAME_COLUMN_TYPE_CHARACTER.image");
	/** 
	 * The image name for numeric-column-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_COLUMN_TYPE_NUMERIC = 
		RB.getStringResource(RB_KEY,"IMAGENAME_COLUMN_TYPE_NUMERIC.image");
	/** 
	 * The image name for date-column-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_COLUMN_TYPE_DATE = 
		RB.getStringResource(RB_KEY,"IMAGENAME_COLUMN_TYPE_DATE.image");
	/** 
	 * The image name for time-column-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_COLUMN_TYPE_TIME = 
		RB.getStringResource(RB_KEY,"IMAGENAME_COLUMN_TYPE_TIME.image");
	/** 
	 * The image name for datetime-column-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_COLUMN_TYPE_TIMESTAMP = 
		RB.getStringResource(RB_KEY,"IMAGENAME_COLUMN_TYPE_TIMESTAMP.image");
	/** 
	 * The image name for character-level-member-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_MEMBER_TYPE_CHARACTER = 
		RB.getStringResource(RB_KEY,"IMAGENAME_MEMBER_TYPE_CHARACTER.image");
	/** 
	 * The image name for numeric-level-member-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_MEMBER_TYPE_NUMERIC = 
		RB.getStringResource(RB_KEY,"IMAGENAME_MEMBER_TYPE_NUMERIC.image");
	/** 
	 * The image name for date-level-member-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_MEMBER_TYPE_DATE = 
		RB.getStringResource(RB_KEY,"IMAGENAME_MEMBER_TYPE_DATE.image");
	/** 
	 * The image name for time-level-member-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_MEMBER_TYPE_TIME = 
		RB.getStringResource(RB_KEY,"IMAGENAME_MEMBER_TYPE_TIME.image");
	/** 
	 * The image name for datetime-level-member-type definitions.
	 * The text is format bundle to promote translation.  
	 */
	public static String IMAGENAME_MEMBER_TYPE_TIMESTAMP = 
		RB.getStringResource(RB_KEY,"IMAGENAME_MEMBER_TYPE_TIMESTAMP.image");
	
	/** A cached list of image names for expandable objects. */
	private Map cachedImageNamesExpanded = null;
	/** A cached list of image names for non-expandable objects. */
	private Map cachedImageNamesCollapsed = null;
	/** A factory association for conversion of image names into actual ImageIcon instances. */
	private ImageIconFactoryInterface _imageIconFactory = null;
	/** A cached list of resolved image icons by image name. */
	private Map cachedImageIcons = null;

	/** The default starting index for duplicate names. */
	private static final int INDEX_SIMPLE_DUPLICATE_START = 
		Integer.parseInt(RB.getStringResource(RB_KEY,"INDEX_SIMPLE_DUPLICATE_START.notrans"));
	/** 
	 * The name format to use when adding a simple duplicate numeric suffix.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String FORMAT_SIMPLE_DUPLICATE_NAME =
		RB.getStringResource(RB_KEY,"FORMAT_SIMPLE_DUPLICATE_NAME.fmt.txt");
	/** 
	 * The name format to use when displaying a level name with its hierarchy.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String FORMAT_SIMPLE_DISPLAYNAME =
		RB.getStringResource(RB_KEY,"FORMAT_SIMPLE_DISPLAYNAME.fmt.txt");
	
	/** Messages. */
	public static String LABEL_CALCITEM_TYPE_NOT_SET = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_NOT_SET.txt");
	public static String LABEL_CALCITEM_TYPE_BITSTRING = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_BITSTRING.txt");
	public static String LABEL_CALCITEM_TYPE_NUMERIC = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_NUMERIC.txt");
	public static String LABEL_CALCITEM_TYPE_CHARACTER = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_CHARACTER.txt");
	public static String LABEL_CALCITEM_TYPE_DATE = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_DATE.txt");
	public static String LABEL_CALCITEM_TYPE_TIME = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_TIME.txt");
	public static String LABEL_CALCITEM_TYPE_TIMESTAMP = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_TIMESTAMP.txt");
	public static String LABEL_CALCITEM_TYPE_INTERVAL_YM = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_INTERVAL_YM.txt");
	public static String LABEL_CALCITEM_TYPE_INTERVAL_DT = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_INTERVAL_DT.txt");
	public static String LABEL_CALCITEM_TYPE_BOOLEAN = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_BOOLEAN.txt");
	public static String LABEL_CALCITEM_TYPE_OLAP_MEASURE = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_OLAP_MEASURE.txt");
	public static String LABEL_CALCITEM_TYPE_OLAP_CATEGORY = 
		RB.getStringResource(RB_KEY,"LABEL_CALCITEM_TYPE_OLAP_CATEGORY.txt");
	
	private static final String PHYSICAL_TREE_LABEL 			= 
		RB.getStringResource(RB_KEY,"PHYSICAL_TREE_LABEL.txt");
	private static final String PHYSICAL_TREE_DESC 				= 
		RB.getStringResource(RB_KEY,"PHYSICAL_TREE_DESC.txt");
	private static final String BUSINESS_TREE_LABEL 			= 
		RB.getStringResource(RB_KEY,"BUSINESS_TREE_LABEL.txt");
	private static final String BUSINESS_TREE_DESC 				= 
		RB.getStringResource(RB_KEY,"BUSINESS_TREE_DESC.txt");
	private static final String PROPERTY_FILE_TAG_FOR_MDX		= 
		RB.getStringResource(RB_KEY,"PROPERTY_FILE_TAG_FOR_MDX.notrans"); // tag for the MDX function and operation lists
	private static final String PROPERTY_FILE_TAG_FOR_SQL		= 
		RB.getStringResource(RB_KEY,"PROPERTY_FILE_TAG_FOR_SQL.notrans"); // tag for the SQL function and operation lists
	
	/** 
	 * Message text format definition for hierarchies names displayed.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String DISPLAYNAME_TAG_HIERARCHY =
		RB.getStringResource(RB_KEY,"DISPLAYNAME_TAG_HIERARCHY.fmt.txt");
	/** 
	 * Message text format definition for dimension names displayed.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String DISPLAYNAME_TAG_NORMALDIMENSIONS = 
		RB.getStringResource(RB_KEY,"DISPLAYNAME_TAG_NORMALDIMENSIONS.fmt.txt");
	/** 
	 * Message text format definition for measure dimension names displayed.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String DISPLAYNAME_TAG_MEASURESDIMENSION = 
		RB.getStringResource(RB_KEY,"DISPLAYNAME_TAG_MEASURESDIMENSION.fmt.txt");
	/** 
	 * Message text format definition for the default tip text.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_DEFAULT =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_DEFAULT.fmt.txt");
	/** 
	 * Message text format definition for conditional expressions.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_CONDITIONAL =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_CONDITIONAL.fmt.txt");
	/** 
	 * Message text format definition for data items.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_DATAITEM =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_DATAITEM.fmt.txt");
	/** 
	 * Message text format definition for a generic expression object.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_EXPRESSION =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_EXPRESSION.fmt.txt");
	/** 
	 * Message text format definition for physical dimension types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_DIMENSION_NORMAL =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_DIMENSION_NORMAL.fmt.txt");
	/** 
	 * Message text format definition for measure dimension types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_DIMENSION_MEASURES =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_DIMENSION_MEASURES.fmt.txt");
	/** 
	 * Message text format definition for default hierarchy types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_HIERARCHY_DEFAULT =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_HIERARCHY_DEFAULT.fmt.txt");
	/** 
	 * Message text format definition for non-default hierarchy types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_HIERARCHY_OTHER =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_HIERARCHY_OTHER.fmt.txt");
	/** 
	 * Message text format definition for physical measure types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_MEASURE =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_MEASURE.fmt.txt");
	/** 
	 * Message text format definition for physical level types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_LEVEL =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_LEVEL.fmt.txt");
	/** 
	 * Message text format definition for physical member types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_MEMBER =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_MEMBER.fmt.txt");
	/** 
	 * Message text format definition for physical column types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_COLUMN =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_COLUMN.fmt.txt");
	/** 
	 * Message text format definition for relational datasource types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_DATASOURCE_TABLE =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_DATASOURCE_TABLE.fmt.txt");
	/** 
	 * Message text format definition for OLAP datasource types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_DATASOURCE_CUBE =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_DATASOURCE_CUBE.fmt.txt");
	/** 
	 * Message text format definition for other datasource types.  
	 * The text is format bundle to promote translation.  
	 */
	private static final String TIPTEXT_TAG_PHYSICAL_DATASOURCE_OTHER =
		RB.getStringResource(RB_KEY,"TIPTEXT_TAG_PHYSICAL_DATASOURCE_OTHER.fmt.txt");
	
	/** 
	 * The exception stored after an invalid expression parse.
	 */
	public Exception lastInvalidExpressionException = null;
	
	/**
	 * The governing default is read from the bundle when the class loads. A non-numeric value
	 * there makes class initialization fail.
	 */
	private static final String defaultMaxPhysicalValuesToLoadString =
		RB.getStringResource(RB_KEY,"MaximumPhysicalValuesToLoad.num.notrans");
	/** 
	 * The DEFAULT_GOVERNING_LIMIT value will be used to limit the number of 
	 * observation rows returned.
	 */
	public static final int DEFAULT_GOVERNING_LIMIT 			= 
		new Integer(defaultMaxPhysicalValuesToLoadString).intValue();
	
	/** 
	 * The value used to limit the number of observation rows returned.
	 */
	protected int _maxPhysicalValuestoLoad						= 
		DEFAULT_GOVERNING_LIMIT;
	
	/**
	 * Type change warnings are ignored by default, so a -2 reason code clears the stored
	 * exception.
	 */
	protected boolean _isTypeChangeWarningIgnored = true;
	
	/**
	 * Constructor for the calculated object factory.  
	 * Note that in general, sub-classes will use the associated BusinessModel 
	 * pointer for all data and metadata retrieval.
	 * 
	 * @param businessModel The metadata associated to this class instance.
	 * @param scope The resource lookup scope (business or physical scope).
	 */
	public BaseCalculatedObjectFactory(BusinessModel businessModel, ResourceScope scope)
	{
		this(businessModel, scope, null);
	}
	
	/**
	 * Constructor for the calculated object factory.  
	 * Note that in general, sub-classes will use the associated BusinessModel 
	 * pointer for all data and metadata retrieval.
	 * 
	 * @param businessModel The metadata associated to this class instance.
	 * @param scope The resource lookup scope (business or physical scope).
	 * @param locale The locale to use when parsing calculated items.
	 */
	public BaseCalculatedObjectFactory(BusinessModel businessModel, ResourceScope scope, Locale locale)
	{
		// The static utility is reassigned by every constructor. All instances share whatever
		// getInstance returns.
		_stringExpressionUtil = 
			StringExpressionUtil.getInstance();
		_scope = scope;
		_businessModel = businessModel;
		this.locale = locale;
		_init();
	}
	
	/**
	 * Runs from the constructor, so the business model must be non-null here. Failing to read
	 * server properties aborts construction with an UncheckedException.
	 */
	protected void _init()
	{ 
		parseExpressionMap = new HashMap();
		try{
			_serverProperties = _businessModel.getServerProperties();
		}catch(MetadataException e){
			throw new UncheckedException(e,null);
		}
		ServicesLogFactory f = new ServicesLogFactory(_businessModel.getSession());
		log = LoggerRepository.getLogger(BaseCalculatedObjectFactory.class.getName(), f);
	}
	
	/**
	 * The MetadataService is needed by this superclass as a fall-back 
	 * resource for finding metadata, whenever the BusinessModel 
	 * instance is not available, or will not work.
	 * 
	 * @param businessModel The business model used in the case where there is 
	 * an existing connection to use for the metadata service.
	 * @return The metadata service instance to find metadata.
	 */
	public static IntelligentQueryMetadataServiceInterface getIQueryMetadataService(
			BusinessModel businessModel
	){
		// First try to use the business model object.
		// If that fails, we'll be creating a new session.
		IntelligentQueryMetadataServiceInterface iqueryMetadataService = null;
		// The model's own service is preferred. A new service is created only if none is
		// available, and null is returned if creation fails.
		if(businessModel != null){
			iqueryMetadataService = businessModel.getMetadataService();
		}
		// If no service yet found, create it from scratch.
		if(iqueryMetadataService == null)
		{
			try{
				iqueryMetadataService = IntelligentQueryMetadataServiceFactory.newService();
			}catch(MetadataException me){
				LoggerRepository.getLogger(BaseCalculatedObjectFactory.class.getName(), null).error(
						ERROR_NOMETADATASERVICE,me);
			}
		}
		return iqueryMetadataService;
	}

	/**
	 * Sets the locale to use when parsing calculated items. If this method is not used, the default JVM locale is used.
	 * @param locale The locale to use when parsing calculated items.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * Returns the locale to use when parsing calculated items. If this method is not used, the default JVM locale is used.
	 * @return The locale to use when parsing calculated items.
	 */
	public Locale getLocale()
	{
		// A null locale is replaced by the JVM default on first read and then kept, so later
		// default changes are not picked up.
		if(locale == null)
			locale = Locale.getDefault();
		return locale;
	}
	
	/**
	 * Determine if we are dealing with a metadata layer of member type
	 * data items or category type data items.
	 * @return <var>true</var> for multi-dimensional metadata layer.
	 */
	public boolean getLevelHasMembers() 
	{
		return (_businessModel.getStructure().isOLAP());
	}
	
	/**
	 * Get a list of measure style dataitems from the metadata
	 * layer, and the possible filter values from the data layer.
	 * <br>
	 * In the case of Multi-dimensional metadata layer, the
	 * declared Measures are the IDs.<br>
	 * In the case of Relational metadata layer, the declared
	 * Measure and/or any Detail declarations qualify as
	 * measure ids.
	 * 
	 * @return An array with Strings which each item
	 * represents a possible measure id.  Note that the 
	 * strings were array-sorted using a vanilla string sort.
	 */
	public String[] getMeasureNames()
	{
		// First get the complete lookup map of all possible
		// dataItem objects that would qualify as a measure object.
		Map measureNameMap = getMeasureNameMap();
		// Now prepare a simple sort on the resulting name set.
		// Allocate an array list, large enough to contain all elements.
		List names = new ArrayList();
		// Retrieve all the set of key associations from the measure Name map.
		Set setOfKeys = measureNameMap.keySet();
		// Iterate over all the key associations.
		Iterator i = setOfKeys.iterator();
		while(i.hasNext())
		{
			// Retrieve the key value at the current position.
			String displayName = (String)i.next();
			// Add this key to the array list.
			names.add(displayName);
		}
		// Create the two working objects for the sorted array
		// of measure names.
		int numMeasures = names.size();
		// Keys come from a HashMap, so their order is arbitrary until the sort below.
		String[] measureNames = (String[])names.toArray(new String[numMeasures]);
		// Perform the sort using a simple string sort.  This is currently
		// using the default (proper) locale, and default
		// (traditional) alphanumeric compare approach. (non-numeric compare)
		Arrays.sort(measureNames,new Comparator(){
			public int compare(Object o1, Object o2) {
				int result = 0;
				if(o1==null)
				{
					if(o2==null)result=0;
					else result = -1;
				}
				else if(o2==null)
				{
					result = 1;
				}
				else {
					String o1string = o1.toString();
					String o2string = o2.toString();
					result = o1string.compareTo(o2string);
				}
				return result;
			}
			public boolean equals(Object obj){
				boolean result = (this == obj);
				return result;
			}
		});
		return measureNames;
	}
	
	/**
	 * Get a list of measure style dataitems from the metadata
	 * layer, and the possible filter values from the data layer.
	 * <br>
	 * In the case of Multi-dimensional metadata layer, the
	 * declared Measures are the IDs.<br>
	 * In the case of Relational metadata layer, the declared
	 * Measure and/or any Detail declarations qualify as
	 * measure ids.
	 * 
	 * @return An redistributable Map with key values as follows: 
	 * <li>Map[key] is the Name string for the Measure object.
	 * <li>Map[value] is the measure insert text for Expression.
	 */
	public Map getMeasureNameMap()
	{
		// Retrieve the list of business model objects.  Those that qualify
		// as measures are selected lower below.
		List measureDataItems = getDataItems(true);
		// Retrieve the calculated items (or measures) in the business model.
		List calculatedDataItems = getBusinessModelCalculatedItemObjects(false);
		// Define an empty result map to use as a return value 
		// when we are done.
		Map resultMap = new HashMap();
		// Prepare the duplicate name lookup table.
		// Keys are the original name string and the current duplicate
		// run count.
		Map duplicateNameMap = new HashMap();
		// Set up to process lists of at "deferred naming" objects.
		// For each stage of the renaming, there is a list [of DataItems]
		// to be processed.
		List deferredListDups = new ArrayList();
		// Prepare the name qualifier array, or starting index.
		Integer simpleDuplicateStartInteger = new Integer(
			getSimpleDuplicateStartIndex()-1);
		// Set up the format string for the duplicate name.
		String simpleDuplicateNameFormat = getSimpleDuplicateNameFormat();
		// Now process each measure (or detail or .. )in the list.
		// The first iterator is for the active duplicate objects list.
		Iterator i = measureDataItems.iterator();
		while(i.hasNext())
		{
			DataItem dataItem = (DataItem)i.next();
			// Determine if this is a local object (in the calculated item list image).
			boolean isLocal = calculatedDataItems.contains(dataItem);
			// Items already defined as calculated items in this model are left out, so a
			// calculated item is not offered as an input to itself.
			if(isLocal) continue;
			// Only data items qualifying as measures are listed.
			if(!_isDataItemMeasure(dataItem)) continue;
			// Get a new name, for the possibly duplicate label.
			String displayName = dataItem.getLabel();
			// Validate that we do not already contain this name.
			// if we do, then add the object information to the
			// follow-up list for later processing.
			if(duplicateNameMap.containsKey(displayName))
			{
				// Add the datatem object to the follow-up list
				// for later processing.
				deferredListDups.add(dataItem);
				continue;
			}
			// The name is unique, therefore initialize the map.
			// Add the string position to the lookup table. Be sure to
			// use an object and not a primitive numeric variable.  This
			// is because we will later use this as a duplicate 
			// counter for names which also occur during later deferred 
			// processing stages.
			duplicateNameMap.put (displayName, simpleDuplicateStartInteger);
			
			String insertValue = null;
			insertValue = getExpressionUtilText(dataItem);
			if(insertValue == null) insertValue = displayName;
			resultMap.put(displayName,insertValue);
		}
		
		// Process the delayed duplicate list.
		Iterator delayedIterator = deferredListDups.iterator();
		while(delayedIterator.hasNext())
		{
			// Retrieve the data item object for this list element.
			DataItem dataItem = (DataItem)delayedIterator.next();
			// Split to retrieve the informational object characteristics.
			String origDisplayName = dataItem.getLabel();
			// Retrieve the current duplicate count on this name.
			Integer count = (Integer)duplicateNameMap.get(origDisplayName);
			// The count read here is the last suffix used for this base name, so the search
			// resumes after it instead of starting over.
			int dupCount = count.intValue();
			// Now, prepare to generate a new name.  
			// Retrieve the original contents.
			String displayName = origDisplayName;
			// Keep doing this until we find a unique name combination.
			while(duplicateNameMap.containsKey(displayName))
			{
				// Increment the number suffix.
				dupCount++;
				// Generate the new name for this membername.
				displayName = MessageFormat.format(simpleDuplicateNameFormat,
					new String[]{origDisplayName,Integer.toString(dupCount)}
				);
			}
			// Make sure that if we do this duplicate name manipulation again,
			// we don't start over at the original number.
			// Re-Save the original object, now with the new duplicate count.
			duplicateNameMap.put(origDisplayName, new Integer(dupCount));
			// Add the new name to the hash so it will be processed eventually.
			duplicateNameMap.put(displayName, new Integer(dupCount));
			String insertValue = null;
			insertValue = getExpressionUtilText(dataItem);
			if(insertValue == null) insertValue = displayName;
			resultMap.put(displayName,insertValue);
		}
		
		return resultMap;
	}

	/**
	 * Get a list of force-leveled dataitems from the metadata
	 * layer, and the possible filter values from the data layer.
	 * <br>
	 * In the case of Multi-dimensional metadata layer, the
	 * declared levels are the IDs.<br>
	 * In the case of Relational metadata layer, the declared
	 * categories are the only available level ids.
	 * 
	 * @param includeHierarchyName A boolean to indicate if the 
	 * name representation of the returned value should be 
	 * prefixed with the hierarchy modifier.
	 * @return An array with Strings which each item
	 * represents a possible level id.  Note that the 
	 * strings were array-sorted using a vanilla string sort.
	 */
	public String[] getLevelNames(boolean includeHierarchyName)
	{
		// First get the complete lookup map of all possible
		// dataItem objects that would qualify as a category object.
		Map levelNameMap = getLevelNameMap(includeHierarchyName);
		// Now prepare a simple sort on the resulting name set.
		// Allocate an array list, large enough to contain all elements.
		List names = new ArrayList();
		// Retrieve all the set of key associations from the hierarchy Name map.
		Set setOfKeys = levelNameMap.keySet();
		// Iterate over all the key associations.
		Iterator i = setOfKeys.iterator();
		while(i.hasNext())
		{
			// Retrieve the key value at the current position.
			String displayName = (String)i.next();
			// Add this key to the array list.
			names.add(displayName);
		}
		// Create the two working objects for the sorted array
		// of level names.
		int numLevels = names.size();
		String[] levelNames = (String[])names.toArray(new String[numLevels]);
		// Perform the sort using a simple string sort.  This is currently
		// using the default (proper) locale, and default
		// (traditional) alphanumeric compare approach. (non-numeric compare)
		Arrays.sort(levelNames,new Comparator(){
			public int compare(Object o1, Object o2) {
				int result = 0;
				if(o1==null)
				{
					if(o2==null)result=0;
					else result = -1;
				}
				else if(o2==null)
				{
					result = 1;
				}
				else {
					String o1string = o1.toString();
					String o2string = o2.toString();
					result = o1string.compareTo(o2string);
				}
				return result;
			}
			public boolean equals(Object obj){
				return this == obj;
			}
		});
		return levelNames;
	}
	/**
	 * Get a list of forced-level dataitems from the metadata
	 * layer, and the possible filter values from the data layer.
	 * <br>
	 * In the case of Multi-dimensional metadata layer, the
	 * declared levels are the IDs.<br>
	 * In the case of Relational metadata layer, the declared
	 * categories are the only available level ids.
	 * 
	 * @param includeHierarchyName A boolean to indicate if the 
	 * name representation of the returned value should be 
	 * prefixed with the hierarchy modifier.
	 * @return An redistributable Map with key values as follows: 
	 * <li>Map[key] is the Name string for the Level object.
	 * <li>Map[value] is the level insert text for Expression.
	 */
	public Map getLevelNameMap(boolean includeHierarchyName)
	{
		// Prepare the lookup table for DataItem objects using the
		// features provided by this superclass.
		if(_cachedDataItemLevelsNamed == null)
		{
			_cachedDataItemLevelsNamed = new HashMap();
		}
		// Clear out the local Level name DataItem cache.
		_cachedDataItemLevelsNamed.clear();
		// Clear out the local Level name Collection cache.
		_cachedDataItemLevelsNamedMembers.clear();
		// Retrieve the list of business objects. (extracted using the
		// property defined DataItem class type.)
		List businessDataItems = getDataItems(true);
		// Define an empty result map to use as a return value 
		// at the end of this method for finding the sorted set of 
		// possible levels as ids.
		Map resultMap = new HashMap();
		// Prepare the duplicate name lookup table.
		// Keys are the original name string and the current duplicate
		// run count.
		Map duplicateNameMap = new HashMap();
		// Set up to process lists of at "deferred naming" objects.
		// For each stage of the renaming, there is a list [of DataItems]
		// to be processed.
		List deferredListDups = new ArrayList();
		// Prepare the name qualifier array, or starting index.
		Integer simpleDuplicateStartInteger = new Integer(
			getSimpleDuplicateStartIndex()-1);
		// Set up the format string for the duplicate name.
		String simpleDuplicateNameFormat = getSimpleDuplicateNameFormat();
		// Now process each data item in the list.
		// The first iterator is for the active duplicate objects list.
		Iterator i = businessDataItems.iterator();
		while(i.hasNext())
		{
			DataItem dataItem = (DataItem)i.next();
			// For each DataItem object, determine if it represents 
			// a level object (or something else, such as a 'detail'.)
			if (_isDataItemLevel(dataItem))
			{
				// Get a new name, for the possibly duplicate label.
				String displayName = _simpleLevelNameFormat(dataItem, includeHierarchyName);
				// Validate that we do not already contain this name.
				// if we do, then add the object information to the
				// follow-up list for later processing.
				if(duplicateNameMap.containsKey(displayName))
				{
					// Add the datatem object to the follow-up list
					// for later processing.
					deferredListDups.add(dataItem);
					continue;
				}
				// The name is unique, therefore initialize the map.
				// Add the string position to the lookup table. Be sure to
				// use an object and not a primitive numeric variable.  This
				// is because we will later use this as a duplicate 
				// counter for names which also occur during later deferred 
				// processing stages.
				duplicateNameMap.put (displayName, simpleDuplicateStartInteger);
				String insertValue = null;
				insertValue = getExpressionUtilText(dataItem);
				if(insertValue == null) insertValue = displayName;
				resultMap.put(displayName,insertValue);
				// Retain the dataitem for later prompts (member value) by 
				// return name.
				// (Using this display name as the key to locate the object instance.)
				_cachedDataItemLevelsNamed.put(displayName,dataItem);
			}
		}
		
		// Process the delayed duplicate list.
		Iterator delayedIterator = deferredListDups.iterator();
		while(delayedIterator.hasNext())
		{
			// Retrieve the data item object for this list element.
			DataItem dataItem = (DataItem)delayedIterator.next();
			// Split to retrieve the informational object characteristics.
			String origDisplayName = _simpleLevelNameFormat(dataItem, includeHierarchyName);
			// Retrieve the current duplicate count on this name.
			Integer count = (Integer)duplicateNameMap.get(origDisplayName);
			int dupCount = count.intValue();
			// Now, prepare to generate a new name.  
			// Retrieve the original contents.
			String displayName = origDisplayName;
			// Keep doing this until we find a unique name combination.
			while(duplicateNameMap.containsKey(displayName))
			{
				// Increment the number suffix.
				dupCount++;
				// Generate the new name for this membername.
				displayName = MessageFormat.format(simpleDuplicateNameFormat,
					new String[]{origDisplayName,Integer.toString(dupCount)}
				);
			}
			// Make sure that if we do this duplicate name manipulation again,
			// we don't start over at the original number.
			// Re-Save the original object, now with the new duplicate count.
			duplicateNameMap.put(origDisplayName, new Integer(dupCount));
			// Add the new name to the hash so it will be processed eventually.
			duplicateNameMap.put(displayName, new Integer(dupCount));
			String insertValue = null;
			insertValue = getExpressionUtilText(dataItem);
			if(insertValue == null) insertValue = displayName;
			resultMap.put(displayName,insertValue);
			// Retain the dataitem for later prompts (member value) by 
			// return name.
			// (Using this display name as the key to locate the object instance.)
			_cachedDataItemLevelsNamed.put(displayName,dataItem);
		}
		return resultMap;
	}
	/**
	 * Get a list of category type data items from the metadata
	 * layer, and the possible filter values from the data layer.
	 * <br>
	 * In the case of Multi-dimensional metadata layer, the
	 * declared Levels are the IDs.<br>
	 * In the case of Relational metadata layer, the declared
	 * Levels cannot be used as level ids.  Only previously 
	 * declared Categories can be used as a Level ID.
	 * 
	 * @param levelName A unique name representing the fully
	 * qualified value for the level name to be used in finding member 
	 * values.  This is normally the output name returned from 
	 * the call to getLevelNames().
	 * @return An array with Strings which each item
	 * represents a possible Member for that level id.
	 * Note that the strings were array-sorted using a vanilla string sort.
	 * @exception UnsupportedOperationException Indicates that the
	 * cache of previous dataItem objects has not yet been initialized
	 * by making a call to getLevelNames().
	 */
	public String[] getMemberNames(String levelName)
	{
		// If the cache has not yet been initialized, then we cannot
		// proceed.
		if(_cachedDataItemLevelsNamed == null)
		{
			throw new UnsupportedOperationException(
				"Level name cache not initialized by getLevelNameMap(...)"
			);
		}
		// Prepare to build an array list of name strings from the stray or category
		// members, or from the level types which have no members.
		List memberNames = new ArrayList();
		// (1) Determine if we have previously generated the array values.
		// (This would only happen if we had already visited the same memberName.
		if(_cachedDataItemLevelsNamedMembers.containsKey(levelName))
		{
			// Save a reference to the Array list 'Members' value if it already exists.
			memberNames = (List)_cachedDataItemLevelsNamedMembers.get(levelName);
		}
		// (2) Now, if the cache also contained the original prompt selection,
		// then process the extraction for the targeted level.
		else if(_cachedDataItemLevelsNamed.containsKey(levelName))
		{
			// Retrieve the dataItem object.
			DataItem item = (DataItem)_cachedDataItemLevelsNamed.get(levelName);
			// Get the expression.
			ExpressionInterface expression = item.getExpression();
			// This is only suitable for Level expression types of fixed members.
			// Otherwise, the applied filter value was only a place-holder, 
			// and the contents of the level are left to the component
			// using this class instance to resolve.
			if(expression instanceof Level)
			{
				// Obtain the level object.
				Level level = (Level)expression;
				// Prepare to retrieve the member list of values.
				List members = null;
				// Retrieve the member list or cached members.
				try{
					// A metadata failure is ignored, leaving the member list null. The level then
					// caches and returns an empty array.
					members = level.getMembers();
				}catch(MetadataException x){
					
				}
				// Now process the return list.
				if(members != null){
					// Prepare a list iterator. 
					ListIterator iterator = members.listIterator();
					// Process each element in this list.
					while(iterator.hasNext())
					{
						// Get the next element in the iterator.
						Member member = (Member)iterator.next();
						// Extract the member name from the property object.
						String displayName = null;
						displayName = getExpressionUtilText(member);
						if(displayName != null){
							// Add it to the return list.
							memberNames.add(displayName);
						}
					}
				}
			}
			// Save a reference to the value found.  This may be an empty
			// array list at this point.
			_cachedDataItemLevelsNamedMembers.put(levelName,memberNames);
		}

		// Now prepare to return the values as an array.
		int numMembers = memberNames.size();
		String[] names = (String[])memberNames.toArray(new String[numMembers]);
		// Perform the sort using a simple string sort.  This is currently
		// using the default (proper) locale, and default
		// (traditional) alphanumeric compare approach. (non-numeric compare)
		Arrays.sort(names,new Comparator(){
			public int compare(Object o1, Object o2) {
				int result = 0;
				if(o1==null)
				{
					if(o2==null)result=0;
					else result = -1;
				}
				else if(o2==null)
				{
					result = 1;
				}
				else {
					String o1string = o1.toString();
					String o2string = o2.toString();
					result = o1string.compareTo(o2string);
				}
				return result;
			}
			public boolean equals(Object obj){
				return this == obj;
			}
		});
		return names;
	}
	
	/**
	 * Gets the starting index applied for duplicate name formatting.
	 * 
	 * @return The starting index applied for duplicate name formatting.
	 */
	public int getSimpleDuplicateStartIndex()
	{
		return _simpleDuplicateStartIndex;
	}

	/**
	 * Sets the directive on how to apply the initial starting simple 
	 * numeric index to all objects having a duplicate name.
	 * 
	 * @param index The starting index applied for duplicate name formatting.
	 * Default is INDEX_SIMPLE_DUPLICATE_START.
	 */
	public void setSimpleDuplicateStartIndex(int index)
	{
		_simpleDuplicateStartIndex = index;
	}
	
	/**
	 * Gets the name format to apply to all objects having a duplicate name.
	 * 
	 * @return The name format to apply to all objects.
	 */
	public String getSimpleDuplicateNameFormat()
	{
		return _simpleDuplicateNameFormat;
	}

	/**
	 * Sets the directive on how to apply for use in all objects having 
	 * a duplicate name.
	 * @param format The format to use when adding a simple duplicate
	 * numeric suffix.  
	 * The format should have two substitutable format elements:
	 * <li>{0} Contains the source name string.
	 * <li>{1} Contains the current incremental index (count).
	 * <br>Example: [{0} ({1})]<br>result: [AABB(10)]
	 * The default is FORMAT_SIMPLE_DUPLICATE_NAME.
	 */
	public void setSimpleDuplicateNameFormat(String format)
	{
		_simpleDuplicateNameFormat = format;
	}
	
	/**
	 * A simple format for how to display level objects.
	 * 
	 * @return The name format to apply to level objects.
	 */
	public String getSimpleDisplayNameFormat()
	{
		return _simpleDisplayNameFormat;
	}

	/**
	 * Describes the format to apply for level objects.
	 * @param format The format to use for level objects.  
	 * The format receives these substitutable format elements:
	 * <li>{0} Contains the source name string.
	 * <li>{1} Contains the part of the level unique name.
	 * The default is FORMAT_SIMPLE_DISPLAYNAME.
	 */
	public void setSimpleDisplayNameFormat(String format)
	{
		_simpleDisplayNameFormat = format;
	}
	
    /**
     * A private method to determine if a data item object can be treated
     * as a 'measure'.  Category items never qualify.  In the case of a 
     * Multidimensional metadata source every other item qualifies; 
     * otherwise the expression type must be numeric.
     * @param dataItem The <B>BusinessModel</B> <I>DataItem</I> object to 
     * check for measure style qualification.
     * @return <var>true</var> if this is a measure type.
     */
    private boolean _isDataItemMeasure(DataItem dataItem)
    {
        if(dataItem == null) {
           return false;
        }
        // Determine if we are using a multidimensional database.
        boolean hasMembers = getLevelHasMembers();
        // Determine the expression type (which does not
        // necessarily represent the member type if we are
        // in multidimensional mode). Also determine the
        // data type usage specifications.
        int type = dataItem.getExpressionType();
        // Numeric expression type.
        boolean typeNumeric = (type == 2);
        DataItemActionType usage = dataItem.getUsage();

        if (usage != DataItemActionType.USAGE_CATEGORY)
        {
           if (hasMembers)
           {
              return true;
           }
           if (typeNumeric)
           {
              return true;
           }
        }
        return false;
    }
    
    /**
     * A private method to determine if a data item object can be treated
     * as a 'level'.  A level can be dimensional such as
     * product.all, product.by_line.all.
     * 
     * @param dataItem The <B>BusinessModel</B> <I>DataItem</I> object to 
     * check for level style qualification.
     * @return <var>true</var> if this is a level type.
     */
    private boolean _isDataItemLevel(DataItem dataItem)
    {
        if(dataItem == null) {
           return false;
        }
        // Determine if we are dealing with a multi-dimensional
        // meta data model.
        boolean hasMembers = getLevelHasMembers();
        // Determine if this is a multi-dimensional database. If not,
        // continue to process the name validation.
        if(!hasMembers)
        {
        	// If we are not multi-dimensional, then the only way
        	// to determine if something is level is to ask for its
        	// expression type.
        	int type = dataItem.getExpressionType();
        	// Character (level) expression type.
        	if (type == 3)
        	{
        		return true;
        	}
        }
        else
        {
        	// If we are multi-dimensional, then we should be being passed in
        	// actual level objects, a category (Level) or measure (Measure) object.
        	ExpressionInterface expression = dataItem.getExpression();
        	if(expression instanceof Level) return true;
        	// Determine if the data item has been annotated to represent a 
        	// dimensional level.
        	if(dataItem.getStructure().equals(StructureOfDataItem.STRUCTURE_LEVEL)) return true;
        }
        
        return false;
    }

    /**
     * A private method to determine an optimal level format, based on
     * the physical metadata associated to this BusinessModel DataItem
     * (e.g. Column, Level) base objects. 
     * @param dataItem The <B>BusinessModel</B> <I>DataItem</I> object to 
     * generate a name from.  This may be of multiple formats.
     * @param includeHierarchyName A type of name to format. If <var>true</var>, 
     * combine the item name with part of the level unique name.
     * @return The name to use as the main level identification.
     */
    private String _simpleLevelNameFormat(DataItem dataItem, boolean includeHierarchyName)
    {
    	// First default our label name to the value shown in the business model.
    	String displayName = dataItem.getLabel();
    	// Get the name format to use for level display names.
    	String displayNameFormat = getSimpleDisplayNameFormat();
    	// Determine if we need to use an alternate name format.
    	if(dataItem.getExpression() instanceof Level)
    	{
    		// Use the level name from the physical layer instead.
    		Level level = (Level)dataItem.getExpression();
    		// The hierarchy form is used only when the Level's unique name has a dot after
    		// position 0. Otherwise the business label is returned unchanged, and so is any
    		// metadata failure.
    		if(includeHierarchyName) try{
    			String uniqueName = level.getUniqueName();
    			int dot = uniqueName.lastIndexOf('.');
    			if(dot > 0)
    			{
    				// The substring starts one character before the last dot, so the text passed
    				// as {1} keeps the character preceding it.
    				uniqueName = uniqueName.substring(dot-1);
    				displayName = MessageFormat.format(displayNameFormat,
    					new String[]{displayName,uniqueName});
    			}
    		}catch(MetadataException x){
    			
    		}
    	}
     	return displayName;
    }

	public DataSourceTreeInterface getPhysicalDataSourceTree() 
	{
		if (_physicalDataSourceTree == null) 
		{
			boolean usePhysical = true;
			_physicalDataSourceTree = new DataSourceTreeModel(PHYSICAL_TREE_LABEL,
					PHYSICAL_TREE_DESC, this, usePhysical);
		}
		return _physicalDataSourceTree;
	}
	public DataSourceTreeInterface getBusinessDataSourceTree() 
	{
		if (_dataItemDataSourceTree == null) 
		{
			boolean usePhysical = false;
			_dataItemDataSourceTree = new DataSourceTreeModel(BUSINESS_TREE_LABEL,
					BUSINESS_TREE_DESC, this, usePhysical);
		}
		return _dataItemDataSourceTree;
	}
	/** 
	 * A method to get the associated Physical metadata layer Prompt (reference)
	 * tree.  This base implementation provides none.
	 * @return <var>null</var>.
	 */
	public DataSourceTreeInterface getPromptDataSourceTree() 
	{
		return null;
	}
	/** 
	 * A method to get the associated metadata layer tree, chosen
	 * by the current resource scope.  
	 * <br>The basic functionality of a Data Source tree was defined
	 * and implemented as DataSourceTreeModel.
	 * @return The a <I>DataSourceTreeInterface</I> object representing a tree
	 * containing all the metadata objects and business items.
	 */
	public DataSourceTreeInterface getDataSourceTree() 
	{
		// Instances will be created upon demand only.
		// Get the design-time intent.
		ResourceScope resourceScope = getResourceScope();
		// Check to see if we have a value defined, and that it is 
		// what we currently expect.
		if(_inittedDST && (_scopeOfDST != resourceScope)) _inittedDST = false;
		// If we have a tree to present, do so.
		if(!_inittedDST){
			// Flag the desire to avoid processing this again.
			_inittedDST = true;
			// Note the intended resource scope for this DST.
			_scopeOfDST = resourceScope;
			// Compute and save a new value by target resource scope.
			if(resourceScope==ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE){
				// Get the physical datasource tree model.
				DataSourceTreeInterface physicalDST = getPhysicalDataSourceTree();
				// Get the business datasource tree model.
				DataSourceTreeInterface businessDST = getBusinessDataSourceTree();
				// The subtree array for the parent model.
				// Note that the order of the nodes is such
				// as to place the business items above the actual
				// physical data sources.
				DataSourceTreeInterface[] subTrees = {businessDST,physicalDST};
				// Generate a parent tree.
				_dataSourceTree = new DataSourceTreeModel(subTrees);
			}else if(resourceScope==ResourceScope.PHYSICAL_SCOPE){
				// Get the physical datasource tree model.
				_dataSourceTree = getPhysicalDataSourceTree();
			}else{
				// Get the business datasource tree model.
				_dataSourceTree = getBusinessDataSourceTree();
			}
		}
		return _dataSourceTree;
	}
	/** 
	 * A method to get the list of associated functions for the system.
	 * @return The a <I>FunctionTreeInterface</I> object.
	 */
	public FunctionTreeInterface getFunctionListTree() 
	{
		if (_functionTree == null) 
		{
			// Server properties take precedence when present. Otherwise the MDX or SQL function
			// list is chosen by model structure.
			if (_serverProperties != null)
			{
				_functionTree = new ServerPropertiesFunctionTree(
						_serverProperties);
			}
			else if (_businessModel.getStructure().isOLAP())
			{
				_functionTree = 
					new DefaultFunctionTree(PROPERTY_FILE_TAG_FOR_MDX);
			}
			else
			{
				_functionTree = 
					new DefaultFunctionTree(PROPERTY_FILE_TAG_FOR_SQL);
			}
		}
		return _functionTree;
	}
	/** 
	 * A method to get the list of associated mathematical operations 
	 * for the system.
	 * @return The a <I>OperationListInterface</I> object, representing
	 * a distinct ordered list of mathematical operations and operators.
	 */
	public OperationListInterface getOperationList() 
	{
		if (_operationList == null) 
		{
			if (_businessModel.getStructure().isOLAP())
			{
				_operationList = 
					new DefaultOperationList(PROPERTY_FILE_TAG_FOR_MDX);
			}
			else
			{
				_operationList = 
					new DefaultOperationList(PROPERTY_FILE_TAG_FOR_SQL);
			}
		}
		return _operationList;
	}

	
	// Begin implementation of QueryToolItemSelectorInterface methods.
	/** 
	 * A method to get all business objects of a given type.  Since
	 * the base implementation does not drive off tables, one must be passed in.
	 * @param includeBaseModels <var>true</var> to consider objects from the base
	 * 											models associated to this instance.
	 * @return A List of business objects associated to this instance and it's 
	 * base models.
	 */
	public List getDataItems(boolean includeBaseModels) 
	{
		// The metadata call takes 1 or 0 for the flag. The returned list is then pruned in place,
		// so it must be a modifiable list.
		List list = _businessModel.getObjects(includeBaseModels?1:0, DataItem.class);
		
		Iterator iter = list.iterator();	
		int i = 0;
		while (iter.hasNext()) 
		{
			i++;
			DataItem dataItem = (DataItem) iter.next();
			// eliminate lingering items that are references, unusable in
			// a query, or fraction of total expressions.
		
			if (dataItem instanceof DataItemReference
				|| !dataItem.isUsableInQuery() 
				|| (dataItem.getExpression() instanceof FractionOfTotalExpression)) // cannot use in expr.
			{
				iter.remove();
			}
		
		} 
		return list;
	}
	// End implementation of QueryToolItemSelectorInterface methods.
	
	
	// Begin implementation of BasicCalculatedObjectFactoryInterface methods.
	/** 
	 * A method to get all business objects that are calculated items.  
	 * @param includeBaseModels <var>true</var> if base models should be considered in 
	 * the calculated item search.
	 * @return List of any and all business objects found in 
	 * connection with this BusinessObject instance.
	 */
	public List getBusinessModelCalculatedItemObjects(boolean includeBaseModels)
	{
		// 1. Create a list to return.
		List items  = new ArrayList();
		// 2. Get the candidate data items.
		List bmObjects  = getDataItems(includeBaseModels);
		for (int i=0;i<bmObjects.size();i++)
		{
			// 3. Get a business item object.
			DataItem dataItem = (DataItem) bmObjects.get(i);
			// 4. Get the expression for this DataItem object.
			ExpressionInterface expression = dataItem.getExpression();
			
			// Determine if this is a simple expression, constant or
			// time based measure.
			if ((dataItem.isCalculatedItem() || expression instanceof TimeExpressionMeasure) && expression != null	&& 
					(	expression instanceof StringExpression || expression instanceof ConstantExpression || expression instanceof TimeExpressionMeasure)
			){
				items.add(dataItem);
			}
		}
		return items;
	}
	
	/**
	 * Removes any previous calculated item 
	 * stored in the business model external storage.  
	 * <br>This should only be called in cases where the item was 
	 * previously initialized using the factory methods defined in
	 * this class.
	 * @param bmObject The object previously initialized by 
	 * the factory method.
	 */
	public void removeBusinessModelCalculatedItemObject(Object bmObject)
	{
		if(	bmObject instanceof DataItem) {
			try {
				_businessModel.removeBusinessItem((DataItem)bmObject);
			} catch (MetadataException e) {
				log.error(ERROR_REMOVINGDATAITEM,e);
			}
		}
	}
	
	/**
	 * No longer supported.
	 * @exception UnsupportedOperationException Always thrown.
	 */
	public Object newBusinessModelCalculatedItemObject()
	{
		throw new UnsupportedOperationException("This method is no longer supported");
	}
	/**
	 * Creates a new business model data item from the given calculated item
	 * and adds it to the business model. 
	 * @param item The calculated item to be stored.
	 * @return The new data item, or <var>null</var> on failure.  
	 */
	public Object newBusinessModelCalculatedItemObject(
		CalculatedItemInterface item)
	{
		if(item == null) return null;
		// Prepare an object to return 
		DataItem dataItem = null;
		try {
			dataItem = _businessModel.newDataItem();
		} catch (MetadataException e) {
			log.error(ERROR_CREATINGDATAITEM,e);
			return null;
		}
		
		// The item is filled before it is added to the model. On failure nothing is added, and
		// null is returned.
		boolean ok = updateBusinessModelObjectFromCalculatedItem(dataItem,item);
		if (! ok ) return null;
		
		try {
			_businessModel.addBusinessItem(dataItem);
		} catch (MetadataException e) {
			log.error(ERROR_ADDINGDATAITEM,e);
			return null;
		}
		
		return dataItem;
	}
	
	/**
	 * Gets a new BasicCalculatedItem object, based on an existing
	 * instance and set of expression attributes.
	 * 
	 * @param toBeCloned the existing instance with properties to be copied
	 * @return The new duplicate item.
	 */
	public CalculatedItemInterface newCalculatedItem(
		CalculatedItemInterface toBeCloned
	){
		// Prepare to generate a model instance using the clone
		// method but with parameters set to extract a non-cloned object.
		CalculatedItemInterface item = 
			newCalculatedItemFromBusinessObject(null);
		// Reset the identifer to nulls, since this is
		// a new instance.
		item.setId(null);
		// Reset the name property.
		item.setLabel(toBeCloned.getLabel());
		// Reset the description information.
		item.setDescription(toBeCloned.getDescription());

		// Now add all the expression values to the new definition.
		item.setExpression(toBeCloned.getExpression());
		item.setExpressionType(toBeCloned.getExpressionType());
		item.setFormat(toBeCloned.getFormat());
		// The V2 fields are copied only when the source is V2, and the new item is assumed to be
		// V2 as well. setMeasureExpression receives the source's measure expression here.
		if(toBeCloned instanceof CalculatedItemV2Interface){
			((CalculatedItemV2Interface)item).setLocale(locale);
			((CalculatedItemV2Interface)item).setMeasureExpression(
				((CalculatedItemV2Interface)toBeCloned).getMeasureExpression()
			);
			((CalculatedItemV2Interface)item).setTimeFunction(
				((CalculatedItemV2Interface)toBeCloned).getTimeFunction()
			);
			((CalculatedItemV2Interface)item).setBasePeriod(
			((CalculatedItemV2Interface)toBeCloned).getBasePeriod()
		);
		}
		return item;
	}
	
	/**
	 * Updates the calculated values, and performs the necessary 
	 * canonical conversion to use the data type standards for
	 * the current metadata layer (multi or relational).
	 * 
	 * @param item The item to be updated and synced.
	 * @param id The intra-model identification for this item.
	 * @param label The high level name (or label) for the
	 * calculated value.
	 * @param desc The description value for the data item object.
	 * @param exprType The expression type id.
	 * @param text The textual expression value.
	 * @return Always <var>true</var>.
	 */
	public boolean updateCalculatedItemFromExprValues(
		CalculatedItemInterface item, 
		String id, String label, String desc,
		int exprType, String text
	){
		// Determine if we are in multi-dimensional mode.
		boolean isOLAP = getLevelHasMembers();
		// Map the expression type to the calculated item type.
		int calcType = item.convertToCalcItemType(exprType,isOLAP);
		// Update the value set with the indicated parameters, using the
		// canonical calc item semantics.
		return updateCalculatedItemFromCalcValues(item,
				id,label,desc,calcType,text
			);
	}
	
	/**
	 * Updates the calculated values using the expected canonical
	 * scheme calculated item types.
	 * 
	 * @param item The item to be updated and synced.
	 * @param id The intra-model identification for this item.
	 * @param label The high level name (or label) for the
	 * calculated value.
	 * @param desc The description value for the data item object.
	 * @param calcType The calculated item type id.
	 * @param text The textual expression value.
	 * @return Always <var>true</var>.
	 */
	public boolean updateCalculatedItemFromCalcValues(
		CalculatedItemInterface item, 
		String id, String label, String desc,
		int calcType,String text
	){
		// Update all the object attributes.
		// identifer.
		item.setId(id);
		// label.
		item.setLabel(label);
		// description.
		item.setDescription(desc);
		// expression text.
		item.setExpression(text);
		// calculated type.
		item.setExpressionType(calcType);
		return true;
	}	
	
	
	/**
	 * Updates and Syncs a calculated item with information
	 * found in the underlying business model metadata.
	 * 
	 * @param item The item to be updated and synced.
	 * @param bmObject The *original* object used as a base
	 * @return Always <var>true</var>.
	 */
	public boolean updateCalculatedItemFromBusinessModelObject(
			CalculatedItemInterface item, Object bmObject)
	{
		boolean isOLAP = getLevelHasMembers();
		ExpressionInterface exprFound = null;
		int expressionType = 0;
		if(	bmObject instanceof DataItem) 
		{
			DataItem dataItem = (DataItem) bmObject;  
			// sync the id
			String dataItemId = dataItem.getIntraModelID(); 
			item.setId(dataItemId);
			// ... the name
			item.setLabel(dataItem.getLabel());
			// ... the description
			item.setDescription(dataItem.getDescription());
			// ... the format
			item.setFormat(dataItem.getFormat());
			// get the expression object
			exprFound = dataItem.getExpression();
			// and the normally reported expression type.
			// Note, we may still need to morph the type
			// to match the CalculatedItem definition.
			expressionType = getDataItemExpressionType(dataItem, isOLAP);
		}
		else if(bmObject instanceof ExpressionInterface)
		{
			// Cast the object type instead.
			exprFound = (ExpressionInterface)bmObject;
			// get the direct expression type.
			expressionType = exprFound.getExpressionType();
		}
		
		// Get the expression object value found.
		if(exprFound != null)
		{
			// If the expression type is not blank, get the 
			// underlying text expression used to create it.
			ExpressionInterface expression = exprFound;
			String textExpression = null;
			if(expression != null) 
			{
				if (expression instanceof ConstantExpression)
				{
					ConstantExpression constantExpr = (ConstantExpression) expression;
					textExpression = constantExpr.getValue();
				}
				else if(expression instanceof TimeExpressionMeasure){
					((CalculatedItemV2Interface)item).setLocale(locale);
					((CalculatedItemV2Interface)item).setTimeFunction(
						((TimeExpressionMeasure)expression).getFunction());
					((CalculatedItemV2Interface)item).setMeasureExpression(
						((TimeExpressionMeasure)expression).getMeasure());
					((CalculatedItemV2Interface)item).setBasePeriod(
						((TimeExpressionMeasure)expression).getPeriod());
					// Time-based items have no parseable text, so the display string is taken from
					// the adapter after the time fields are set. This cast requires the item to be
					// a BaseCalculatedItemAdapter.
					textExpression = ((BaseCalculatedItemAdapter) item).getExpressionAreaString();
				}
				else
				{
					textExpression = getExpressionUtilText(expression);
				}
			}
			// A missing text becomes "" so that the calculated item never holds a null expression
			// after a sync.
			if (textExpression == null) textExpression = "";
		
			// Resolve the expression type based into the 
			// normal calculated item type values.
			int newType = item.convertToCalcItemType(expressionType, isOLAP);
			// Convert the type and set the item type.
			item.setExpression(textExpression);
			item.setExpressionType(newType);
		}
		return true;
	}
	
	/**
	 * Returns the actual data item type.  This can vary by the 
	 * relational model, and the business model.
	 * 
	 * @param dataItem The business model object to be retrieved.
	 * @param isOLAP Indicator that the metadata layer is
	 * multi-dimensional, and has the usage attribute.
	 * @return The underlying data type to be used normally
	 * for the given business model object type.
	 */
	int getDataItemExpressionType(DataItem dataItem, boolean isOLAP)
	{
		// First get the normally reported expression type.
		// Note, we morph the type for a member to to match
		// the CalculatedItem definition.
		int expressionType = dataItem.getExpressionType();
		// If the type is numeric and we are in multi-dimensional mode,
		// then determine if we should report it as a level type, based
		// on the structure value for this dataItem.
		if(isOLAP && expressionType == 2)
		{
			// Determine if this is a member object to use in computing.
			StructureOfDataItem struc = dataItem.getStructure();
			// Compare the current selector with the known structure
			// types associated to the Levels or Categories.
			if(!struc.equals(StructureOfDataItem.STRUCTURE_MEASURE))
			{
				expressionType = 3;
			}
		}
		return expressionType;
	}
	
	/**
	 * Sets the format on a dataItem.
	 * @param dataItem The item to modify.
	 * @param format The format to be set.
	 * @return <var>true</var> if the format is unchanged or was set.
	 */
	public static boolean setFormat(DataItem dataItem, String format)
	{
        String oldFormat = dataItem.getFormat();
        if (oldFormat == null && format == null) {
            return true;  // no format is the same as no format
        }
        if (oldFormat != null && format != null) {
            // Formats are compared after trimming, so whitespace-only differences count as
            // unchanged and do not need the OTHER_FORMAT action.
            if (oldFormat.trim().compareTo(format.trim()) == 0) {
                return true;  // no change then
            }
        }
		// When the data item does not support format changes, false is returned without attempting
		// the change.
		if (!dataItem.isActionSupported(DataItemActionType.OTHER_FORMAT)) return false;
		try {
			dataItem.setFormat(format);
		} catch (MetadataException e) {
			LoggerRepository.getLogger(BaseCalculatedObjectFactory.class.getName(), null).error(ERROR_UPDATINGDATAITEM,e);
			return false;
		}
		return true;
	}
	
	/**
	 * Updates the basic business object set of attributes, based
	 * on information found in the BasicCalculatedItem instance.
	 * 
	 * @param bmObject The object to be updated.
	 * @param item Calculated Item to be copied and synced.
	 * @return <var>true</var> on success.
	 */
	public boolean updateBusinessModelObjectFromCalculatedItem(
			Object bmObject, CalculatedItemInterface item)
	{
		boolean isOLAP = getLevelHasMembers();
		if(	bmObject instanceof DataItem)
		{
			// Cast the generic object into a known value.
			DataItem dataItem = (DataItem) bmObject;
			// Obtain the canonical calculated item type, and compute
			// the internal expression type from it.
			int calculatedItemType = item.getExpressionType();
			int newType = item.convertToExpressionType(calculatedItemType,isOLAP);
			// Next, apply the current expression text and computed internal type.
			String textExpression = item.getExpression();
			// store the current sort direction
			DataItemActionType sortDirection = dataItem.getSortDirection();
			try {
				// sync the id
				String newId = item.getId(); 
				// sync the name, which will be used to generate new ID in the model.
				String newLabel = item.getLabel();
				
				// If we didn't yet have the old ID yet, then the Calculated Item 
				// contents did not point to anything in particular found in the 
				// business model.
				if(newId == null)
				{
					// Generate a new name to match the name desired.
					newId = _businessModel.generateIntraModelID(newLabel);
					// Now get a new Id placed into the Business model.
					dataItem.setIntraModelID(newId);
					// Save a reference to the new identifer in the CalculatedItem.
					item.setId(newId);
				}
				
				dataItem.setLabel(newLabel);
				// sync the description
				dataItem.setDescription(item.getDescription());
			} catch (MetadataException e) {
				log.error(ERROR_UPDATINGDATAITEM,e);
				return false;
			}

			boolean isTimeCalc = false;
			//check and see if we are using the time functions
			if(item instanceof CalculatedItemV2Interface)
				isTimeCalc = ((CalculatedItemV2Interface)item).isTimeBasedItem();
			
			// Prepare to build the expression string.
			Object o = null;
			// Empty text is never parsed. A non-time item with empty text leaves o null, and the
			// method returns false.
			if (    textExpression != null 
					&& textExpression.length() > 0
					&& !isTimeCalc )
			{
				// Build the expression from the text against the
				// metadata expression evaluator through this method call.
				o = newExpressionUtilExpression(textExpression, newType);
			}
			//Is it a new Timebased function
			else if(isTimeCalc)
			{
				// Time-based items are built from the stored measure and function instead of
				// parsing text. The base period is set only when it is non-empty.
				o = new TimeExpressionMeasure((DataItem)((CalculatedItemV2Interface) item).getMeasureExpression(),
						((CalculatedItemV2Interface)item).getTimeFunction());
				String bp = ((CalculatedItemV2Interface)item).getBasePeriod();
				if(bp != null && bp.length() > 0)
					((TimeExpressionMeasure)o).setPeriod(bp);
			}
				
			// No expression could be built.
			if(o == null) {
				return false;
			}
			// Set the medata layer expression.
			try {
				// Set the expression.
				dataItem.setExpression((ExpressionInterface)o);
				
				// Now synthesize the proper format instance for this parser.
				String format = item.getFormat();
				// If the format by default not set, manufacture it from the
				// underlying metadata resources.  This logic does not occur
				// if the format was entered in the CalculatedItem instance.
				if(format == null)
				{
					// Fill in the format from the metadata resources.
					format = getFormatFromResources(dataItem);
					// Sync the calculated item.  This way, the user of
					// that object will also quickly see the same result.
					if(format != null) item.setFormat(format);
				}
				// Set the format instance, or set it to itself.
				setFormat(dataItem, format);
				
				// restore the current sort direction since send of expression could change it
				if (sortDirection != DataItemActionType.SORT_NONE)
					dataItem.setSortDirection(sortDirection);
			} catch (MetadataException e) {
				log.error(ERROR_UPDATINGEXPR,e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This method attempts to set the format, based on the resource
	 * formats already set for the expression object used to train this
	 * value.  Normally, this is for an object retrieved from a 
	 * Business metadata layer.  
	 * <br>The first non-null format of the referenced data items is
	 * used.  Otherwise, the result is <var>null</var>.
	 * 
	 * @param bmObject The object to have the format extracted 
	 * by computing a union of the items
	 * @return The format or <var>null</var> if none found.
	 */
	public String getFormatFromResources(Object bmObject)
	{
		String format = null;
		// Determine if this object instance could reference a 
		// resource instance with a non-null format.
		if(bmObject instanceof BusinessModelResourceReferencer)
		{
			BusinessModelResourceReferencer bmrReferencer = 
				(BusinessModelResourceReferencer)bmObject;
			// Get the list of referenced data item resources.
			List resources = bmrReferencer.getResources(
				DataItem.class, 2);
			// Check the format for each object, stopping at the
			// first non-null one.
			Iterator iter = resources.iterator();
			while (iter.hasNext()) 
			{
				DataItem childDataItem = (DataItem)iter.next();
				// Stops at the first referenced data item with a format. The resulting order
				// depends on the order of getResources.
				format = childDataItem.getFormat();
				if(format != null)
				{
					break;
				}
			}
		}
		return format;
	}	
	
	/**
	 * Returns the array of type names for use in promptable style 
	 * interfaces, adjusted based on the OLAP flag.
	 * @return An array of strings for all item type names
	 * defined as optional user selections.
	 */
    public String[] getExpressionTypeNames()
    {
    	// Retrieve the OLAP mode from a previously calculated member value.
    	boolean isOLAP = getLevelHasMembers();
    	// Deviate the implementation to a static method, for use
    	// by the default and non initialized instances.
		return getCalcItemTypeNames(isOLAP);
    }
	
    /**
     * Returns the array of type names for use in promptable style 
     * interfaces, adjusted based on the OLAP flag.
     * @param isOLAP The flag to indicate that the OLAP items should
     * be returned instead.
     * @return An array of strings for all item type names
     * defined as optional user selections.
     */
    public static String[] getCalcItemTypeNames(boolean isOLAP)
    {
    	String[] returnNames;
    	// Determine if we are dealing with a metadata layer of member type
    	// data items or category type data items.
        if (isOLAP)
        {
        	returnNames = new String[] {
        		LABEL_CALCITEM_TYPE_OLAP_MEASURE,
	        	LABEL_CALCITEM_TYPE_OLAP_CATEGORY
	        };
        }
        else
        {
        	returnNames = new String[] {
	                LABEL_CALCITEM_TYPE_NOT_SET,
	                LABEL_CALCITEM_TYPE_NUMERIC,
                    LABEL_CALCITEM_TYPE_CHARACTER,
	                LABEL_CALCITEM_TYPE_DATE,
	                LABEL_CALCITEM_TYPE_TIME,
	                LABEL_CALCITEM_TYPE_TIMESTAMP
	        };
        }
        return returnNames;
    }
	
    /**
     * Returns the array of type value (IDs) which are shown to the 
     * user via the new Calculated Item scheme based Type names.
     * Use {@link #getCalcItemTypeNames} to match a name to the 
     * value or position.
     * @return An array of integers for all item type values
     * defined as optional user selections.
     */
    public int[] getExpressionTypeValues()
    {
    	// Retrieve the OLAP mode from a previously calculated member value.
    	boolean isOLAP = getLevelHasMembers();
    	// Deviate the implementation to a static method, for use
    	// by the default and non initialized instances.
		return getCalcItemTypeValues(isOLAP);
    }
	
    /**
     * Returns the array of type value (IDs) which are shown to the 
     * user via the new Calculated Item scheme based Type names.
     * Use {@link #getCalcItemTypeNames} to match a name to the 
     * value or position.
     * @param isOLAP The flag to indicate that the OLAP items should
     * be returned instead.
     * @return An array of integers for all item type values
     * defined as optional user selections.
	 */
    public static int[] getCalcItemTypeValues(boolean isOLAP)
    {
    	int[] returnValues;
    	// Determine if we are dealing with a metadata layer of member type
    	// data items or category type data items.
        if(isOLAP)
        {
        	// Measure, category.
        	returnValues = new int[] { -2, -3 };
        }
        else
        {
        	// Not set, numeric, character, date, time, timestamp.
    	returnValues = new int[] { 0, 2, 3, 4, 5, 6 };
        }
    	return returnValues;
    }

    /**
     * Computes an appropriate type for being used as a Calculated
     * Item.
     * @param expressionType The internal expression type being 
     * considered.
     * @param isOlap Indicates that we must consider the validity
     * of the type Measure and Level. In general, this
     * is the value for {@link #getLevelHasMembers}.
     * @return One of the canonical Calculated Item types,
     * matching the convention by {@link #getCalcItemTypeValues}.
     */
    public static int convertToCalcItemType(int expressionType, boolean isOlap)
    {
    	int newType = -1;
    	// In OLAP, every type other than 0 and character collapses to measure (-2). For example,
    	// date (4) becomes -2.
    	if(isOlap){
	    	switch(expressionType)
	    	{
	    		case 0:
	    			newType = 0;
	    			break;
	    		case 3:
	    			newType = -3;
	    			break;
	    		default:	// Numeric, Measure, etc, and by default
	    			newType = -2;
	    	}
    	}else{
	    	// Relational types 0 to 9 map to themselves. Any other value, including the OLAP codes
	    	// -2 and -3, becomes 0.
	    	switch(expressionType)
	    	{
	    		case 0:
	    			newType = 0;
	    			break;
	    		case 1:
                    newType = 1;
	    			break;
	    		case 2:
	    			newType = 2;
	    			break;
	    		case 3:
	    			newType = 3;
	    			break;
	    		case 4:
	    			newType = 4;
	    			break;
	    		case 5:
	    			newType = 5;
	    			break;
	    		case 6:
	    			newType = 6;
	    			break;
	    		case 7:
	    			newType = 7;
	    			break;
	    		case 8:
	    			newType = 8;
	    			break;
	    		case 9:
	    			newType = 9;
	    			break;
	    		default:
	    			newType = 0;
	    	}
    	}
    	return newType;
    }

	/**
	 * Returns the localized label for the given expression type code.
	 * @param expressionType The expression type value
	 * @param isOlap true if this is an olap database
	 * @return String The localized label for the expression type value
	 */
	public static String getExpressionTypeLabel(int expressionType, boolean isOlap) {
		String result = null;
		// In OLAP only 0 and character (3) have their own labels; every other code is labelled as
		// a measure.
		if (isOlap) {
			switch (expressionType) {
			case 0:
						result = LABEL_CALCITEM_TYPE_NOT_SET ;
						break;
					case 3 :
						result = LABEL_CALCITEM_TYPE_OLAP_CATEGORY ;
						break;
					default:
						result = LABEL_CALCITEM_TYPE_OLAP_MEASURE;
			}
		} else {
			switch (expressionType) {
				case 0:
						result = LABEL_CALCITEM_TYPE_NOT_SET ;
						break;
					case 1 :
						result = LABEL_CALCITEM_TYPE_BITSTRING ;
						break;
					case 2 :
						result = LABEL_CALCITEM_TYPE_NUMERIC ;
						break;
					case 3 :
						result = LABEL_CALCITEM_TYPE_CHARACTER ;
						break;
					case 4 :
						result = LABEL_CALCITEM_TYPE_DATE ;
						break;
					case 5 :
						result = LABEL_CALCITEM_TYPE_TIME ;
						break;
					case 6 :
						result = LABEL_CALCITEM_TYPE_TIMESTAMP ;
						break;
					case 7 :
						result = LABEL_CALCITEM_TYPE_INTERVAL_YM ;
						break;
					case 8 :
						result = LABEL_CALCITEM_TYPE_INTERVAL_DT ;
						break;
					case 9 :
						result = LABEL_CALCITEM_TYPE_BOOLEAN ;
						break;
					default :
						result = LABEL_CALCITEM_TYPE_NOT_SET ;
			}
		}
		return result;
	}

    /**
     * Computes an appropriate type for being used as an Expression.
     * @param calculatedItemType One of the canonical Calculated Item types,
     * matching the convention by {@link #getCalcItemTypeValues}.
     * @param isOLAP Indicates that we must consider the validity
     * of the type Measure and Level. In general, this
     * is the value for {@link #getLevelHasMembers}.
     * @return The internal expression type being 
     * considered.
     */
    public static int convertToExpressionType(int calculatedItemType, boolean isOLAP)
    {
    	int newType = -1;
    	// This inverts convertToCalcItemType in OLAP. -3 becomes character (3), 0 stays 0, and any
    	// other value, such as -2, becomes numeric (2).
    	if(isOLAP){
	    	switch(calculatedItemType)
	    	{
	    		case 0:
	    			newType = 0;
	    			break;
	    		case -3:
	    			newType = 3;
	    			break;
	    		default:	// Numeric, Measure, etc, and by default
	    			newType = 2;
	    	}
    	}else{
	    	// Relational codes 0 to 9 pass through unchanged. Negative OLAP codes fall back to 0.
	    	switch(calculatedItemType)
	    	{
	    		case 0:
	    			newType = 0;
	    			break;
	    		case 1:
	    			newType = 1;
	    			break;
	    		case 2:
	    			newType = 2;
	    			break;
	    		case 3:
	    			newType = 3;
	    			break;
	    		case 4:
	    			newType = 4;
	    			break;
	    		case 5:
	    			newType = 5;
	    			break;
	    		case 6:
	    			newType = 6;
	    			break;
	    		case 7:
	    			newType = 7;
	    			break;
	    		case 8:
	    			newType = 8;
	    			break;
	    		case 9:
	    			newType = 9;
	    			break;
	    		default:
	    			newType = 0;
	    	}
    	}
    	return newType;
    }
	
	/** 
	 * A method to get relational data source objects.
	 * @param includeBaseModels <var>true</var> to consider objects from the base
	 * 											models associated to this instance.
	 * @return A List of business objects associated to this instance and it's 
	 * base models.
	 */
	public List getDataSources(boolean includeBaseModels)
	{
		return _businessModel.getObjects(includeBaseModels?1:0, DataSource.class);
	}
	// End implementation of BasicCalculatedObjectFactoryInterface methods.
	
	
	// Begin simple implementation of BasicCalculatedObjectFactoryInterface
	// as well as implementation of CalculatedObjectFactoryInterface methods.
	/**
	 * A helper method to produce a name for a business object.
	 * 
	 * @param item The object to produce value strings for.  
	 * @return The name of the object.
	 */
	private String _getObjectName(Object item)
	{
		// Prepare a place-holder variable, in case this is a 
		// generic type object.
		String namedObjectName = null;
		// The [text] value for this item must be derived from the underlying 
		// object type.
		String text = null;
		// Prepare to retrieve some information based on the underlying object 
		// type. See if this has a useful name instance.
		if(item instanceof NamedObjectInterface)
		{
			// Get the name via the interface method.
			namedObjectName = ((NamedObjectInterface)item).getLabel();
		}
		// Check for the various possible valid name structures,
		// giving each greater precedence to more specialized class attributes.
		if(namedObjectName != null)
		{
			text  = namedObjectName;
		}
		else if(item instanceof Member)
		{
			// Get the name from the resource object instead.
			try{
				text = ((Member)item).getMemberName();
			}catch(MetadataException x){
				log.error("",x);
				text = item.toString();
			}
		}
		else if(item instanceof MapFolder)
		{
			text = ((MapFolder)item).getLabel();
		}
		else
		{
			// For now, just catch all and call toString().
			text = item.toString();
		}
		return text;
	}
	
	/**
	 * A helper method to describe a business object by producing
	 * an acceptable string for this object to be displayed 
	 * within a tree or other component rendered to the
	 * general user of this class.
	 * 
	 * @param item The object to describe.  This is a 
	 * business object found while pulling back from this instance.
	 * @return The name which should be deployed.
	 */
	public String getBusinessObjectDisplayName(Object item)
	{
		String text = _getObjectName(item);
		if(item instanceof Dimension)
		{
			try{
				Dimension d = (Dimension)item;
				// Measures dimension.
				if(d.getDimensionType()==1){
					text = MessageFormat.format(
						DISPLAYNAME_TAG_MEASURESDIMENSION,
						new String[]{text}
					);
				}else{
					text = MessageFormat.format(
						DISPLAYNAME_TAG_NORMALDIMENSIONS,
						new String[]{text}
					);
				}
			}catch(MetadataException x){
			}
		}else if (item instanceof Hierarchy)
		{
			text = MessageFormat.format(
				DISPLAYNAME_TAG_HIERARCHY,
					new String[]{text}
			);
		}
		return text;
	}
	
	/**
	 * A helper method to describe a business object by producing
	 * an acceptable string for this object to be displayed 
	 * within a tree or other component rendered to the
	 * general user of this class.
	 * 
	 * @param bmObject The object to describe.  This is a 
	 * business object found while pulling back from this instance.
	 * @return The description which should be deployed.
	 */
	public String getBusinessObjectDescription(Object bmObject)
	{
		// Prepare a place-holder variable, in case this is a 
		// generic type object.
		String namedObjectDescription = null;
		// The [text] value for this item must be derived from the underlying 
		// object type.
		String text = null;
		// Prepare to retrieve some information based on the underlying object 
		// type. See if this has a useful name instance.
		if(bmObject instanceof NamedObjectInterface)
		{
			// Get the description via the interface method.
			namedObjectDescription = ((NamedObjectInterface)bmObject).getDescription();
		}
		// Check for various possible valid description structures,
		// giving each greater precedence to more specialized class attributes.
		if(namedObjectDescription != null)
		{
			text  = namedObjectDescription;
		}
		else if(bmObject instanceof MapFolder)
		{
			text = ((MapFolder)bmObject).getDescription();
		}
		else
		{
			// Accept un-typed resource content value.
			text = "";
		}
		return text;
	}
	
	/**
	 * Resolves a DataItem to its expression, when it has one.  
	 * All other objects are returned unchanged.
	 * @param bmObject The object to resolve.  This is a 
	 * business object found while pulling back from this instance.
	 * @return The underlying expression or the object itself.
	 */
	private Object _getRootImplObject(Object bmObject)
	{
		Object item = bmObject;
		if(item instanceof DataItem)
		{
			DataItem dataItem = (DataItem)item;
			// Retrieve the expression used to define this object.
			Object expr = dataItem.getExpression();
			if(expr != null){
				item = expr;
			}
		}
		return item;
	}
	
	/**
	 * A helper method to describe a business object by producing
	 * an acceptable string for this object to be displayed 
	 * as the tip text describing association.
	 * 
	 * @param bmObject The object to describe.  This is a 
	 * business object found while pulling back from this instance.
	 * @return The description which should be deployed.
	 */
	public String getBusinessObjectTipText(Object bmObject)
	{
		Object item = bmObject;
		// Grab the implementation object for the "based on" text.
		Object basedOn = _getRootImplObject(bmObject);
		// Set the default message text format.
		String tipFormat = TIPTEXT_TAG_DEFAULT;
		// Set the tip text unique object elements. 0=Name, 1=Value, 2=Desc, 3=Extra
		String tip_0_Label = _getObjectName(item);
		String tip_1_Insert = getBusinessObjectInsertName(item);
		String tip_2_Desc  = getBusinessObjectDescription(item);
		String tip_3_BasedOnText = "";
		if(basedOn instanceof ExpressionInterface)
		{
			tip_3_BasedOnText = getExpressionUtilText(
					(ExpressionInterface)basedOn);
		}
		// Determine the best format string to apply, based on the underlying
		// type of resource.
		if(item instanceof Dimension)
		{
			try{
				Dimension d = (Dimension)item;
				// Measures dimension.
				if(d.getDimensionType() == 1){
					tipFormat = TIPTEXT_TAG_PHYSICAL_DIMENSION_MEASURES;
				}else{
					tipFormat = TIPTEXT_TAG_PHYSICAL_DIMENSION_NORMAL;
				}
			}catch(MetadataException x){}
		}else if (item instanceof Member)
		{
			tipFormat = TIPTEXT_TAG_PHYSICAL_MEMBER;
		}else if (item instanceof Measure)
		{
			tipFormat = TIPTEXT_TAG_PHYSICAL_MEASURE;
		}else if (item instanceof Level)
		{
			tipFormat = TIPTEXT_TAG_PHYSICAL_LEVEL;
		}else if (item instanceof ConditionalExpression)
		{
			tipFormat = TIPTEXT_TAG_CONDITIONAL;
		}else if (item instanceof Column)
		{
			tipFormat = TIPTEXT_TAG_PHYSICAL_COLUMN;
		}else if (item instanceof Hierarchy)
		{
			boolean isDefHier = false;
			try{
				Dimension dim = ((Hierarchy)item).getOwningDimension();
				if(dim != null){
					List hierarchies = dim.getHierarchies();
					if (hierarchies != null && hierarchies.size()>0){
						// Determine if this hierarchy is the first
						// hierarchy in the dimension set.
						isDefHier = item.equals(hierarchies.get(0));
					}
				}
			}catch(MetadataException x){
				log.error("",x);
			}
			if(isDefHier){
				tipFormat = TIPTEXT_TAG_PHYSICAL_HIERARCHY_DEFAULT;
			}else{
				tipFormat = TIPTEXT_TAG_PHYSICAL_HIERARCHY_OTHER;
			}
		}else if (item instanceof DataSource)
		{
			// Split out the data source table information 
			// based on the underlying structure.
			StructureOfData sod = ((DataSource)item).getStructure();
			if(sod.isRelational()){
				tipFormat = TIPTEXT_TAG_PHYSICAL_DATASOURCE_TABLE;
			}else if (sod.isOLAP()){
				tipFormat = TIPTEXT_TAG_PHYSICAL_DATASOURCE_CUBE;
			}else{
				tipFormat = TIPTEXT_TAG_PHYSICAL_DATASOURCE_OTHER;
			}
		}else if (item instanceof DataItem)
		{
			tipFormat = TIPTEXT_TAG_DATAITEM; 
		}else if (item instanceof ExpressionInterface)
		{
			tipFormat = TIPTEXT_TAG_EXPRESSION;
		}
		// If the underlying data is null, then provide some blank (""),
		// text to avoid an exception.
		if(tip_0_Label == null) tip_0_Label = "";
		// Construct the directed Tip Text instance.
		String tipText = MessageFormat.format(tipFormat,
			new String[]{tip_0_Label,tip_1_Insert,tip_2_Desc, tip_3_BasedOnText}
		);
		// Clean-up any extra spaces.
		tipText = tipText.trim();
	    return tipText;
	}

	/**
	 * Gets the value used for a tooltip, and for insertion into
	 * an expression string.
	 * @param bmObject The generic object type to examine. 
     * @return The unique name of this object so that it can be
     * used safely in an expression.
	 */
	public String getBusinessObjectInsertName(Object bmObject)
	{
		String insertName = null;
		if(bmObject != null)
		{
			// Set default value to empty (if not found).
			insertName = ("");
			// Expressions insert their expression text, and data sources insert their intra-model
			// id. Other non-null objects get "", and null input returns null.
			if(bmObject instanceof ExpressionInterface)
			{
				// Get expression text using alternate method.
				insertName = getExpressionUtilText(
						(ExpressionInterface)bmObject);
			}
            else if (bmObject instanceof DataSource) {
                insertName = ((DataSource)bmObject).getIntraModelID();
            }
		}
	    return insertName;
	}
	/**
	 * A method to get the canHaveChildren status of this
	 * BusinessModel object, used while building tree elements
	 * 
	 * @param bmObject The object to describe.  This is a 
	 * business object found while pulling back from this instance.
	 * @return <var>true</var> if there is a link in the tree 
	 * to this node from the parent.
	 */
	public boolean canBusinessModelObjectHaveChildren(Object bmObject) 
	{
		boolean returnValue = false;	
		// First resolve this to the implementation object type if
		// we should examine the underlying proxy.
		Object item = _getRootImplObject(bmObject);

		if (item instanceof Measure)
		{
			returnValue = false;
		}
		
		// Interrogate the member value for it's children count.
		if (item instanceof Member)
		{
			try {
				int childrenCardinality = ((Member)item).getChildrenCardinality();
				returnValue = (childrenCardinality > 0);
			} catch (MetadataException e) {
				log.error("",e);
			}
		}else if (item instanceof Level
					 || item instanceof Dimension 
					 || item instanceof Hierarchy
					 || item instanceof Cube
					 || item instanceof Table)
		{
			returnValue = true;
		}
		
		return returnValue;
	}	

	/**
	 * A method to get the children of this BusinessModel object.
	 * 
	 * @param bmObject The object to describe.  This is a 
	 * business object found while pulling back from this instance.
     * @return A list of any visible nodes that should be 
     * attached to this instance.
	 */
	public List getBusinessModelObjectChildren(Object bmObject) 
	{
		// return an empty list
		Object item = _getRootImplObject(bmObject);
		if (item instanceof Measure) return new ArrayList();
		
		// try to get children
		List values = null;
		if (item instanceof Table)
		{
			values = _getChildren((Table)item);
		}
		else if (item instanceof Cube)
		{
			values = _getChildren((Cube)item);
		}
		else if (item instanceof Dimension)
		{
			values = _getChildren((Dimension)item);
		}
		else if (item instanceof Hierarchy)
		{
			values = _getChildren((Hierarchy)item);
		}
		else if (item instanceof Level)
		{
			values = _getChildren((Level)item);
		}
		else if (item instanceof Member)
		{
			values = _getChildren((Member)item);
		}
		List returnValues = new ArrayList();
		if (values != null)
			returnValues.addAll( values );
		return returnValues;
	}
	
	private List _getChildren(Table metaTable)
	{
		// Child lists are cached per physical object in _cachedChildrenLists and are never
		// evicted. Later metadata changes are not reflected. Failed lookups are not cached and
		// return null.
		if (_cachedChildrenLists.containsKey(metaTable))
		{
			return (List) _cachedChildrenLists.get(metaTable);
		}
		List values = null; 
		try {
			values = metaTable.getColumns();
			_cachedChildrenLists.put(metaTable,values);
			return values;
		} catch (MetadataException e) {
			log.error("",e);
			return null;
		}
	}
	
	private List _getValues(Table table)
	{
		List tableColumns = _getChildren(table);
		// An empty child list is turned into null. The converter returns an empty list for null,
		// so both cases give the same result.
		if (tableColumns != null && tableColumns.size() == 0) tableColumns = null;

		// convert data item objects to the appropriate value objects to be
		// used when selecting these items from a drop-down field
		return convertBusinessObjectListToValuesList( tableColumns, "{0}" );
	}

	private List _getChildren(Cube metaCube)
	{
		if (_cachedChildrenLists.containsKey(metaCube))
		{
			return (List) _cachedChildrenLists.get(metaCube);
		}
		List values = null; 
		try {
			values = metaCube.getDimensions();
			_cachedChildrenLists.put(metaCube,values);
			return values;
		} catch (MetadataException e) {
			log.error("",e);
			return null;
		}
	}
	
	private List _getChildren(Dimension dimension)
	{
		if (_cachedChildrenLists.containsKey(dimension))
		{
			return (List) _cachedChildrenLists.get(dimension);
		}
		List values = null; 
		try {
			// Measures dimension.
			if (dimension.getDimensionType() == 1)
			{
				values = dimension.getOwningCube().getMeasures();
			}
			else
			{
				values = dimension.getHierarchies();
			}
			_cachedChildrenLists.put(dimension,values);
			return values;
		} catch (MetadataException e) {
			log.error("",e);
			return null;
		}
	}
	
	private List _getValues(Dimension olapDimension)
	{
		List valuesFound = _getChildren(olapDimension);
		if (valuesFound != null && valuesFound.size() == 0) valuesFound = null;
		
		// convert data item objects to the appropriate value objects to be
		// used when selecting these items from a drop-down field
		return convertBusinessObjectListToValuesList( valuesFound, "{0}" );
	}
	// The Level name will be used in the FilterValue as the member prefix.
	private List _getChildren(Hierarchy heirarchy)
	{
		if (_cachedChildrenLists.containsKey(heirarchy))
		{
			return (List) _cachedChildrenLists.get(heirarchy);
		}
		List levels = null; 
		try {
			// The levels list is returned without being stored, so this lookup repeats on every
			// call.
			levels = heirarchy.getLevels();
			return levels;
		} catch (MetadataException e) {
			log.error("",e);
			return null;
		}
	}
	
	private List _getValues(Hierarchy olapHierarchy)
	{
		List hierarchyLevels = _getChildren(olapHierarchy);
		if (hierarchyLevels != null && hierarchyLevels.size() == 0) 
			hierarchyLevels = null;

		// Convert data item objects to the appropriate value objects to be
		// used when selecting these items from a drop-down field.
		return convertBusinessObjectListToValuesList( hierarchyLevels, "{0}" );         
	}

	private List _getChildren(Level level)
	{
		if (_cachedChildrenLists.containsKey(level))
		{
			return (List) _cachedChildrenLists.get(level);
		}
		List values = null; 
		try {
			values = level.getMembers();
			_cachedChildrenLists.put(level,values);
			return values;
		} catch (MetadataException e) {
			log.error("",e);
			return null;
		}
	}
	
	private List _getValues(Level olapLevel)
	{
		List levelMembers = _getChildren(olapLevel);
		
		if (levelMembers != null && levelMembers.size() == 0)
			levelMembers = null;

		// Convert data item objects to the appropriate value objects to be
		// used when selecting these items from a drop-down field.
		return convertBusinessObjectListToValuesList( levelMembers, "{0}" );
	}
	
	private List _getChildren(Member member)
	{
		if (_cachedChildrenLists.containsKey(member))
		{
			return (List) _cachedChildrenLists.get(member);
		}

		int childrenCardinality = -1;
		try {
			childrenCardinality = member.getChildrenCardinality();
		} catch (MetadataException me) {
			log.error("",me);
		}
		
		// Children are requested only when the cardinality is positive. A cardinality failure
		// leaves -1, and null is returned.
		if (childrenCardinality > 0)
		{
			List values = null; 
			try {
				values = member.getChildrenMembers();
				_cachedChildrenLists.put(member,values);
				return values;

			} catch (MetadataException e) {
				log.error("",e);
				return null;
			}
		}
		return null;
	}
	
	private List _getValues(Member olapMember)
	{
		List childMembers = _getChildren(olapMember);
		if (childMembers != null && childMembers.size() == 0)
			childMembers = null;

		// convert data item objects to the appropriate value objects to be
		// used when selecting these items from a drop-down field
		return convertBusinessObjectListToValuesList( childMembers, "{0}" );
	}	
	
	/**
	 * A method to get the canHaveValues status of this
	 * BusinessModel object, used in the editors to indicate
	 * if a []-like value structure is required.
	 * @param bmObject The object to describe.  This is a 
	 * business object found while pulling back from this instance.
	 * @return <var>true</var> if there is a mapping of 
	 * values defined based on values retrieved 
	 * from this instance.
	 */
	public boolean canBusinessModelObjectHaveValues(Object bmObject)
	{
		boolean returnValue = false;
	
		// if its a data item, and not a Measure, we say we can have a values list
		if(	bmObject instanceof DataItem) 
		{
			// Data items offer values unless they wrap a physical measure.
			Object rootDataItem = _getRootImplObject(bmObject);
			if(rootDataItem instanceof Measure){
				// We do not do values for measures.
				return false;
			}
			// It's a data item, but not measure return true
			return true;
		}
		if (bmObject instanceof Measure) return false;
		
		// other item types we will return true for
		if (	bmObject instanceof Member || 
				bmObject instanceof Level ||
				bmObject instanceof Hierarchy ||
				bmObject instanceof Dimension ||
				bmObject instanceof Table			
		){
			return true;
		}
		// If this object is some other sort of 
		// expression element, allow the application
		// to get unique values by returning true.
		if(bmObject instanceof ExpressionInterface){
			return true;
		}
		return returnValue;
	}
	/**
	 * A method to get the values list of this
	 * BusinessModel object.  <var>null</var> is returned
	 * to indicate that no value mapping can be applied
	 * for this item.
	 * 
	 * @param bmObject The object to describe.  This is a 
	 * business object found while pulling back from this instance.
	 * @return List A list of any values for this instance, 
	 * or <var>null</var> to indicate that values
	 * are not available.
	 */
	public List getBusinessModelObjectValues(Object bmObject)
	{	
		DataItem dataItem = null;
		ExpressionInterface expression = null;
		// Data items take the data service path, which returns null for OLAP models.
		if(	bmObject instanceof DataItem) 
		{
			dataItem = (DataItem)bmObject;
			return getDataServiceValues(dataItem);
		}
		if(bmObject instanceof ExpressionInterface)
		{
			expression = (ExpressionInterface)bmObject;
		}
		
		// Now process the more in depth IQ objects.
		if (expression instanceof Measure)
		{
			return null;
		}
		List values = null;
		// Member, Level and Dimension are tested on the expression variable. Hierarchy and Table
		// are tested on the original object, so they work even when that object is not an
		// ExpressionInterface.
		if (expression instanceof Member) values = _getValues((Member)expression);
		else if (expression instanceof Level) values = _getValues((Level)expression);
		else if (bmObject instanceof Hierarchy) values = _getValues((Hierarchy)bmObject);
		else if (expression instanceof Dimension) values = _getValues((Dimension)expression);
		else if (bmObject instanceof Table) values = _getValues((Table)bmObject);
		else if (expression != null) {
			List dataValues = null;
			// Query the data layer for the unique values of
			// this expression.
			boolean restoreSilent = Logger.isSilent();
			Logger.setSilent(true);
			try {
				int maxValues = getMaxOutputObservations();
				dataValues = getExpressionValues(_businessModel, expression, maxValues);
				Logger.setSilent(restoreSilent);
			} catch (DataServicesException e) {
				Logger.setSilent(restoreSilent);
				// Interruptions are expected when a value lookup is cancelled, so they are not
				// logged as errors.
				boolean interruption = isInterruptedGetPossibleFilterValues( e );
				if ( ! interruption ) {
					log.error("",e);
				}
			} catch (MetadataException e) {
				Logger.setSilent(restoreSilent);
				log.error("",e);
			}
			return dataValues;
		}		
		
		return values;
	}
	
	/**
	 * Converts a list of business objects into a list of filter 
	 * values. 
	 * @param businessObjects The list of values to  be converted 
	 * to values.
	 * @param formatString The format to apply when displaying 
	 * the name associated to this object
	 * @return List A list of the computed filter values, 
	 * empty if <var>businessObjects</var> is <var>null</var>.
	 */
	protected List convertBusinessObjectListToValuesList( 
		List businessObjects, String formatString)
	{
		// prepare to return a value type
		List valuesList = new ArrayList();
		
		if(businessObjects != null) for (int i=0;i<businessObjects.size();i++){
			// 1. Retrieve the object instance for this found member.
			Object object = businessObjects.get(i);
			// 1.1 Extract a suitable "display name" value.
			String name = _getObjectName(object);
			// Remove any pre or post space characters which might 
			// produce a bogus data value on the client side.
			name = name.trim();
			
			// 1.2 Derive a string used on Expression to this object.
			String insertValue = getBusinessObjectInsertName(object);

			// Filter values carry the original object, its trimmed display name, and its insert
			// text, so the selected value can be written into an expression later.
			FilterValueInterface value = 
				new DefaultFilterValue(
						object, name, 0,
						object.getClass(), insertValue, formatString);
			if (value != null) valuesList.add( value );
		}
		
		return valuesList;
	}
	
	
	/**
	 * Retrieve a list of possible values, governed on the returned
	 * rows.
	 * 
	 * @param dataItem The input dataitem used to build 
	 * the values.
	 * @return The list possible filter values.
	 */
	protected List getDataServiceValues(DataItem dataItem)
	{
		List dataServiceValues = null;
		int maxValues = getMaxOutputObservations();
		dataServiceValues = getDataItemValues(dataItem, maxValues);
		return dataServiceValues;
	}
	
	/**
	 * Given an element that may be currently part of the editable
	 * style interface, convert element if necessary into an insertion 
	 * string.
	 * @param item The object to produce the insert 
	 * name for the expression.
	 * @return The retrieved insertion name, or blank if 
	 * none was found for the given item.
	 */
	public String getBusinessModelObjectValuesToInsert(Object item)
	{
		// Prepare to hold a PossibleFilterValue-compatible container.
		Object unformatted = null;
		// The item should be a filter value interface.  Resolve to a data value
		// by first getting the underlying data.
		if(item instanceof FilterValueInterface)
		{
			FilterValueInterface fvi = (FilterValueInterface)item;
			Object data = fvi.getData();
			// A PossibleFilterValue carried inside the filter value is unwrapped and handled by
			// the branch below. For other filter values, a missing raw value falls back to the
			// formatted display text.
			if(data instanceof PossibleFilterValue){
				// Store the data for processing in the next current case block.
				item = data;
			}else{
				unformatted = fvi.getUnformattedValue();
				// If we did not get an unformatted value
				// from this FilterValueInterface instance, simply return
				// the formatted value.
				if(unformatted == null){
					return fvi.getFormattedValue();
				}
			}
		}
		// Obtain a formatted name.
		if((unformatted == null)
			&& item instanceof PossibleFilterValue)
		{
			PossibleFilterValue pfv = ((PossibleFilterValue)item);
			try{
				// Attempt (1) Unformatted (raw) (2) Formatted (display).
				unformatted = pfv.getUnformatted();
				// The raw value is preferred because it is what the expression parser expects.
				// Display text is used only when there is no raw value.
				if(unformatted == null) return pfv.getFormatted();
			}catch(DataServicesException x)
			{
				return item.toString();
			}
		}
		// Determine if this is a date/time/timestamp style
		// value - if so, we will need to generate its query text.
		if(unformatted instanceof AbstractTimeValueExpression){
			// Check for a hit in the lookup table first.
			if(_timeDateLookupCache.containsKey(unformatted)){
				unformatted = _timeDateLookupCache.get(unformatted);
			}else{
				AbstractTimeValueExpression atve = 
					(AbstractTimeValueExpression)unformatted;
				// The data selection used to generate time-value syntax is created on first need.
				// finalize removes it from its parent model.
				if(_timeDateSyntaxDataSelection == null){
					// Lazy creation.
					_timeDateSyntaxDataSelection = 
						DataSelectionFactory.newDataSelection(_businessModel);
				}
				// Prepare the unformatted value using the
				// expression's query text.
				String generated = null;
				try{
					generated = atve.generateQueryText(
						_timeDateSyntaxDataSelection, ConnectionType.IOM);
				}catch(MetadataException x){
					// Return the normal object value
		    		return item.toString();
				}
				if(generated != null){
					// Save a reference to this string.
					_timeDateLookupCache.put(unformatted,generated);
					// Make the directed assignment.
					unformatted = generated;
				}
			}
		}
		// Always use the unformatted value when present.
		if(unformatted != null)
		{
			return unformatted.toString();
		}
		// Retrieve the insertion name if possible.
		String value = getBusinessObjectInsertName(item);
		if(value == null) value = "";
	    return value;
	}
	// End simple implementation of BasicCalculatedObjectFactoryInterface methods.
	
	
	/** 
	 * Gets the last message stored on exception for the calculated item,
	 * hopefully in the local language.
	 * @return The last error message.
	 */	
	public String getLastInvalidCalculatedItemMessage()
	{
		return lastInvalidCalculatedItemMessage;
	}	
	
	
	/**
	 * A method that validates the Calculated Item entry.  This
	 * ensures that a name and a type have been set from the 
	 * calculated item edit panel, and  that the expression being 
	 * passed in is valid.
	 * 
	 * @param item The item to examine and test.
	 * @return <var>true</var> if this was an acceptable entry.
	 */
	public boolean validateCalculatedItem(CalculatedItemInterface item)
	{
		return validateCalculatedItem(item, true);
	}
	
	/**
	 * A method that validates the Calculated Item entry.  This
	 * ensures that a name and a type have been set from the 
	 * calculated item edit panel, and  that the expression being 
	 * passed in is valid.
	 * 
	 * @param item The item to examine and test.
	 * @param validateText A flag to indicate if the server is 
	 * to be queried to verify the calculated item as well.
	 * @return <var>true</var> if this is an acceptable entry.
	 */
	public boolean validateCalculatedItem(
		CalculatedItemInterface item, 
		boolean validateText
	){
		// Both error fields are reset first, so a stale message from an earlier call cannot be
		// reported for this item.
		lastInvalidExpressionException = null;
		lastInvalidCalculatedItemMessage = null;
		
		// Determine if any object was provided by the user.
		if(item == null) {
			lastInvalidCalculatedItemMessage = ERROR_INVALIDITEM;
			return false;
		}
		// Validate the name (used as this.label).
		String label = item.getLabel();
		if(label == null || label.length() == 0){
			lastInvalidCalculatedItemMessage = ERROR_INVALIDITEM_LABEL;
			return false;
		}

		// Using the current set of values build an expression.
		try{
			// Retrieve the calculated type, and
			// compute the expression type. 
			int exprType = 
				item.convertToExpressionType(
					item.getExpressionType(), getLevelHasMembers());
			// Instantiate a new expression, based on the expression text.
			DataItem dataItem = _businessModel.newDataItem();
			// The expression is parsed before the type check, so a parse error is reported ahead
			// of a missing type.
			ExpressionInterface expression = 
				parseExpression(item.getExpression(),exprType);
			// Set the expression object.
			dataItem.setExpression(expression);
			// Assign the label to the temporary data item.
			dataItem.setLabel(label);
		}catch(MetadataException x){
			// Store the exception message for later returns.
			lastInvalidCalculatedItemMessage = x.getLocalizedMessage();
			lastInvalidExpressionException = x;
			return false;
		}

		// Get the numeric type code for the current instance.
		int calcType = item.getExpressionType();
		// Type not set.
		if(calcType == 0){
			lastInvalidCalculatedItemMessage = ERROR_TYPENOTSET;
			return false;
		}

		// Determine if a valid type value was picked up.
		boolean typeOk = false;
		// The valid types depend on the model. OLAP accepts only -2 and -3; relational accepts 0
		// and 2 through 6.
		int[] validTypes = getExpressionTypeValues();
		for(int i=0;i<validTypes.length;i++)
		{
			if(calcType == validTypes[i]) {
				typeOk = true;
				break;
			}
		}
		if(! typeOk){
			lastInvalidCalculatedItemMessage = ERROR_TYPEINVALID;
			return false;
		}

		// Determine if the expression part of the calculated item is valid.
		boolean exprOk = true;
		exprOk = validateItemCalculation(item, validateText);
		if(! exprOk) return false;
		
		return true;
	}
	
	/**
	 * This method verifies that the current expression can be parsed
	 * against the metadata layer, and verifies it on the server.
	 * 
	 * @param item The item to test.
	 * @return <var>true</var> for this is an acceptable expression.
	 */
	public boolean validateItemCalculation(CalculatedItemInterface item)
	{
		return validateItemCalculation(item, true);
	}
	
	/**
	 * This method verifies that the current expression can be parsed
	 * against the metadata layer.
	 * 
	 * @param item The item to test.
	 * @param validateTextOnServer <var>true</var> to also verify the
	 * item on the server.
	 * @return <var>true</var> for this is an acceptable expression.
	 * <var>false</var> otherwise; the message is stored in
	 * {@link #getLastInvalidCalculatedItemMessage}.
	 */
	public boolean validateItemCalculation(
		CalculatedItemInterface item, boolean validateTextOnServer)
	{
		// Ensure that we do not allow *cruft* to build-up in the
		// work field(s).
		lastInvalidExpressionException = null;
		lastInvalidCalculatedItemMessage = null;
		
		// Get the expression from the call-back object.
		String expr = item.getExpression();
		if(expr == null)
		{
			lastInvalidExpressionException = 
				new NullPointerException(ERROR_INVALIDEXPR);
			lastInvalidCalculatedItemMessage = ERROR_INVALIDEXPR;
			return false;
		}
		int calcType = item.getExpressionType();
		boolean isOLAP = getLevelHasMembers();
		int exprType = item.convertToExpressionType(calcType, isOLAP);
		// Instantiate a new expression, based on the expression text.
		Object o = parseExpression(expr,exprType);

		// Determine if this is a time-based function.
		try{
			// Determine if this is a time-based calculated item with
			// extended properties such as the underlying implementation measure
			// and the time function.
			if((item instanceof CalculatedItemV2Interface)
				&& ((CalculatedItemV2Interface)item).isTimeBasedItem())
			{
				// Get a handle to the underlying measure object.
				Object measure = 
					((CalculatedItemV2Interface)item).getMeasureExpression();
				if(measure == null){
					lastInvalidCalculatedItemMessage = ERROR_INVALIDITEM;
					return false;
				}
				// For a time-based item, the parsed text is replaced by a measure/function pair.
				// Only the measure must be present; the text parse result is discarded.
				o = new TimeExpressionMeasure((DataItem)measure, 
						((CalculatedItemV2Interface)item).getTimeFunction());
			}
		}catch(Exception x){
			lastInvalidCalculatedItemMessage = ERROR_INVALIDITEM;
			return false;
		}
		if(o == null){
			lastInvalidCalculatedItemMessage = 
				lastInvalidExpressionException.getMessage();
			return false;
		}
		
		// Verify the non time-based item on the server.
		if(validateTextOnServer
			&& ! ((item instanceof CalculatedItemV2Interface)
				&& ((CalculatedItemV2Interface)item).isTimeBasedItem()))
		{
			boolean exprOk = validateCalculatedItemOnServer(item);
			// The server check may clear the exception when a type change warning is ignored. The
			// message is copied only when one remains.
			if(lastInvalidExpressionException != null){
				lastInvalidCalculatedItemMessage = 
					lastInvalidExpressionException.getMessage();
			}
			if(! exprOk) return false;
		}
		return true;
	}

	/**
	 * Returns the cached image name associated to this object.  
	 * This is used by the Client to translate the object as a graphic visual.
	 *
	 * @return the image name
	 */
	public String getBusinessModelObjectImageName( Object value
	, boolean expanded ) {
		// Populate the local name caches on first use.
		if(cachedImageNamesExpanded == null) cachedImageNamesExpanded = new HashMap();
		if(cachedImageNamesCollapsed == null) cachedImageNamesCollapsed = new HashMap();
		Map cachedImageNames = null;
		if(expanded){
			cachedImageNames = cachedImageNamesExpanded;
		}else{
			cachedImageNames = cachedImageNamesCollapsed ;
		}
		
		// The null check comes after the caches are created, so that they exist even on the first
		// call with null.
		if (value == null) return null;
		
		// for images we like to cache once they are retrieved
		String name = null;
		if ( cachedImageNames.containsKey(value) ) {
			name = (String) cachedImageNames.get(value);
		}
		else {
			// Expression types: 3 character, 2 numeric, 6 timestamp, 5 time, 4 date.
			if ( value instanceof Column ) {
				Column metaCol = (Column) value;
				int type = 0;
				try {
					type = metaCol.getExpressionType();
				}catch (Throwable t){
					log.error("",t);
				}							
				// Type codes follow the comment above. Other column types leave name null, and
				// that null is cached too.
				if ( type == 3) name = IMAGENAME_COLUMN_TYPE_CHARACTER;
				else if ( type == 2) name = IMAGENAME_COLUMN_TYPE_NUMERIC;
				else if ( type == 6) name = IMAGENAME_COLUMN_TYPE_TIMESTAMP;
				else if ( type == 5) name = IMAGENAME_COLUMN_TYPE_TIME;
				else if ( type == 4) name = IMAGENAME_COLUMN_TYPE_DATE;
			}
			else if ( value instanceof Dimension ){ 
				name = IMAGENAME_OBJECT_CUBE_DIMENSION;
			}else if ( value instanceof Hierarchy ) {
				name = IMAGENAME_OBJECT_CUBE_HIERARCHY;
			}
			else if ( value instanceof Level ) 	name = IMAGENAME_OBJECT_CUBE_LEVEL;
			else if ( value instanceof Measure ) name = IMAGENAME_OBJECT_CUBE_MEASURE;
			else if ( value instanceof Member) {
				Member member = (Member) value;
				int type = member.getExpressionType();
				if ( type == 3) name = IMAGENAME_MEMBER_TYPE_CHARACTER;
				else if ( type == 2) name = IMAGENAME_MEMBER_TYPE_NUMERIC;
				else if ( type == 6) name = IMAGENAME_MEMBER_TYPE_TIMESTAMP;
				else if ( type == 5) name = IMAGENAME_MEMBER_TYPE_TIME;
				else if ( type == 4) name = IMAGENAME_MEMBER_TYPE_DATE;
				// Members of any other type fall back to the generic column image.
				if ( name == null ) name = IMAGENAME_OBJECT_TYPE_COLUMN;
			}
			else if ( value instanceof DataSource ) 
			{ 
				DataSource ds = (DataSource)value;
				if(ds.getStructure().isRelational()){
					name = IMAGENAME_OBJECT_DATASET;
				}else if(ds.getStructure().isOLAP()){
					name = IMAGENAME_OBJECT_CUBE;
				}else{
					name = IMAGENAME_OBJECT_DATASOURCE;
				}
			}
			else if ( value instanceof String ) 
			{
				if(expanded){
					name = IMAGENAME_FOLDER_OPENED;
				}else{
					name = IMAGENAME_FOLDER_CLOSED;
				}
			}else if ( value instanceof MapFolder ) 
			{
				if(expanded){
					name = IMAGENAME_FOLDER_OPENED;
				}else{
					name = IMAGENAME_FOLDER_CLOSED;
				}
			}
			else if ( value instanceof FilterItem ) 
			{
				FilterItem fItem = (FilterItem)value;
				// Retrieve the assembled prompts list for the filter.
				List prompts = fItem.getPrompts(65535);
				// Set a helper variable based on the current value.
				boolean hasPrompt = (prompts != null) && !prompts.isEmpty();
				// Determine the image to present.  
				if(hasPrompt) 
				{
					name = IMAGENAME_OBJECT_PROMPTED_FILTER;
				}
				else
				{ 
					name = IMAGENAME_OBJECT_FILTER;
				}
			}
			else if ( value instanceof DataItem ) 
			{
				DataItem dItem = (DataItem)value;
				DataItemActionType usage = dItem.getUsage();
				if(usage == DataItemActionType.USAGE_DETAIL) {
					name = IMAGENAME_OBJECT_DETAIL;
				}else if(usage == DataItemActionType.USAGE_CATEGORY) {
					name = IMAGENAME_OBJECT_CATEGORY;
				}else {
					name = IMAGENAME_OBJECT_MEASURE;
				}		
			}
			else if ( value instanceof BusinessModel ) name = IMAGENAME_OBJECT_COLLECTION;

			// Every result is cached by object, including null, so each object is classified only
			// once per expansion state.
			cachedImageNames.put(value, name);	
		}		
		
		return name;		
	}
	
	/**
     * Gets the ImageIconFactory to use when resolving output
     * icons (images) for processing tree object values (physical and 
     * business items) from their text names. 
     * 
     * @return The ImageIconFactory pointer to use when resolving output
     * icons (images) for processing tree object values.
     */
    public ImageIconFactoryInterface getImageIconFactory() 
    {
        return _imageIconFactory;
    }

    /**
     * Sets the ImageIconFactory to use when resolving output
     * icons (images) for processing tree object values (physical and 
     * business items) from their text names. 
     */
    public void setImageIconFactory(
    	ImageIconFactoryInterface imageIconFactory
    ){
        _imageIconFactory = imageIconFactory;
    }
    
	/**
	 * This returns an icon image for the given image name. It uses 
	 * the {@link #getImageIconFactory} logic.
	 * 
	 * @param imageName The name of the image to look up.
	 */
	public Icon getImageIconByImageName(String imageName) 
	{
		// For images we like to cache once they are retrieved.
		if(cachedImageIcons == null) 
		{
			cachedImageIcons = new HashMap();
		}
		// Check for caller error.
		if (imageName == null) 
		{
			return null;
		}
		Icon icon = null;
		// If this is not encountered for the first time, 
		// then retrieve the object we created earlier.
		if(cachedImageIcons.containsKey(imageName)) 
		{
			icon = (ImageIcon)
				cachedImageIcons.get(imageName);
		}
		else
		{
			// Use the ImageIconFactory instance to obtain the image icon value.
			ImageIconFactoryInterface imageIconFactory = 
				getImageIconFactory();
			// Without a factory, null is returned and nothing is cached, so a factory set later is
			// still used.
			if(imageIconFactory == null) return null;
			try{
				icon = imageIconFactory.getImageIconByImageName(imageName);
			}
			catch(Exception x) 
			{
				log.error(ERROR_FINDINGICONIMAGE,x);
			}
			// write that entry to cache, too.
			cachedImageIcons.put (imageName, icon);
		}
		return icon;
	}
	
	/**
	 * This returns an icon image for the given image name. It uses 
	 * the {@link #getImageIconFactory} logic.
	 * 
	 * @param imageName The name of the image to look up.
	 */
	public Icon getImageIconFromIqVisualsBundle(String imageName) 
	{
		return getImageIconByImageName(imageName);
	}

	/**
	 * Gets the expression resource lookup scope.  
	 * @return The resource lookup scope.
	 */
	public ResourceScope getResourceScope()
	{
		return _scope;
	}
	/**
	 * Sets the expression creation resolution scope.
	 * @param scope The resource lookup scope.
	 */
	public void setResourceScope(ResourceScope scope)
	{
		_scope = scope;
	}
	/** 
	 * Converts an expression into a string text value.
	 * @param expression The expression object to convert to text.
	 * @return The text value, or <var>null</var> on error.
	 */
	public String getExpressionUtilText(ExpressionInterface expression)
	{
		try{
			// Resolve ExpressionInterface to string.
			return _stringExpressionUtil.getText(expression,
				getResourceScope(), _businessModel);
		}catch(MetadataException x){
			log.error(ERROR_PARSINGEXPRTEXT,x);
			return null;
		}
	}
	/** 
	 * Converts a text item into an expression value.
	 * @param text The text item to convert to a expression object.
	 * @param type The expression type.
	 * @return The expression, or <var>null</var> on error.
	 */
	public ExpressionInterface newExpressionUtilExpression(String text, int type)
	{
		// A null result means the text did not parse; the failure is only logged.
		ExpressionInterface expression = null;
		try{
			// Resolve text string to ExpressionInterface.
			expression = _stringExpressionUtil.newExpression(
				_businessModel, text, type, getResourceScope());
		}catch(MetadataException x){
			log.error(ERROR_FORMATTINGEXPRTEXT,x);
			return null;
		}
		return expression;
	}
	
	/**
     * Returns the stored exception from the last attempt
     * to parse and validate an expression (ExpressionInterface as
     * well as optional DataItem wrapper).  This may be <var>null</var>.
     *
     * @return The exception generated during the last
     * expression / data item validation.
     */
	public Exception getLastInvalidExpressionException()
	{
		return lastInvalidExpressionException;
	}
	
	/**
	 * Attempts to parse an expression.  Results are cached by
	 * type and text.
	 * 
	 * @param text The text expression to be converted into a valid expression.
	 * @param expressionType The type of expression to be validated.
	 * @return The expression, or <var>null</var> if the text could not be parsed.
	 */
	public ExpressionInterface parseExpression(
			String text, int expressionType)
	{
		// The cache key is the type digits followed by the text. The same text parsed as a
		// different type gets a separate entry.
		String key = new StringBuffer().append(expressionType).append(text).toString();
		Object value = parseExpressionMap.get(key);
		// A cache hit returns before lastInvalidExpressionException is cleared. A cached null,
		// which is stored for failed parses, therefore leaves that field as it was.
		if(value != null) 
			return (ExpressionInterface)value;
		
		lastInvalidExpressionException = null;
		// Default to a <var>null</var> return result.  This is our
		// normal behavior on errors.
		ExpressionInterface expression = null;
		try{
			expression = 
				_stringExpressionUtil.newExpression(
						_businessModel,text,expressionType,getResourceScope());
		}catch(ParseExpressionException pee){
			lastInvalidExpressionException = pee;
		}catch(ResourceIdentificationException rie){
			lastInvalidExpressionException = rie;
		}catch(MetadataException me){
			lastInvalidExpressionException = me;
		}
		// Failed parses are cached as null too, so the same bad text is not sent to the parser
		// again.
		parseExpressionMap.put(key, expression);
		return expression;
	}

	/**
	 * Validates a previously constructed expression.
	 * 
	 * @param expression A previously constructed metadata layer
	 * expression to be tested.
	 * @return <var>true</var> if the expression can be validated.
	 */
	public boolean validateExpression(ExpressionInterface expression)
	{
		// Some data services reason codes are accepted as valid.
		boolean isOK = true;
		lastInvalidExpressionException = null;
		
		try{
			validateExpression(_businessModel, expression);
		}catch(MetadataException me){
			lastInvalidExpressionException = me;
			isOK = false;
		}catch(DataServicesException dse){
			lastInvalidExpressionException = dse;
			int reasonCode = dse.getReasonCode();
			// Reason code -1 is accepted as valid, and its exception stays in
			// lastInvalidExpressionException for the caller to inspect.
			if(reasonCode == -1)
			{
				isOK = true;
			}
			else if(reasonCode == -2)
			{
				// Expression type change warning.
				isOK = true;
				if(isTypeChangeWarningIgnored()){
					lastInvalidExpressionException = null;
				}
			}
			else
			{
				isOK = false;
			}
		}
		return isOK;
	}

	/**
	 * Validates a previously constructed expression against a
	 * business model.
	 * 
	 * @param sourceModel A previously constructed business metadata 
	 * layer object to use for processing and for binding.
	 * @param expression A previously constructed metadata layer
	 * expression to be tested.
	 * @exception MetadataException Generated if the internal 
	 * verification yields data item related errors.
	 * @exception DataServicesException Generated if the internal 
	 * verification yields expression related errors or general
	 * data services layer errors.
	 */
	public static void validateExpression(
		BusinessModel sourceModel, ExpressionInterface expression)
			throws DataServicesException,MetadataException{
		// Get a data service instance.
		IQDataServices dataService = IQDataServicesFactory.newService();
		dataService.verify(sourceModel,expression);
	}
	
	/**
	 * Validates the calculated item definition on the server.
	 * This adds a temporary data item to the business model, 
	 * verifies it, and removes it again.
	 * 
	 * @param calculatedItem The previously constructed calculated
	 * 			item object.
	 * @return <var>true</var> if the data item validates 
	 * without error.
	 */
	public boolean validateCalculatedItemOnServer(
				CalculatedItemInterface calculatedItem)
	{
		boolean valid = false;
		lastInvalidExpressionException = null;
		// Initialize a data item object instance from the current calculated item.
		DataItem dataItem = convertToDataItem(calculatedItem);
		if (dataItem != null && _businessModel != null)
		{
			try{
				// Add this dataItem temporarily for testing at the server.
				_businessModel.addBusinessItem(dataItem);
				IQDataServices dataService = IQDataServicesFactory.newService();
				dataService.verify(dataItem);

				// Reaching this point, set the success status.
				valid = true;
			}catch(DataServicesException dse){
				lastInvalidExpressionException = dse;
				int reasonCode = dse.getReasonCode();
				// Some reason codes still mean that the data item is valid.
				if(reasonCode == -1)
				{
					valid = true;
				}
				else if(reasonCode == -2)
				{
					// Expression type change warning.
					valid = true;
					if(isTypeChangeWarningIgnored()){
						lastInvalidExpressionException = null;
					}
				}
			}catch(MetadataException me){
				lastInvalidExpressionException = me;
			}finally{
				// A failure while removing the temporary item is swallowed so that it does not
				// replace the verification result.
				try{
					// Remove the temporary data item again.
					_businessModel.removeBusinessItem(dataItem);
				}catch(MetadataException me){
				}
			}
		}
		return valid;
	}
	/** 
	 * Convert a Calculated Item into a data item (DataItem) that is
	 * not added to the business model.
	 * 
	 * @param calculatedItem The previously constructed calculated
	 * item object.
	 * @return The converted data item, or <var>null</var> on failure.
	 */
	protected DataItem convertToDataItem(CalculatedItemInterface calculatedItem)
	{
		// Also guard against a null BusinessModel.
		if(_businessModel != null && calculatedItem != null)
		{
			// The item is built but not added to the model. A null parse result is still set as
			// the expression.
			try{
				DataItem dataItem = _businessModel.newDataItem();
				dataItem.setLabel(calculatedItem.getLabel());
				// Get the canonical data item type (Number, Category, ...)
				int dataItemExpressionType =  calculatedItem.convertToExpressionType(
								calculatedItem.getExpressionType(),
								getLevelHasMembers()
				);
				ExpressionInterface expression = parseExpression(
						calculatedItem.getExpression(),dataItemExpressionType);
				dataItem.setExpression(expression);
				dataItem.setDescription(calculatedItem.getDescription());
				dataItem.setFormat(calculatedItem.getFormat());
				return dataItem;
			}catch(MetadataException me){
				lastInvalidExpressionException = me;
				return null;
			}
		}
		return null;	
	}
	/**
	 * Retrieves the unique values of an expression.  A temporary
	 * data selection and data item are built for the expression, and
	 * the possible filter values of the data item are returned.
	 *
	 * @param sourceModel The <I>BusinessModel</I> to use.
	 * @param expression The expression to be retrieved
	 * @param maxValues The maximum number of values to be returned.
	 * @exception MetadataException Generated if the internal 
	 * processing yields data item related errors.
	 * @exception DataServicesException Generated if the internal 
	 * processing yields expression related errors or general
	 * data services layer errors.
	 */
	public static List getExpressionValues(BusinessModel sourceModel,
		ExpressionInterface expression,int maxValues)
			throws DataServicesException,MetadataException{
		// Get a data service instance.
		IQDataServices dataService = IQDataServicesFactory.newService();
		if(dataService == null) return null;
		
		// A temporary data selection is created as a child of sourceModel. The outer finally
		// removes it from sourceModel even when querying fails.
		BusinessQuery businessQuery = 
			DataSelectionFactory.newDataSelection(sourceModel);
		if(businessQuery == null) return null;
		BusinessModel businessModel = 
			businessQuery.getBusinessModel();
		if(businessModel == null) return null;
		List dataValues = null;
		try {
			// Get a governing object.
			// This will govern the max number of values retrieved.
			Governing govern = null;
			try{
				// Governing limits the rows returned. If it cannot be created, values are fetched
				// without a limit instead of failing.
				govern = businessModel.newGoverning();
				// Set the max number of governed elements
				// with number of rows returned.
				govern.setOutputObservations(maxValues);
			}catch(MetadataException e){
				// Note condition, but continue without governing.
				e.printStackTrace();
				govern = null;
			}
			
			// Create a temporary DataItem instance.
			DataItem dataItem = null;
				dataItem = businessModel.newDataItem();
			// Set the expression object.
			dataItem.setExpression(expression);
			// Physical columns bring their own format, so returned values display as the column
			// does. An empty format counts as none.
			if(expression instanceof Column){
				String format = ((Column)expression).getSasFormat();
				if(format == null || format.length() < 1) {
					format = null;
				}
				if (format != null) {
					setFormat(dataItem, format);
				}
			}
			// Temporarily add this data item to the associated model
			// for processing.
			businessModel.addBusinessItem(dataItem);
			// Get the list of possible data values for the data item.
			try{
				if(govern==null){
					dataValues = 
						dataService.getPossibleFilterValues(dataItem);
				}else{
					dataValues = 
						dataService.getPossibleFilterValues(dataItem,govern);
				}
			}
			finally 
			{
				// Now ensure that regardless of what happens from this call,
				// we clean up the temporary data item so it is not seen any more.
				try {
					businessModel.removeBusinessItem(dataItem);
				} catch (MetadataException e) {
					e.printStackTrace();
				}
			}
		}finally{
			// Remove the temporary data selection again.
			sourceModel.removeChild(businessModel);
		}
		return dataValues;
	}
	
	/** 
	 * Retrieves the possible filter values of a data item.
	 * 
	 * @param dataItem Retrieve the unique values 
	 * related to the current encapsulating data 
	 * item object.
	 * @param maxValues The maximum number of values to be returned.
	 * @return List The values, or <var>null</var> for OLAP models 
	 * or on error.
	 */
	public static List getDataItemValues(DataItem dataItem, int maxValues) {
		// Get a data service instance.
		IQDataServices dataService = null;
		try {
			dataService = IQDataServicesFactory.newService();
		} catch (DataServicesException e) {
			e.printStackTrace();
		}
		if(dataService == null) return null;
		BusinessModel businessModel = dataItem.getBusinessModel();
		if(businessModel == null) return null;
		List dataServiceValues = null;
		boolean isOlap = false;
		if (businessModel.getStructure()!=null){
			isOlap = businessModel.getStructure().isOLAP();
		}
		// Values are not retrieved for OLAP business models.
		if(isOlap) return null;
		// Generate a governor for controlling the total values produced.
		Governing govern = null;
		try{
			govern = businessModel.newGoverning();
			// Set the max number of governed elements
			// with number of rows returned.
			govern.setOutputObservations(maxValues);
		}catch(MetadataException e){
			// Note condition, but continue without governing.
			e.printStackTrace();
			govern = null;
		}
		// Get the list of possible data values for the data item.
		boolean restoreSilent = Logger.isSilent();
		try {
			Logger.setSilent(true);
			if(govern==null){
				dataServiceValues = 
					dataService.getPossibleFilterValues(dataItem);
			}else{
				dataServiceValues = 
					dataService.getPossibleFilterValues(dataItem,govern);
			}
			Logger.setSilent(restoreSilent);
		} catch (DataServicesException e) {
			Logger.setSilent(restoreSilent);
			// Report the exception unless it was an interruption.
			boolean interruption = isInterruptedGetPossibleFilterValues( e );
			if ( ! interruption ) {
				e.printStackTrace();
			}
			dataServiceValues = null;
		}
		return dataServiceValues;
	}
	
	
	private static final String code = "sam.S239.ex.msg";
	private static final String word = "thread waiting";
	
	/**
	 * Checks an exception thrown by IQDataServices.getPossibleFilterValues
	 * to see if the call has been interrupted intentionally.
	 * The chain of exceptions is checked for an InterruptedException, for the 
	 * message tag sam.S239.ex.msg, or for a message string "thread waiting" 
	 * ahead of a message string "interrupted".
	 *
	 * @param e The exception.
	 * @return true if the exception chain indicates an interruption.
	 */
	public static boolean isInterruptedGetPossibleFilterValues( DataServicesException e ) {
		// Returns true when the exception chain shows the value lookup was interrupted on purpose.
		// It makes two passes. The first pass follows getTargetException, then getNextException
		// (SQLException only), then getCause. It stops on an InterruptedException, either as the
		// current throwable or as its direct cause, and it looks for the tag only in SQLException
		// messages. The second pass runs only if the first found nothing. It checks every message
		// in the chain for the tag, or for "thread waiting" followed later by "interrupted". Both
		// loops stop when a link points back to itself.
		Throwable current;
		Throwable next;
		boolean interruption = false;
		// The current == next check at the end of the loop stops a throwable whose cause is
		// itself. A longer cycle in the chain is not detected.
		for ( current = e; current != null; current = next ) {
			Throwable cause = current.getCause();
			if ( current instanceof InterruptedException
					|| cause instanceof InterruptedException
			){
				interruption = true; break;
			}
			next = null;
			if ( current instanceof ChainedException ) {
				next = ((ChainedException) current).getTargetException();
			}
			if ( next == null ) {
				// The tag is checked here only when the chained target is missing, so
				// SQLExceptions that wrap a target are left to the second pass.
				if ( current instanceof SQLException ) {
					String msg = current.getMessage();
					if ( msg == null ) msg = current.toString();
					int sam239 = msg.indexOf( "sam.S239.ex.msg" );
					if ( sam239 >= 0 ) {
						interruption = true; break;
					}
					next = ((SQLException) current).getNextException();
				}
			}
			if ( next == null ) {
				next = cause;
			}
			// Guards against an endless loop on a throwable that names itself as its own cause or
			// next exception.
			if ( current == next ) break;
		}

		if ( ! interruption ) {
			Throwable nextThrowable;
			for ( current = e; current != null; current = nextThrowable ) {
				int sam239 = -1;
				// Check for sam.S239.ex.msg which is the primary determinant.
				String msg = current.getMessage();
				if ( msg == null ) msg = current.toString();
				sam239 = msg.indexOf( code );
				// Check for word 'thread waiting' and word 'interrupted'
				// and confirm that the word 'interrupted' is a greater offset.
				// This is a backup where the code is not present.
				msg = msg.toLowerCase();
				int wait = msg.indexOf( word );
				int intr = msg.indexOf( "interrupted" );
				// The word check needs "interrupted" at a greater offset than "thread waiting".
				// For example, "thread waiting ... interrupted" matches, but "interrupted while
				// thread waiting" does not.
				if ( sam239 >= 0
						|| ( wait >= 0
							&& intr > wait
				)){
					interruption = true; break;
				}
				if ( current instanceof ChainedException ) {
					nextThrowable = ((ChainedException) current).getTargetException();
				}else{
					nextThrowable = null;
				}
				if ( nextThrowable == null && current instanceof SQLException ) {
					nextThrowable = ((SQLException) current).getNextException();
				}
				if ( nextThrowable == null ) {
					nextThrowable = current.getCause();
				}
				// Same self-reference guard as in the first pass.
				if ( current == nextThrowable ) {
					break;
				}
			}
		}
		
		return interruption;
	}
	
	/**
	 * Collects the non-null formats of the data item resources in a list.
	 *
	 * @param resources The list of expression resources to be considered.
	 * Resources which are not data items are skipped.
	 * @param restrictByType A type value used to restrict only
	 * to compatible resources; <code>0</code> accepts all types.
	 * @return The list of formats.
	 */
	static List _getResourceListFormats(List resources, int restrictByType)
	{
		List formats = new ArrayList();
		String format = null;
		Iterator iter = resources.iterator();
		while (iter.hasNext()) 
		{
			Object child = iter.next();
			if ( child instanceof DataItem )
			{
				DataItem childDataItem = (DataItem)child;
				// Now we can examine this for both a type match
				// as well as a non-null format value.
				if(restrictByType==0 || restrictByType == childDataItem.getExpressionType())
				{
					format = childDataItem.getFormat();
					if(format != null)
					{	
						formats.add(format);
					}
				}
			}
		}
		return formats;
	}
	
	/**
	 * This method attempts to get a list of all formats, based on 
	 * the resource formats already set for the data item.
	 * The algorithm grabs all the non-null formats, and returns them
	 * as a list to the caller.  The caller might test for duplicates,
	 * and other anomalies.
	 * @param dataItem The object to have the formats extracted 
	 * by computing a union of objects
	 * @param type The type to compare. Skip child items that do
	 * not match.
	 * @return The <var>List</var> format or empty list if none found.
	 */
	public static List getChildFormats(DataItem dataItem, int type)
	{
		// Start with an empty list, and assume that this instance
		// does not contain references to any resource instances.
		if(dataItem == null) return new ArrayList();
		List resources = 
			dataItem.getResources( DataItem.class, 2);
		if(resources == null) return new ArrayList();
		// Leverage what we already have for this resource list.
		return _getResourceListFormats(resources,type);
	}
	/**
	 * This method attempts to get a list of all formats, based on 
	 * the resource formats already set for the expression object.
	 * The algorithm grabs all the non-null formats, and returns them
	 * as a list to the caller.  The caller might test for duplicates,
	 * and other anomalies.
	 * @param expression The expression to have the formats extracted 
	 * by computing a union of objects
	 * @param type The type to compare. Skip child items that do
	 * not match.
	 * @return The <var>List</var> formats or empty list if none found.
	 */
	public static List getChildFormats(ExpressionInterface expression, int type)
	{
		// Start with an empty list, and assume that this instance
		// does not contain references to any resource instances.
		if(expression == null) return new ArrayList();
		List resources = 
			expression.getResources(
					DataItem.class, 2);
		if(resources == null) return new ArrayList();
		// Leverage what we already have for this resource list.
		return _getResourceListFormats(resources,type);
	}
	
	/**
	 * Builds an expression from the text, and
	 * returns a list of all the formats for any attached objects 
	 * used to build the expression.
	 * @param expressionText The expression to be generated before
	 * tests are run.
	 * @param expressionType The numeric expression type value.
	 * @param restrictByType A type value used to restrict only
	 * to compatible resources for the main problem resource.
	 * @return The <var>List</var> formats or empty list if none found.
	 */
	public List getChildFormats(String expressionText, int expressionType,
		int restrictByType)
	{
		// A parse failure yields null, which the overload turns into an empty list.
		ExpressionInterface expression = newExpressionUtilExpression(expressionText,expressionType);
		// and leverage what we already have for this expression.
		return getChildFormats(expression,restrictByType);
	}

    /**
     * Adds all the local business model DataItems order by
     * folder location with MapFolder objects interspersed.
	 * 
	 * @param includeBaseModels A flag to indicate that parent models should 
	 * be traversed to add content to this list.
     * @return a List of data items and DataSourceTreeNode (folder) objects
     */
    public List getDataItemsAndFolders(boolean includeBaseModels)
    {
    	List allDataItems = getDataItems(includeBaseModels);
    
    	// Make a copy of this List to modify leaving the original unchanged.
    	List needFolders = new ArrayList(allDataItems);
    	// Construct a result list to contain items assembled from the algorithm 
    	// shown below.
    	List returnList = new ArrayList();
    	
    	// Cache up a list of the folders we've seen in order to find 
    	// parents quickly later.
    	List subFolders = new ArrayList();
    	// Running business model information. 
    	BusinessModel currentModel = _businessModel;
    	// This is the current root node.
    	DataSourceTreeNode rootNode = null;
    	
    	// Walks this model, then its parents if base models are included. Each information map
    	// yields one root node whose folder tree holds its own items.
    	while (currentModel != null )
    	{
	    	// Split into two separate algorithms (informationMap and general businessModel).
	    	if(currentModel instanceof InformationMap)
	    	{
		    	InformationMap map = (InformationMap)currentModel;
		    	// Get the map rootfolder which is used as the main insert
		    	// for any business items added from this map instance. 
		    	MapFolder rootFolder = null;
		    	try{
		    		rootFolder = map.getRootMapFolder();
		    	}catch(MetadataException x){
		    		log.error("",x);
		    		return allDataItems;
		    	}
		    	// Association between folders and their tree nodes.
		    	Map treeNodes = new HashMap();
		    	// Association between folders and their child node lists.
		    	Map childNodes = new HashMap();
		    	// Construct the first folder entry, where each folder node has it's 
		    	// own child list.  We will attach items to this list
		    	// later.
		    	List children = null;
		    	children = new ArrayList();
		    	childNodes.put(rootFolder, children);
		    	// Generate the root node for this map.
		    	rootNode = new DataSourceTreeNode(this, null, map, children);
		    	treeNodes.put(rootFolder, rootNode);
		    	// Cache the list of folders already seen.
		    	subFolders.add(rootFolder);
		    	// Scan every remaining business item to see if it is to be loaded
		    	// as part of this map.
		    	Iterator iterNeedFolders = needFolders.iterator(); 
		    	while(iterNeedFolders.hasNext()) {
		        	DataItem needsFolder = (DataItem)iterNeedFolders.next();
		        	MapFolder itemFolder = null;
		        	// Only items of this map are looked up in its folders.
		        	if(map == needsFolder.getBusinessModel()) {
		        		// Determine the current folder for the item of interest.
		        		try{
		        			itemFolder = map.getMapFolderContaining(needsFolder);
		        		}catch(MetadataException x){
		        			log.error("",x);
		        			return allDataItems;
		        		}
		        	}
		        	// If this item was not found in the current map, keep it for the
		        	// parent models (dropping it only if it belongs to this map) and continue.
		        	if(itemFolder == null) {
		        		if(map == needsFolder.getBusinessModel()) iterNeedFolders.remove();
		        		continue;
		        	}
		        	DataSourceTreeNode parentNode = null;
		        	DataSourceTreeNode prevParentNode = null;
		        	// Start at the folder containing the item.
		        	MapFolder parentFolder = itemFolder;
		        	// Create nodes for folders not yet seen, walking up the tree.
		        	while(!subFolders.contains(parentFolder))
		        	{
		        		children = new ArrayList();
		        		childNodes.put(parentFolder, children);
		        		parentNode = new DataSourceTreeNode(this, null, parentFolder, children);
		        		treeNodes.put(parentFolder, parentNode);
		        		// Add this to the internal list of known folder references.
		        		subFolders.add(parentFolder);
		        		if(prevParentNode != null){
		        			// Insert the previously built node with the updated parent.
		        			children.add(prevParentNode);
		        			dataItemAndFolderSort(children);
		        		}
		        		prevParentNode = parentNode;
		        		// Continue to trace up the folder tree hierarchy.
		        		parentFolder = parentFolder.getParent();
		        		if(parentFolder == null)
		        		{
		        			// We reached the top without finding anything.
		        			break;
		        		}
		        	}
		        	// Attach the newly created folder chain to the known parent folder.
		        	if(parentFolder!=null && prevParentNode != null)
		        	{
		        		children = (List)childNodes.get(parentFolder);
		        		children.add(prevParentNode);
		    			dataItemAndFolderSort(children);
		        	}
		        	// Get the node of the folder containing the item.
		        	parentNode = (DataSourceTreeNode)treeNodes.get(itemFolder);
		        	// OLAP category items are not displayed as leaf items.
		             StructureOfDataItem dataItemStructure = needsFolder.getStructure();
		             _getRootImplObject(needsFolder);
		             // OLAP category items get no leaf node, but they are still removed from
		             // needFolders below.
		             if(!dataItemStructure.isOLAP() 
		            	|| ( dataItemStructure.isOLAP() && needsFolder.getUsage() != DataItemActionType.USAGE_CATEGORY )
		        	    )
		             {
		            	 // Generate the leaf to associate to the parent node.
		            	 DataSourceTreeNode itemNode = new DataSourceTreeNode(this, parentNode, needsFolder);
		        		 if(itemFolder!=null && itemNode != null) {
		        			children = (List)childNodes.get(itemFolder);
		        			children.add(itemNode);
		        			// Now re-sort.
		        			dataItemAndFolderSort(children);
		        		}
		             }
		             // The item has been processed.
		             iterNeedFolders.remove();
		    	}
	        }else{
	    		List children = new ArrayList();
	    		// The root node represents the business model itself.
	    		rootNode = new DataSourceTreeNode(this, null, currentModel, children);
		    	// Get the data items local to the business model.
		    	List dataItems = _businessModel.getObjects(0 /*false*/, DataItem.class);
		    	// Process each business item remaining in the list.
		    	Iterator iterNeedFolders = needFolders.iterator(); 
			    while(iterNeedFolders.hasNext()) {
			       	DataItem needsFolder = (DataItem)iterNeedFolders.next();
		        	if(dataItems.contains(needsFolder)){
			    		// Add the item to the root node.
			    		DataSourceTreeNode childNode = new DataSourceTreeNode(this, rootNode, needsFolder);
	        			children.add(childNode);
			    		// Remove the item, since it has been processed.
			    		iterNeedFolders.remove();
		        	}
		        }
		        dataItemAndFolderSort(children);
	    	}
        	// Add the tree of the current model to the result if it has content.
        	if(rootNode.getChildCount() > 0)
        	{
        		returnList.add(rootNode);
        	}
        	// Consider any items remaining, then on to the parents.
        	if(needFolders.size() > 0) {
	        	if(includeBaseModels){
			    	currentModel = currentModel.getParentBusinessModel();
	        	}else{
	        		// Break from the current model loop.
	        		currentModel = null;
	        	}
        	}else{
        		currentModel = null;
        	}
    	}
    	// Items not placed in any tree are added at the end.
    	if(needFolders.size() > 0)
    	{
        	dataItemAndFolderSort(needFolders);
        	returnList.addAll(needFolders);
    	}
        return returnList;
    }
    
    /**
     * This is a utility method which sorts the data items by object name.
     * This is used in {@link #getDataItemsAndFolders} to organize the
     * items and folders childList.
     * Nodes of map folders are sorted ahead of all other entries.
     * 
     * @param list The list to sort in place.
     */
    private void dataItemAndFolderSort(List list)
    {
    	Object[] objArray = list.toArray( new Object[list.size()]) ;
    	Arrays.sort(objArray, new Comparator(){
            public int compare(Object o1, Object o2) {
                int result = 0;
                if ( o1==null){
                    if ( o2==null) result=0;
                    else result = -1;
                }else if ( o2==null){
                    result = 1;
                } else {
                    boolean o1Folder = false;
                    String o1string = null;
                    if ( o1 instanceof DataSourceTreeNode){
                    	DataSourceTreeNode o1node = (DataSourceTreeNode)o1;
                    	Object o1object = o1node.getOriginalObject();
                    	o1Folder = o1object instanceof MapFolder;
                    	o1string = o1node.getName();
                    }else{
                    	o1string = o1.toString();
                    }
                    boolean o2Folder = false;
                    String o2string = null;
                    if ( o2 instanceof DataSourceTreeNode){
                    	DataSourceTreeNode o2node = (DataSourceTreeNode)o2;
                    	Object o2object = o2node.getOriginalObject();
                    	o2Folder = o2object instanceof MapFolder;
                    	o2string = o2node.getName();
                    }else{
                    	o2string = o2.toString();
                    }
                	// Force folders to appear at the top of the tree.
                    if(o1Folder && !o2Folder) {
                    	return -1;
                    }else if(!o1Folder && o2Folder) {
                    	return 1;
                    }
                	result = o1string.compareTo(o2string);
                }
                return result;
            }
            public boolean equals(Object obj){
                boolean result = (this == obj);
                return result;
            }
        });
    	// Remove everything currently inside the list, and re-add the new items.
    	list.clear();
    	// The list is cleared and refilled rather than sorted directly, so the caller's list
    	// object keeps its identity.
    	list.addAll(Arrays.asList(objArray));
    }

	public boolean canRemoveAllCalculatedItems() 
	{
		return true;
	}
	
	/** 
	 * Returns the current maximum number of values used to 
	 * govern the rows, members, etc to retrieve. 
	 * @see #setMaxOutputObservations
	 * @return The maximum number of values.
	 */
	public int getMaxOutputObservations()
	{
 		return _maxPhysicalValuestoLoad;
	}

	/** 
	 * Resets the current maximum number of values used to 
	 * govern the rows, members, etc to retrieve. 
	 * 
	 * @see #getMaxOutputObservations
	 * @param max The new maximum number of values.
	 */

	public void setMaxOutputObservations(int max)
	{
		_maxPhysicalValuestoLoad = max;
	}
	
	protected void finalize(){
		try{
			// Removes the lazily created time-syntax data selection from its parent model, so it
			// does not linger after this factory is collected.
			if(_timeDateSyntaxDataSelection != null){
				// Remove the date syntax selection.
				BusinessModel parentModel = 
					_timeDateSyntaxDataSelection.getParentBusinessModel();
				if(parentModel != null){
					parentModel.removeChild(_timeDateSyntaxDataSelection);
				}
				_timeDateSyntaxDataSelection = null;
			}
		}
		finally{
			try{
				// The superclass finalize runs even if the cleanup above throws.
				super.finalize();
			}catch(Throwable ignore){}
		}
	}
	
	public boolean isTypeChangeWarningIgnored() {
		return _isTypeChangeWarningIgnored;
	}

	public void setTypeChangeWarningIgnored(boolean isTypeChangeWarningIgnored) {
		_isTypeChangeWarningIgnored = isTypeChangeWarningIgnored;
	}
	
}
