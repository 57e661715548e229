/*
 * Adds nothing to InputMethodFragment; only passes its keyboard helpers down to subclasses.
 */
package ru.zenrenix.taxophone.web.base;

public class KeyboardFragment extends InputMethodFragment {}
