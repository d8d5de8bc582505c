package com.calrovio.core;

/**
 * The attribute names of a class and its superclasses, in the order they are declared.
 */
public class Attributes extends ColumnDefinitions implements Columns {
}
