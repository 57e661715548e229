/*
 * Adds nothing; carries InputMethodFragment's keyboard helpers down through KeyboardFragment.
 */
package ru.zenrenix.taxophone.web.base;

public class BaseInputFragment extends KeyboardFragment {}
