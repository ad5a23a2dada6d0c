package com.soltevio.ns.commons.rs.type.search;

/**
 * 逻辑比较运算符类型<br>
 * LK, Like, RLK, Right Like,  LLK, Left Like
 */
public enum LogicComparatorType {
    /**
     * Member order is the declaration order that ordinal() and the natural enum ordering follow.
     */
    EQ,     //equal

    NE,     //not equal

    GT,     //greater than

    GE,     //greater equal

    LT,     //less than

    LE,     //less equal

    IN,     //list in the elements

    NIN,    //list not in the elements

    ISNULL,

    NOTNULL,

    BTW,    //between, make a pair in the list

    LK,     //like

    LLK,    //left like

    RLK     //right like
}
