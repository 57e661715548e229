/*
 * Common abstract base for screens, adding nothing to RestartActivity.
 */
package ru.zenrenix.taxophone.common.base;

import ru.zenrenix.taxophone.view.activities.base.RestartActivity;

public abstract class BaseScreen extends RestartActivity {}
