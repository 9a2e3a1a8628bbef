/*
 * Serves OLAP metadata lookups for one server session from an in-memory model of cubes,
 * dimensions, hierarchies, levels, members, measures and properties. cube fetches rows through the
 * session's CubeMetadata call, build turns them into the nested entity classes, and the result is
 * kept in a static map per session. Every Metadata over the same session shares that map until
 * clearCache drops it. The public getters narrow step by step: cubes by the filter's cube name,
 * then dimensions, hierarchies and levels by name, then members, measures or properties of what
 * remains. Each entity's getFilter builds on its parent's filter.
 */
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The metadata of the cubes of an OLAP server session: it reads the cubes' dimensions,
 * hierarchies, levels, members, measures and member properties through the session's
 * CubeMetadata call and keeps them, per session, until clearCache is called.
 */
public class Metadata implements MetadataInterface {

    /** The parts of the cube metadata asked for: all of them. */
    private static final boolean[] ALL_FIELDS = { true, true, true, true, true, true };

    /** Cubes read, by session, then by upper-case cube name. */
    private static final Map CACHE = new WeakHashMap();

    /**
     * Serves as the cache key and as the lock around CubeMetadata calls, so separate Metadata
     * objects on one session never call the server at the same time.
     */
    private final ISession session;

    public Metadata(ISession session) throws OLAPException {
        // Rejected here so that the lock taken in read never meets null.
        if (session == null) {
            throw new OLAPException("No OLAP server session.");
        }
        this.session = session;
    }

    /** Forgets the cubes read for the session, so that they are read again. */
    public static void clearCache(Object session, int flags) throws OLAPException {
        // Dropping the session's map makes the next cube call create a fresh one and read from the
        // server again. Entities already handed out remain the old objects.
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
        // Not taken from the session; always the JVM default.
        return Locale.getDefault();
    }

    /** @return the cube of the name, read from the session when not yet known */
    Cube cube(String cubeName) throws OLAPException {
        Map cubes;
        // The outer lock only guards finding or creating the session's map. The server read below
        // holds the per-session map's lock instead, so reads for different sessions do not wait on
        // each other.
        synchronized (CACHE) {
            cubes = (Map) CACHE.get(session);
            if (cubes == null) {
                cubes = new java.util.LinkedHashMap();
                CACHE.put(session, cubes);
            }
        }
        // Cube names match case-insensitively: Sales and SALES share the key SALES. A null name
        // becomes the empty key, which is never served from the cache.
        String key = cubeName == null ? "" : cubeName.toUpperCase();
        synchronized (cubes) {
            // Only a named cube already read returns at once; a null name reaches the server on
            // every call.
            if (key.length() > 0 && cubes.containsKey(key)) {
                return (Cube) cubes.get(key);
            }
            Map read = read(cubeName == null ? "" : cubeName);
            // Merging keeps cubes read earlier, but a cube read again replaces its old entry with
            // new objects.
            cubes.putAll(read);
            if (key.length() == 0) {
                // A null name only fills the cache, for cubes to collect, and returns nothing
                // itself.
                return null;
            }
            Cube cube = (Cube) cubes.get(key);
            if (cube == null) {
                // Also reached when the server answered with an empty set, since read then returns
                // an empty map.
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
                return build(cubeSet.getRows());
            }
            finally {
                // Closed in finally, so the cube set is released whether build returns or throws.
                cubeSet.Close();
            }
        }
        catch (EmptySet e) {
            // An empty answer is not an error here: cube decides what it means, throwing for a
            // named cube and returning null otherwise.
            return new java.util.HashMap();
        }
        catch (GenericError e) {
            throw new OLAPException(e, "The OLAP server could not return the cube " + cubeName + ": " + e.getMessage());
        }
        catch (InvalidMask e) {
            throw new OLAPException(e, "The OLAP server refused the cube request: " + e.getMessage());
        }
    }

    /** @return the cubes of the metadata rows that the session returned, by upper-case name */
    private Map build(List rows) {
        // Each row is a String array whose field 0 names its kind and field 1 its cube. Rows must
        // come in dependency order, because each kind looks up its owner among what is already
        // built: a cube row before its dimensions, a dimension before its levels, a level before
        // its properties and members, and a parent member before its children. Cubes are looked up
        // in this call's own map, not the cache.
        Map cubes = new LinkedHashMap();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            String[] f = (String[]) it.next();
            Cube cube = (Cube) cubes.get(f[1].toUpperCase());
            // Looked up for every row, even cube rows, so the branches below can share it. Rows
            // with fewer than three fields get no dimension.
            Dimension dimension = cube == null || f.length < 3 ? null : (Dimension) cube.dimensions.get(f[2].toUpperCase());
            if ("cube".equals(f[0])) {
                // Field 3 set to the text true enables drill-through; any other text disables it.
                cubes.put(f[1].toUpperCase(), new Cube(f[1], "true".equals(f[3])));
            }
            else if ("dimension".equals(f[0])) {
                // Fields: 2 is the dimension name, 3 the hierarchy name, 4 the numeric type. A
                // non-numeric type ends the whole build with a NumberFormatException.
                dimension = new Dimension(this, cube, f[2], f[3], Integer.parseInt(f[4]));
                cube.dimensions.put(f[2].toUpperCase(), dimension);
            }
            else if ("level".equals(f[0])) {
                // Levels take their depth from the order of their rows: the first level row of a
                // dimension gets depth 0, the next gets 1.
                dimension.hierarchy.addLevel(f[3], Integer.parseInt(f[4]));
            }
            else if ("property".equals(f[0])) {
                Level level = dimension.hierarchy.level(f[3]);
                // Only the text Double gives a Double property; any other type name is read as
                // String.
                level.properties.add(new Property(level, f[4], "Double".equals(f[5]) ? Double.class : String.class));
            }
            else if ("member".equals(f[0])) {
                Level level = dimension.hierarchy.level(f[3]);
                // The parent is found by its upper-case unique name among members already built. A
                // parent whose row comes later, or a field 8 that names no built member, leaves
                // parent null.
                Member parent = (Member) cube.members.get(f[8].toUpperCase());
                // Fields: 3 is the level name, 4 the unique name, 5 the name, 6 the label, 7 the
                // numeric type.
                Member member = new Member(level, f[4], f[5], f[6], Integer.parseInt(f[7]), parent);
                // An empty field 9 is stored as null, so getFormat returns null rather than empty
                // text.
                member.format = f[9].length() == 0 ? null : f[9];
                if (parent != null) {
                    parent.children.add(member);
                }
                level.members.add(member);
                cube.members.put(member.uniqueName.toUpperCase(), member);
                // Type 2 becomes the hierarchy's all member, which getTopMember returns first. If
                // several rows have type 2, the last one wins.
                if (member.type == 2) {
                    dimension.hierarchy.all = member;
                }
                if (member.type == 3) {
                    // Measures also stay in the general member map, so unique-name lookups in
                    // getMembers find them too.
                    cube.measures.put(member.uniqueName.toUpperCase(), member);
                }
            }
        }
        return cubes;
    }

    /** @return the cubes known for the session: the one named, or all that the server returns */
    private List cubes(Filter filter) throws OLAPException {
        List result = new ArrayList();
        // With a cube name the list holds exactly that cube; cube throws when the cube is unknown.
        if (filter.getCubeName() != null) {
            result.add(cube(filter.getCubeName()));
            return result;
        }
        // Called for its side effect of reading from the server and filling the cache. Every
        // cached cube of the session is then returned, including cubes read earlier.
        cube(null);
        synchronized (CACHE) {
            result.addAll(((Map) CACHE.get(session)).values());
        }
        return result;
    }

    public CubeInterface[] getCubes(Filter filter) throws OLAPException {
        List cubes = cubes(filter);
        return (CubeInterface[]) cubes.toArray(new CubeInterface[cubes.size()]);
    }

    public DimensionInterface[] getDimensions(Filter filter) throws OLAPException {
        List result = new ArrayList();
        for (Iterator c = cubes(filter).iterator(); c.hasNext();) {
            for (Iterator it = ((Cube) c.next()).dimensions.values().iterator(); it.hasNext();) {
                Dimension dimension = (Dimension) it.next();
                // A null name field in the filter matches any dimension; a set one is compared
                // ignoring case.
                if (dimension.matches(filter)) {
                    result.add(dimension);
                }
            }
        }
        return (DimensionInterface[]) result.toArray(new DimensionInterface[result.size()]);
    }

    public DimensionInterface getDimension(Filter filter) throws OLAPException {
        DimensionInterface[] dimensions = getDimensions(filter);
        // The first match in cube and row order, or null when there is none; getHierarchy,
        // getLevel and getProperty follow the same pattern.
        return dimensions.length == 0 ? null : dimensions[0];
    }

    public HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException {
        DimensionInterface[] dimensions = getDimensions(filter);
        List result = new ArrayList();
        for (int i = 0; i < dimensions.length; i++) {
            // Each dimension has exactly one hierarchy, so this yields at most one hierarchy per
            // dimension.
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
        // A member name takes precedence over measure names and level filters. The member is
        // looked up only in the first cube that cubes returns.
        if (filter.getUniqueMemberName() != null) {
            Cube cube = (Cube) cubes(filter).get(0);
            Member member = (Member) cube.members.get(filter.getUniqueMemberName().toUpperCase());
            if (member == null) {
                throw new OLAPException("No member " + filter.getUniqueMemberName() + " in the cube " + cube.name);
            }
            // A tree operator of 0 means the member alone. The operator is tested bit by bit, so
            // several can combine, for example parent and children.
            int op = filter.getTreeOperator() == 0 ? Filter.SELF_TREE_OPERATOR : filter.getTreeOperator();
            if ((op & Filter.ANCESTORS_TREE_OPERATOR) != 0) {
                List ancestors = new ArrayList();
                // Inserting each ancestor at position 0 puts the root first and the direct parent
                // last.
                for (Member m = member.parent; m != null; m = m.parent) {
                    ancestors.add(0, m);
                }
                found.addAll(ancestors);
            }
            if ((op & Filter.PARENT_TREE_OPERATOR) != 0 && member.parent != null) {
                found.add(member.parent);
            }
            if ((op & Filter.SIBLINGS_TREE_OPERATOR) != 0) {
                // A member without a parent has its whole level as siblings. Either list includes
                // the member itself.
                found.addAll(member.parent == null ? member.level.members : member.parent.children);
            }
            if ((op & Filter.SELF_TREE_OPERATOR) != 0) {
                // Because found is a LinkedHashSet, an element already added keeps its first
                // position. With siblings and self combined, the member stays where it stands
                // among its siblings.
                found.add(member);
            }
            if ((op & Filter.CHILDREN_TREE_OPERATOR) != 0) {
                found.addAll(member.children);
            }
            if ((op & Filter.DESCENDANTS_TREE_OPERATOR) != 0) {
                // Descendants are added depth-first, each child followed by its own subtree.
                member.addDescendants(found);
            }
        }
        else if (filter.getUniqueMeasureName() != null || filter.getMeasureName() != null) {
            // A measure filter gives at most one result, the first match of getMeasure.
            MeasureInterface measure = getMeasure(filter);
            if (measure != null) {
                found.add(measure);
            }
        }
        else {
            LevelInterface[] levels = getLevels(filter);
            for (int i = 0; i < levels.length; i++) {
                // Without a member or measure name, all members of every matching level are
                // gathered in level order.
                found.addAll(((Level) levels[i]).members());
            }
        }
        List list = new ArrayList(found);
        // Paging clamps start to the range 0 to size and treats a negative count as all the rest.
        // With 10 members, start 8 and count 5 give from 8 and to 10, so 2 members; start 12 gives
        // an empty result.
        int from = Math.max(0, Math.min(start, list.size()));
        int to = count < 0 ? list.size() : Math.min(list.size(), from + count);
        List part = list.subList(from, to);
        return (MemberInterface[]) part.toArray(new MemberInterface[part.size()]);
    }

    public MeasureInterface getMeasure(Filter filter) throws OLAPException {
        for (Iterator c = cubes(filter).iterator(); c.hasNext();) {
            for (Iterator it = ((Cube) c.next()).measures.values().iterator(); it.hasNext();) {
                Member measure = (Member) it.next();
                // equal is false for a null filter value, so a filter that names neither field
                // matches no measure and the method returns null.
                if (equal(filter.getUniqueMeasureName(), measure.uniqueName) || equal(filter.getMeasureName(), measure.name)) {
                    return measure;
                }
            }
        }
        return null;
    }

    /** @return the member properties of the levels selected (those of the name, when the filter names one) */
    public PropertyInterface[] getProperties(Filter filter) throws OLAPException {
        LevelInterface[] levels = getLevels(filter);
        List result = new ArrayList();
        for (int i = 0; i < levels.length; i++) {
            for (Iterator it = ((Level) levels[i]).properties.iterator(); it.hasNext();) {
                Property property = (Property) it.next();
                // A null property name keeps every property of the level.
                if (accepts(filter.getPropertyName(), property.name)) {
                    result.add(property);
                }
            }
        }
        return (PropertyInterface[]) result.toArray(new PropertyInterface[result.size()]);
    }

    public PropertyInterface getProperty(Filter filter) throws OLAPException {
        PropertyInterface[] properties = getProperties(filter);
        return properties.length == 0 ? null : properties[0];
    }

    static boolean equal(String wanted, String actual) {
        // Unlike accepts, a missing wanted value matches nothing.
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

    /** A cube: its dimensions, and its members and measures by upper-case unique name. */
    static class Cube extends Entity implements CubeInterface {
        final Map dimensions = new LinkedHashMap();
        final Map measures = new LinkedHashMap();
        /**
         * Keyed by upper-case unique name and includes the measures. It is a HashMap and keeps no
         * order, unlike the dimension and measure maps, which keep row order.
         */
        final Map members = new java.util.HashMap();
        private final boolean drillThrough;

        Cube(String name, boolean drillThrough) {
            // The unique name is the name in square brackets: Sales gives [Sales].
            super("[" + name + "]", name, name);
            this.drillThrough = drillThrough;
        }

        /** Detail rows can be read from the cube when the server says so (it holds facts). */
        public boolean isDrillThroughEnabled() {
            return drillThrough;
        }

        public Filter getFilter() {
            Filter filter = new Filter();
            filter.setCubeName(name);
            return filter;
        }
    }

    /** A dimension, with its one hierarchy. */
    static class Dimension extends Entity implements DimensionInterface {
        final Metadata metadata;
        final Cube cube;
        final int type;
        final Hierarchy hierarchy;

        Dimension(Metadata metadata, Cube cube, String name, String hierarchyName, int type) {
            super("[" + name + "]", name, name);
            this.metadata = metadata;
            this.cube = cube;
            this.type = type;
            // Created together with the dimension, so the dimension already has its single
            // hierarchy when its level rows arrive.
            this.hierarchy = new Hierarchy(this, hierarchyName);
        }

        boolean matches(Filter filter) {
            // Both the name and the unique name given in the filter must pass.
            return accepts(filter.getDimensionName(), name) && accepts(filter.getUniqueDimensionName(), uniqueName);
        }

        public int getType() {
            return type;
        }

        public CubeInterface getCube() {
            return cube;
        }

        public MetadataInterface getMetadata() {
            return metadata;
        }

        public HierarchyInterface[] getHierarchies() {
            // Returns a new one-element array on each call.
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
        final Dimension dimension;
        final List levels = new ArrayList();
        Member all;

        Hierarchy(Dimension dimension, String name) {
            // A hierarchy named like its dimension, ignoring case, shares the dimension's unique
            // name; otherwise its name is appended. Dimension [Geo] with hierarchy Region gives
            // [Geo].[Region].
            super(name.equalsIgnoreCase(dimension.name) ? dimension.uniqueName : dimension.uniqueName + ".[" + name + "]", name, name);
            this.dimension = dimension;
        }

        void addLevel(String levelName, int type) {
            // Depth is the list size before adding, so levels get 0, 1, 2 in the order they are
            // added.
            levels.add(new Level(this, levelName, levels.size(), type));
        }

        Level level(String levelName) {
            for (Iterator it = levels.iterator(); it.hasNext();) {
                Level level = (Level) it.next();
                // Returns the first level whose name matches ignoring case, or null when none
                // does.
                if (level.name.equalsIgnoreCase(levelName)) {
                    return level;
                }
            }
            return null;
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
            // Without an all member, the first member of level 1 is used when there are two or
            // more levels, else the first member of level 0.
            List top = ((Level) levels.get(levels.size() > 1 ? 1 : 0)).members;
            if (top.isEmpty()) {
                throw new OLAPException("The hierarchy " + uniqueName + " has no members.");
            }
            return (MemberInterface) top.get(0);
        }

        public MemberInterface getDefaultMember() throws OLAPException {
            // No separate default is kept; the default member is the top member.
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
        final List properties = new ArrayList();

        Level(Hierarchy hierarchy, String name, int depth, int type) {
            // Hierarchy [Geo].[Region] and level City give [Geo].[Region].[City].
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
            // Pages the same way as Metadata.getMembers: start is clamped to the list and a
            // negative count means all the rest.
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
        String format;

        Member(Level level, String uniqueName, String name, String label, int type, Member parent) {
            // The unique name, name and label come straight from the server row; the cube's maps
            // key members on the unique name in upper case.
            super(uniqueName, name, label);
            this.level = level;
            this.type = type;
            this.parent = parent;
        }

        void addDescendants(Collection into) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                Member child = (Member) it.next();
                into.add(child);
                // The recursion goes as deep as the member tree.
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

        /** @return the format of a measure, null when it has none */
        public String getFormat() {
            return format;
        }

        public Filter getFilter() {
            Filter filter = level.getFilter();
            filter.setMemberName(name);
            filter.setUniqueMemberName(uniqueName);
            filter.setMemberLabel(label);
            // A measure's filter also names it as a measure, so getMeasure can find it from this
            // filter.
            if (type == 3) {
                filter.setMeasureName(name);
                filter.setUniqueMeasureName(uniqueName);
            }
            return filter;
        }
    }

    /** A member property of a level. */
    static class Property extends Entity implements PropertyInterface {
        final Level level;
        final Class type;

        Property(Level level, String name, Class type) {
            // The name also serves as the unique name and label, so getUniqueName gives the bare
            // name.
            super(name, name, name);
            this.level = level;
            this.type = type;
        }

        public Class getDataType() {
            return type;
        }

        public LevelInterface getLevel() {
            return level;
        }

        public Filter getFilter() {
            Filter filter = level.getFilter();
            // Narrows the level's filter by the property name, which getProperties checks.
            filter.setPropertyName(name);
            return filter;
        }
    }
}
