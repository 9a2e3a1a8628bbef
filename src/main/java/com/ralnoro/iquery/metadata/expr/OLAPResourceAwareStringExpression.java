/*
 * Resolves a free-text OLAP expression against the business model's cube so it can serve as a data
 * item. The constructor swaps resource references for their unique names through buildMDX.
 * queryCubeForDimension then runs member and/or set queries and reads the result axes to fix the
 * dimension, hierarchy, lowest qualifying level and whether several members come back. Those
 * fields feed the getters, are persisted by writeDefinition and restored by consumeAttributes and
 * consumeRelatedObjects, and are rewritten when model resources are replaced. A blank expression
 * skips resolution and stores an empty _expressionText, which the getters and usability checks
 * treat as a neutral state.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModel;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Expression whose meaning is fixed once, at construction, by querying the cube; afterwards it
 * answers dimension, hierarchy and level questions from cached fields rather than by querying
 * again.
 */
public class OLAPResourceAwareStringExpression extends ResourceAwareStringExpression implements
		DataItemContainerExpression {
	
	/**
	 * Cube dimension matched by name from the cube's dimension list; when resolution fails it
	 * falls back to the cube's measure dimension, which can itself be null.
	 */
	private Dimension _dimension = null;
	private Hierarchy _hierarchy = null;
	/**
	 * Set when the single identifier's prefix equals the local measure name or when buildMDX meets
	 * a Measure resource; it makes queryCubeForDimension try the member query before the set
	 * query.
	 */
	private boolean _isInitialMeasure = false;
	/**
	 * Starts true and is cleared when the query returns fewer than two tuples or the text ends in
	 * the drill suffix; writeDefinition persists it only when false.
	 */
	private boolean _hasMultipleMembers = true;
	private boolean _isMeasure = false;
	/**
	 * Suffix compared case-insensitively against the tail of the expression text to detect a
	 * request for a member's children.
	 */
	private final String drillIndication = ".CHILDREN";

	/**
	 * Text in front of the drill suffix, with '{' turned into spaces; empty when no drill suffix
	 * was found.
	 */
	private String _parentOfChild = "";
	/**
	 * Only ever assigned the empty string, for blank input; that empty value is the marker the
	 * getters test, while null means the expression was resolved normally.
	 */
	private String _expressionText = null;
	/**
	 * Unique level name of the deepest tuple in the query result, or the "[UNRESOLVED]" sentinel;
	 * persisted as memberLevelRoot and rewritten when hierarchies or dimensions are replaced.
	 */
	private String _lowestCommonLevel = null;

	/**
	 * Leaves every field at its default so the state can be filled later, for example through
	 * consumeAttributes and consumeRelatedObjects.
	 */
	public OLAPResourceAwareStringExpression() {

	}

	/**
	 * Resolution runs in a fixed order: build the MDX text with unique names, detect a leading
	 * measure identifier, query with the built text, retry with the raw text, and finally fall
	 * back to the measure dimension. Any IQueryServicesException is wrapped in a
	 * MetadataException.
	 */
	public OLAPResourceAwareStringExpression(BusinessModel businessModel,
			String expressionString, int expressionType, ResourceScope scope)
			throws MetadataException {
		super(businessModel, expressionString, expressionType, scope);
		DataSourceCube cube = null;
		MetadataInterface metaI = null;
		try {
			// Returns before any cube access, so no metadata interface is acquired and the finally
			// block has nothing to release.
			if (expressionString.trim().length() == 0) {
				this._expressionText = ""; //override expression text to be blank.
				return;
			}

			// Both the cube and the metadata interface come from the business model; the interface
			// must be released, which the finally block does on every path.
			cube = OLAPConnectionInfoUtil.getCube(businessModel);
			metaI = BusinessQueryOLAPUtil.getMetadataInterface(businessModel);
			// retrieve cube name
			String cubeName = cube.getCubeName();

			// retrieve all the dimensions in the cube.
			List dimensions = cube.getDimensions();
			
			// get the measure dimension in case we need it.
			Dimension measureInCube = getMeasureDimensionInCube(dimensions);

			// Retrieve List of Resources
			List resources = getResources(BusinessModelResource.class, 0xffff);

			//**Convert Expression Identifers in DataItems to Logical Names.
			String builtExpression = buildMDX(this, resources);

			// The measure check below applies only when the expression contains exactly one
			// identifier.
			List expressionIdentifierList = this.getExpressionIdentifiers();

			
			// obtain the expression to be parsed.
		
			if (expressionIdentifierList.size() > 0
					&& expressionIdentifierList.size() == 1) {
				// Only an ExpressionIdentifier element is examined; any other kind of element
				// leaves _isInitialMeasure as buildMDX set it.
				Object item = expressionIdentifierList.get(0);
				if (item instanceof ExpressionIdentifier) {
					ExpressionIdentifier exprIdent = (ExpressionIdentifier) item;
					String exprString = exprIdent.getStringValue();
					// Requires at least two characters before the first dot. For
					// "[Measures].[Sales]" the prefix "[Measures]" is compared, ignoring case,
					// with the model's local measure name.
					if (exprString != null && exprString.indexOf(".") > 1) {
						String memberDimension = exprString.substring(0,
								exprString.indexOf("."));
						String measureInBusinessModel = MDXGenerationUtil
								.getLocalMeasure(businessModel, metaI);

						if (memberDimension
								.equalsIgnoreCase(measureInBusinessModel)
								&& expressionIdentifierList.size() == 1) {
							// person is wanting to parse a measure on the
							// object.
							this._isInitialMeasure = true;
						}
					}
				}
			}
			
			// With no metadata interface the expression defaults to the measure dimension; the
			// queries below still run and can overwrite these fields.
			if (metaI == null){
				Object[] msgArgs = new Object[] {
						builtExpression,
						IQMetadataResourceBundle.getStringResource("BusinessqueryNullMetadataInterface.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(
						2, msgArgs);
				Logger.error(msF.toString(),this);
				this._dimension = measureInCube;
				this._isMeasure = true;
			}
						
			
			// Try to parse the expression we just built 

				queryCubeForDimension(builtExpression, businessModel,
						cubeName, dimensions, metaI, resources);				

			// The built text (unique names substituted) is tried first. Only when it yields no
			// dimension is the raw user text sent through the same resolution.
			if (this._dimension == null) {

				// Try to qualify the original expression text instead.

				queryCubeForDimension(expressionString, businessModel,
						cubeName, dimensions, metaI, resources);

				// Both attempts left the dimension unset, so the error is logged and the measure
				// dimension is used, so that getters have something to return.
				if (this._dimension == null){
					Object[] msgArgs = new Object[] {
							builtExpression,
							IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")};
					ArrayMessageFormatter msF = new ArrayMessageFormatter(
							2, msgArgs);
					Logger.error(msF.toString(),this);
					this._dimension = measureInCube;
					this._isMeasure = true;	
				}

			}
		} catch (IQueryServicesException ie) {
			// Message arguments are the raw expression and the bad-query text; the original
			// exception is kept as the cause.
			Object[] msgArgs = new Object[] {
					expressionString,
					IQMetadataResourceBundle
							.getStringResource("OLAPResourceAwareStringBadQuery.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF, ie);
			ee.initCause(ie);
			throw ee;
		}finally {
			// Runs on success, on failure and after the blank-text return; metaI is null in that
			// last case and in failures before acquisition.
			if (metaI != null){
				BusinessQueryOLAPUtil.releaseMetadataInterface(metaI);
			}
		}
	}

	/**
	 * Adds the resolved dimension and hierarchy after the items gathered by the superclass; either
	 * can be null when resolution failed.
	 */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		intoList.add(this._dimension);
		intoList.add(this._hierarchy);
	}

	/**
	 * A blank expression is never reported as unusable. Otherwise a missing dimension, an
	 * "[UNRESOLVED]" level marker, and whatever the level-string checks in BusinessQueryOLAPUtil
	 * find in the stored level name each add a Reason.
	 */
	protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		if ((this._expressionText != null)
				&& (this._expressionText.length() == 0)) {
			return;
		}
		if (this._dimension == null) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NOT_SPECIFIED,
					"OLAPResourceAwareStringDimensionIsNull.txt", new String[0]));

		}
		if (this._lowestCommonLevel != null) {
			if (_lowestCommonLevel.equalsIgnoreCase("[UNRESOLVED]")) {
				reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
						Reason.SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES,
						"Filter expression has an unresolved hierarchy or level.",
						new String[0]));
			}
			BusinessQueryOLAPUtil.determineUnresolvedStateInHierarchyString(
					_lowestCommonLevel, reasons, _hierarchy, this);
			BusinessQueryOLAPUtil.determineUnresolvedStateInDimensionString(
					_lowestCommonLevel, reasons, _dimension, this);
		}

	}
	/**
	 * This method builds the data item expression using the data item selected
	 * by the user. It does not parse through the expression string to verify
	 * that this is a true measure-based query.
	 */
	private String buildDataItemExpression(DataItem dataItem)
			throws MetadataException {
		// The result depends only on the data item's expression type; an expression of any other
		// type yields the empty string.
		StringBuffer diExpression = new StringBuffer();
		ExpressionInterface expression = dataItem.getExpression();

		/* Checks the type of dataItem */
		if (expression instanceof Dimension) {
			Dimension dimDI = (Dimension) expression;
			diExpression.append(dimDI.getUniqueName());

		} else if (expression instanceof Hierarchy) {
			Hierarchy hierDI = (Hierarchy) expression;
			diExpression.append(hierDI.getUniqueName());
		} else if (expression instanceof Level) {
			Level lvlDI = (Level) expression;
			diExpression.append(lvlDI.getLevelUniqueName());
		} else if (expression instanceof Measure) {
			Measure measDI = (Measure) expression;
			diExpression.append(measDI.getUniqueName());
		} else if (expression instanceof ResourceAwareStringExpression) {
			// A nested string expression is appended through its toString, so its text is inlined
			// as it stands.
			diExpression.append(expression);
		}
		return diExpression.toString();

	}

	/**
	 * Builds a map from each resource to its unique-name text and lets getText substitute those
	 * names into the expression. Resources of other types get no entry. A Measure resource also
	 * sets _isInitialMeasure, which steers the later query order.
	 */
	private String buildMDX(OLAPResourceAwareStringExpression resourceExp,
			List resources) throws MetadataException {
		StringBuffer mdxExpression = new StringBuffer();
		HashMap resourceToMDXMap = new HashMap();

		for (Iterator resourceI = resources.iterator(); resourceI.hasNext();) {
			BusinessModelResource bmaResource = (BusinessModelResource) resourceI
					.next();
			
			// DataItem is checked first, so a resource that is also of one of the physical types
			// below is rendered through its expression.
			if (bmaResource instanceof DataItem) {
				DataItem di = (DataItem) bmaResource;
				resourceToMDXMap.put(di, buildDataItemExpression(di));
			} else if (bmaResource instanceof Dimension) {
				Dimension dimDI = (Dimension) bmaResource;
				String dimName = dimDI.getUniqueName();
				resourceToMDXMap.put(dimDI, dimName);
			} else if (bmaResource instanceof Hierarchy) {
				Hierarchy hierDI = (Hierarchy) bmaResource;
				String hierName = hierDI.getUniqueName();
				resourceToMDXMap.put(hierDI, hierName);
			} else if (bmaResource instanceof Level) {
				Level lvlDI = (Level) bmaResource;
				String levelName = lvlDI.getLevelUniqueName();
				resourceToMDXMap.put(lvlDI, levelName);
			}

			else if (bmaResource instanceof Measure) {
				Measure measDI = (Measure) bmaResource;
				// Any measure reference makes the member query be tried first in
				// queryCubeForDimension.
				this._isInitialMeasure = true;
				String measureName = measDI.getUniqueName();
				resourceToMDXMap.put(measDI, measureName);

			}
		}

		String resourceMDX = resourceExp.getText(resourceToMDXMap);
		mdxExpression.append(resourceMDX);

		return mdxExpression.toString();

	}

	public Hierarchy getHierarchy() {
		return _hierarchy;
	}

	/**
	 * Gives the copy its own clones of the dimension and hierarchy instead of sharing the
	 * original's references; the string and flag fields are copied by the superclass clone.
	 */
	public Object clone() throws CloneNotSupportedException {
		OLAPResourceAwareStringExpression clone = (OLAPResourceAwareStringExpression) super
				.clone();

		if (_dimension != null) {
			clone._dimension = (Dimension) _dimension.clone();
		}
		if (_hierarchy != null) {
			clone._hierarchy = (Hierarchy) _hierarchy.clone();
		}

		return clone;
	}
	/**
	 * Returns the first resolved dimension whose physical type is 1, or null when the cube has
	 * none; the constructor uses it as the fallback dimension.
	 */
	private Dimension getMeasureDimensionInCube(List dimensions) throws MetadataException{
		for (Iterator dimIter = dimensions.iterator(); dimIter.hasNext();) {
			Dimension dim = (Dimension) dimIter
					.next();
			// dimension type 1 is the measure dimension
			if ((!dim.isUnresolved()) && (dim.getDimensionType() == 1)){
				return dim;
			}
		}
		return null;
	}
	/**
	 * Matches the queried dimension against the cube's dimension list by case-insensitive name,
	 * and the first match wins. Within that dimension the hierarchy is matched the same way. When
	 * nothing matches, _dimension or _hierarchy keeps its previous value.
	 */
	private void convertDimensionInterfaceToDimension(List dimensions, DimensionInterface dimension, HierarchyInterface hierarchy) throws MetadataException{
		try {
			Dimension dim;
			for (Iterator dimIter = dimensions.iterator(); dimIter.hasNext();) {
				dim = (Dimension) dimIter
						.next();
				if ((dim != null)&&
						(dimension != null)&&
						(dim.getDimensionName()
						.equalsIgnoreCase(dimension.getName()))) {
					// assign the _dimension variable that we will use for
					// property areas.
					this._dimension = dim;
					
					// now do the hierarchies
					if (hierarchy != null){
						List hiers = dim.getHierarchies();
						Hierarchy hier;
						for (Iterator hierIter = hiers.iterator(); hierIter.hasNext();) {
							hier = (Hierarchy) hierIter.next();
							if ((hier != null)&&(hierarchy!= null)&&(hier.getHierarchyName().equalsIgnoreCase(hierarchy.getName()))){
								this._hierarchy = hier;
								break;
							}
						}
						
					}
					// after we have found the dimension and needed heirarchy, break from the dimension loop.
					break;
				}
			}
			
		}catch (OLAPException oe) {
			// OLAP and services failures are both wrapped as MetadataException, with the queried
			// dimension's text as the message argument.
			Object[] msgArgs = new Object[] { dimension.toString(),
					IQMetadataResourceBundle
							.getStringResource("OLAPResourceAwareStringBadQuery.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF, oe);
			ee.initCause(oe);
			throw ee;
		} catch (IQueryServicesException ie) {
			Object[] msgArgs = new Object[] { dimension.toString(),
					IQMetadataResourceBundle
							.getStringResource("OLAPResourceAwareStringBadQuery.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF, ie);
			ee.initCause(ie);
			throw ee;
		}
	}

	/**
	 * @return boolean
	 */
	public boolean hasMultipleMembers() {
		// Value from resolution or from the persisted hasMultiMembers attribute; defaults to true.
		return this._hasMultipleMembers;
	}

	public String getParentOfChild() {
		return _parentOfChild;
	}
	
	/**
	 * Returns null for a blank expression and throws when the dimension never resolved; otherwise
	 * the dimension supplies the unique name of its hierarchy's all-member.
	 */
	public String getAllMember() throws MetadataException{
		if ((this._expressionText != null)
				&& (this._expressionText.length() == 0)) {
			return null;
		}
		if (_dimension == null){
			Object[] msgArgs = new Object[] { this.toString(),
					IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF);
			throw ee;
		}
		return _dimension.getUniqueNameWithHierarchyAllMember();
	}

	// save out as type 'OlapResourceAwareStringExpr'
	// Should this be changed to 'OLAPResourceAwareStringExpr'? (removal of
	// lowercase letter)
	protected String getDefinitionElementName() {
		// Element name used when persisting; it must match the name that reading code expects, so
		// changing it affects previously saved definitions.
		return "OlapResourceAwareStringExpr";
	}

	/**
	 * Same guard order as getAllMember: blank gives null, an unresolved dimension throws.
	 */
	public String getDimName() throws MetadataException {

		if ((this._expressionText != null)
				&& (this._expressionText.length() == 0)) {
			return null;
		}
		if (_dimension == null){
			Object[] msgArgs = new Object[] { this.toString(),
					IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF);
			throw ee;
		}
		return _dimension.getDimensionName();
	}

	/**
	 * Unlike the other getters this one never throws for a missing dimension; it logs and returns
	 * the default 4.
	 */
	public int getDimType() throws MetadataException {
		int dimType = 4;

		if ((this._expressionText != null)
				&& (this._expressionText.length() == 0)) {
			return dimType;
		}
		if (_dimension == null){
			Object[] msgArgs = new Object[] { this.toString(),
					IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			Logger.error(msF.toString(),this);
			return dimType;
		}
		// map the physical dimension type onto the OLAP metadata dimension type
		dimType = _dimension.getDimensionType();
		// Mapping traced from the code: physical 0 gives 1, 1 gives 2, 2 and 4 both give 3, 3
		// gives 4; any other value throws.
		if (dimType == 1){
			dimType = 2;
		}
		else if (dimType == 2){
			dimType = 3;
		}
		else if (dimType == 0){
			dimType = 1;
		}
		else if(dimType == 3){
			dimType = 4;
		}
		else if(dimType == 4){
			dimType = 3;
		}
		else{
			Object[] msgArgs = new Object[] { this._expressionText,
					IQMetadataResourceBundle
							.getStringResource("OLAPResourceAwareStringBadDimType.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF);
			throw ee;
		}

		return dimType;
	}

	/**
	 * With no hierarchy, a measure expression answers with the local measure name from the model;
	 * a non-measure throws.
	 */
	public String getHierName(Locale locale, BusinessModel model)
			throws MetadataException {

		if (_hierarchy == null) {
			if (this._isMeasure) {
				return MDXGenerationUtil.getLocalMeasure(model, null);
			} else {
				Object[] msgArgs = new Object[] {
						this.toString(),
						IQMetadataResourceBundle
								.getStringResource("OLAPResourceAwareStringHierarchyIsNull.txt") };
				ArrayMessageFormatter msF = new ArrayMessageFormatter(
						2, msgArgs);
				MetadataException ee = new MetadataException(msF);
				throw ee;
			}
		}
		return _hierarchy.getUniqueName();
	}

	public boolean isMeasure() {

		return this._isMeasure;

	}

	/**
	 * Runs the expression against the cube and records dimension, hierarchy, measure flag, lowest
	 * common level and member multiplicity. If no query returns a data set it returns without
	 * touching the fields, which lets the constructor retry or fall back. The data set is always
	 * closed in finally.
	 */
	private void queryCubeForDimension(String exprText,
			BusinessModel businessModel, String cubeName, List dimensions,
			MetadataInterface metaI, List resources)
			throws MetadataException {
		// execute query on dimension selected by user.
		DimensionInterface dimension = null;
		// log query text
		Logger.debug(
				"Query expression generated for this OLAP item: "
						+ exprText,
				OLAPResourceAwareStringExpression.class);
		HierarchyInterface hierarchy = null;
		OLAPDataSet olapDataSet = null;
		try {
			// Blank text cannot be queried; the constructor already returns early for blank input,
			// so this only catches text that became blank after substitution.
			if (exprText.trim().length() == 0) {
				Object[] msgArgs = new Object[] { IQMetadataResourceBundle
						.getStringResource("OLAPResourceAwareStringBadExprText.txt") };
				ArrayMessageFormatter msF = new ArrayMessageFormatter(
						2, msgArgs);
				MetadataException ee = new MetadataException(msF);
				throw ee;
			}
			// **generate the parsing query
			String mdxMember = MDXGenerationUtil.buildMemberQuery(resources,
					exprText, cubeName, businessModel);
			String mdxSet = MDXGenerationUtil.buildSetQuery(exprText, cubeName);
			// Null queries become empty strings so that the length checks below treat "not
			// buildable" and "empty" the same way.
			if (mdxMember == null)
				mdxMember = "";
			if (mdxSet == null)
				mdxSet = "";
			boolean isMemberQuery = false;

			// if parsing on the initial member of the object itself, use member
			// parsing instead of set parsing.
			if (this._isInitialMeasure && mdxMember.trim().length() > 0) {
				olapDataSet = OLAPConnectionInfoUtil.executeQuery(businessModel,
						mdxMember, metaI);
				if (olapDataSet != null) {
					// if it worked, it's a member query (single member) and set
					// isMemberQuery to true.
					isMemberQuery = true;
				}
			}
			// if setQuery construction is able to be done
			if (mdxSet.trim().length() > 0 && olapDataSet == null) {
				olapDataSet = OLAPConnectionInfoUtil.executeQuery(businessModel,
						mdxSet, metaI);
			}
			// if memberquery exists and dataset does not (e.g. setQuery failed)
			if (mdxMember.trim().length() > 0 && olapDataSet == null) {
				isMemberQuery = true;
				olapDataSet = OLAPConnectionInfoUtil.executeQuery(businessModel,
						mdxMember, metaI);
				if (olapDataSet != null) {
					// if it worked, it's a member query (single member) and set
					// isMemberQuery to true.
					isMemberQuery = true;
				}
			}
			// if no query worked there is nothing to resolve.
			if (olapDataSet == null) {
				// Leaving the fields unset here is what makes the constructor try the raw text or
				// fall back to the measure dimension.
				return;
			}
			// create axis interface to query the edge and match the dimension
			// with the dimension needed for finding hierarchy and level.
			ResultSetMetadataInterface resultSetMeta = olapDataSet
					.getResultSetMetadata();
			AxisInterface[] axes = resultSetMeta.getAxes(0, -1);
			// The first axis is examined first; the dimension and level names come from its first
			// entry.
			AxisInterface axis = axes[0];
			// get the dimension and level names from the bottom level.
			String[] uNames = axis.getDimensionNames();
			String[] unNames = axis.getUniqueLevelNames();
			String uName = null;
			String unName = null;

			// if there are no major axes, use the minor axes.
			if (uNames.length == 0 && axes.length > 1) {
				axis = axes[1];
				uNames = axis.getDimensionNames();
				unNames = axis.getUniqueLevelNames();

			}

			// using the arrays, get the appropriate dimensions and unique
			// level names.
			if (uNames.length > 0) {
				uName = uNames[0];
				unName = unNames[0];

			} else
			// if unname is null or empty
			{
				Object[] msgArgs = new Object[] {
						exprText,
						cubeName,
						IQMetadataResourceBundle
								.getStringResource("OLAPResourceAwareStringBadQuery.txt") };
				ArrayMessageFormatter msF = new ArrayMessageFormatter(
						2, msgArgs);
				MetadataException ee = new MetadataException(msF);
				throw ee;
			}
			// create a filter to help you pull the correct dimension -
			// using the dimension and cube names.
			Filter filter = new Filter();
			filter.setCubeName(cubeName);
			filter.setDimensionName(uName);

			// assign all the needed variables to find the hierarchy and
			// level
			dimension = metaI.getDimension(filter);
			// dimension type 2 is the measure dimension
			if ((dimension.getType() == 2)
					&& (!isMemberQuery) && axes.length > 1) {
				// the measure is on the first axis, so take the
				// dimension from the second axis instead.
				axis = axes[1];
				uNames = axis.getDimensionNames();
				unNames = axis.getUniqueLevelNames();
				// using the arrays, get the appropriate dimensions and
				// unique level names.
				if (uNames.length > 0) {
					uName = uNames[0];
					unName = unNames[0];
					filter.setDimensionName(uName);
					dimension = metaI.getDimension(filter);
				}

			}
			// If is a measure getLevel will thrown an ArrayIndexOutOfBounds
			// exception
			// getUniqueLevelNames returns
			// "[HierarchyName].[HierarchyName].[LEVEL NULL]"
			// for a measure like "Net Profit"

			if (dimension.getType() == 2)
				// Set Measure flag to true
			{
				// For a measure no level name goes into the filter, so getLevel is asked by cube
				// and dimension alone.
				this._isMeasure = true;
			} else {
				filter.setUniqueLevelName(unName);
			}
			// The hierarchy comes from the resolved level rather than from the dimension, so the
			// hierarchy recorded is the one owning the returned level.
			LevelInterface level = metaI.getLevel(filter);
			hierarchy = level.getHierarchy();

			/**
			 * Return the DimensionInferface back into a Dimension so that it can
			 * be matched up with the other dimensions which were listed at the
			 * start of method
			 */

			if (dimension == null) {
				// Message carries the queried text and the null-dimension resource text.
				Object[] msgArgs = new Object[] { exprText,
						IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")};
				ArrayMessageFormatter msF = new ArrayMessageFormatter(
						2, msgArgs);
				MetadataException ee = new MetadataException(msF);
				throw ee;
			}

			// Maps the queried interfaces back onto the model's own Dimension and Hierarchy
			// objects.
			convertDimensionInterfaceToDimension(dimensions, dimension, hierarchy);
				
			// Tuple analysis for level and member count is skipped for measures, leaving
			// _hasMultipleMembers at its current value.
			if (!_isMeasure) {
				TupleInterface[] tuples = resultSetMeta.getTuples(0, 0,
						-1);

				TupleElementInterface[] tupleElement;
				TupleElement emTupleElement;
				List returnList = new ArrayList();
				int highLevelOfAncestor = 0;
				// Each row tuple is read twice: its last element decides the lowest common level,
				// and its first element is copied to count members.
				for (int i = 0; i < tuples.length; i++) {
					// if resource only examine the ancestor level of the tuples
					// to determine the lowest level (or highest level
					// numerically) of qualification that we have to make when
					// the expression is not only resource.
					if (isResourceOnly() == false) {
						// examine each tuple and determine highest level of
						// ancestorship.
						int depthi = tuples[i].getTupleDepth();
						// Takes the last element (index depth-1). With tuple depths 2 then 3, the
						// level of the depth-3 tuple's last element is kept; an equal depth later
						// does not replace it.
						TupleElementInterface[] tupleElementi = tuples[i]
								.getElements(depthi - 1, 1);
						String uniqueLevelName = tupleElementi[0]
								.getUniqueLevelName().trim();
						if (depthi > highLevelOfAncestor) {
							this._lowestCommonLevel = uniqueLevelName;
							highLevelOfAncestor = depthi;
						}
					}
					// these tuples are created/pulled out for the purpose of
					// determining if only 1 tuple is available or if there is
					// more than one. If more than one, one of the possible
					// reasons is due to the fact that the parameter marks >1
					// members. (also in the case of >1 cousin in different
					// hierarchies).
					// get elements gets them along the depth axis.
					tupleElement = tuples[i].getElements(0, 1);
					tupleElement[0].isDrilledDown();

					// copy the main attributes into a standalone tuple element
					emTupleElement = new TupleElement();
					// The first element's main attributes are copied into a standalone
					// TupleElement; only the size of returnList is used afterwards.
					emTupleElement.setChildCount(tupleElement[0]
							.getChildCount());
					emTupleElement.setContinued(tupleElement[0].isContinued());
					emTupleElement.setDrilledDown(tupleElement[0]
							.isDrilledDown());
					emTupleElement.setLabel(tupleElement[0].getLabel());
					emTupleElement.setLevelDepth(tupleElement[0]
							.getLevelDepth());
					emTupleElement.setMaximumCoordinate(tupleElement[0]
							.getMaximumCoordinate());
					emTupleElement.setMinimumCoordinate(tupleElement[0]
							.getMinimumCoordinate());
					emTupleElement.setName(tupleElement[0].getName());
					emTupleElement.setProperties(tupleElement[0].getProperties());
					emTupleElement.setUniqueLevelName(tupleElement[0]
							.getUniqueLevelName());
					returnList.add(emTupleElement);
				}
				// fewer than two elements means a single member.
				if (returnList.size() < 2) {
					// Zero or one tuple clears the multi-member flag; for example, a single member
					// reference returns one tuple.
					this._hasMultipleMembers = false;
				}
				/**
				 * string evaulation of .children variable to determine if we
				 * allready have multiple members from the {} or ,
				 */
				int presenceOfComma = exprText.indexOf(",");

				// Drill detection applies only to text without a comma. For
				// "{[Geo].[USA].children}" the last dot starts ".children}", its first 9
				// characters match ".CHILDREN", the parent becomes " [Geo].[USA]" after the brace
				// is replaced, and the expression counts as a single-parent request.
				if (this._hasMultipleMembers && presenceOfComma == -1) {
					int endOfDot = exprText.lastIndexOf(".");

					if (endOfDot > 0)
					{
						int start = endOfDot;
						int end = this.drillIndication.length();
						String expText2 = exprText.substring(start);
						if (expText2.length() >= end) {
							String expText3 = expText2.substring(0, end);
							if (expText3.equalsIgnoreCase(this.drillIndication)) {
								this._parentOfChild = exprText.substring(0,
										endOfDot);
								_parentOfChild = _parentOfChild.replace('{',
										' ');
								this._hasMultipleMembers = false;
							}
						}
					}
				}
			}
		} catch (GenerationException ge) {
			// Generation, OLAP and services failures are each wrapped as MetadataException with
			// the queried text and the bad-query message.
			Object[] msgArgs = new Object[] { exprText,
					IQMetadataResourceBundle
							.getStringResource("OLAPResourceAwareStringBadQuery.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF, ge);
			ee.initCause(ge);
			throw ee;
		} catch (OLAPException oe) {
			Object[] msgArgs = new Object[] { exprText,
					IQMetadataResourceBundle
							.getStringResource("OLAPResourceAwareStringBadQuery.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF, oe);
			ee.initCause(oe);
			throw ee;
		} catch (IQueryServicesException ie) {
			Object[] msgArgs = new Object[] { exprText,
					IQMetadataResourceBundle
							.getStringResource("OLAPResourceAwareStringBadQuery.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF, ie);
			ee.initCause(ie);
			throw ee;
		} finally {
			// A close failure is logged and rethrown as MetadataException; under Java finally
			// rules that exception replaces any exception already propagating from the try block.
			if (olapDataSet != null) {
				try {
					olapDataSet.close();
				} catch (OLAPException oe) {
					Logger.error(null,AbstractModel.class,oe);
					MetadataException me = new MetadataException(null, oe);
					throw me;
				}
			}
		}
	}

	/**
	 * Determines if this OLAPRASE only uses resources in order to specify the
	 * expression
	 * 
	 * @return boolean
	 */
	private boolean isResourceOnly() {
		// True unless some identifier is an OLAP member; an expression with no identifiers counts
		// as resource-only.
		boolean returnValue = true;
		for (Iterator it = getExpressionIdentifiers().iterator(); it.hasNext();) {
			Object obj = it.next();
			if ((obj instanceof ExpressionIdentifier)
					&& ((ExpressionIdentifier) obj).isOlapMember()) {
				returnValue = false;
			}
		}
		return returnValue;
	}

	/**
	 * Marks the level as "[UNRESOLVED]" when any OLAP-member identifier's literal text contains
	 * the given name, because literal text is not rewritten on replacement. The check is a
	 * case-sensitive substring match and does nothing once the marker is set.
	 */
	private void determineIfHierarchyDimensionInExpressionStringAsNonResource(String matchingString){
		if ((_lowestCommonLevel != null) && (_lowestCommonLevel.equalsIgnoreCase("[UNRESOLVED]"))){
			return;
		}
		try{
			for (Iterator it = getExpressionIdentifiers().iterator(); it.hasNext();) {
				Object obj = it.next();
				if (obj instanceof ExpressionIdentifier) {
					ExpressionIdentifier exp = (ExpressionIdentifier) obj;
					String expStr = exp.getStringValue();
					if ((expStr != null) && (exp.isOlapMember())){
						boolean doesItContain = expStr.contains(matchingString);
						if (doesItContain){
							MDXGenerationUtil.applyDebugStatement("The expression contained this hierarchy or dimension as a string rather than a resource and it can not be converted" + matchingString, OLAPResourceAwareStringExpression.class);
							_lowestCommonLevel = "[UNRESOLVED]";
						}
					}
				}
			}
			
		}catch(MetadataException me){
			Logger.error("Expression Id string value could not be aquired to fix lowest common level of this expression.  ", this);
		}
		
	}
	
	/**
	 * Acts only when both objects are OMAHierarchy with equal names. It realigns the dimension to
	 * the hierarchy's owner, then rewrites the stored level and parent strings with the new
	 * hierarchy. When no level string exists, one is rebuilt from qualified-level resources.
	 */
	private void replacePersistedHierarchyString(Object replacedObject, Object newObject) {
		try{
			if ((newObject instanceof OMAHierarchy) && replacedObject instanceof OMAHierarchy){
				if((((OMAHierarchy) replacedObject).getHierarchyName().equals(((OMAHierarchy) newObject).getHierarchyName()))){
					
					// Uses the current _hierarchy's name; callers pass _hierarchy as
					// replacedObject, so both names agree.
					determineIfHierarchyDimensionInExpressionStringAsNonResource(_hierarchy.getHierarchyName());
					
					// A dimension disagreeing with the hierarchy's owning dimension is logged and
					// replaced, keeping the two fields consistent.
					if (_dimension != null && (!_hierarchy.getOwningDimension().getDimensionName().equals(_dimension.getDimensionName()))){
						Logger.error("Dimension of replacement hierarchy "+ _hierarchy.toString()+" does not match dimension "+_dimension.toString(), this);
						_dimension = _hierarchy.getOwningDimension();
						}
					if (this._lowestCommonLevel != null){				
						if (!(_lowestCommonLevel.equalsIgnoreCase("[UNRESOLVED]")) && _lowestCommonLevel.length() > 0){
							ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(this._lowestCommonLevel);
							BusinessQueryOLAPUtil.replaceHierarchyInString(conExp, newObject);
							MDXGenerationUtil.applyDebugStatement("Lowest common level replaced from "+ _lowestCommonLevel+" to "+conExp.getValue(), OLAPResourceAwareStringExpression.class);
							_lowestCommonLevel = conExp.getValue();
						}
					}else{	
						// Each qualified-level resource is checked in turn against the new
						// hierarchy's levels by case-insensitive name, so a later identifier can
						// overwrite an earlier result.
						for (Iterator it = getExpressionIdentifiers().iterator(); it.hasNext();) {
							Object obj = it.next();
							if (obj instanceof ExpressionIdentifier) {
								ExpressionIdentifier exp = (ExpressionIdentifier) obj;
								
								if (exp.isResource()){
									BusinessModelResource bmRes = exp.getBusinessModelResource();
									if (bmRes instanceof OMAQualifiedLevel){
										//**find the original level that matches the string
										boolean found = false;
										for (Iterator it2 = ((OMAHierarchy)newObject).getLevels().iterator(); it2.hasNext();) {
											
											Level levell = (Level)it2.next();
											
											if (((OMAQualifiedLevel)bmRes).getLevelName().equalsIgnoreCase(levell.getLevelName())){
												found = true;
												break;
											}
										}
										// A level name missing from the new hierarchy marks the
										// expression unresolved; a found but unresolved resource
										// leaves the level string unchanged.
										if (!found){
											_lowestCommonLevel = "[UNRESOLVED]";
										}else{
											if (!bmRes.isUnresolved()){
											_lowestCommonLevel=((OMAQualifiedLevel)bmRes).getLevelUniqueName();
											}
										}
										
									}
								}
							}
						}
					}
					// The parent string is rewritten only when the multi-member flag is still set
					// and a parent was recorded.
					if ((_parentOfChild != null) && (_parentOfChild.length() > 0) && (_hasMultipleMembers)){
						ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(this._parentOfChild);
						BusinessQueryOLAPUtil.replaceHierarchyInString(conExp, newObject);
						MDXGenerationUtil.applyDebugStatement("Definition of parent/child string is replaced from "+ _parentOfChild+" to "+conExp.getValue(), OLAPResourceAwareStringExpression.class);
						_parentOfChild = conExp.getValue();
					}
				}				
			}
		}catch(MetadataException me){
			Logger.error("Hierarchy name could not be aquired to fix lowest common level of this expression. "+me.getLocalizedMessage(), this);
		}
	}
	
	/**
	 * Called with the current _dimension as replacedObject. The hierarchy is kept when the
	 * dimension has a hierarchy of the same name, otherwise the first hierarchy is taken. The
	 * level string is rewritten only when the expression contains literal OLAP-member text.
	 */
	private void replacePersistedDimensionString(Object replacedObject, Object newObject) {
		try{
			if (replacedObject instanceof OMADimension){
					//we have the same dimension, but the _dimension is different.
					determineIfHierarchyDimensionInExpressionStringAsNonResource(_dimension.getDimensionName());					
				
					if (_hierarchy != null){
						boolean found = false;
						List hiers = ((OMADimension)replacedObject).getHierarchies();
						for (Iterator it = hiers.iterator(); it.hasNext();) {
							Hierarchy hierDim = (Hierarchy)it.next();
							if (hierDim.getHierarchyName().equals(_hierarchy.getHierarchyName())){
								found = true;
								break;
							}
						}
						if (!found){
							// An empty hierarchy list leaves _hierarchy unchanged.
							if (hiers.size()>0)
								_hierarchy = (Hierarchy)hiers.get(0);
						}
					}
				
				if ((this._lowestCommonLevel != null) && (!isResourceOnly())){
					if (!(_lowestCommonLevel.equalsIgnoreCase("[UNRESOLVED]")) && _lowestCommonLevel.length() > 0){
						ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(this._lowestCommonLevel);
						BusinessQueryOLAPUtil.replaceDimensionInString(conExp, newObject);
						MDXGenerationUtil.applyDebugStatement("Lowest common level replaced from "+ _lowestCommonLevel+" to "+conExp.getValue(), OLAPResourceAwareStringExpression.class);
						_lowestCommonLevel = conExp.getValue();
					}
				}
			}
		}catch(MetadataException me){
			Logger.error("Dimension name could not be aquired to fix lowest common level of this expression. "+me.getLocalizedMessage(), this);
		}
	}
	
	/**
	 * Swaps dimension and hierarchy through replace after the superclass has replaced its own
	 * references.
	 */
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		super.replaceDirectReferences(oldObject, newObject);
		this._dimension = (Dimension) replace(this._dimension, oldObject,
				newObject);
		this._hierarchy = (Hierarchy) replace(this._hierarchy, oldObject,
				newObject);
	}

	/**
	 * The purpose of this method is to replace the original DE and retain
	 * captured information
	 */
	protected void replaceDirectReferencesDuringResourceReplacement(
			Object oldObject, Object newObject) {
		// Superclass replacement runs first; the stored strings are then patched only when the new
		// object has the same name as the current dimension or hierarchy.
		super.replaceDirectReferencesDuringResourceReplacement(oldObject,
				newObject);
		try{
			if (newObject instanceof OMADimension){
				if (this._dimension != null && (this._dimension instanceof OMADimension)){
					if ( ((OMADimension)this._dimension).getDimensionName().equals(((OMADimension)newObject).getDimensionName())){
						// Filters comparing against this expression are flagged before the stored
						// strings change.
						checkForOLAPRASEInFilter();
						replacePersistedDimensionString(this._dimension, newObject);	   
					}
					
				}
				else {
					Logger.error("Could not replace the dimension associated to this customized dataItem because the original dimension was null. "+newObject.toString(), BusinessQueryOLAPUtil.class);
				}
			}
			
			else if (newObject instanceof OMAHierarchy){
				if (this._hierarchy != null && (this._hierarchy instanceof OMAHierarchy)){
					try{
						// A MetadataException from the name lookup is logged, and the hierarchy
						// strings are left as they were.
						if (((OMAHierarchy) this._hierarchy).getHierarchyName().equals(((OMAHierarchy) newObject).getHierarchyName())){
							checkForOLAPRASEInFilter();
							replacePersistedHierarchyString(this._hierarchy, newObject);	   
						}
					} catch(MetadataException me){
						Logger.error("Could not check to see if this dimension is used in a filter. "+newObject.toString()+me.getLocalizedMessage(), this);
					}
				}
				else {
					Logger.error("Could not replace the hierarchy associated to this customized dataItem because the original hierarchy was null. ", BusinessQueryOLAPUtil.class);
				}
			}
			
			/**
			 * if the new object is a resolved qualified level, the lowest
			 * common level is taken from the first qualified level resource
			 * in the expression.
			 */
			
			else if (newObject instanceof OMAQualifiedLevel){
				// For a resolved level, the first qualified-level resource in identifier order
				// supplies the level name; a lookup failure sets the "[UNRESOLVED]" marker
				// instead.
				if (! ((OMAQualifiedLevel) newObject).isUnresolved()){
					for (Iterator it = getExpressionIdentifiers().iterator(); it.hasNext();) {
						Object obj = it.next();
						if (obj instanceof ExpressionIdentifier) {
							ExpressionIdentifier exp = (ExpressionIdentifier) obj;
							
							if (exp.isResource()){
								BusinessModelResource bmRes = exp.getBusinessModelResource();
								if (bmRes instanceof OMAQualifiedLevel){
									try{
										_lowestCommonLevel=((OMAQualifiedLevel)bmRes).getLevelUniqueName();
										MDXGenerationUtil.applyDebugStatement("Getting new lowest common level. "+_lowestCommonLevel, getClass());
									}catch(MetadataException me){
										Logger.error("Qualified Level is not valid. + "+bmRes.toString(), this);
										_lowestCommonLevel = "[UNRESOLVED]";
									}
									break;
								}
							}
							
						}
					}
				}
				else{
					MDXGenerationUtil.applyDebugStatement("New qualified Level is not resolved. "+((OMAQualifiedLevel)newObject).toString(), getClass());
					this._lowestCommonLevel="[UNRESOLVED]";
				}
			}
		} catch(MetadataException me){
			Logger.error("Could not check to see if this hierarchy is used in a filter. "+me.getLocalizedMessage(), this);
		}
	}
	
	/**
	 * Scans every FilterItem in the model. When a filter's compared item is a DataItem whose
	 * expression equals this one, the filter is told, through setToLookBackReplace, that it must
	 * look back on replacement. Does nothing when there is no business model.
	 */
	private void checkForOLAPRASEInFilter(){
		BusinessModel businessModel = getBusinessModel();
		if (businessModel != null){
			for (Iterator it = businessModel.getObjects(0xffff, FilterItem.class).iterator(); it.hasNext();){
				FilterItem filterItem = (FilterItem) it.next();
				ExpressionInterface filterExpression = filterItem.getExpression();
				if (filterExpression instanceof BaseFilterExpression){
					BaseFilterExpression filter = (BaseFilterExpression) filterExpression;
					ExpressionInterface compareItem = filter.getWhatToCompare();
					if (compareItem instanceof DataItem){
						DataItem dataItemCompare = (DataItem)compareItem;
						ExpressionInterface typeOfDataItem = dataItemCompare.getExpression();
						if (typeOfDataItem instanceof OLAPResourceAwareStringExpression){
							OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)typeOfDataItem;
							if (olapRASE.equals(this)){
								filter.setToLookBackReplace(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the superclass's own replacement, then this class's recursive overload with recursive
	 * set to true.
	 */
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model)
			throws MetadataException {
		super.replaceResource(oldResource, newResource, model);
		replaceResource(oldResource, newResource, model, true);
	}

	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model,
			boolean recursive) throws MetadataException {
		// Listeners are moved only when the reference actually changed. A null dimension throws
		// after the fields have already been updated, so callers see a partly replaced state.
		super.replaceResource(oldResource, newResource, model, recursive);
		Dimension oldDimension = _dimension;
		this._dimension = (Dimension) Utils.replaceResource(this._dimension,
				oldResource, newResource, model, recursive);
		if (oldDimension != this._dimension)
			moveListeningTo(oldDimension, this._dimension);
		Hierarchy oldHierarchy = _hierarchy;
		this._hierarchy = (Hierarchy) Utils.replaceResource(this._hierarchy,
				oldResource, newResource, model, recursive);
		if (oldHierarchy != this._hierarchy)
			moveListeningTo(oldHierarchy, this._hierarchy);
		if (this._dimension == null){
			Object[] msgArgs = new Object[] { this.toString(),
					IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")};
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					2, msgArgs);
			MetadataException ee = new MetadataException(msF);
			throw ee;
		}
	}

	/**
	 * The measure flag and multi-member flag are written only when they differ from the defaults
	 * consumeAttributes assumes (false and true), so a missing attribute reads back as the same
	 * value.
	 */
	protected void writeDefinition(Element thisElement,
			WritingContext writingContext) throws MetadataException {

		super.writeDefinition(thisElement, writingContext);
		if (this._isMeasure) {
			setBooleanAttr(thisElement, "isMeasureOLAPRASE", this._isMeasure);
		}
		setAttr(thisElement, "memberLevelRoot", this._lowestCommonLevel);
		if (!this._hasMultipleMembers) {
			setBooleanAttr(thisElement, "hasMultiMembers", this._hasMultipleMembers);
		}
		writeRelatedObject(_dimension, thisElement, writingContext, "Dimension");
		writeRelatedObject(_hierarchy, thisElement, writingContext, "Hierarchy");
	}

	/**
	 * Attribute names and defaults must stay in step with writeDefinition; the level string has no
	 * default.
	 */
	public void consumeAttributes(AttributesProvider attrsProvider)
			throws SAXException {
		super.consumeAttributes(attrsProvider);
		this._isMeasure = attrsProvider.consumeBooleanAttr("isMeasureOLAPRASE",
				false);
		this._lowestCommonLevel = attrsProvider.consumeAttr("memberLevelRoot");
		this._hasMultipleMembers = attrsProvider.consumeBooleanAttr(
				"hasMultiMembers", true);
	}

	/**
	 * Restores the dimension and hierarchy under the same related-object names that
	 * writeDefinition uses.
	 */
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
			throws SAXException {
		super.consumeRelatedObjects(riHolder);
		this._dimension = (Dimension) riHolder.consumeObject("Dimension");
		this._hierarchy = (Hierarchy) riHolder.consumeObject("Hierarchy");
	}
	
}
