package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.ICubeSet;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The metadata of the cubes of an OLAP server session: it reads the cube definitions through
 * the session's CubeMetadata call and keeps them, per session, until clearCache is called.
 */
public class Metadata implements MetadataInterface {

    /** The parts of the cube metadata asked for: all of them. */
    private static final boolean[] ALL_FIELDS = { true, true, true, true, true, true };

    /** Cubes read, by session, then by upper-case cube name. */
    private static final Map CACHE = new WeakHashMap();

    private final ISession session;

    public Metadata(ISession session) throws OLAPException {
        if (session == null) {
            throw new OLAPException("No OLAP server session.");
        }
        this.session = session;
    }

    /** Forgets the cubes read for the session, so that they are read again. */
    public static void clearCache(Object session, int flags) throws OLAPException {
        synchronized (CACHE) {
            CACHE.remove(session);
        }
    }

    public ISession getSession() {
        return session;
    }

    public Object getConnection() {
        return session;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /** @return the cube of the name, read from the session when not yet known */
    CubeData cube(String cubeName) throws OLAPException {
        Map cubes;
        synchronized (CACHE) {
            cubes = (Map) CACHE.get(session);
            if (cubes == null) {
                cubes = new java.util.LinkedHashMap();
                CACHE.put(session, cubes);
            }
        }
        String key = cubeName == null ? "" : cubeName.toUpperCase();
        synchronized (cubes) {
            if (key.length() > 0 && cubes.containsKey(key)) {
                return (CubeData) cubes.get(key);
            }
            Map read = read(cubeName == null ? "" : cubeName);
            cubes.putAll(read);
            if (key.length() == 0) {
                return null;
            }
            CubeData cube = (CubeData) cubes.get(key);
            if (cube == null) {
                throw new OLAPException("No cube " + cubeName + " on the OLAP server.");
            }
            return cube;
        }
    }

    private Map read(String cubeName) throws OLAPException {
        try {
            ICubeSet cubeSet;
            synchronized (session) {
                cubeSet = session.CubeMetadata("", "", cubeName, ALL_FIELDS);
            }
            try {
                return CubeData.read(cubeSet.getRows(), this);
            }
            finally {
                cubeSet.Close();
            }
        }
        catch (EmptySet e) {
            return new java.util.HashMap();
        }
        catch (GenericError e) {
            throw new OLAPException(e, "The OLAP server could not return the cube " + cubeName + ": " + e.getMessage());
        }
        catch (InvalidMask e) {
            throw new OLAPException(e, "The OLAP server refused the cube request: " + e.getMessage());
        }
    }

    /** @return the cubes known for the session: the one named, or all that the server returns */
    private List cubes(Filter filter) throws OLAPException {
        List result = new ArrayList();
        if (filter.getCubeName() != null) {
            result.add(cube(filter.getCubeName()));
            return result;
        }
        cube(null);
        synchronized (CACHE) {
            result.addAll(((Map) CACHE.get(session)).values());
        }
        return result;
    }

    public CubeInterface[] getCubes(Filter filter) throws OLAPException {
        List cubes = cubes(filter);
        CubeInterface[] result = new CubeInterface[cubes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Cube(this, (CubeData) cubes.get(i));
        }
        return result;
    }

    public DimensionInterface[] getDimensions(Filter filter) throws OLAPException {
        List result = new ArrayList();
        for (Iterator c = cubes(filter).iterator(); c.hasNext();) {
            for (Iterator it = ((CubeData) c.next()).dimensions.values().iterator(); it.hasNext();) {
                Dimension dimension = (Dimension) it.next();
                if (dimension.matches(filter)) {
                    result.add(dimension);
                }
            }
        }
        return (DimensionInterface[]) result.toArray(new DimensionInterface[result.size()]);
    }

    public DimensionInterface getDimension(Filter filter) throws OLAPException {
        DimensionInterface[] dimensions = getDimensions(filter);
        return dimensions.length == 0 ? null : dimensions[0];
    }

    public HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException {
        DimensionInterface[] dimensions = getDimensions(filter);
        List result = new ArrayList();
        for (int i = 0; i < dimensions.length; i++) {
            Hierarchy hierarchy = ((Dimension) dimensions[i]).hierarchy;
            if (hierarchy.matches(filter)) {
                result.add(hierarchy);
            }
        }
        return (HierarchyInterface[]) result.toArray(new HierarchyInterface[result.size()]);
    }

    public HierarchyInterface getHierarchy(Filter filter) throws OLAPException {
        HierarchyInterface[] hierarchies = getHierarchies(filter);
        return hierarchies.length == 0 ? null : hierarchies[0];
    }

    public LevelInterface[] getLevels(Filter filter) throws OLAPException {
        HierarchyInterface[] hierarchies = getHierarchies(filter);
        List result = new ArrayList();
        for (int i = 0; i < hierarchies.length; i++) {
            for (Iterator it = ((Hierarchy) hierarchies[i]).levels.iterator(); it.hasNext();) {
                Level level = (Level) it.next();
                if (level.matches(filter)) {
                    result.add(level);
                }
            }
        }
        return (LevelInterface[]) result.toArray(new LevelInterface[result.size()]);
    }

    public LevelInterface getLevel(Filter filter) throws OLAPException {
        LevelInterface[] levels = getLevels(filter);
        return levels.length == 0 ? null : levels[0];
    }

    /**
     * @return the members that the filter selects: those around a member named (by its tree
     * operator), else those of the level, else those of the hierarchies; count from start
     */
    public MemberInterface[] getMembers(Filter filter, int start, int count) throws OLAPException {
        Collection found = new LinkedHashSet();
        if (filter.getUniqueMemberName() != null) {
            CubeData cube = (CubeData) cubes(filter).get(0);
            Member member = cube.member(filter.getUniqueMemberName());
            if (member == null) {
                throw new OLAPException("No member " + filter.getUniqueMemberName() + " in the cube " + cube.name);
            }
            int op = filter.getTreeOperator() == 0 ? Filter.SELF_TREE_OPERATOR : filter.getTreeOperator();
            if ((op & Filter.ANCESTORS_TREE_OPERATOR) != 0) {
                List ancestors = new ArrayList();
                for (Member m = member.parent; m != null; m = m.parent) {
                    ancestors.add(0, m);
                }
                found.addAll(ancestors);
            }
            if ((op & Filter.PARENT_TREE_OPERATOR) != 0 && member.parent != null) {
                found.add(member.parent);
            }
            if ((op & Filter.SIBLINGS_TREE_OPERATOR) != 0) {
                found.addAll(member.parent == null ? member.level.members : member.parent.children);
            }
            if ((op & Filter.SELF_TREE_OPERATOR) != 0) {
                found.add(member);
            }
            if ((op & Filter.CHILDREN_TREE_OPERATOR) != 0) {
                found.addAll(member.children);
            }
            if ((op & Filter.DESCENDANTS_TREE_OPERATOR) != 0) {
                member.addDescendants(found);
            }
        }
        else if (filter.getUniqueMeasureName() != null || filter.getMeasureName() != null) {
            MeasureInterface measure = getMeasure(filter);
            if (measure != null) {
                found.add(measure);
            }
        }
        else {
            LevelInterface[] levels = getLevels(filter);
            for (int i = 0; i < levels.length; i++) {
                found.addAll(((Level) levels[i]).members());
            }
        }
        List list = new ArrayList(found);
        int from = Math.max(0, Math.min(start, list.size()));
        int to = count < 0 ? list.size() : Math.min(list.size(), from + count);
        List part = list.subList(from, to);
        return (MemberInterface[]) part.toArray(new MemberInterface[part.size()]);
    }

    public MeasureInterface getMeasure(Filter filter) throws OLAPException {
        for (Iterator c = cubes(filter).iterator(); c.hasNext();) {
            for (Iterator it = ((CubeData) c.next()).measures.values().iterator(); it.hasNext();) {
                Member measure = (Member) it.next();
                if (equal(filter.getUniqueMeasureName(), measure.uniqueName) || equal(filter.getMeasureName(), measure.name)) {
                    return measure;
                }
            }
        }
        return null;
    }

    /** @return the member properties of the levels selected: the cubes define none */
    public PropertyInterface[] getProperties(Filter filter) throws OLAPException {
        getLevels(filter);
        return new PropertyInterface[0];
    }

    public PropertyInterface getProperty(Filter filter) throws OLAPException {
        PropertyInterface[] properties = getProperties(filter);
        return properties.length == 0 ? null : properties[0];
    }

    static boolean equal(String wanted, String actual) {
        return wanted != null && wanted.equalsIgnoreCase(actual);
    }

    /** true when the filter sets no value, or one equal to the actual value */
    static boolean accepts(String wanted, String actual) {
        return wanted == null || wanted.equalsIgnoreCase(actual);
    }

    /** The base of the metadata entities. */
    abstract static class Entity implements com.ralnoro.storage.olap.MetadataEntityInterface {
        final String uniqueName;
        final String name;
        final String label;

        Entity(String uniqueName, String name, String label) {
            this.uniqueName = uniqueName;
            this.name = name;
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public String getUniqueName() {
            return uniqueName;
        }

        public String getLabel() {
            return label;
        }

        public String toString() {
            return uniqueName;
        }
    }

    /** A cube. */
    static class Cube extends Entity implements CubeInterface {
        private final CubeData data;

        Cube(Metadata metadata, CubeData data) {
            super("[" + data.name + "]", data.name, data.name);
            this.data = data;
        }

        /** Detail rows can be read from every cube that holds facts. */
        public boolean isDrillThroughEnabled() {
            return !data.facts.isEmpty();
        }

        public Filter getFilter() {
            Filter filter = new Filter();
            filter.setCubeName(data.name);
            return filter;
        }
    }

    /** A dimension, with its one hierarchy. */
    static class Dimension extends Entity implements DimensionInterface {
        final Metadata metadata;
        final CubeData cube;
        final int type;
        final Hierarchy hierarchy;

        Dimension(Metadata metadata, CubeData cube, String name, String hierarchyName, int type) {
            super("[" + name + "]", name, name);
            this.metadata = metadata;
            this.cube = cube;
            this.type = type;
            this.hierarchy = new Hierarchy(this, hierarchyName);
        }

        boolean matches(Filter filter) {
            return accepts(filter.getDimensionName(), name) && accepts(filter.getUniqueDimensionName(), uniqueName);
        }

        public int getType() {
            return type;
        }

        public CubeInterface getCube() {
            return new Cube(metadata, cube);
        }

        public MetadataInterface getMetadata() {
            return metadata;
        }

        public HierarchyInterface[] getHierarchies() {
            return new HierarchyInterface[] { hierarchy };
        }

        public Filter getFilter() {
            Filter filter = new Filter();
            filter.setCubeName(cube.name);
            filter.setDimensionName(name);
            filter.setUniqueDimensionName(uniqueName);
            return filter;
        }
    }

    /** A hierarchy: the (All) level and the levels of the dimension. */
    static class Hierarchy extends Entity implements HierarchyInterface {
        /** The type the server gives the (All) level. */
        static final int ALL_LEVEL_TYPE = 2;

        final Dimension dimension;
        final List levels = new ArrayList();
        Member all;

        Hierarchy(Dimension dimension, String name) {
            super(name.equalsIgnoreCase(dimension.name) ? dimension.uniqueName : dimension.uniqueName + ".[" + name + "]", name, name);
            this.dimension = dimension;
            levels.add(new Level(this, "(All)", 0, ALL_LEVEL_TYPE));
        }

        void addLevel(String levelName, int type) {
            levels.add(new Level(this, levelName, levels.size(), type));
        }

        Level level(String levelName) {
            for (Iterator it = levels.iterator(); it.hasNext();) {
                Level level = (Level) it.next();
                if (level.name.equalsIgnoreCase(levelName)) {
                    return level;
                }
            }
            return null;
        }

        /** @return the all member, named from the first segments of a member's unique name */
        Member allMember(String memberUniqueName) {
            if (all == null) {
                String allName = dimension.uniqueName + ".[All " + dimension.name + "]";
                int second = memberUniqueName.indexOf("].[");
                if (second > 0) {
                    int end = memberUniqueName.indexOf("]", second + 3);
                    allName = memberUniqueName.substring(0, end + 1);
                }
                Level top = (Level) levels.get(0);
                all = new Member(top, allName, CubeData.lastSegment(allName), CubeData.lastSegment(allName), 2, null);
                top.members.add(all);
            }
            return all;
        }

        boolean matches(Filter filter) {
            return accepts(filter.getHierarchyName(), name) && accepts(filter.getUniqueHierarchyName(), uniqueName);
        }

        public int getStructure() {
            return 1;
        }

        public DimensionInterface getDimension() {
            return dimension;
        }

        public LevelInterface[] getLevels() {
            return (LevelInterface[]) levels.toArray(new LevelInterface[levels.size()]);
        }

        public MemberInterface getTopMember() throws OLAPException {
            if (all != null) {
                return all;
            }
            List top = ((Level) levels.get(levels.size() > 1 ? 1 : 0)).members;
            if (top.isEmpty()) {
                throw new OLAPException("The hierarchy " + uniqueName + " has no members.");
            }
            return (MemberInterface) top.get(0);
        }

        public MemberInterface getDefaultMember() throws OLAPException {
            return getTopMember();
        }

        public Filter getFilter() {
            Filter filter = dimension.getFilter();
            filter.setHierarchyName(name);
            filter.setUniqueHierarchyName(uniqueName);
            return filter;
        }
    }

    /** A level of a hierarchy. */
    static class Level extends Entity implements LevelInterface {
        final Hierarchy hierarchy;
        final int depth;
        final int type;
        final List members = new ArrayList();

        Level(Hierarchy hierarchy, String name, int depth, int type) {
            super(hierarchy.uniqueName + ".[" + name + "]", name, name);
            this.hierarchy = hierarchy;
            this.depth = depth;
            this.type = type;
        }

        boolean matches(Filter filter) {
            return accepts(filter.getLevelName(), name) && accepts(filter.getUniqueLevelName(), uniqueName);
        }

        List members() {
            return members;
        }

        /** The server's level type: 2 for the (All) level, a time level's type (32 years ... 1024 days), else 0. */
        public int getType() {
            return type;
        }

        public int getDepth() {
            return depth;
        }

        public HierarchyInterface getHierarchy() {
            return hierarchy;
        }

        public int getMemberCount() {
            return members.size();
        }

        public MemberInterface[] getMembers() {
            return (MemberInterface[]) members.toArray(new MemberInterface[members.size()]);
        }

        public MemberInterface[] getMembers(int start, int count) {
            int from = Math.max(0, Math.min(start, members.size()));
            int to = count < 0 ? members.size() : Math.min(members.size(), from + count);
            List part = members.subList(from, to);
            return (MemberInterface[]) part.toArray(new MemberInterface[part.size()]);
        }

        public Filter getFilter() {
            Filter filter = hierarchy.getFilter();
            filter.setLevelName(name);
            filter.setUniqueLevelName(uniqueName);
            return filter;
        }
    }

    /** A member; type 1 regular, 2 the all member, 3 a measure. */
    static class Member extends Entity implements MemberInterface, MeasureInterface {
        final Level level;
        final int type;
        final List children = new ArrayList();
        Member parent;
        String aggregator;

        Member(Level level, String uniqueName, String name, String label, int type, Member parent) {
            super(uniqueName, name, label);
            this.level = level;
            this.type = type;
            this.parent = parent;
        }

        void addDescendants(Collection into) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                Member child = (Member) it.next();
                into.add(child);
                child.addDescendants(into);
            }
        }

        public int getType() {
            return type;
        }

        public LevelInterface getLevel() {
            return level;
        }

        public int getChildCount() {
            return children.size();
        }

        public MemberInterface[] getChildren() {
            return (MemberInterface[]) children.toArray(new MemberInterface[children.size()]);
        }

        /** @return no format: the cube file gives its measures none */
        public String getFormat() {
            return null;
        }

        public Filter getFilter() {
            Filter filter = level.getFilter();
            filter.setMemberName(name);
            filter.setUniqueMemberName(uniqueName);
            filter.setMemberLabel(label);
            if (type == 3) {
                filter.setMeasureName(name);
                filter.setUniqueMeasureName(uniqueName);
            }
            return filter;
        }
    }
}
