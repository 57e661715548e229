package ru.zenrenix.taxophone.core.taxicompany;

import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;

/**
 * Process-wide provider of the taxi company's own information (get_taxi_info), handed to the
 * screens by the app component.
 */
public class TaxiCompanyProvider {
    private static TaxiCompanyProvider instance;

    private TaxiCompanyProvider() {
    }

    public static TaxiCompanyProvider getInstance() {
        if (instance == null) {
            instance = new TaxiCompanyProvider();
        }
        return instance;
    }

    /**
     * The tariff description of the given company, or null when none is cached for it.
     */
    public String getTariffs(VtmCompany company) {
        // Nothing is cached here. Every call goes to OfficeInfoRepository, so the answer follows
        // that cache for the given company.
        return OfficeInfoRepository.getInstance().getTariffs(company);
    }
}
