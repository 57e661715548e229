/*
 * Wraps CustomizationCache as storage for office info and owns the BehaviorSubject for the current
 * item. Lookups go straight to storage by company key, while setCurrent feeds the subject, so late
 * subscribers get the most recent non-null item.
 */
package ru.zenrenix.taxophone.officeinfo.cache;

import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.taxophone.cache.store.CustomizationCache;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;

public class OfficeInfoCache {
    private OfficeInfo current;
    private BehaviorSubject<OfficeInfo> subject = BehaviorSubject.create();

    /**
     * Seeds the subject with the stored current info, if any, so subscribers see it before any
     * load.
     */
    public OfficeInfoCache() {
        this.current = CustomizationCache.getInstance().getCurrentTaxiInfo();
        if (this.current != null) {
            this.subject.onNext(this.current);
        }
    }

    public static void saveToStorage(OfficeInfo officeInfo, String tmKey) {
        CustomizationCache.getInstance().putTaxiInfo(officeInfo, tmKey);
    }

    public OfficeInfo findOfficeInfo(VtmCompany vtmCompany) {
        return CustomizationCache.getInstance().getTaxiInfo(vtmCompany.getTmKey());
    }

    public BehaviorSubject<OfficeInfo> getSubject() {
        return this.subject;
    }

    public void setCurrent(OfficeInfo officeInfo) {
        this.current = officeInfo;
        // Null is skipped because RxJava 2 subjects reject null items.
        if (officeInfo != null) {
            this.subject.onNext(officeInfo);
        }
    }
}
