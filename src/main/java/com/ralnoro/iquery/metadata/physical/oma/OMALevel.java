/*
 * Represents an OLAP level backed by a remote metadata level object, answering name, dimension,
 * cube and member questions for the physical metadata layer. Until the level is resolved, its
 * parent dimension comes from setOwningDimension or setUnresolvedParentResource; once resolved, it
 * is read from the remote level. getMembers goes from the owning dimension to its cube, OLAP
 * schema and metadata interface, then searches a newly built OlapServerCube for the level whose
 * unique name matches. getUniqueNameWithHierarchyAllMember reads the all-member name of the
 * level's first hierarchy, building one from the AllMemberCaption property when none is set.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerCube;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerDimension;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerHierarchy;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerLevel;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectList;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OMALevel extends OMAResourceImpl implements Level {
	private static final long serialVersionUID = 1L;
	/**
	 * Remote level this object wraps; stays null when the no-argument constructor is used.
	 */
	private com.ralnoro.metadata.remote.Level omrLevel = null;

	// Owning dimension of the level while it is unresolved.
	// The object may be created first and the parent
	// needs to be set later.
	private OMADimension owningDimensionWhenUnresolved = null;

	/**
	 * All-member name of the first hierarchy, either as the remote hierarchy reports it or as
	 * loadData builds it in the form [hierarchy].[caption].
	 */
	private String hierAllMember = null;

	/**
	 * Value returned by getUniqueNameWithHierarchyAllMember; loadData copies hierAllMember into
	 * it.
	 */
	private String uniqueNameOfHierAllMember = null;

	/**
	 * Checked by getUniqueNameWithHierarchyAllMember and by loadData before loading.
	 */
	private boolean isDataLoaded = false;

	public OMALevel() {
	}

	/**
	 * Keeps its own typed reference to the remote level as well as passing it to the superclass,
	 * so that level-specific remote calls such as getCardinality and getHierarchies can be made.
	 */
	public OMALevel(com.ralnoro.metadata.remote.Level omrLevel, SessionContextInterface session, MetadataServerInterface metadataServer) throws MetadataException {
		super(omrLevel, session, metadataServer);
		this.omrLevel = omrLevel;
	}

	/**
	 * No definition element applies to a level, so any call fails with
	 * UnsupportedOperationException.
	 */
	protected String getDefinitionElementName() {
		throw new UnsupportedOperationException();
	}

	public String getLevelName() throws MetadataException {
		return getLabel();
	}

	public String getLevelCaption() throws MetadataException {
		return getDescription();
	}

	/**
	 * Returns the members of this level and never null: when there is no owning dimension or no
	 * matching level is found, an error is logged and an empty list is returned. A missing schema,
	 * connection or metadata interface instead throws MetadataException with the cube name in its
	 * message.
	 */
	public List getMembers() throws MetadataException {
		unresolvedCheck();
		List members = null;

		Dimension dim = getOwningDimension();
		MetadataInterface metadata = null;
		if (dim != null) {
			// get the owning cube
			Cube owningCube = dim.getOwningCube();

			if (owningCube != null) {
				OlapSchema olapSchema = owningCube.getOwningOlapSchema();
				if (olapSchema == null) {
					Object msgArgs2[] = new Object[] { getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt") };
					ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs2);
					throw new MetadataException(formatter.toString());
				}
				Connection conn = ((OMAOlapSchema) olapSchema).getConnection();
				if (conn == null) {
					Object msgArgs2[] = new Object[] { getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt") };
					ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs2);
					throw new MetadataException(formatter.toString());
				}
				if (!(olapSchema instanceof OMAOlapSchema)) {
					Object msgArgs2[] = new Object[] { getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt") };
					ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs2);
					throw new MetadataException(formatter.toString());
				}

				metadata = ((OMAOlapSchema) olapSchema).getMetadata();
			}

			// get the metadata interface
			if (metadata == null) {
				Object msgArgs2[] = new Object[] { getCubeName(), IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnection.tx") };
				ArrayMessageFormatter formatter = new ArrayMessageFormatter(2, msgArgs2);
				throw new MetadataException(formatter.toString());
			}

			// Builds a new server-side cube view from the metadata interface by cube label; the
			// search below runs against it rather than against the OMA objects.
			OlapServerCube cube = new OlapServerCube(metadata, getCubeName());

			if (debug) {
				String msgArgs1[] = new String[] { getCubeName() };
				Logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetMembers.fmt.txt", msgArgs1), this);

				String msgArgs2[] = new String[] { cube.getCubeName() };
				Logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetCube.fmt.txt", msgArgs2), this);

				String msgArgs3[] = new String[] { cube.getLabel() };
				Logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetCubeLabel.fmt.txt", msgArgs3), this);

			}

			// search the dimensions, hierarchies and levels for this level's unique name

			List dimensions = cube.getDimensions();
			boolean found = false;

			// The found flag is tested in all three loop conditions, so the first case-insensitive
			// match on unique name stops every loop and later duplicates are ignored.
			for (Iterator it = dimensions.iterator(); it.hasNext() && !found;) {
				OlapServerDimension dimension = (OlapServerDimension) it.next();
				List hierarchies = dimension.getHierarchies();

				// go through all the hierarchies and set the level
				for (Iterator hierarchyIterator = hierarchies.iterator(); hierarchyIterator.hasNext() && !found;) {
					OlapServerHierarchy hierarchy = (OlapServerHierarchy) hierarchyIterator.next();
					List levels = hierarchy.getLevels();
					// loop through the levels in the hierarchy
					for (Iterator levelIterator = levels.iterator(); levelIterator.hasNext() && !found;) {
						OlapServerLevel level = (OlapServerLevel) levelIterator.next();
						if (getUniqueName().equalsIgnoreCase(level.getLevelUniqueName())) {
							// The matched server level is given this level's owning dimension and
							// the hierarchy's owning hierarchy before its members are requested.
							level.setOwningDimension(getOwningDimension());
							level.setOwningHierarchy(hierarchy.getOwningHierarchy());
							members = level.getMembers();
							found = true;
						}
					}
				}
			}
		} else {
			Logger.error(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoDimension.txt"), this);
		}
		if (members == null) {
			Logger.error(IQMetadataResourceBundle.getStringResource("HierarchyImplErrorInMember.txt"), this);
			members = new ArrayList();
		}

		return members;
	}

	/**
	 * Returns the remote level's cardinality; if the remote call fails and error returns, the
	 * result is 0.
	 */
	public int getLevelNumber() throws MetadataException {
		unresolvedCheck();
		int levelNumber = 0;

		try {
			levelNumber = omrLevel.getCardinality();
		} catch (java.rmi.RemoteException e) {
			error(e);
		}
		return levelNumber;
	}

	public int getExpressionType() {
		return ExpressionUtil.getExprType(1);
	}

	/**
	 * Assumes an owning dimension exists; a null from getOwningDimension would throw
	 * NullPointerException here.
	 */
	public String getDimensionName() throws MetadataException {
		Dimension dim = getOwningDimension();
		return dim.getLabel();
	}

	public boolean isInMeasureDimension() throws MetadataException {
		int dimType = getOwningDimension().getDimensionType();
		// dimension type 1 is the measure dimension
		return (dimType == 1);
	}

	/**
	 * For an unresolved level, returns the dimension given through setOwningDimension; for a
	 * resolved one, maps the remote owning dimension through getReposObject. If the remote call
	 * fails and error returns, the unresolved field's value is returned instead.
	 */
	public Dimension getOwningDimension() throws MetadataException {
		OMADimension outDimension = this.owningDimensionWhenUnresolved;

		if (!isUnresolved()) {
			try {
				com.ralnoro.metadata.remote.Dimension omrDimension = this.omrLevel.getOwningDimension();
				outDimension = (OMADimension) getReposObject(omrDimension);
			} catch (com.ralnoro.metadata.remote.MdException e) {
				error(e);
			} catch (java.rmi.RemoteException e) {
				error(e);
			}
		}
		return outDimension;
	}

	/**
	 * Goes from level to dimension to cube and returns the cube label, so both the dimension and
	 * its cube must be non-null.
	 */
	public String getCubeName() throws MetadataException {
		Dimension dim = getOwningDimension();
		Cube cube = dim.getOwningCube();
		return cube.getLabel();
	}

	/**
	 * If the remote call fails and error returns, null is returned.
	 */
	public String getUniqueName() throws MetadataException {
		unresolvedCheck();
		String uniqueName = null;

		try {
			uniqueName = omrLevel.getUniqueName();
		} catch (java.rmi.RemoteException e) {
			error(e);
		}
		return uniqueName;
	}

	public String getLevelUniqueName() throws MetadataException {
		return getUniqueName();
	}

	public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
		if (!isDataLoaded) {
			loadData();
		}
		return this.uniqueNameOfHierAllMember;
	}

	public String getSasFormat() throws MetadataException {
		return null;
	}

	public void setOwningDimension(OMADimension inputOwningDimension) {
		this.owningDimensionWhenUnresolved = inputOwningDimension;
	}

	/**
	 * Only the first entry of the remote level's hierarchies is used, so the level must belong to
	 * at least one hierarchy; an empty list throws IndexOutOfBoundsException, which is not caught
	 * here.
	 */
	private void loadData() throws MetadataException {
		if (!isDataLoaded) {
			unresolvedCheck();
			try {
				List listHiers = new ArrayList(omrLevel.getHierarchies());
				Hierarchy omrHier = (com.ralnoro.metadata.remote.Hierarchy) listHiers.get(0);
				this.hierAllMember = omrHier.getAllMember();
				// without an all member, build [hierarchy].[AllMemberCaption default value]
				if (this.hierAllMember == null || this.hierAllMember.equalsIgnoreCase("")) {
					StringBuffer nameBuffer = new StringBuffer();
					nameBuffer.append("[").append(omrHier.getName()).append("].[");
					String allMemberCaption = null;
					try {
						AssociationList properties = omrHier.getProperties();
						Object propertyObject;
						MdObjectList internalList = properties.getInternalListObject();
						boolean found = false;
						// The loop stops after the first property named AllMemberCaption, compared
						// without regard to case.
						for (int i = 0, size = properties.size(); i < size & !found; i++) {

							propertyObject = internalList.elementAt(i);

							Property propertyO = (Property) propertyObject;

							if (propertyO.getPropertyName().equalsIgnoreCase("AllMemberCaption")) {
								found = true;
								allMemberCaption = propertyO.getDefaultValue();
							}
						}
					} catch (RemoteException remoteException) {
						error(remoteException);
					} catch (MdException e) {
						error(e);
					}
					nameBuffer.append(allMemberCaption).append("]");
					this.hierAllMember = nameBuffer.toString();
				}

				// Runs on both paths, so the returned unique name is either the remote all member
				// or the built name.
				this.uniqueNameOfHierAllMember = this.hierAllMember;

			} catch (com.ralnoro.metadata.remote.MdException e) {
				error(e);
			} catch (java.rmi.RemoteException e) {
				error(e);
			}
		}

	}

	public String getType() {
		return getMessage("Type.Level.txt");
	}

	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Level;
	}

	/**
	 * Callers get null here, not an empty list.
	 */
	public List getChildResources(ExternalResourceType type) throws MetadataException {
		// Level cannot have children
		return null;
	}

	public PhysicalResource getParentResource() throws MetadataException {
		// The parent of level is the dimension
		return getResourceContainer();
	}

	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
		// Level has no children
	}

	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
		// Null parents and parents that are not an OMADimension are ignored, leaving any earlier
		// owning dimension in place.
		if (parentResource != null && parentResource instanceof OMADimension) {
			setOwningDimension((OMADimension) parentResource);
		}
	}

}
