package com.melnerel.beelineui;

/** Automatically generated file. DO NOT MODIFY **/
public final class R {}
