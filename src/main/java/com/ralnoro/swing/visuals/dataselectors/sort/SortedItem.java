package com.ralnoro.swing.visuals.dataselectors.sort;

/**
 * An item in a sort selector's lists: its shown name, its sort direction (0 ascending,
 * 1 descending), its id (a column or data item id, or a list of member names for a cell
 * value sort) and, for a cell value sort, the axis role (1 row, 2 column).
 */
public class SortedItem {

    private String name;
    private int direction;
    private Object id;
    /**
     * This is 0 for items made with the three-argument constructor; it is 1 (row) or 2 (column)
     * only for a cell value sort.
     */
    private int role;

    public SortedItem(String name, int direction, Object id) {
        this(name, direction, id, 0);
    }

    public SortedItem(String name, int direction, Object id, int role) {
        this.name = name;
        this.direction = direction;
        this.id = id;
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Direction is the only field that can change after construction; name, id and role stay
     * fixed.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public Object getID() {
        return id;
    }

    public int getRole() {
        return role;
    }

    /** @return the shown name */
    public String toString() {
        return name;
    }
}
