package com.ralnoro.dataselectors.ranking;

/**
 * The model of a ranking selector on a relational query, which ranks by one column.
 */
public interface RelationalRankingSelectorInterface extends RankingSelectorInterface {

    /** Sets the id of the column ranked by. */
    public void rankingColumnName(String columnName);

    /** @return the id of the column ranked by */
    public String rankingColumnName();
}
