package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition and data of one cube as the OLAP server's session returns it: rows of fields,
 * "cube|NAME|SCHEMA", "dimension|CUBE|NAME|HIERARCHY|LEVEL,...", "measure|CUBE|NAME|AGGREGATOR",
 * "member|CUBE|DIMENSION|LEVEL|UNIQUE NAME|CAPTION" and "fact|CUBE|MEMBERS|MEASURE=VALUE,...".
 * Unique names follow MDX: [Dimension], [Dimension].[Level], [Dimension].[All Dimension].[A].[B],
 * [Measures].[Name].
 */
class CubeData {

    static final String MEASURES = "[Measures]";

    final String name;
    String schema;
    final Map dimensions = new LinkedHashMap();   // name -> Metadata.Dimension
    final Map measures = new LinkedHashMap();     // unique name -> Metadata.Member (measure)
    final Map members = new LinkedHashMap();      // unique name (upper case) -> Metadata.Member
    final List facts = new ArrayList();           // Object[] {String[] member unique names, Map measure -> Double}

    CubeData(String name) {
        this.name = name;
    }

    /** Groups the rows by cube and reads each cube. */
    static Map read(List rows, Metadata metadata) throws OLAPException {
        Map cubes = new LinkedHashMap();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            String[] f = (String[]) it.next();
            String cubeName = f[1];
            CubeData cube = (CubeData) cubes.get(cubeName.toUpperCase());
            if (cube == null) {
                cube = new CubeData(cubeName);
                cubes.put(cubeName.toUpperCase(), cube);
            }
            cube.add(f, metadata);
        }
        for (Iterator it = cubes.values().iterator(); it.hasNext();) {
            ((CubeData) it.next()).link();
        }
        return cubes;
    }

    private void add(String[] f, Metadata metadata) throws OLAPException {
        String kind = f[0].toLowerCase();
        if ("cube".equals(kind)) {
            schema = f.length > 2 ? f[2] : null;
        }
        else if ("dimension".equals(kind)) {
            Metadata.Dimension dimension = new Metadata.Dimension(metadata, this, f[2], f.length > 3 && f[3].length() > 0 ? f[3] : f[2], 0);
            String[] levels = f.length > 4 ? f[4].split(",") : new String[0];
            for (int i = 0; i < levels.length; i++) {
                // a level may carry the server's level type: "Month:256"
                String[] level = levels[i].trim().split(":");
                dimension.hierarchy.addLevel(level[0], level.length > 1 ? Integer.parseInt(level[1]) : 0);
            }
            dimensions.put(dimension.name.toUpperCase(), dimension);
        }
        else if ("measure".equals(kind)) {
            Metadata.Dimension measuresDimension = measuresDimension(metadata);
            Metadata.Level level = (Metadata.Level) measuresDimension.hierarchy.levels.get(1);
            Metadata.Member measure = new Metadata.Member(level, MEASURES + ".[" + f[2] + "]", f[2], f[2], 3, null);
            measure.aggregator = f.length > 3 ? f[3] : "SUM";
            measures.put(measure.uniqueName.toUpperCase(), measure);
            level.members.add(measure);
            members.put(measure.uniqueName.toUpperCase(), measure);
        }
        else if ("member".equals(kind)) {
            Metadata.Dimension dimension = (Metadata.Dimension) dimensions.get(f[2].toUpperCase());
            if (dimension == null) {
                throw new OLAPException("Cube " + name + ": member " + f[4] + " of an unknown dimension " + f[2]);
            }
            Metadata.Level level = dimension.hierarchy.level(f[3]);
            if (level == null) {
                throw new OLAPException("Cube " + name + ": member " + f[4] + " of an unknown level " + f[3]);
            }
            Metadata.Member member = new Metadata.Member(level, f[4], lastSegment(f[4]), f.length > 5 ? f[5] : lastSegment(f[4]), 1, null);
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

    private Metadata.Dimension measuresDimension(Metadata metadata) {
        Metadata.Dimension dimension = (Metadata.Dimension) dimensions.get("MEASURES");
        if (dimension == null) {
            dimension = new Metadata.Dimension(metadata, this, "Measures", "Measures", 2);
            dimension.hierarchy.addLevel("MeasuresLevel", 0);
            dimensions.put("MEASURES", dimension);
        }
        return dimension;
    }

    /** Links each member to its parent: the member whose unique name it extends, or the all member. */
    private void link() {
        for (Iterator it = members.values().iterator(); it.hasNext();) {
            Metadata.Member member = (Metadata.Member) it.next();
            if (member.type == 3) {
                continue;
            }
            Metadata.Member parent = member(parentName(member.uniqueName));
            if (parent == null) {
                parent = member.level.hierarchy.allMember(member.uniqueName);
            }
            member.parent = parent;
            parent.children.add(member);
        }
    }

    /** @return the member of the unique name, an all member included, or null */
    Metadata.Member member(String uniqueName) {
        if (uniqueName == null) {
            return null;
        }
        Metadata.Member member = (Metadata.Member) members.get(uniqueName.toUpperCase());
        if (member == null) {
            for (Iterator it = dimensions.values().iterator(); it.hasNext() && member == null;) {
                Metadata.Member all = ((Metadata.Dimension) it.next()).hierarchy.all;
                if (all != null && all.uniqueName.equalsIgnoreCase(uniqueName)) {
                    member = all;
                }
            }
        }
        return member;
    }

    /** @return the value of the measure over the facts under all the members given (null when none) */
    Double value(Metadata.Member measure, List tupleMembers) {
        double sum = 0;
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        int count = 0;
        for (Iterator it = facts.iterator(); it.hasNext();) {
            Object[] fact = (Object[]) it.next();
            if (!covers((String[]) fact[0], tupleMembers)) {
                continue;
            }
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

    /** @return the facts under all the (non-measure) members given */
    List facts(List tupleMembers) {
        List result = new ArrayList();
        for (Iterator it = facts.iterator(); it.hasNext();) {
            Object[] fact = (Object[]) it.next();
            if (covers((String[]) fact[0], tupleMembers)) {
                result.add(fact);
            }
        }
        return result;
    }

    /** A fact is under a member when one of its members is the member or a descendant of it. */
    private static boolean covers(String[] factMembers, List tupleMembers) {
        for (Iterator it = tupleMembers.iterator(); it.hasNext();) {
            Metadata.Member member = (Metadata.Member) it.next();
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

    static String lastSegment(String uniqueName) {
        int start = uniqueName.lastIndexOf(".[");
        String last = start < 0 ? uniqueName : uniqueName.substring(start + 1);
        return last.startsWith("[") && last.endsWith("]") ? last.substring(1, last.length() - 1) : last;
    }

    static String parentName(String uniqueName) {
        int end = uniqueName.lastIndexOf(".[");
        return end < 0 ? null : uniqueName.substring(0, end);
    }
}
