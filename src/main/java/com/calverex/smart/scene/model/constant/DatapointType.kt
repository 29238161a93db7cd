/*
 * Lists the six kinds of value a dp may hold, one per constant.
 */
package com.calverex.smart.scene.model.constant

/** The type of a dp's value. */
enum class DatapointType {
    DATAPOINT_TYPE_VALUE, DATAPOINT_TYPE_BOOLEAN, DATAPOINT_TYPE_ENUM, DATAPOINT_TYPE_RAW, DATAPOINT_TYPE_STRING,
    DATAPOINT_TYPE_STRUCT
}
