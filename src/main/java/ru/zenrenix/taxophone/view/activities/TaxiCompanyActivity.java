package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.WebFragment;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * The taxi company card: the company's about text. Opened with the company just picked in
 * SelectVtmActivity, it confirms that choice; opened from the drawer, it only shows the company
 * the app works with.
 */
public class TaxiCompanyActivity extends RestartActivity implements WebFragment.WebPageListener {
    /**
     * If the extra is missing it reads as false, the same as openWithoutCompany.
     */
    private static final String EXTRA_WITH_COMPANY = "with_company";

    private boolean withCompany;

    /**
     * For the company set as selected in VtmGroupManager; the select button confirms it.
     */
    public static void openWithCurrentCompany(Activity activity) {
        Intent intent = new Intent(activity, TaxiCompanyActivity.class);
        intent.putExtra(EXTRA_WITH_COMPANY, true);
        activity.startActivity(intent);
    }

    /**
     * For the company the app works with now; there is nothing to confirm.
     */
    public static void openWithoutCompany(Activity activity) {
        Intent intent = new Intent(activity, TaxiCompanyActivity.class);
        intent.putExtra(EXTRA_WITH_COMPANY, false);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);
        withCompany = getIntent().getBooleanExtra(EXTRA_WITH_COMPANY, false);

        setupTopBar();
        setupSelectButton();
        showAboutText();
    }

    private VtmCompany getCompany() {
        // The selected group is the one just picked, and the checked group is the one in use.
        // Either can be null; the title then falls back to a fixed string.
        return withCompany ? VtmGroupManager.getInstance().getSelectedGroup() : VtmGroupManager.getInstance().findCheckedGroup();
    }

    private void setupTopBar() {
        TopBarView topBar = (TopBarView) findViewById(R.id.top_bar_view);
        VtmCompany company = getCompany();
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setTitle(company != null ? company.getTitle() : getString(R.string.activity_about_company_title));
        topBar.setTitleEllipsize();
        topBar.refreshView();
    }

    private void setupSelectButton() {
        FooterButtonView selectButton = (FooterButtonView) findViewById(R.id.select_button);
        // Shown only when there is a choice to confirm. The click listener is set either way, but
        // a GONE button cannot be clicked.
        selectButton.setVisibility(withCompany ? View.VISIBLE : View.GONE);
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener(this::onSelectClick);
    }

    private void showAboutText() {
        WebFragment webFragment = new WebFragment();
        // The fragment is attached to this activity as its listener before the transaction.
        // commitAllowingStateLoss runs even after state is saved, but then the change can be lost.
        webFragment.attachTo(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.company_info_container, webFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Works with the picked company from now on: its data is loaded again from the start screen.
     */
    private void onSelectClick(View view) {
        // The picked group becomes the one in use. The data of the old company is dropped and
        // loaded again from the initial screen, and finish keeps back from returning here.
        VtmGroupManager.getInstance().selectGroup(VtmGroupManager.getInstance().getSelectedGroup());
        AppDataSynchronizer.getInstance().onLogout();
        InitialActivity.startInitialActivity(this);
        finish();
    }

    @Override
    public void onPageLoaded() {
    }

    @Override
    public void onLoadError() {
    }
}
