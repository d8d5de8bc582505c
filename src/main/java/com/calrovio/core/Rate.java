package com.calrovio.core;

// Only Rate.class is used: values of this type are shown as they are, like numbers.
public final class Rate {}
