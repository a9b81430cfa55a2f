package com.melnerel.android.rbt.fragment;

public class SearchListFragmentClosure {
}
