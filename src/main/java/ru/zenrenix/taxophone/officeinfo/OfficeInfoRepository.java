/*
 * Gives the app one shared entry point for taxi company office info. It combines a network load,
 * storage keyed by company key, and a BehaviorSubject that publishes the latest item.
 * loadOfficeInfo defers the fetch until subscription. OfficeInfoSaver then passes each result to
 * saveOfficeInfo, which marks it NETWORK_VALID, stores it and pushes it to the subject. Reads such
 * as getOfficePhone and getTariffs go to storage for the company, not to the subject.
 */
package ru.zenrenix.taxophone.officeinfo;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.validation.ValidatableItem;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.officeinfo.cache.AboutTextProvider;
import ru.zenrenix.taxophone.officeinfo.cache.OfficeInfoCache;
import ru.zenrenix.taxophone.officeinfo.cache.OfficeInfoFetcher;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;
import ru.zenrenix.taxophone.officeinfo.model.OfficeInfoDetails;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.utils.PhoneUtils;

public class OfficeInfoRepository {
    private static OfficeInfoRepository instance;
    private OfficeInfoCache cache = new OfficeInfoCache();
    /**
     * Must stay declared after cache, since field initializers run in order and this one reads the
     * cache's subject.
     */
    private BehaviorSubject<OfficeInfo> officeInfoSubject = this.cache.getSubject();

    private OfficeInfoRepository() {
    }

    public static OfficeInfoRepository getInstance() {
        if (instance == null) {
            synchronized (OfficeInfoRepository.class) {
                if (instance == null) {
                    instance = new OfficeInfoRepository();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Sets the state before persisting and publishing, so both storage and subscribers get an item
     * already marked network-valid.
     */
    private OfficeInfo storeLoadedOfficeInfo(String tmKey, OfficeInfo officeInfo) {
        officeInfo.setState(ValidatableItem.Status.NETWORK_VALID);
        OfficeInfoCache.saveToStorage(officeInfo, tmKey);
        this.cache.setCurrent(officeInfo);
        return officeInfo;
    }

    /**
     * Null info is stale without vtmCompany being read; otherwise the timestamps must match
     * exactly, e.g. stored 100 against company 120 is stale, 120 against 120 is not.
     */
    public static boolean isStale(OfficeInfo officeInfo, VtmCompany vtmCompany) {
        return officeInfo == null || officeInfo.getTimestamp() != vtmCompany.getTaxiInfoTimestamp();
    }

    public String getAboutText() {
        return AboutTextProvider.loadAboutText();
    }

    public boolean hasAboutText() {
        return !TextUtils.isEmpty(AboutTextProvider.loadAboutText());
    }

    /**
     * Falls back step by step: no checked company or no stored info gives null; a non-empty phone
     * field gives the first entry from PhoneUtils.splitPhones; otherwise the default phone
     * resource, or null if that is empty.
     */
    public String getOfficePhone() {
        String[] phones;
        VtmCompany vtmCompany = VtmGroupManager.getInstance().findCheckedGroup();
        if (vtmCompany == null) {
            return null;
        }
        OfficeInfo officeInfo = OfficeInfoRepository.getInstance().getOfficeInfo(vtmCompany);
        if (officeInfo == null) {
            return null;
        }
        if (!TextUtils.isEmpty(officeInfo.getData().getPhone()) && (phones = PhoneUtils.splitPhones(officeInfo.getData().getPhone())).length > 0) {
            return phones[0];
        }
        String defaultPhone = this.getDefaultPhone();
        if (!(defaultPhone == null || defaultPhone.isEmpty())) {
            return defaultPhone;
        }
        return null;
    }

    public String getDefaultPhone() {
        return TaxophoneApplication.instance().getString(R.string.taxi_office_phone);
    }

    /**
     * A null at any level (company, stored info or details) ends in null rather than an exception.
     */
    public String getTariffs(VtmCompany vtmCompany) {
        if (vtmCompany == null) {
            return null;
        }
        OfficeInfo officeInfo = this.getOfficeInfo(vtmCompany);
        if (officeInfo == null) {
            return null;
        }
        OfficeInfoDetails officeInfoDetails = officeInfo.getData();
        if (officeInfoDetails == null) {
            return null;
        }
        return officeInfoDetails.getTariffs();
    }

    public OfficeInfo getOfficeInfo(VtmCompany vtmCompany) {
        return this.cache.findOfficeInfo(vtmCompany);
    }

    public BehaviorSubject<OfficeInfo> getSubject() {
        return this.officeInfoSubject;
    }

    public OfficeInfo saveOfficeInfo(String tmKey, OfficeInfo officeInfo) {
        this.storeLoadedOfficeInfo(tmKey, officeInfo);
        return officeInfo;
    }

    /**
     * The log line runs when this is called, but the fetch only runs on subscription; an
     * IOException from the fetcher reaches the subscriber as onError and nothing is saved.
     */
    public Observable<OfficeInfo> loadOfficeInfo(String tmKey) {
        Logger.getInstance().debugWithTag(OfficeInfoRepository.class, "LOADING", "I started");
        return Observable.fromCallable(() -> OfficeInfoFetcher.fetchOfficeInfo(tmKey)).map(new OfficeInfoSaver(this, tmKey));
    }

    /**
     * The company must already have stored info, since the lookup result is dereferenced without a
     * check; the new state is also re-emitted through the subject.
     */
    public void setStatus(ValidatableItem.Status status, VtmCompany vtmCompany) {
        OfficeInfo officeInfo = this.getOfficeInfo(vtmCompany);
        officeInfo.setState(status);
        this.cache.setCurrent(officeInfo);
    }

    public String getGroupInfo(VtmCompany vtmCompany) {
        return getTariffs(vtmCompany);
    }
}
