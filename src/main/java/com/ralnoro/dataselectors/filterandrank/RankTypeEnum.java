package com.ralnoro.dataselectors.filterandrank;

/**
 * The kind of a rank step: by count, by percent or by sum.
 * The constants are compared by identity; findType gives the constant of a name.
 */
public final class RankTypeEnum extends AbstractFilterRankEnum {

    public static final RankTypeEnum COUNT = new RankTypeEnum("COUNT");
    public static final RankTypeEnum PERCENT = new RankTypeEnum("PERCENT");
    public static final RankTypeEnum SUM = new RankTypeEnum("SUM");

    /**
     * The order findType searches in. A new constant must be added here too, or findType will not
     * find it.
     */
    private static final RankTypeEnum[] ALL = { COUNT, PERCENT, SUM };

    private RankTypeEnum(String name) {
        super(name);
    }

    /** @return the constant whose name is the given text, ignoring case; null for none */
    public static RankTypeEnum findType(String text) {
        return (RankTypeEnum) findType(ALL, text);
    }
}
