package com.wisecoders.dbschema.diagram.model;

import java.util.Collection;
import java.util.Collections;

import unnamed.DashboardIcon;

/**
 * A unit of the model tree: a schema, table, column, script, dashboard node and so on.
 */
public interface TreeUnit {

    /** The units shown under this one; none by default. */
    default Collection<? extends TreeUnit> getChildren() {
        // Leaf units keep this empty list; units that hold others override it.
        return Collections.emptyList();
    }

    /**
     * This is null only at the root, as for a Project.
     */
    TreeUnit getParent();

    /** The kind of the unit, as shown to the user. */
    String getSymbolicName();

    DashboardIcon getIcon();

    /** True once the unit is deleted and waits to be dropped from its parent. */
    default boolean isMarkedForDeletion() {
        return false;
    }

    /** Brings the unit up to date with its model. */
    default void refresh() {
    }
}
