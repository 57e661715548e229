/*
 * Binds OfficeInfoRepository.saveOfficeInfo and one company key into the RxJava map step that
 * loadOfficeInfo uses.
 */
package ru.zenrenix.taxophone.officeinfo;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.officeinfo.model.OfficeInfo;

// Stores each loaded office info and passes it on unchanged
public final class OfficeInfoSaver
implements Function {
    public final OfficeInfoRepository repository;
    public final String tmKey;

    public OfficeInfoSaver(OfficeInfoRepository repository, String tmKey) {
        this.repository = repository;
        this.tmKey = tmKey;
    }

    @Override
    public final Object apply(Object object) {
        // An item that is not an OfficeInfo fails here with ClassCastException and ends the stream
        // with an error.
        OfficeInfo officeInfo = (OfficeInfo)object;
        this.repository.saveOfficeInfo(this.tmKey, officeInfo);
        return officeInfo;
    }
}
