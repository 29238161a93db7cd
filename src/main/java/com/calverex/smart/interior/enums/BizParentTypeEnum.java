/*
 * Enum of relation-tree node kinds, numbered 1 to 5. getType returns the fixed number rather than
 * the ordinal, so reordering the constants does not change the keys sent.
 */
package com.calverex.smart.interior.enums;

/** The kinds of node in a home's relation tree; the cloud keys the tree by these numbers. */
public enum BizParentTypeEnum {
    LOCATION(1),
    ROOM(2),
    GROUP(3),
    DEVICE(4),
    MESH(5);

    private final int type;

    BizParentTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
