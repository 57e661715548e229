/*
 * Reports whether order cancel reasons are turned on, using the cached "use_order_cancel_reasons"
 * setting.
 */
package ru.zenrenix.taxophone.cancelreason;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class CancelReasonSettings
{
	public boolean isCancelReasonsEnabled()
	{
		return SettingsManager.getInstance().getBoolean("use_order_cancel_reasons");
	}
}
