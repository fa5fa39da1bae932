package com.wisecoders.dbschema.schema

import unnamed.DashboardIcon
import unnamed.IconProvider

/** Icons by the kind of a value type. */
object DataType {
    @JvmStatic
    fun iconOf(type: ValueType): DashboardIcon = when {
        // Anything not numeric, temporal or boolean, binary types included, gets the text icon.
        type.isNumeric -> IconProvider.numberIcon()
        type.isTemporal -> IconProvider.dateIcon()
        type.isBoolean -> IconProvider.booleanIcon()
        else -> IconProvider.textIcon()
    }
}
