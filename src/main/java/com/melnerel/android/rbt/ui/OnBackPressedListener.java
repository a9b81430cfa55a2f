package com.melnerel.android.rbt.ui;

/**
 * Интерфейс для обработки событий нажатия клавиши BACK внутри Fragment'ов
 */
public interface OnBackPressedListener {

	public abstract boolean allowBackPress();

	public abstract void onBackPressed();
}
