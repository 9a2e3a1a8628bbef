/*
 * Stand-in of the host platform's servers (see README, stubs/): runs in this process.
 */
package com.ralnoro.iom.local;

import com.ralnoro.iom.SASIOMDefs.GenericError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition and data of one cube of the OLAP server, read from the lines of its cube file:
 * "cube|NAME|SCHEMA", "dimension|CUBE|NAME|HIERARCHY|LEVEL,...", "measure|CUBE|NAME|AGGREGATOR|FORMAT",
 * "member|CUBE|DIMENSION|LEVEL|UNIQUE NAME|CAPTION|PROPERTY=VALUE|..." and "fact|CUBE|MEMBERS|MEASURE=VALUE,...".
 * Unique names follow MDX: [Dimension], [Dimension].[Level], [Dimension].[All Dimension].[A].[B],
 * [Measures].[Name].
 */
class CubeData {

    static final String MEASURES = "[Measures]";

    final String name;
    String schema;
    final Map dimensions = new LinkedHashMap();   // name -> Dimension
    final Map measures = new LinkedHashMap();     // unique name -> Member (measure)
    final Map members = new LinkedHashMap();      // unique name (upper case) -> Member
    final List facts = new ArrayList();           // Object[] {String[] member unique names, Map measure -> Double}

    CubeData(String name) {
        this.name = name;
    }

    /** Reads the lines of one cube. */
    static CubeData read(String cubeName, List rows) throws GenericError {
        CubeData cube = new CubeData(cubeName);
        for (Iterator it = rows.iterator(); it.hasNext();) {
            cube.add((String[]) it.next());
        }
        cube.link();
        return cube;
    }

    private void add(String[] f) throws GenericError {
        String kind = f[0].toLowerCase();
        if ("cube".equals(kind)) {
            schema = f.length > 2 ? f[2] : null;
        }
        else if ("dimension".equals(kind)) {
            Dimension dimension = new Dimension(f[2], f.length > 3 && f[3].length() > 0 ? f[3] : f[2], 0);
            String[] levels = f.length > 4 ? f[4].split(",") : new String[0];
            for (int i = 0; i < levels.length; i++) {
                // a level may carry the server's level type: "Month:256"
                String[] level = levels[i].trim().split(":");
                dimension.hierarchy.addLevel(level[0], level.length > 1 ? Integer.parseInt(level[1]) : 0);
            }
            dimensions.put(dimension.name.toUpperCase(), dimension);
        }
        else if ("measure".equals(kind)) {
            Dimension measuresDimension = measuresDimension();
            Level level = (Level) measuresDimension.hierarchy.levels.get(1);
            Member measure = new Member(level, MEASURES + ".[" + f[2] + "]", f[2], f[2], 3, null);
            measure.aggregator = f.length > 3 ? f[3] : "SUM";
            measure.format = f.length > 4 && f[4].length() > 0 ? f[4] : null;
            measures.put(measure.uniqueName.toUpperCase(), measure);
            level.members.add(measure);
            members.put(measure.uniqueName.toUpperCase(), measure);
        }
        else if ("member".equals(kind)) {
            Dimension dimension = (Dimension) dimensions.get(f[2].toUpperCase());
            if (dimension == null) {
                throw new GenericError("Cube " + name + ": member " + f[4] + " of an unknown dimension " + f[2]);
            }
            Level level = dimension.hierarchy.level(f[3]);
            if (level == null) {
                throw new GenericError("Cube " + name + ": member " + f[4] + " of an unknown level " + f[3]);
            }
            Member member = new Member(level, f[4], lastSegment(f[4]), f.length > 5 ? f[5] : lastSegment(f[4]), 1, null);
            for (int i = 6; i < f.length; i++) {
                int eq = f[i].indexOf('=');
                if (eq > 0) {
                    String property = f[i].substring(0, eq).trim();
                    member.properties.put(property, f[i].substring(eq + 1).trim());
                    level.addProperty(property, f[i].substring(eq + 1).trim());
                }
            }
            level.members.add(member);
            members.put(member.uniqueName.toUpperCase(), member);
        }
        else if ("fact".equals(kind)) {
            String[] names = f[2].split(",");
            for (int i = 0; i < names.length; i++) {
                names[i] = names[i].trim().toUpperCase();
            }
            Map values = new HashMap();
            String[] pairs = f.length > 3 ? f[3].split(",") : new String[0];
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    String measure = (MEASURES + ".[" + pairs[i].substring(0, eq).trim() + "]").toUpperCase();
                    values.put(measure, Double.valueOf(pairs[i].substring(eq + 1).trim()));
                }
            }
            facts.add(new Object[] { names, values });
        }
    }

    private Dimension measuresDimension() {
        Dimension dimension = (Dimension) dimensions.get("MEASURES");
        if (dimension == null) {
            dimension = new Dimension("Measures", "Measures", 2);
            dimension.hierarchy.addLevel("MeasuresLevel", 0);
            dimensions.put("MEASURES", dimension);
        }
        return dimension;
    }

    /** Links each member to its parent: the member whose unique name it extends, or the all member. */
    private void link() {
        for (Iterator it = new ArrayList(members.values()).iterator(); it.hasNext();) {
            Member member = (Member) it.next();
            if (member.type == 3) {
                continue;
            }
            Member parent = member(parentName(member.uniqueName));
            if (parent == null) {
                parent = member.level.hierarchy.allMember(member.uniqueName);
            }
            member.parent = parent;
            parent.children.add(member);
        }
    }

    /** @return the member of the unique name, an all member included, or null */
    Member member(String uniqueName) {
        if (uniqueName == null) {
            return null;
        }
        Member member = (Member) members.get(uniqueName.toUpperCase());
        if (member == null) {
            for (Iterator it = dimensions.values().iterator(); it.hasNext() && member == null;) {
                Member all = ((Dimension) it.next()).hierarchy.all;
                if (all != null && all.uniqueName.equalsIgnoreCase(uniqueName)) {
                    member = all;
                }
            }
        }
        return member;
    }

    /**
     * @return the value of the measure over the facts under all the members given and kept by
     * each of the filters (lists of members), null when there are none
     */
    Double value(Member measure, List tupleMembers, Collection filters) {
        double sum = 0;
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        int count = 0;
        for (Iterator it = facts(tupleMembers, filters).iterator(); it.hasNext();) {
            Object[] fact = (Object[]) it.next();
            Double v = (Double) ((Map) fact[1]).get(measure.uniqueName.toUpperCase());
            if (v == null) {
                continue;
            }
            sum += v.doubleValue();
            min = Math.min(min, v.doubleValue());
            max = Math.max(max, v.doubleValue());
            count++;
        }
        if (count == 0) {
            return null;
        }
        String aggregator = measure.aggregator == null ? "SUM" : measure.aggregator.toUpperCase();
        if (aggregator.startsWith("AVG") || aggregator.startsWith("MEAN")) {
            return Double.valueOf(sum / count);
        }
        if (aggregator.startsWith("MIN")) {
            return Double.valueOf(min);
        }
        if (aggregator.startsWith("MAX")) {
            return Double.valueOf(max);
        }
        if (aggregator.startsWith("COUNT") || aggregator.startsWith("N")) {
            return Double.valueOf(count);
        }
        return Double.valueOf(sum);
    }

    /** @return the facts under all the (non-measure) members given and kept by each filter (see totalled) */
    List facts(List tupleMembers, Collection filters) {
        List totalled = new ArrayList();
        for (Iterator f = filters.iterator(); f.hasNext();) {
            totalled.add(totalled((List) f.next()));
        }
        List result = new ArrayList();
        for (Iterator it = facts.iterator(); it.hasNext();) {
            Object[] fact = (Object[]) it.next();
            boolean kept = covers((String[]) fact[0], tupleMembers);
            for (Iterator f = totalled.iterator(); f.hasNext() && kept;) {
                kept = false;
                for (Iterator m = ((List) f.next()).iterator(); m.hasNext() && !kept;) {
                    kept = covers((String[]) fact[0], java.util.Collections.singletonList(m.next()));
                }
            }
            if (kept) {
                result.add(fact);
            }
        }
        return result;
    }

    /**
     * @return the members of a filtered total's set whose facts it keeps: a member stands for
     * itself, its value the total of its children in the set, or its own when it has none; so the
     * facts kept are those of the set's members that have no child in the set and no ancestor left
     * out of the set below another of the set's members (a member left out leaves out its subtree).
     */
    private static List totalled(List set) {
        List result = new ArrayList();
        for (Iterator it = set.iterator(); it.hasNext();) {
            Member member = (Member) it.next();
            boolean kept = true;
            for (Iterator c = member.children.iterator(); c.hasNext() && kept;) {
                kept = !set.contains(c.next());
            }
            boolean leftOut = false;
            for (Member a = member.parent; a != null && kept; a = a.parent) {
                leftOut |= !set.contains(a);
                kept = !(leftOut && set.contains(a));
            }
            if (kept) {
                result.add(member);
            }
        }
        return result;
    }

    /**
     * A fact is under a member when one of its members is the member or a descendant of it; under
     * a visual total, when it is under one of the members that the total is made of.
     */
    private static boolean covers(String[] factMembers, List tupleMembers) {
        for (Iterator it = tupleMembers.iterator(); it.hasNext();) {
            Member member = (Member) it.next();
            if (member.visible != null) {
                boolean found = false;
                for (Iterator v = member.visible.iterator(); v.hasNext() && !found;) {
                    found = covers(factMembers, java.util.Collections.singletonList(v.next()));
                }
                if (!found) {
                    return false;
                }
                continue;
            }
            if (member.type == 2 || member.type == 3) {
                continue;
            }
            String name = member.uniqueName.toUpperCase();
            boolean found = false;
            for (int i = 0; i < factMembers.length && !found; i++) {
                found = factMembers[i].equals(name) || factMembers[i].startsWith(name + ".");
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** @return the metadata rows of the cube, as ICubeSet.getRows describes them */
    List metadataRows() {
        List rows = new ArrayList();
        rows.add(new String[] { "cube", name, schema, String.valueOf(!facts.isEmpty()) });
        for (Iterator d = dimensions.values().iterator(); d.hasNext();) {
            Dimension dimension = (Dimension) d.next();
            rows.add(new String[] { "dimension", name, dimension.name, dimension.hierarchy.name, String.valueOf(dimension.type) });
            for (Iterator l = dimension.hierarchy.levels.iterator(); l.hasNext();) {
                Level level = (Level) l.next();
                rows.add(new String[] { "level", name, dimension.name, level.name, String.valueOf(level.type) });
                for (Iterator p = level.properties.entrySet().iterator(); p.hasNext();) {
                    Map.Entry property = (Map.Entry) p.next();
                    rows.add(new String[] { "property", name, dimension.name, level.name, (String) property.getKey(),
                        ((Boolean) property.getValue()).booleanValue() ? "Double" : "String" });
                }
            }
            for (Iterator l = dimension.hierarchy.levels.iterator(); l.hasNext();) {
                Level level = (Level) l.next();
                for (Iterator m = level.members.iterator(); m.hasNext();) {
                    Member member = (Member) m.next();
                    rows.add(new String[] { "member", name, dimension.name, level.name, member.uniqueName, member.name, member.label,
                        String.valueOf(member.type), member.parent == null ? "" : member.parent.uniqueName,
                        member.format == null ? "" : member.format });
                }
            }
        }
        return rows;
    }

    static String lastSegment(String uniqueName) {
        int start = uniqueName.lastIndexOf(".[");
        String last = start < 0 ? uniqueName : uniqueName.substring(start + 1);
        return last.startsWith("[") && last.endsWith("]") ? last.substring(1, last.length() - 1) : last;
    }

    static String parentName(String uniqueName) {
        int end = uniqueName.lastIndexOf(".[");
        return end < 0 ? null : uniqueName.substring(0, end);
    }

    /** A dimension, with its one hierarchy; type 2 for the measures. */
    static class Dimension {
        final String name;
        final String uniqueName;
        final int type;
        final Hierarchy hierarchy;

        Dimension(String name, String hierarchyName, int type) {
            this.name = name;
            this.uniqueName = "[" + name + "]";
            this.type = type;
            this.hierarchy = new Hierarchy(this, hierarchyName);
        }
    }

    /** A hierarchy: the (All) level and the levels of the dimension. */
    static class Hierarchy {
        /** The type the server gives the (All) level. */
        static final int ALL_LEVEL_TYPE = 2;

        final Dimension dimension;
        final String name;
        final String uniqueName;
        final List levels = new ArrayList();
        Member all;

        Hierarchy(Dimension dimension, String name) {
            this.dimension = dimension;
            this.name = name;
            this.uniqueName = name.equalsIgnoreCase(dimension.name) ? dimension.uniqueName : dimension.uniqueName + ".[" + name + "]";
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

        /** @return the all member, else the first member of the first level (null when there is none) */
        Member topMember() {
            List top = ((Level) levels.get(levels.size() > 1 ? 1 : 0)).members;
            return all != null || top.isEmpty() ? all : (Member) top.get(0);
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
                all = new Member(top, allName, lastSegment(allName), lastSegment(allName), 2, null);
                top.members.add(all);
            }
            return all;
        }
    }

    /** A level of a hierarchy, with the member properties its members have. */
    static class Level {
        final Hierarchy hierarchy;
        final String name;
        final String uniqueName;
        final int depth;
        final int type;
        final List members = new ArrayList();
        final Map properties = new LinkedHashMap(); // name -> Boolean: all values numbers

        Level(Hierarchy hierarchy, String name, int depth, int type) {
            this.hierarchy = hierarchy;
            this.name = name;
            this.uniqueName = hierarchy.uniqueName + ".[" + name + "]";
            this.depth = depth;
            this.type = type;
        }

        void addProperty(String property, String value) {
            boolean number = !Boolean.FALSE.equals(properties.get(property));
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException e) {
                number = false;
            }
            properties.put(property, Boolean.valueOf(number));
        }
    }

    /**
     * A member; type 1 regular, 2 the all member, 3 a measure. A visual total (VisualTotals) is a
     * copy of a member that stands for the members of the set under it.
     */
    static class Member {
        final Level level;
        final String uniqueName;
        final String name;
        final String label;
        final int type;
        final List children = new ArrayList();
        final Map properties = new LinkedHashMap();
        Member parent;
        String aggregator;
        String format;
        List visible;

        Member(Level level, String uniqueName, String name, String label, int type, Member parent) {
            this.level = level;
            this.uniqueName = uniqueName;
            this.name = name;
            this.label = label;
            this.type = type;
            this.parent = parent;
        }

        /** @return a visual total of this member, captioned by the pattern ("*" the caption), made of the members given */
        Member visualTotal(String pattern, List made) {
            Member total = new Member(level, uniqueName, name, pattern == null ? label : pattern.replace("*", label), type, parent);
            total.children.addAll(children);
            total.properties.putAll(properties);
            total.visible = made;
            return total;
        }

        boolean isAncestorOf(Member other) {
            for (Member m = other.parent; m != null; m = m.parent) {
                if (m.uniqueName.equalsIgnoreCase(uniqueName)) {
                    return true;
                }
            }
            return false;
        }

        void addDescendants(Collection into) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                Member child = (Member) it.next();
                into.add(child);
                child.addDescendants(into);
            }
        }

        public String toString() {
            return uniqueName;
        }
    }
}
