package com.calverex.scene.core.protocol.expr

/** A condition's expression, as the cloud's linkage rule reads it: [value, operator, operand]. */
open class Rule(val expr: List<Any?>)
