/*
 * A filter expression that compares a data item against a list of member expressions, printed as
 * "(item IN (...))" or "NOT IN" when negated. For a non-negated filter without prompts, it queries
 * OLAP through the generation utilities to build member tuples, and records the highest common
 * level (member level root) and whether members are orphaned. Those snapshots feed the usability
 * reasons and are written to and read back from XML alongside the member names. The by-group flag,
 * stored by getMemberNames(boolean), switches off tuple building and the snapshot and attribute
 * persistence. Replacing a hierarchy or dimension rewrites string members and rebuilds the tuples,
 * marking the level root "[UNRESOLVED]" if that fails.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MemberFilterExpression extends BaseFilterExpression {

  /**
   * Event fired when the member names change in the definition.
   */
  public static final String EVENT_MEMBER_NAMES_CHANGED = "Member names changed";

  /**
   * Member expressions compared against the data item; setMemberNames refills this list in place,
   * while clone, consumeRelatedObjects and readDefinitionV1 assign a different list object.
   */
  private List _memberNames = ListUtils.newList(5); // >of ExpressionInterface

  /**
   * Taken from the OLAP utilities after each successful tuple build or read from the "isOrphan"
   * attribute, and reported by containsOrphans.
   */
  private boolean _areThereOrphans = false; // does the filter contain orphan
                           // members

  /**
   * A flag indicating whether there is something to be fixed in the filter for orphan
   * members; set to true by default.
   */
  private boolean _orphansToBeFixed = true;

  /**
   * Highest level among the members as reported by the OLAP utilities, or read from the
   * "memberLevelRoot" attribute; "[UNRESOLVED]" is stored when a rebuild fails during resource
   * replacement, and the value stays null until one of these sets it.
   */
  private String _memberLevelRoot = null;

  /**
   * Snapshot of member tuples, emptied by every setMemberNames call; an empty list makes
   * getMemberNames() try to rebuild it.
   */
  private List _memberTuples = new ArrayList(); // >of MemberTuple

  /**
   * Only getMemberNames(boolean) sets this; while true, no tuples are built and the snapshot,
   * orphan flags and level root are neither written nor read.
   */
  private boolean _isByGroup = false;

  /**
   * Class objects filled lazily by classForName the first time each is needed.
   */
  static Class promptClass; //$NON-NLS-1$

  static Class expressionInterfaceClass; //$NON-NLS-1$

  static Class memberTupleClass; //$NON-NLS-1$

  /**
   * Sets the member names
   *
   * @param values
   */
  public void setMemberNames(List values) {
    // No data item is passed, so no tuples are built here; any MetadataException is only logged at
    // debug level and not rethrown.
    try {
      setMemberNames(values, null);
    } catch (MetadataException me) {
      Logger
          .debug(
              "Metadata Exception was encountered during a call to setMemberName passing null for dataItem", this.getClass()); //$NON-NLS-1$
    }
  }

  public void setMemberNames(List values, DataItem dataItem)
      throws MetadataException {
    // take a defensive copy of the list, that we can alter and maintain
    values = getDefensiveCopy(values);
    ensureProperArgumentTypes(values, VALID_TYPES_ANY_EXPRESSION);

    // Runs before the contents are swapped, while _memberNames still holds the old members.
    moveListeningTo(_memberNames, values);

    _memberNames.clear();
    _memberNames.addAll(values);
    // Old tuples are dropped first, so if no data item is given or building returns early, no
    // tuples from the previous names remain.
    setFilterTupleList(new ArrayList());
    if (dataItem != null) {
      // There is no other validation to indicate if the value being inserted
      // is a missing value. To handle this an attempt is made to build the
      // filter tuple from the member tuple list; if it fails an exception
      // will be thrown.
      buildMemberTuples(_memberNames, dataItem);
    }

    // Fired only after the tuple build has succeeded; if buildMemberTuples throws, listeners get
    // no event even though the names are already replaced.
    fireChangeEvent(EVENT_MEMBER_NAMES_CHANGED);
  }

  private void setFilterTupleList(List memberTuples) {
    this._memberTuples = memberTuples;
  }

  public List getFilterTupleList() {
    return this._memberTuples;
  }

  protected void buildMemberTuples(List memberNames, DataItem dataItem)
      throws MetadataException {
    // In by-group mode the tuple list stays as it is, normally empty after setMemberNames.
    if (!_isByGroup)
    {
      buildMemberTuples(memberNames, dataItem.getBusinessModel());
    }

  }

  protected void buildMemberTuples(List memberNames, BusinessModel model)
      throws MetadataException {
    // Builds the member tuples, only for a non-negated filter without prompts
    if ((isNegated() == true)
        || (getResources(promptClass == null ? (promptClass = classForName("com.ralnoro.iquery.metadata.business.Prompt"))
                      : promptClass,
            65535).size() > 0)) {
      Logger
          .debug(
              "No member tuples are built, this is only built if there is EQ expression, it does not contain prompts", this); //$NON-NLS-1$
      return;
    }
    // Filled by buildResultSet and then handed, together with the result set, to
    // getFilterTupleList.
    List memNames = new ArrayList();
    try {
      OLAPDataSet olapDataSet = null;
      OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
      try {
        olapDataSet = MDXGenerationUtil.buildResultSet(memberNames, model,
            memNames);
        if (olapDataSet != null) {
          List returnList = olapServerUtil.getFilterTupleList(olapDataSet,
              memNames, false);
          // Level root and orphan flag are read from the same utilities instance right after
          // getFilterTupleList has returned.
          this._memberLevelRoot = olapServerUtil.getFilterTupleAncestor();
          _areThereOrphans = olapServerUtil.isFilterMemberNamesOrphaned();
          setFilterTupleList(returnList);
        } else
          MDXGenerationUtil
              .applyDebugStatement(
                  (new StringBuffer())
                      .append(
                          "No olapdataSet was constructed for building a filter tuple list. This is reasonable because the memberFilter could be all prompts.") //$NON-NLS-1$
                      .append(memberNames).toString(), this.getClass());
      } finally {
        // The data set is closed even when building the tuple list throws.
        if (olapDataSet != null)
          olapDataSet.close();
      }
    } catch (GenerationException ge) {
      // A generation failure becomes a MetadataException whose arguments are the cause's localized
      // message and a resource text; this is what setMemberNames callers receive.
      Object msgArgs[] = {
          ge.getLocalizedMessage(),
          IQMetadataResourceBundle
              .getStringResource("MemberFitlerExpressionGenerationExcp.txt") };
      ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs);

      MetadataException e = new MetadataException(formatter);
      throw e;
    } catch (OLAPException e) {
      // OLAP errors are logged at debug level and swallowed, leaving the tuple list, level root
      // and orphan flag as they were before this call.
      Logger.debug((new StringBuffer()).append(
          "Error while closing the OlapDataSet, just continue: ").append(
          e.getLocalizedMessage()).toString(), this);
    }
  }

  /**
   * Retrieve the highest level in the hierarchy among all memberNames.
   * 
   * @return The highest level in the hierarchy.
   */
  public String getMemberLevelRoot() {
    return _memberLevelRoot;
  }

  /**
   * This flag idicates whether the orphans in the filter contents are to be fixed.
   *
   * @return True if yes, false otherwise.
   */
  public boolean isOrphanMembersInFilterFixed() {
    return _orphansToBeFixed;
  }
  
  /**
   * Returns a flag indicating whether there are orphan members in the current
   * filter
   * 
   * @return True if the filter contains orphan members, false otherwise.
   */
  public boolean containsOrphans() {
    return _areThereOrphans;
  }

  public void fixOrphanMembers(boolean value) {
    _orphansToBeFixed = value;
  }

  public List getMemberNames(boolean isbyGroup) {
    // Storing the flag affects later calls: buildMemberTuples(List, DataItem), writeDefinition and
    // the consume methods all check it.
    this._isByGroup = isbyGroup;
    // The by-group branch skips the lazy tuple build below.
    if (isbyGroup)
      return ListUtils.newList(_memberNames);
    else
      return getMemberNames();
  }

  public List getMemberNames() // ExpressionInterface objects
  {
    // Tuples are built lazily only when all four conditions hold: not negated, no prompt
    // resources, at least one member and no tuples yet.
    if ((isNegated() == false)
        && (getResources(promptClass == null ? (promptClass = classForName("com.ralnoro.iquery.metadata.business.Prompt")) //$NON-NLS-1$
            : promptClass,
            65535).size() == 0)
        && (_memberNames.size() > 0) && (_memberTuples.size() == 0)) {
      // Failures are logged as errors, not thrown, so callers still receive the member names.
      try {
        fixMemberTuples();
      } catch (MetadataException e) {
        Logger.error(e.getLocalizedMessage(), this.getClass(), e);
      }
    } else {
      Logger
          .debug(
              "No MemberTuple created because expression is either defined as NOT EQ or memberName are prompts", this); //$NON-NLS-1$
    }
    return ListUtils.newList(_memberNames);
  }

  protected void fixMemberTuples() throws MetadataException {
    // The compared item is cast to DataItem, so this path needs a data item on the compared side.
    buildMemberTuples(_memberNames, (DataItem) getWhatToCompare());
  }

  public void replaceResource(BusinessModelResource oldResource,
      BusinessModelResource newResource, BusinessModel whatToReplaceThemWith)
      throws MetadataException {
    replaceResource(oldResource, newResource, whatToReplaceThemWith, true);
  }

  public void replaceResource(BusinessModelResource oldResource,
      BusinessModelResource newResource, BusinessModel whatToReplaceThemWith,
      boolean isRecursive) throws MetadataException {
    super.replaceResource(oldResource, newResource, whatToReplaceThemWith,
        isRecursive);
    // Listeners are notified only after the superclass replacement has completed without throwing.
    fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
  }

  public Object clone() throws CloneNotSupportedException {
    MemberFilterExpression clone = (MemberFilterExpression) super.clone();
    List newMemberNamesList = Utils.cloneExpressionList(this._memberNames,
        false);
    // The clone gets its own empty list first, so setMemberNames leaves this filter's list and
    // listeners alone and the clone ends up holding the cloned expressions.
    clone._memberNames = new ArrayList();
    clone.setMemberNames(newMemberNamesList);

    return clone;
  }

  /**
   * Produces text of the form "(<compared item> IN (<members>))", or NOT IN when the filter is
   * negated.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("(") //$NON-NLS-1$
        .append(Utils.toString(getWhatToCompare()));
    if (isNegated()) {
      sb.append(" NOT IN ("); //$NON-NLS-1$
    } else {
      sb.append(" IN ("); //$NON-NLS-1$
    }

    sb.append(Utils.toString(_memberNames)).append("))"); //$NON-NLS-1$
    return sb.toString();
  }

  protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
    super.accumulateReasonsItemItselfIsUnusable(reasons);

    // A null list or a null member yields the null-subexpression reason, and only otherwise is an
    // empty list reported, so at most one of the two is added.
    if ((_memberNames == null) || _memberNames.contains(null)) {
      reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
          Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION,
          "Expression.ReferencesNullSubexpression.txt", new String[0])); //$NON-NLS-1$
    } else if (_memberNames.size() == 0) {
      reasons
          .add(new Reason(
              this,
              Reason.REASON_NOT_USABLE_IN_QUERY,
              Reason.SUBREASON_MEMBER_FILTER_EXPRESSION_HAS_EMPTY_MEMBER_NAME_LIST,
              "MemberFilterExpression.HasEmptyMemberNameList.txt", new String[0])); //$NON-NLS-1$
    }

    // Determines whether the Level or hierarchy is unresolved
    if (this._memberLevelRoot != null) {
      // The unresolved marker is matched ignoring case; any other root string is checked for
      // unresolved hierarchy or level parts by the OLAP utility.
      if (this._memberLevelRoot.equalsIgnoreCase("[UNRESOLVED]")) //$NON-NLS-1$
      {
        reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
            Reason.SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES,
            "Filter expression contains an unresolved hierarchy or level.", //$NON-NLS-1$
            new String[0]));
      } else {
        BusinessQueryOLAPUtil.determineUnresolvedStateInHierarchyString(
            this._memberLevelRoot, reasons, getWhatToCompare(), this);
      }
    }
  }

  protected void accumulateReasonsPromptsAreUnusable(List reasons) {
    super.accumulateReasonsPromptsAreUnusable(reasons);

    // Only prompts among the members are checked; literal members add no reasons here.
    if (this._memberNames == null || this._memberNames.isEmpty())
      return;

    for (Iterator cmpListIt = this._memberNames.iterator(); cmpListIt
        .hasNext();) {

      Object comparisonObj = cmpListIt.next();
      if (comparisonObj instanceof Prompt) {
        Prompt iqPrompt = (Prompt) comparisonObj;
        // only a multi-select prompt that is not a range prompt is usable
        if ((ExpressionUtil.isRangePrompt(iqPrompt)) ||
            (iqPrompt.getExpressionType() != 3))
        {

          Reason reason = new Reason(
              this,
              Reason.REASON_INVALID_MODELING,
              Reason.SUBREASON_INVALID_PROMPT,
              "Expression.InvalidMultiSelectOlapMemberPrompt.fmt.txt", new Object[] { this, iqPrompt });
          reasons.add(reason);
        }
      }
    }
  }

  protected String getDefinitionElementName() {
    return "MemberFilterExpr"; //$NON-NLS-1$
  }

  protected void writeDefinition(Element thisElement,
      WritingContext writingContext) throws MetadataException {
    super.writeDefinition(thisElement, writingContext);

    // Member names are written in every mode; everything after this depends on the by-group flag.
    writeRelatedObjects(_memberNames, thisElement, writingContext,
        "MemberNames"); //$NON-NLS-1$

    if (_isByGroup)
      return;

    // The snapshot and orphan attributes are written only when a level root is known and is not
    // the unresolved marker.
    if ((this._memberLevelRoot != null)
        && (!this._memberLevelRoot.equalsIgnoreCase("[UNRESOLVED]"))) { //$NON-NLS-1$
      writeRelatedObjects(this._memberTuples, thisElement, writingContext,
          "MemberInfoSnapshot"); //$NON-NLS-1$
      // The defaults given here, true and false, match the defaults consumeAttributes uses when
      // reading.
      setBooleanAttr(thisElement, "isOrphansFixed", this._orphansToBeFixed, true);  //$NON-NLS-1$
      setBooleanAttr(thisElement, "isOrphan", this._areThereOrphans, false);
    }
    // Written whenever the filter is not by-group, so an unresolved root still reaches storage.
    setAttr(thisElement, "memberLevelRoot", this._memberLevelRoot); //$NON-NLS-1$

  }

  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
      throws SAXException {
    super.consumeRelatedObjects(riHolder);

    // Replaces the list object, so any listener setup made by setMemberNames on the old list does
    // not carry over.
    _memberNames = riHolder
        .consumeObjects(
            "MemberNames", //$NON-NLS-1$
             expressionInterfaceClass == null ? (expressionInterfaceClass = classForName("com.ralnoro.iquery.metadata.expr.ExpressionInterface")) 
            : expressionInterfaceClass);

    // Depends on _isByGroup being set on this instance before reading; a new instance has it false
    // and reads the snapshot.
    if (_isByGroup)
      return;

    this._memberTuples = riHolder
        .consumeObjects(
            "MemberInfoSnapshot", //$NON-NLS-1$
             memberTupleClass == null ? (memberTupleClass= classForName("com.ralnoro.iquery.metadata.expr.olap.MemberTuple")) 
            : memberTupleClass);
  }

  public void consumeAttributes(AttributesProvider attrsProvider)
      throws SAXException {
    super.consumeAttributes(attrsProvider);

    if (_isByGroup)
      return;

    // Missing attributes fall back to true for orphan fixing, null for the level root and false
    // for orphans.
    this._orphansToBeFixed = attrsProvider.consumeBooleanAttr("isOrphansFixed", true); //$NON-NLS-1$
    
    this._memberLevelRoot = attrsProvider.consumeAttr("memberLevelRoot"); //$NON-NLS-1$
    this._areThereOrphans = attrsProvider.consumeBooleanAttr("isOrphan", false); //$NON-NLS-1$
  }

  protected void readDefinitionV1(Element thisElement,
      ReadingContext readingContext) throws MetadataException {
    super.readDefinitionV1(thisElement, readingContext);

    // The older format stores only member names under "MemberNamesList"; tuples, level root and
    // orphan flags keep their defaults.
    this._memberNames = v1_readItemListUnderSubelement(thisElement,
        readingContext, "MemberNamesList", //$NON-NLS-1$
        VALID_TYPES_ANY_EXPRESSION);
  }

  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
      List intoList) {
    super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
    if (_memberNames != null) {
      // Every member expression counts as a direct reference of this filter.
      intoList.addAll(_memberNames);
    }
  }

  protected void replaceDirectReferences(Object oldObject, Object newObject) {
    // Member names are not touched here; only resource replacement rewrites them.
    super.replaceDirectReferences(oldObject, newObject);
  }

  protected void replaceDirectReferencesDuringResourceReplacement(
      Object oldObject, Object newObject) {
    // After the superclass work, string members are rewritten to point at the new hierarchy or
    // dimension and the tuples are then rebuilt.
    super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
    boolean continueWithReplace = true;
    // Go to the below logic only if the replacing the object is Hierarchy or Dimension
    if(newObject instanceof OMAHierarchy || newObject instanceof OMADimension){
      // For a hierarchy or dimension, a persistence path or a failed look-back or replacement
      // check stops the method before members or tuples change.
      if (BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject)) {
        return; // don't do anything in this case
      }
      // If the replacing object is a Hierarchy/Dimension that no member name
      // uses, we should not proceed further.
      if(continueWithReplace)
      continueWithReplace = getToLookBackReplace();
      if(continueWithReplace)
      continueWithReplace = BusinessQueryOLAPUtil.shouldReplaceStringInFilter(getWhatToCompare(), newObject);
      // if there is nothing need to be replaced, just return.
      if(!continueWithReplace)
        return;
    }
    String prevmem = null;
    int ct = 0; // index
    // ct follows the iterator's position so the rewritten member can be stored back at the same
    // index; members that are not string expressions are skipped.
    for (Iterator it = _memberNames.iterator(); it.hasNext(); ct++) {
      Object member = it.next();
      if (member instanceof StringExpression) {
        StringExpression memExp = (StringExpression) member;
        try {
          prevmem = memExp.getText();
          if (newObject instanceof OMAHierarchy) {
            BusinessQueryOLAPUtil.replaceHierarchyInString(memExp, newObject);
          } else if (newObject instanceof OMADimension) {
            BusinessQueryOLAPUtil.replaceDimensionInString(memExp, newObject);
          }
          _memberNames.set(ct, memExp);
          MDXGenerationUtil
              .applyDebugStatement(
                  (new StringBuffer())
                      .append(
                          "Element in the member list of this filter has been replaced from ") //$NON-NLS-1$
                      .append(prevmem).append(" to ").append(memExp).toString(), this.getClass()); //$NON-NLS-1$
        } catch (MetadataException me) {
          // A failure on one member is logged with that member's text, and the loop moves on to
          // the next member.
          Object msgArgs[] = {
              me.getLocalizedMessage(),
              memExp.toString(),
              /*for default message*/"MetadataException occurred during processing of the member names in a filter expression." }; //$NON-NLS-1$
          ArrayMessageFormatter formatter = new ArrayMessageFormatter(2,
              msgArgs);

          Logger.error(formatter.toString(), this);
        }
      }
    }

    Object expr = getWhatToCompare();
    if (expr instanceof DataItem) {
      try {
        // Rebuilding checks the rewritten names against the model; on failure the root is set to
        // the unresolved marker, so usability reasons report it and writeDefinition leaves out the
        // snapshot.
        buildMemberTuples(this._memberNames, (DataItem) expr);
        MDXGenerationUtil.applyDebugStatement(
            "Replaced member list has been validated.", this.getClass());
      } catch (MetadataException me) {
        this._memberLevelRoot = "[UNRESOLVED]"; //$NON-NLS-1$
        Object msgArgs[] = {
            me.getLocalizedMessage(),
            /*for default message*/"MetadataException occurred for the validation query of the highest common level during a replacement operation." };
        ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs);

        Logger.error(formatter.toString(), this);
      }
    }
  
  }

  static Class classForName(String className) {
      try {
          // A missing class becomes a NoClassDefFoundError carrying the ClassNotFoundException as
          // its cause.
          return Class.forName(className);
      } catch (ClassNotFoundException notFound) {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
      }
  }
}//end MemberFilterExpression
